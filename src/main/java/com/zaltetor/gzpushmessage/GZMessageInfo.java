/*
 * Holds one push message parsed from JSON (its id, callback flag and up to three image parts:
 * background, action button and close button) and fetches the images for those parts into the
 * writable directory. A caller sets the delegate and calls startDownloadMessageRes, and each
 * download callback calls it again, so images are fetched one after another until none is left to
 * request; then the delegate's finish is called. An image counts as present only when the local
 * file named by getFileNameFromUrl exists and the MD5 hex of its bytes equals that name without
 * its extension. checkIsAllResOk applies the same check without downloading.
 */
package com.zaltetor.gzpushmessage;

import java.io.FileInputStream;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

class GZMessageInfo implements GZPushMessageDownloadDelegate {
    /**
     * ID, IsCallback and the three part keys are read from the message object itself, and the
     * other keys from the nested Background, Button and Close objects.
     */
    private static final String TRIGGER_POINT_INFO_KEY_MESSAGE_ID = "ID";
    private static final String TRIGGER_POINT_INFO_KEY_ISCALLBACK = "IsCallback";
    private static final String TRIGGER_POINT_INFO_KEY_BACKGROUND = "BackGround";
    private static final String TRIGGER_POINT_INFO_KEY_WIDTH = "Width";
    private static final String TRIGGER_POINT_INFO_KEY_HEIGHT = "Height";
    private static final String TRIGGER_POINT_INFO_KEY_IMAGEURL = "Url";
    private static final String TRIGGER_POINT_INFO_KEY_OPENURL = "OpenUrl";
    private static final String TRIGGER_POINT_INFO_KEY_IS_CLICK = "IsClick";
    private static final String TRIGGER_POINT_INFO_KEY_BUTTON = "Button";
    private static final String TRIGGER_POINT_INFO_KEY_X = "X";
    private static final String TRIGGER_POINT_INFO_KEY_Y = "Y";
    private static final String TRIGGER_POINT_INFO_KEY_CLOSE = "Close";
    private static final String TRIGGER_POINT_INFO_KEY_DELAY_TIME = "DelayTime";

     private GZMessageInfoBackGround backGround;
     private GZMessageInfoButton button;
     private GZMessageInfoCancelButton cancelButton;
     private String messageId;
     private boolean isCallBack = true;

     private GZMessageInfoDownloadDelegate delegate;
     // Images this message has requested; each is requested once, so the chain ends.
     private final HashSet<String> requestedUrls = new HashSet<>();

    GZMessageInfo(JSONObject obj){
        try {
            // A missing or mistyped key throws JSONException, and the catch below then skips every
            // later field, so a message without IsCallback keeps isCallBack true and has no parts.
            this.messageId = obj.getString(TRIGGER_POINT_INFO_KEY_MESSAGE_ID);
            // Only the value 1 turns callbacks on; 0, 2 or any other number gives false.
            this.isCallBack = obj.getInt(TRIGGER_POINT_INFO_KEY_ISCALLBACK) == 1;
            if(obj.has(TRIGGER_POINT_INFO_KEY_BACKGROUND)){
                JSONObject backObj = obj.getJSONObject(TRIGGER_POINT_INFO_KEY_BACKGROUND);
                // Once Background exists, all five of its keys are required; a missing one throws
                // and also skips the Button and Close parsing.
                backGround = new GZMessageInfoBackGround(backObj.getString(TRIGGER_POINT_INFO_KEY_IMAGEURL),backObj.getString(TRIGGER_POINT_INFO_KEY_OPENURL),(float)backObj.getDouble(TRIGGER_POINT_INFO_KEY_WIDTH),(float)backObj.getDouble(TRIGGER_POINT_INFO_KEY_HEIGHT),(backObj.getInt(TRIGGER_POINT_INFO_KEY_IS_CLICK)==1));
            }
            else {
                backGround = null;
            }

            if(obj.has(TRIGGER_POINT_INFO_KEY_BUTTON)){
                JSONObject buttonObj = obj.getJSONObject(TRIGGER_POINT_INFO_KEY_BUTTON);
                button = new GZMessageInfoButton(buttonObj.getString(TRIGGER_POINT_INFO_KEY_IMAGEURL),buttonObj.getString(TRIGGER_POINT_INFO_KEY_OPENURL),(float)buttonObj.getDouble(TRIGGER_POINT_INFO_KEY_X),(float)buttonObj.getDouble(TRIGGER_POINT_INFO_KEY_Y),(float)buttonObj.getDouble(TRIGGER_POINT_INFO_KEY_WIDTH),(float)buttonObj.getDouble(TRIGGER_POINT_INFO_KEY_HEIGHT));
            }
            else {
                button = null;
            }

            if(obj.has(TRIGGER_POINT_INFO_KEY_CLOSE)){
                JSONObject closeObj = obj.getJSONObject(TRIGGER_POINT_INFO_KEY_CLOSE);
                // Close has no OpenUrl but carries DelayTime, read as a float like the sizes.
                cancelButton = new GZMessageInfoCancelButton(closeObj.getString(TRIGGER_POINT_INFO_KEY_IMAGEURL),(float)closeObj.getDouble(TRIGGER_POINT_INFO_KEY_X),(float)closeObj.getDouble(TRIGGER_POINT_INFO_KEY_Y),(float)closeObj.getDouble(TRIGGER_POINT_INFO_KEY_WIDTH),(float)closeObj.getDouble(TRIGGER_POINT_INFO_KEY_HEIGHT),(float)closeObj.getDouble(TRIGGER_POINT_INFO_KEY_DELAY_TIME));
            }
            else {
                cancelButton = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches at most one missing image per call, in order background, button, close; the delegate
     * is told once every missing image has been requested once.
     */
    void startDownloadMessageRes() {
        // requestedUrls.add returns false for a URL already requested, so that part is passed
        // over. For example, if the background download fails, the retried call skips the
        // background and fetches the button instead.
        if(backGround!=null && !checkIsImageFileOK(backGround.getImageUrl()) && requestedUrls.add(backGround.getImageUrl())){
            downloadMessageResWithUrl(backGround.getImageUrl());
        }
        else if(button!=null && !checkIsImageFileOK(button.getImageUrl()) && requestedUrls.add(button.getImageUrl())){
            downloadMessageResWithUrl(button.getImageUrl());
        }
        else if(cancelButton!=null && !checkIsImageFileOK(cancelButton.getImageUrl()) && requestedUrls.add(cancelButton.getImageUrl())){
            downloadMessageResWithUrl(cancelButton.getImageUrl());
        }
        else if(delegate!=null){
            // A download error also re-enters here; an image that failed or still fails the check
            // is not requested again, so finish fires and checkIsAllResOk stays false.
            delegate.onMessageInfoDownloadFinish();
        }
    }


    /**
     * The file name doubles as the expected checksum: for a file named abc123.png, the hex MD5 of
     * its bytes must equal abc123 exactly. Any read error, including a missing file, returns
     * false.
     */
    private Boolean checkIsImageFileOK(String imageUrl){
        String fileName = ZaltetorUtil.getFileNameFromUrl(imageUrl);

        // Requires GZPushMessage.initPushMessage to have set the writable path first.
        String filePath = GZPushMessage.sharedInstance().getWritablePath()+fileName;
        byte[] buffer;
        try{
            FileInputStream fin = new FileInputStream(filePath);
            int length = fin.available();
            buffer = new byte[length];
            fin.read(buffer);
            fin.close();
        } catch(Exception e){
            e.printStackTrace();
            return false;
        }
        // MD5
        byte[] md5Data = ZaltetorUtil.encryptMD5(buffer);
        String md5Str = ZaltetorUtil.toHex(md5Data);
        // A name with no dot is compared whole.
        String fileNameString = fileName.lastIndexOf(".") < 0 ? fileName : fileName.substring(0, fileName.lastIndexOf("."));
        if(fileNameString.equals(md5Str)){
            return true;
        }
        return false;
    }

    /**
     * Each download uses a fresh connection with this object as its delegate, so its finish or
     * error callback lands in the two methods below.
     */
    private void downloadMessageResWithUrl(String imageUrl){
        GZPushMessageDownloadConnection downloadResConnection = new GZPushMessageDownloadConnection();
        downloadResConnection.setDelegate(this);
        downloadResConnection.connectionWithUrl(imageUrl);
    }

    /**
     * Success and error both resume the chain, which re-checks every image from the start and
     * requests the first missing one not requested yet.
     */
    @Override
    public void onPushMessageDownloadFinish() {
        startDownloadMessageRes();
    }

    @Override
    public void onPushMessageDownloadError() {
        startDownloadMessageRes();
    }

    /**
     * Uses the same file check as the download chain but ignores requestedUrls, so the result
     * reflects only what is on disk now. Absent parts count as ready, so a message with no parts
     * is always ready.
     */
    Boolean checkIsAllResOk(){
        if(backGround != null && !checkIsImageFileOK(backGround.getImageUrl())){
            return false;
        }
        else if(button != null && !checkIsImageFileOK(button.getImageUrl())){
            return false;
        }
        else if(cancelButton!=null && !checkIsImageFileOK(cancelButton.getImageUrl())){
            return false;
        }
        return true;
    }

    GZMessageInfoBackGround getBackGround(){
        return backGround;
    }

    GZMessageInfoButton getButton(){
        return button;
    }

    GZMessageInfoCancelButton getCancelButton(){
        return cancelButton;
    }

    String getMessageId(){
        return messageId;
    }

    /**
     * Must be set before startDownloadMessageRes for the end of the chain to be reported; with no
     * delegate the chain ends silently.
     */
    void setDelegate(GZMessageInfoDownloadDelegate delegate){
        this.delegate = delegate;
    }

    boolean isCallBack(){
        return isCallBack;
    }
}
