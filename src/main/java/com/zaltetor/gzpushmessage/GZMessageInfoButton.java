/*
 * Holds the action button of a message: its image URL, the URL opened on tap, its position, its
 * size and the local image path. That path joins GZPushMessage's writable path, read once in the
 * constructor, with the file name derived from the image URL, which is the same path GZMessageInfo
 * verifies.
 */
package com.zaltetor.gzpushmessage;

class GZMessageInfoButton {
    private String imageUrl;
    private String openUrl;
    private float x;
    private float y;
    private float width;
    private float height;
    private String localImageUrl;

    GZMessageInfoButton(String imageUrl,String openUrl,float x,float y,float width,float height){
        this.imageUrl = imageUrl;
        this.openUrl = openUrl;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.localImageUrl = GZPushMessage.sharedInstance().getWritablePath() + ZaltetorUtil.getFileNameFromUrl(imageUrl);
    }

    String getImageUrl(){
        return  imageUrl;
    }

    String getOpenUrl(){
        return openUrl;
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

    String getLocalImageUrl(){
        return localImageUrl;
    }
}
