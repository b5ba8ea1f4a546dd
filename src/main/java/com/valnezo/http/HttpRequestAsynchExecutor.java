package com.valnezo.http;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.valnezo.troika.NativeLibrary;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;

/**
 * This class handles HTTP requests. After request is asynchronously executed
 * the response from HTTP server must be obtained manually by calling
 * getResponse() method.
 * 
 */

public class HttpRequestAsynchExecutor {
	/**
	 * Written by the latest request's thread and read by the caller; it is empty from the start of
	 * a request until that request's thread stores a non-null response.
	 */
	static volatile String mResponse;
	/** Counts the requests started, so that only the latest one's thread stores its response. */
	static int mRequestsNumber = 0;
	static Context mContext = null;
	static String TAG = "HTTP EXECUTOR";

	/**
	 * Returns the last received response without waiting.
	 * 
	 * @return Response of the last finished request, or an empty string
	 */

	public static String getResponse() {
		return mResponse;
	}

	public static void clearResponse() {
		// Clearing lets a caller tell a finished request from one still running, because
		// getResponse() stays empty until a response arrives.
		mResponse = "";
	}

	public static void initContext(Context context) {
		mContext = context;
	}

	/**
	 * Downloads the file from the server. Saves to device memory in the APP
	 * path, skips the download if the file already exists.
	 * 
	 * @params String fileURL Full file name with path.
	 * @params String filePathAndName - file path on the user's device
	 */
	public static void downloadFileAndSaveToExternalMemory(
			final String fileURL, final String filePathAndName) {
		// The download runs on its own thread, so this method returns at once and reports the
		// result only through NativeLibrary.
		try {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					URL url;
					try {
						url = new URL(fileURL);
						File sdCard = Environment.getExternalStorageDirectory();
						// Relies on initContext() having been called; with a null mContext the
						// exception is caught below and reported as an ERROR: result.
						File dir = new File(sdCard.getAbsolutePath()
								+ "/Android/data/"
								+ mContext.getPackageName() + "/files/");
						dir.mkdirs();

						File file = new File(dir, filePathAndName);

						// An existing file is never downloaded again or checked, so a partial file
						// left from an earlier run is reported as done.
						if (!file.exists()) {
							long startTime = System.currentTimeMillis();
							Log.d("RRR", "download begining");
							Log.d("RRR", "download url:" + url);
							Log.d("RRR", "download file name:"
									+ filePathAndName);
							URLConnection ucon = url.openConnection();
							InputStream is = ucon.getInputStream();
							BufferedInputStream bis = new BufferedInputStream(
									is);
							// The whole body is buffered in memory one byte at a time before
							// anything is written, so the file appears only once the download is
							// complete.
							ByteArrayBuffer baf = new ByteArrayBuffer(50);
							int current = 0;

							try {
								while ((current = bis.read()) != -1) {
									baf.append((byte) current);
								}
							} finally {
								bis.close();
							}
							FileOutputStream fos = new FileOutputStream(file);
							try {
								fos.write(baf.toByteArray());
								fos.close();
							} catch (Exception e) {
								fos.close();
								file.delete();
								throw e;
							}
							Log.d("RRR", "download ready in"
									+ ((System.currentTimeMillis() - startTime) / 1000)
									+ " sec");

							NativeLibrary
									.setReturnedFileNameForJustDownloadedFile(filePathAndName);
						} else {
							Log.d("RRR", "File " + filePathAndName
									+ " already exists, skipping.");
							// Native code gets the same plain name whether the file was just
							// fetched or was already there.
							NativeLibrary
									.setReturnedFileNameForJustDownloadedFile(filePathAndName);
						}
					} catch (Exception e) {
						Log.e("RRR", "Error: ", e);
						// A failure is reported as the name prefixed with "ERROR:", e.g.
						// "ERROR:level1.dat", which native code can match against.
						NativeLibrary
								.setReturnedFileNameForJustDownloadedFile("ERROR:"
										+ filePathAndName);
					}
				}
			});

			thread.start();

		} catch (Exception e) {
			Log.d("RRR", "Error: " + e);
		}
	}

	/**
	 * Executes http request. Runs asynchronously, you must manually check
	 * status of request completion
	 * 
	 * @param address
	 *            HTTP request url.
	 * @param rawGETValues
	 *            plain GET parameters string appended to the address.
	 * @param rawPOSTValues
	 *            POST parameters string
	 */
	public static synchronized void executeAsynchRequest(final String address,
			final String rawGETValues, final String rawPOSTValues) {
		Log.w("RRR", "RRR J: Requesting asynch request: " + address);
		final int requestNumber = ++mRequestsNumber;
		// The previous response is cleared before the thread starts, so a stale result is not read
		// as the answer to this request.
		mResponse = "";

		if (mContext != null) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {

					String response;
					String pageAddress = address;

					if (rawGETValues != null) {
						// GET values are joined raw, with no encoding; the caller must pass an
						// already encoded query such as "a=1&b=2".
						pageAddress += "?" + rawGETValues;
					}

					Log.w("RRR", "RRR J: Executing: " + address);
					response = HttpRequestSynchExecutor.executeRequest(
							pageAddress, convertPostValues(rawPOSTValues),
							mContext);

					if (response != null) {
						Log.v(TAG, "LINES num: " + response.length());
						Log.v(TAG, response);
						// When the response is null, mResponse stays empty, so a failed request
						// looks the same as one still running; an earlier request's late answer
						// is dropped.
						synchronized (HttpRequestAsynchExecutor.class) {
							if (requestNumber == mRequestsNumber) {
								mResponse = response;
							}
						}
					} else {
						Log.v(TAG, "RESPONSE NULL");
					}

				}
			});
			thread.start();
		} else {
			Log.e(TAG, "Uninitialized class - null Context");
		}
	}

	/**
	 * 
	 * @return Map with parameters or null if the body is empty.
	 */
	static HashMap<String, String> convertPostValues(String rawPostBody) {
		HashMap<String, String> result = null;
		String[] pairs, keyAndValue;

		// Null or empty input gives a null map rather than an empty one.
		if (!(rawPostBody == null || rawPostBody.length() == 0)) {
			result = new HashMap<String, String>();

			pairs = rawPostBody.split("&");

			for (int i = 0; i < pairs.length; i++) {

				// Only exact "key=value" pairs are kept; "a=b=c", "a=" and "flag" are dropped and
				// logged, and a later duplicate key overwrites an earlier one.
				keyAndValue = pairs[i].split("=");

				if (keyAndValue.length == 2) {
					result.put(keyAndValue[0], keyAndValue[1]);
					Log.w("RRR", "RRR J: pair: " + keyAndValue[0] + " = " + keyAndValue[1]);
				} else {
					Log.w(TAG, "Error converting post Values in :" + pairs[i]);
				}
			}
		}

		return result;
	}

}
