/*
 * Callbacks an app implements to learn of failures, display, clicks and quitting.
 */
package com.zaltetor.gzpushmessage;

public interface GZPushMessageDelegate {

	void pushMessageFailWithError(int error);
	
	void pushMessageDidShow();
	
	void pushMessageDidClick();
	
	void pushMessageDidQuit();
}
