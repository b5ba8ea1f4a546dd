package com.valnezo.score;

import android.app.Activity;

import com.valnezo.http.HttpRequestAsynchExecutor;

/**
 * Hands the activity on to the HTTP executor, so that the engine's score requests can run.
 */
public class ScoresSendManager {

	public static void init(Activity activity) {
		HttpRequestAsynchExecutor.initContext(activity);
	}
}
