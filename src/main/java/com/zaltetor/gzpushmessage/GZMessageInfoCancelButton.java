/*
 * Holds one close button's image address, its placement and size, and how long it stays disabled,
 * and works out once, at construction, where its downloaded image is kept on disk. Nothing changes
 * any field after the constructor runs.
 */
package com.zaltetor.gzpushmessage;

/**
 * Close button placed at X, Y with the given size; it stays disabled for DelayTime seconds.
 */
class GZMessageInfoCancelButton {
    private String imageUrl;
    private float x;
    private float y;
    private float width;
    private float height;
    private float delayTime;
    private String localImageUrl;

    GZMessageInfoCancelButton(String imageUrl,float x,float y,float width,float height,float delayTime){
        this.imageUrl = imageUrl;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.delayTime = delayTime;
        // No separator is inserted, so the writable path is joined directly to the URL's last path
        // segment. For example, ".../img/close.png" becomes the writable path followed by
        // "close.png". Two URLs that end in the same file name share one local file.
        this.localImageUrl = GZPushMessage.sharedInstance().getWritablePath() + ZaltetorUtil.getFileNameFromUrl(imageUrl);
    }

    String getImageUrl(){
        return  imageUrl;
    }

    float getX(){
        return x;
    }

    float getY(){
        return y;
    }

    float getWidth(){
        return width;
    }

    float getHeight(){
        return height;
    }

    float getDelayTime(){
        return delayTime;
    }

    String getLocalImageUrl(){
        return localImageUrl;
    }
}
