/*
 * Does all its work in doInBackground on AsyncTask's worker thread: the connection and stream are
 * opened in the try block, and the finally block releases them on every exit, including the early
 * null return for a status other than 200.
 */
package com.solvefen.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the text at the URL given to execute(); the result is the body, or null when the fetch
 * failed (no reply or a status other than 200).
 */
public class MyAsyncTask extends AsyncTask<String, Void, String> {

	@Override
	protected String doInBackground(String... params) {
		HttpURLConnection httpURLConnection = null;
		InputStream inputStream = null;
		try {
			URL url = new URL(params[0]);
			httpURLConnection = (HttpURLConnection) url.openConnection();
			// Both timeouts are in milliseconds. A host that does not connect, or stops sending,
			// fails after 8 seconds with a SocketTimeoutException, which is an IOException and so
			// ends in the catch's null.
			httpURLConnection.setConnectTimeout(8000);
			httpURLConnection.setReadTimeout(8000);
			httpURLConnection.setUseCaches(false);
			if (httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			inputStream = httpURLConnection.getInputStream();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len = -1;
			while ((len = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, len);
			}
			return new String(outputStream.toByteArray(), "UTF-8");
		} catch (IOException e) {
			Log.e("MyAsyncTask", params[0] + " -> " + e);
			return null;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}
	}
}
