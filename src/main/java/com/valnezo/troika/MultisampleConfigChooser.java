package com.valnezo.troika;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an OpenGL ES 2 config with multisampling, and one without where the device has none.
 */
public class MultisampleConfigChooser implements GLSurfaceView.EGLConfigChooser {

	private static final int EGL_OPENGL_ES2_BIT = 4;

	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		EGLConfig config = firstConfig(egl, display, 2);
		if (config == null) {
			Log.w("RRR", "No multisample config, falling back to one without");
			config = firstConfig(egl, display, 0);
		}
		if (config == null) {
			throw new IllegalArgumentException("No OpenGL ES 2 config");
		}
		return config;
	}

	/** The first RGB565, 16-bit depth ES 2 config with the given samples (0: no multisampling). */
	private static EGLConfig firstConfig(EGL10 egl, EGLDisplay display, int samples) {
		int[] attribs = { EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5,
				EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
				EGL10.EGL_SAMPLE_BUFFERS, samples > 0 ? 1 : 0, EGL10.EGL_SAMPLES, samples, EGL10.EGL_NONE };
		int[] count = new int[1];
		EGLConfig[] configs = new EGLConfig[1];
		if (!egl.eglChooseConfig(display, attribs, configs, 1, count) || count[0] < 1) {
			return null;
		}
		return configs[0];
	}
}
