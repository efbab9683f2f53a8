/*
 * Posts a display report for one message at a trigger point, sending the same app and device
 * fields as the init request plus PID and MessageID, through a new GZPushMessageConnection. A
 * successful reply is ignored and an error is only logged, so no caller learns the outcome.
 */
package com.zaltetor.gzpushmessage;

import android.os.Build;
import android.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息展示上报
 */
class GZPushMessageConnectionReport implements
		GZPushMessageConnectionDelegate {

	/**
	 * A new connection is created for each report, so several reports can be in flight at once.
	 */
	void connectionWithPointId(String pid, String messageId) {
		JSONObject obj = new JSONObject();
		try {

			obj.put(GZPushMessageConnection.GZ_PM_INIT_KEY_BUNDLEID_NAME,
					GZPushMessage.sharedInstance().getPackageName());
			obj.put(GZPushMessageConnection.GZ_PM_INIT_KEY_AppVersion_NAME,
					GZPushMessage.sharedInstance().getVersionName());
			obj.put(GZPushMessageConnection.GZ_PM_INIT_KEY_AppBuild_NAME,
					GZPushMessage.sharedInstance().getVersionCode());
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

			// pid and messageId are put as given; with org.json a null value removes the key
			// instead of sending it.
			obj.put(GZPushMessageConnection.GZ_PM_REPORT_PID, pid);
			obj.put(GZPushMessageConnection.GZ_PM_REPORT_MessageID, messageId);

		} catch (JSONException e) {
			// As with init, a JSON failure is logged and the partly built body is still posted.
			Log.e("GZPushMessage", "GZPushMessageConnectionReport connectionWithPointId error:" + e);
			e.printStackTrace();
		}

		GZPushMessageConnection connect = new GZPushMessageConnection();
		connect.setDelegate(this);
		connect.connectionWithUrl(
				GZPushMessageConnection.GZ_PM_REPORT_URL, obj.toString());
	}

	/**
	 * Success needs no handling; the server's reply object is discarded.
	 */
	@Override
	public void onConnectionOver(JSONObject jObj) {
	}

	@Override
	public void onConnectionOverError(int errorCode) {
		Log.e("GZPushMessage","GZPushMessageConnectionReport onConnectionOverError:"+errorCode);
		// 上报没成功。
	}
}
