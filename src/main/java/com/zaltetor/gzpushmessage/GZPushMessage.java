/*
 * Process-wide singleton that loads the push message configuration, downloads message images and
 * shows a trigger point's message in its own activity. initPushMessage records app details and
 * starts the init request. On success the returned JSON replaces the in-memory trigger points and
 * is saved encrypted to the GZPM file; on a network error that file is read back instead. The
 * default trigger point is downloaded first and shown once when done, and the other points are
 * then downloaded one at a time through the finish callback. showMessage checks readiness, reports
 * failures to the delegate, removes the shown message from the saved config and starts a report
 * connection.
 */
package com.zaltetor.gzpushmessage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GZPushMessage  implements PushMessageInitDelegate,GZTriggerPointInfoDownloadDelegate{
    private static GZPushMessage instance;

    private GZPushMessage(){
        isFirstShowDefaultOver = false;
        isInit = false;
        isShowing = false;
    }

    /**
     * Creates the single instance on the first call; the message part classes read the writable
     * path through it.
     */
    public static GZPushMessage sharedInstance() {
        if (instance == null) {
            instance = new GZPushMessage();
        }
        return instance;
    }
    /**
     * The whole config last received or loaded from cache, which showMessage edits and re-saves;
     * it is null until init finishes or the cache is read.
     */
    private JSONObject curObj;

    private String packageName;
    private String versionName;
    private String versionCode;
    private String deviceId;
    private String writablePath;
    /**
     * Becomes true after the default point's first finish has triggered its show, so later
     * finishes only continue the other downloads.
     */
    private boolean isFirstShowDefaultOver = false;

    private boolean isInit = false;
    /**
     * Blocks further showMessage calls while true; it is set in showMessage and cleared only
     * through setShowing.
     */
    private boolean isShowing = false;

    private GZPushMessageDelegate delegate;
    /**
     * Built from the config's Message array and null until init or a cache load succeeds; lookups
     * on a null list return null through the caught exception.
     */
    private ArrayList<GZTriggerPointInfo> triggerPointInfoArray;
    // Trigger points whose download has been started here; each is started once.
    private final HashSet<GZTriggerPointInfo> startedPointInfos = new HashSet<>();

    private   Activity app;
    private GZMessageInfo curMessageInfo;

    private static final String GZ_PM_KEY_MESSAGE_NAME = "Message";

    /**
     * Runs only once per process, and later calls are ignored even if the first init request
     * failed. initAppInfo comes first so the writable path and app details exist before any
     * callback builds message parts.
     */
    public void initPushMessage(Activity app){
        if(!isInit){
            isInit = true;

            this.app = app;

            initAppInfo(app);

            GZPushMessageConnectionInit initConnection = new GZPushMessageConnectionInit();
            initConnection.setDelegate(this);
            initConnection.connection();
        }
    }

    /**
     * Failures are checked in order (not initialised, already showing, no point or no first
     * message, images missing) and each goes to the delegate only when one is set. A NOT_READY
     * failure is also withheld when the message's IsCallback is not 1.
     */
    public void showMessage(String triggerPointId){
        if(!isInit){
            if (delegate != null) {
                delegate.pushMessageFailWithError(GZPushMessageConnection.GZ_PUSHMESSAGE_ERROR_CODE_MESSAGE_NO_INIT);
            }
        }
        else if(isShowing){
            if (delegate != null) {
                delegate.pushMessageFailWithError(GZPushMessageConnection.GZ_PUSHMESSAGE_ERROR_CODE_MESSAGE_IS_SHOWING);
            }
        }
        else {
            GZTriggerPointInfo tpInfo = getTriggerPointInfoWithPid(triggerPointId);
            if(tpInfo == null)
            {
                if (delegate != null) {
                    delegate.pushMessageFailWithError(GZPushMessageConnection.GZ_PUSHMESSAGE_ERROR_CODE_TRIGGER_POINT_NO_MESSAGE);
                }
            }
            else{
                GZMessageInfo messageInfo = tpInfo.firstMessageInfo();
                if(messageInfo == null){
                    if (delegate != null) {
                        delegate.pushMessageFailWithError(GZPushMessageConnection.GZ_PUSHMESSAGE_ERROR_CODE_TRIGGER_POINT_NO_MESSAGE);
                    }
                }
                else if (!messageInfo.checkIsAllResOk()) {
                    if (delegate != null && messageInfo.isCallBack()) {
                        delegate.pushMessageFailWithError(GZPushMessageConnection.GZ_PUSHMESSAGE_ERROR_CODE_MESSAGE_NOT_READY);
                    }
                }
                else {
                    // Set before the activity starts, so a second call during launch gets the
                    // showing error.
                    isShowing = true;
                    // Removes the shown message from curObj and saves curObj, so the cached config
                    // no longer has it; the in-memory trigger point list is left as is.
                    try {
                        //Delete info from saved info.
                        JSONArray pInfos = curObj.getJSONArray(GZ_PM_KEY_MESSAGE_NAME);
                        for (int i = 0; i < pInfos.length(); i++) {
                            JSONObject pInfo = pInfos.getJSONObject(i);
                            if (pInfo.getString(GZTriggerPointInfo.TRIGGER_POINT_INFO_KEY_PID).equals(triggerPointId)) {
                                JSONArray messages = pInfo.getJSONArray(GZ_PM_KEY_MESSAGE_NAME);
                                for (int j = 0; j < messages.length(); j++) {
                                    JSONObject msg = messages.getJSONObject(j);
                                    if (msg.getString("ID").equals(messageInfo.getMessageId())) {
                                        // JSONArray.remove exists only from API 19; older versions
                                        // go through the reflection helper below.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            messages.remove(j);
                                        }
                                        else{
                                            JSONArray_remove(j,messages);
                                        }
                                    }
                                }
                            }
                        }
                        // A JSON error aborts the edit before saving, but the message is still
                        // shown and reported.
                        saveInfoObj(curObj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Stored before the activity starts; getCurMessageInfo exposes it.
                    curMessageInfo = messageInfo;
                    Intent intent = new Intent(app, GZPushMessageActivity.class);
                    // Passes the host activity's requested orientation as the ScreenOrientation
                    // extra.
                    intent.putExtra("ScreenOrientation", app.getRequestedOrientation());
                    app.startActivity(intent);

                    if (delegate != null && messageInfo.isCallBack()) {
                        delegate.pushMessageDidShow();
                    }

                    GZPushMessageConnectionReport report = new GZPushMessageConnectionReport();
                    report.connectionWithPointId(triggerPointId,messageInfo.getMessageId());
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void JSONArray_remove(int index, JSONArray JSONArrayObj) throws Exception {
        if (index >= 0) {
            Field valuesField = JSONArray.class.getDeclaredField("values");
            valuesField.setAccessible(true);
            List<Object> values = (List<Object>) valuesField.get(JSONArrayObj);
            if (index < values.size()) {
                values.remove(index);
            }
        }
    }

    /**
     * A failed version lookup is logged and leaves versionName and versionCode null. The writable
     * path ends with a slash so file names can be appended directly.
     */
    private void initAppInfo(Activity app){
        this.packageName = app.getPackageName();
        try {
            this.versionName = app.getPackageManager().getPackageInfo(getPackageName(),0).versionName;
            this.versionCode = String.valueOf(app.getPackageManager().getPackageInfo(getPackageName(),0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("GZPushMessage", "getVersionName versionCode error: "+e);
            e.printStackTrace();
        }
        this.writablePath = app.getFilesDir().getAbsolutePath()+"/";
        // From API 23 a generated UUID is used; before that the telephony device id is used,
        // falling back to a UUID when it is null, empty or all zeros.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.deviceId = ZaltetorUtil.getUUID();
        }
        else {
            this.deviceId = ((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        }
        if (this.deviceId == null || this.deviceId.length()==0 || this.deviceId.equals("000000000000000")) {
            this.deviceId = ZaltetorUtil.getUUID();
        }
    }

    String getPackageName(){
        return packageName;
    }

    String getVersionName(){
        return versionName;
    }

    String getVersionCode(){
        return versionCode;
    }

    String getDeviceId(){
        return deviceId;
    }

    String getWritablePath(){
        return writablePath;
    }

    public void setDelegate(GZPushMessageDelegate delegate)
    {
        this.delegate = delegate;
    }

    GZPushMessageDelegate getDelegate(){
        return delegate;
    }

    GZMessageInfo getCurMessageInfo(){
        return curMessageInfo;
    }

    /**
     * Encrypts the config's JSON text with AES under a key derived by MD5 from a fixed string and
     * writes it to GZPM in the writable directory; failures are only printed.
     */
    private void saveInfoObj(JSONObject obj){
        byte[] b;
        try{
            byte[] data = obj.toString().getBytes();
            byte[] k = ZaltetorUtil.encryptMD5("CACHE_KEY_PLACEHOLDER".getBytes());
            b = ZaltetorUtil.encryptAES(data,k);
            try (OutputStream os = new FileOutputStream(GZPushMessage.sharedInstance().getWritablePath() + "GZPM")) {
                os.write(b, 0, b.length);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reverses saveInfoObj with the same derived key; any failure, including a missing cache file,
     * returns null.
     */
    private JSONObject getInfoObj(){
        JSONObject resultJsonObj;
        try{
            FileInputStream is = new FileInputStream(GZPushMessage.sharedInstance().getWritablePath() + "GZPM");
            int length = is.available();
            byte[] bytes = new byte[length];
            is.read(bytes);
            is.close();
            byte[] k = ZaltetorUtil.encryptMD5("CACHE_KEY_PLACEHOLDER".getBytes());
            byte b[] = ZaltetorUtil.decryptAES(bytes,k);
            resultJsonObj = new JSONObject(new String(b));
        } catch(Exception e){
            e.printStackTrace();
            resultJsonObj = null;
        }

        return resultJsonObj;
    }

    /**
     * Replaces the list with one GZTriggerPointInfo per entry of Message. If Message is missing
     * the old list stays, and a parse error partway keeps the entries read so far.
     */
    private void initTriggerPointInfo(JSONObject obj){
        try{
            JSONArray messageArray = obj.getJSONArray(GZ_PM_KEY_MESSAGE_NAME);
            triggerPointInfoArray = new ArrayList<>();
            for(int i = 0;i < messageArray.length(); i++){
                JSONObject trigger = messageArray.getJSONObject(i);
                GZTriggerPointInfo pInfo = new GZTriggerPointInfo(trigger);
                triggerPointInfoArray.add(pInfo);
            }
        } catch(JSONException e){
            e.printStackTrace();
        }
    }

    private void startDownloadDefaultMessageRes(){
        // Without a "default" trigger point nothing is shown at start; the others are downloaded.
        GZTriggerPointInfo defaultPointInfo = getDefaultTriggerPointInfo();
        if(defaultPointInfo == null){
            if(triggerPointInfoArray != null){
                startDownloadAllMessageRes();
            }
            return;
        }
        defaultPointInfo.setDelegate(this);
        defaultPointInfo.startDownloadTriggerInfo();
    }

    private GZTriggerPointInfo getDefaultTriggerPointInfo(){
        return getTriggerPointInfoWithPid(GZTriggerPointInfo.TRIGGER_POINT_INFO_KEY_DEFAULT_PID);
    }

    /**
     * Linear search by pid; a null list makes the loop throw inside the try, which returns null
     * just as no match does.
     */
    private GZTriggerPointInfo getTriggerPointInfoWithPid(String pid){
        try{
            for(GZTriggerPointInfo info :triggerPointInfoArray){
                if(info.getPid().equals(pid) ){
                    return info;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Starts one non-default trigger point that still lacks images and has not been started yet;
     * its finish callback comes back here, so downloads run one point at a time.
     */
    private void startDownloadAllMessageRes(){
        for(GZTriggerPointInfo info : triggerPointInfoArray){
            // startedPointInfos.add comes last, so a point is marked started only when it also
            // lacks images. A point whose download ended with images still missing is not started
            // again, and when no point qualifies the chain stops.
            if(!GZTriggerPointInfo.TRIGGER_POINT_INFO_KEY_DEFAULT_PID.equals(info.getPid()) && !info.checkIsAllResOk() && startedPointInfos.add(info)) {
                info.setDelegate(this);
                info.startDownloadTriggerInfo();
                break;
            }
        }
    }

    @Override
    public void onPushMessageInitFinish(JSONObject jObj) {
        curObj = jObj;
        initTriggerPointInfo(jObj);
        saveInfoObj(jObj);
        startDownloadDefaultMessageRes();
    }

    @Override
    public void onPushMessageInitError(int errorCode) {
        Log.e("GZPushMessage","onPushMessageInitError"+errorCode);
        if(errorCode == GZPushMessageConnection.GZ_PM_ERROR_NETWORK){
            curObj = getInfoObj();
            if(curObj!=null){
                Log.w("GZPushMessage","Use cache trigger info.");
                initTriggerPointInfo(curObj);
                startDownloadDefaultMessageRes();
            }
        }
    }

    @Override
    public void onTriggerPointInfoDownloadFinish(GZTriggerPointInfo info) {
        // Compares against the list entry by identity. showMessage may still fail here, for
        // example with NOT_READY if an image failed, and the other downloads continue either way.
        if(info == getDefaultTriggerPointInfo() && !isFirstShowDefaultOver){
            //当default下载完之后，马上显示。
            isFirstShowDefaultOver = true;
            showMessage(GZTriggerPointInfo.TRIGGER_POINT_INFO_KEY_DEFAULT_PID);
            //然后再开始下载其它消息。
            startDownloadAllMessageRes();
        }
        else {
            startDownloadAllMessageRes();
        }
    }

    /**
     * The only way to clear isShowing; until it is set false, every showMessage call reports
     * IS_SHOWING.
     */
    void setShowing(boolean showing){
        isShowing = showing;
    }
}
