/*
 * Sends a JSON string as an encrypted POST on a background AsyncTask and hands the decrypted JSON
 * reply to a delegate on the main thread. The same key bytes, derived through ZaltetorUtil from
 * GZ_PM_CONTENT_KEY, encrypt the request and decrypt the response. A reply counts as success only
 * when the HTTP status is 200 and its ErrorCode field parses to 0; otherwise the delegate gets
 * onConnectionOverError with the server's code or GZ_PM_ERROR_NETWORK. Each connectionWithUrl call
 * starts its own task, and a result arriving with no delegate set is dropped.
 */
package com.zaltetor.gzpushmessage;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 网络访问
 */
class GZPushMessageConnection {

	/**
	 * Push-message error codes, kept in the 2000 range apart from the 10000 network code.
	 */
	static final int GZ_PUSHMESSAGE_ERROR_CODE_TRIGGER_POINT_NO_MESSAGE	= 2000;			// 该触发点暂无消息
	static final int GZ_PUSHMESSAGE_ERROR_CODE_MESSAGE_NOT_READY = 2001;				// 消息未准备好
	static final int GZ_PUSHMESSAGE_ERROR_CODE_MESSAGE_IS_SHOWING = 2002;				// 当前已有推送内容正在显示
	static final int GZ_PUSHMESSAGE_ERROR_CODE_MESSAGE_NO_INIT = 2003; 					// 没有初始化
	
	static final String GZ_PM_URL_PUBLIC = "http://pm.api.pushservice.example/service/";		// 接口地址--正式服
	static final String GZ_PM_URL_PRIVATE = "http://192.168.1.9/message/service/"; 	// 接口地址--测试服
	
	/**
	 * Field names shared by the init and report request bodies.
	 */
	static final String GZ_PM_INIT_URL 					= GZ_PM_URL_PUBLIC + "Init.php";								// 初始化接口
	static final String GZ_PM_INIT_KEY_BUNDLEID_NAME 	= "BundleID";													// package name
	static final String GZ_PM_INIT_KEY_AppVersion_NAME 	= "AppVersion";													// 程序版本
	static final String GZ_PM_INIT_KEY_AppBuild_NAME 	= "AppBuild";													// 程序编号
	static final String GZ_PM_INIT_KEY_DeviceType_NAME 	= "DeviceType";													// 设备类型 2:android
	static final String GZ_PM_INIT_KEY_UUID_NAME 		= "UUID";														// 设备编号
	static final String GZ_PM_INIT_KEY_IDFA_NAME 		= "IDFA";														// Advertising Identifier
	static final String GZ_PM_INIT_KEY_IDFV_NAME 		= "IDFV";														// Identifier For Vendor
	static final String GZ_PM_INIT_KEY_Language_NAME 	= "Language";													// 系统语言
	static final String GZ_PM_INIT_KEY_OSVersion_NAME 	= "OSVersion";													// Android系统版本
	static final String GZ_PM_INIT_KEY_Region_NAME 		= "Region";														// 本地区域
	
	static final String GZ_PM_REPORT_URL 				= GZ_PM_URL_PUBLIC + "Display.php"; 							// 消息展示上报接口
	static final String GZ_PM_REPORT_PID 				= "PID";														// 触发点ID
	static final String GZ_PM_REPORT_MessageID 			= "MessageID";													// 展示消息ID

	private static final String GZ_PM_CONTENT_LENGTH 	= "Content-Length";												// Content-Length
	/**
	 * Reported for any non-200 status and for any exception, including decrypt or JSON parse
	 * failures.
	 */
	static final int GZ_PM_ERROR_NETWORK 				= 10000;														// 网络错误
	private static final String GZ_PM_CONTENT_ERRORCODE = "ErrorCode";													// 接口请求 error code key
	static final String GZ_PM_CONTENT_KEY 				= "YOUR_AES_KEY";												// aes key
	
	private GZPushMessageConnectionDelegate m_delegate = null;
	
	/**
	 * http post connect
	 * @param url 	actions
	 * @param dataStr post data
	 */
	void connectionWithUrl(String url, String dataStr) {
		ConnectionTask mTask = new ConnectionTask();
		// From Honeycomb on, execute() runs tasks one at a time, so the thread pool lets several
		// requests proceed in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, dataStr);
		} else {
			mTask.execute(url, dataStr);
		}
	}
	
	void setDelegate(GZPushMessageConnectionDelegate delegate) {
		m_delegate = delegate;
	}
	
	private class ConnectionTask extends AsyncTask<String, Integer, JSONObject> {

		/**
		 * Set in doInBackground and read in onPostExecute; 0 together with a non-null result means
		 * success.
		 */
		int m_errorCode = 0;	// 0代表正常
		
		@Override
		protected JSONObject doInBackground(String... params) {
			String url = params[0];
			String dataStr = params[1];
			
			JSONObject result = null;
			
			try {
				// k serves both directions, so the request and the response use the same key.
				byte[] k = ZaltetorUtil.encryptMD5(GZ_PM_CONTENT_KEY.getBytes());
				byte[] b = ZaltetorUtil.encryptAES(dataStr.getBytes(),k); // post data

				URL realUrl = new URL(url);
				HttpURLConnection conn = (HttpURLConnection)realUrl.openConnection();
				conn.setRequestProperty("accept", "*/*");
				conn.setRequestProperty("connection", "Keep-Alive");
				// Content-Length is the encrypted byte count, not the JSON string's length.
				conn.setRequestProperty(GZ_PM_CONTENT_LENGTH, String.valueOf(b.length));
				conn.setDoOutput(true);
				conn.setDoInput(true);
	
				OutputStream out = conn.getOutputStream();
				out.write(b);
				out.close();

				int code = conn.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK) {

					byte[] data = ZaltetorUtil.readInputStream(conn.getInputStream());
					byte[] decodeData = ZaltetorUtil.decryptAES(data,k);
					String jsonStr = new String(decodeData);
					JSONObject jsonData = new JSONObject(jsonStr);
					// ErrorCode is read as a string and parsed; a missing field or non-numeric
					// value throws, and the catch turns it into GZ_PM_ERROR_NETWORK.
					int errorCode = Integer.parseInt(jsonData.getString(GZ_PM_CONTENT_ERRORCODE));
					if (errorCode == 0) {
						result = jsonData;
					} else {
						m_errorCode = errorCode;
						Log.e("GZPushMessage", "Net connection errorCode code : " + errorCode);
					}
				} else {
					m_errorCode = GZ_PM_ERROR_NETWORK;
					Log.e("GZPushMessage", "Net connection response code : " + code);
				}
				conn.disconnect();
			} catch (Exception e) {
				Log.e("GZPushMessage", "GZPushMessageConnection Exception" + e);
				m_errorCode = GZ_PM_ERROR_NETWORK;
				e.printStackTrace();
			}
			
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(JSONObject s) {
			super.onPostExecute(s);
			// Both checks are made: the delegate receives JSON only for a zero error code with a
			// result, and the error path otherwise.
			if (m_errorCode == 0 && s!= null) {
				connectionOverWithJson(s);
			} else {
				connectionOverWithError(m_errorCode);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

	}
	
	private void connectionOverWithJson(JSONObject obj) {
		if (m_delegate != null) {
			m_delegate.onConnectionOver(obj);
		}
	}
	
	/**
	 * 请求错误信息
	 * @param errorCode
	 */
	private void connectionOverWithError(int errorCode) {
		if (m_delegate != null) {
			m_delegate.onConnectionOverError(errorCode);
		}
	}
}
