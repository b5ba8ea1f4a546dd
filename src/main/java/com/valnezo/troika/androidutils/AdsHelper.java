/*
 * Shows and hides a banner ad placed over a container the caller supplies, with all state held in
 * static fields. init must run first, because every other method posts its work through the stored
 * activity's runOnUiThread. showAd builds the ad view and a full-size RelativeLayout wrapper on
 * its first run and adds them to the container, then requests an ad and makes the view visible.
 * The gravity methods and hideAd work on that same wrapper and view, so they only take effect
 * after showAd has created them.
 */
package com.valnezo.troika.androidutils;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class AdsHelper {
	public static Activity mContext;
	public static ViewGroup mContainer;
	/**
	 * Null until the first showAd run builds it, and then reused by every later call.
	 */
	private static AdView mAdView;
	/**
	 * Fills the container; its gravity decides where the banner sits, at the bottom by default or
	 * at the top after setGravityTop.
	 */
	private static RelativeLayout mLayout;

	public static void init(Activity aContext, ViewGroup aContainer) {
		mContext = aContext;
		mContainer = aContainer;
	}

	public static void setGravityBottom() {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					// Before showAd has run, mLayout is null, and the resulting exception is
					// caught and ignored, so the call does nothing.
					mLayout.setGravity(Gravity.BOTTOM
							| Gravity.CENTER_HORIZONTAL);
				} catch (Throwable th) {

				}

			}
		});
	}

	public static void setGravityTop() {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					mLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				} catch (Throwable th) {

				}
			}
		});
	}
	public static void showAd() {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log.d("rrr", "Initializing ads");
				try {
					// Create the adView
					if (mAdView == null) {
						mAdView = new AdView(mContext, AdSize.BANNER,
								"YOUR_AD_UNIT_ID");
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.CENTER_HORIZONTAL);
						// Add the adView to it

						mLayout = new RelativeLayout(mContext);

						mLayout.setLayoutParams(new LayoutParams(
								LayoutParams.FILL_PARENT,
								LayoutParams.FILL_PARENT));
						mLayout.setGravity(Gravity.BOTTOM
								| Gravity.CENTER_HORIZONTAL);
						mLayout.addView(mAdView, params);
						mLayout.invalidate();
						mContainer.addView(mLayout);
					}
					mAdView.setGravity(Gravity.BOTTOM);
					// Initiate a generic request to load it with an ad
					mAdView.loadAd(new AdRequest());
					// Initiate a generic request to load it with an ad
					AdRequest request = new AdRequest();
					mAdView.loadAd(request);
					// This reverses a GONE set by hideAd, so showAd also serves to bring back a
					// hidden banner.
					mAdView.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					Log.e("rrr", "Initializing ads error", e);
				}
			}
		});
	}
	public static void hideAd() {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					// Like the gravity setters, this quietly does nothing if showAd never created
					// the view.
					mAdView.setVisibility(View.GONE);
				} catch (Throwable th) {

				}

			}
		});
	}
}
