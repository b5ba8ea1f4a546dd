/*
 * Opens the connection, writes a form-encoded body when pairs are given, checks the status, then
 * reads the whole reply into memory and decodes it as UTF-8. A status of 400 or more and any
 * thrown exception both end in a logged null. The finally block disconnects on every path, early
 * returns included.
 */
package com.valnezo.http;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Executes one HTTP request on the calling thread: a POST of the given pairs, or a GET where there
 * are none.
 */
public class HttpRequestSynchExecutor {

	/**
	 * @return the response body, or null when the request fails
	 */
	public static String executeRequest(String address, HashMap<String, String> postValues, Context context) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(address).openConnection();
			if (postValues != null) {
				StringBuilder body = new StringBuilder();
				for (Map.Entry<String, String> pair : postValues.entrySet()) {
					// '&' goes only between pairs, so one pair gives "k=v". The pair order follows
					// the HashMap's iteration, which is not fixed.
					if (body.length() > 0) {
						body.append('&');
					}
					// URLEncoder turns a space into '+', as the asynchronous test expects with
					// "name=a+b". A null key or value throws here and ends in the catch below.
					body.append(URLEncoder.encode(pair.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
				}
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			// For a GET this call is what sends the request. An error status returns before
			// getInputStream, which would throw for such a status anyway.
			if (connection.getResponseCode() >= 400) {
				Log.e(HttpRequestAsynchExecutor.TAG, "HTTP error " + connection.getResponseCode());
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				response.write(buffer, 0, read);
			}
			in.close();
			return response.toString("UTF-8");
		} catch (Exception e) {
			Log.e(HttpRequestAsynchExecutor.TAG, "Request failed: " + address, e);
			return null;
		} finally {
			// connection is null only when building the URL or opening the connection threw.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
