package com.valnezo.troika;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The GL surface that hosts the engine; MainActivity sets its context factory, config chooser and
 * renderer.
 */
public class TroikaView extends GLSurfaceView {

	public TroikaView(Context context) {
		super(context);
	}
}
