/*
 * Callback pair through which GZPushMessageConnection delivers a parsed reply or an error code.
 */
package com.zaltetor.gzpushmessage;

import org.json.JSONObject;

interface GZPushMessageConnectionDelegate {

	void onConnectionOver(JSONObject jObj);
	
	void onConnectionOverError(int errorCode);
}
