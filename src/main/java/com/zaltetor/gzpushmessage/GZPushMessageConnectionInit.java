/*
 * Builds a JSON description of the app and device and posts it to the init endpoint through a new
 * GZPushMessageConnection, acting as that connection's delegate. A successful reply object is
 * passed unchanged to the PushMessageInitDelegate, and an error code is logged and forwarded. If
 * no delegate is set when the reply arrives, the result is discarded.
 */
package com.zaltetor.gzpushmessage;

import android.os.Build;
import android.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 初始化请求
 */
class GZPushMessageConnectionInit implements
		GZPushMessageConnectionDelegate {

	private PushMessageInitDelegate delegate;

	/**
	 * 初始化基本参数
	 */
	void connection() {
		JSONObject obj = new JSONObject();
		try {
			obj.put(GZPushMessageConnection.GZ_PM_INIT_KEY_BUNDLEID_NAME,
					GZPushMessage.sharedInstance().getPackageName());
			obj.put(GZPushMessageConnection.GZ_PM_INIT_KEY_AppVersion_NAME,
					GZPushMessage.sharedInstance().getVersionName());
			obj.put(GZPushMessageConnection.GZ_PM_INIT_KEY_AppBuild_NAME,
					GZPushMessage.sharedInstance().getVersionCode());
			// The device type is the fixed value 2, as the report request also sends.
			obj.put(GZPushMessageConnection.GZ_PM_INIT_KEY_DeviceType_NAME, 2);
			obj.put(GZPushMessageConnection.GZ_PM_INIT_KEY_UUID_NAME,
					GZPushMessage.sharedInstance().getDeviceId());
			obj.put(GZPushMessageConnection.GZ_PM_INIT_KEY_IDFA_NAME, "");
			obj.put(GZPushMessageConnection.GZ_PM_INIT_KEY_IDFV_NAME, "");
			obj.put(GZPushMessageConnection.GZ_PM_INIT_KEY_Language_NAME,
					Locale.getDefault().getLanguage());
			obj.put(GZPushMessageConnection.GZ_PM_INIT_KEY_OSVersion_NAME,
					Build.VERSION.RELEASE);
			obj.put(GZPushMessageConnection.GZ_PM_INIT_KEY_Region_NAME,
					Locale.getDefault().getCountry());
		} catch (JSONException e) {
			// On a JSONException the request is still sent, carrying whatever fields were added
			// before the failure.
			Log.e("GZPushMessage", "GZPushMessageConnectionInit connection error:" + e);
			e.printStackTrace();
		}

		GZPushMessageConnection connect = new GZPushMessageConnection();
		// The delegate is set before connectionWithUrl so the asynchronous result has a receiver.
		connect.setDelegate(this);
		connect.connectionWithUrl(
				GZPushMessageConnection.GZ_PM_INIT_URL, obj.toString());
	}
	
	void setDelegate(PushMessageInitDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public void onConnectionOver(JSONObject jObj) {
		// 连接返回数据
		if (delegate != null) {
			delegate.onPushMessageInitFinish(jObj);
		}
	}

	@Override
	public void onConnectionOverError(int errorCode) {
		// 初始化没成功
		Log.e("GZPushMessage", "GZPushMessageConnectionInit onConnectionOverError: " + errorCode);
		if (delegate != null) {
			delegate.onPushMessageInitError(errorCode);
		}
	}
}
