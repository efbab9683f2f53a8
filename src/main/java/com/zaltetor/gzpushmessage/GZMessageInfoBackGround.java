/*
 * Holds the background part of a message: its image URL, the URL opened on tap, its size, whether
 * tapping is enabled, and the local path of its image.
 */
package com.zaltetor.gzpushmessage;

class GZMessageInfoBackGround {
    private String imageUrl;
    private String openUrl;
    private float width;
    private float height;
    private boolean isCanClick;
    private String localImageUrl;

    GZMessageInfoBackGround(String imageUrl,String openUrl,float width,float height,boolean isCanClick){
        this.imageUrl = imageUrl;
        this.openUrl = openUrl;
        this.width = width;
        this.height = height;
        this.isCanClick = isCanClick;
        // The writable path is read once here, so initPushMessage must have set it before the part
        // is built; the resulting path is the one GZMessageInfo verifies.
        this.localImageUrl = GZPushMessage.sharedInstance().getWritablePath() + ZaltetorUtil.getFileNameFromUrl(imageUrl);
    }

    String getImageUrl(){
        return  imageUrl;
    }

    String getOpenUrl(){
        return openUrl;
    }

    float getWidth(){
        return width;
    }

    float getHeight(){
        return height;
    }

    boolean isCanClick(){
        return isCanClick;
    }

    String getLocalImageUrl(){
        return localImageUrl;
    }
}
