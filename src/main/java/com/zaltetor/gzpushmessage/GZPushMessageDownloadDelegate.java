/*
 * Success-or-failure callback pair for a download, with no file details passed.
 */
package com.zaltetor.gzpushmessage;

interface GZPushMessageDownloadDelegate {

	void onPushMessageDownloadFinish();
	
	void onPushMessageDownloadError();
}
