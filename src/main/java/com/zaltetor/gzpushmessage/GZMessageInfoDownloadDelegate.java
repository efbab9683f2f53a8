/*
 * Callback that GZMessageInfo calls when its image download chain has nothing left to request.
 */
package com.zaltetor.gzpushmessage;

interface  GZMessageInfoDownloadDelegate {
    void onMessageInfoDownloadFinish();
}
