package com.valnezo.troika.androidutils;

import android.content.Context;
import android.widget.VideoView;

/**
 * The video view that MainActivity keeps in mVideoView and adds over the game.
 */
public class TroikaVideoView extends VideoView {

	public TroikaVideoView(Context context) {
		super(context);
	}
}
