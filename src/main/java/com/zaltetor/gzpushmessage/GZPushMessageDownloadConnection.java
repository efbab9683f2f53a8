/*
 * Downloads one URL on a background AsyncTask into the singleton's writable folder, naming the
 * file from the URL, and reports only success or failure to a GZPushMessageDownloadDelegate on the
 * main thread. Before connecting, the target's canonical path must lie inside the writable folder,
 * so a name that resolves elsewhere fails the download instead of writing there.
 */
package com.zaltetor.gzpushmessage;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载图片
 */
class GZPushMessageDownloadConnection {
	private GZPushMessageDownloadDelegate delegate;
	void connectionWithUrl(String url) {
		DownloadConnectionTask mTask = new DownloadConnectionTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		} else {
			mTask.execute(url);
		}
	}
	void setDelegate(GZPushMessageDownloadDelegate delegate) {
		this.delegate = delegate;
	}
	private class DownloadConnectionTask extends
			AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			String url = params[0];
			try {
				String basePath = GZPushMessage.sharedInstance().getWritablePath();
				// basePath and the file name are joined by plain concatenation, so basePath has to
				// end with a separator to name a file inside it.
				File target = new File(basePath
						+ ZaltetorUtil.getFileNameFromUrl(url));
				if (!isInsideBase(basePath, target)) {
					throw new IOException("Download path outside writable folder: " + target);
				}
				URL realUrl = new URL(url);
				HttpURLConnection conn = (HttpURLConnection)realUrl.openConnection();
				// try-with-resources closes both streams and finally disconnects, even when
				// reading or writing fails.
				try (InputStream is = conn.getInputStream();
						OutputStream os = new FileOutputStream(target)) {
					byte[] bs = new byte[1024];
					int len;
					while ((len = is.read(bs)) != -1) {
						os.write(bs, 0, len);
					}
				} finally {
					conn.disconnect();
				}
			} catch (Exception e) {
				Log.e("GZPushMessage", "DownloadConnectionTask Exception" + e);
				e.printStackTrace();
				// Any failure, including a path outside the folder, becomes false and the error
				// callback; a partly written file is not removed.
				return false;
			}
			return true;
		}
		private boolean isInsideBase(String basePath, File target) throws IOException {
			// Appending x and taking the parent yields the folder basePath names: /data/cache/
			// gives /data/cache, while /data/cache without a trailing separator gives /data,
			// matching how the target name is joined.
			File dir = new File(basePath + "x").getAbsoluteFile().getParentFile();
			String dirPath = dir.getCanonicalPath();
			// The trailing separator keeps a sibling such as /data/cache2/file from passing the
			// prefix check for /data/cache.
			if (!dirPath.endsWith(File.separator)) {
				dirPath += File.separator;
			}
			return target.getCanonicalPath().startsWith(dirPath);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(Boolean s) {
			super.onPostExecute(s);
			// doInBackground returns only true or false, so the unboxing here never sees null.
			if (s) {
				downloadOver();
			} else {
				downloadError();
			}
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	}
	private void downloadOver() {
		if (delegate != null) {
			delegate.onPushMessageDownloadFinish();
		}
	}
	private void downloadError() {
		if (delegate != null) {
			delegate.onPushMessageDownloadError();
		}
	}
}
