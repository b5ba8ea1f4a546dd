/*
 * Stand-in for the ads SDK's banner view (an ad service): an empty layout that loads no ad.
 */
package com.google.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {
    public AdView(Activity activity, AdSize size, String adUnitId) {
        super(activity);
        setMinimumWidth(size.width);
        setMinimumHeight(size.height);
    }

    public void loadAd(AdRequest request) {
    }
}
