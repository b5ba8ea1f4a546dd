/*
 * Gives GLSurfaceView its EGL contexts: each one is made for client version 2 with no shared
 * context, and each is destroyed on the display it is handed back with.
 */
package com.valnezo.troika;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Makes an OpenGL ES 2 context, the version that QCAR is set up with (QCAR.GL_20).
 */
public class ContextFactory implements GLSurfaceView.EGLContextFactory {

	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

	@Override
	public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
		Log.w("RRR", "Creating OpenGL ES 2.0 context");
		// Key/value pairs ended by EGL_NONE; without the version entry EGL makes a version 1
		// context.
		int[] attribList = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
		return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attribList);
	}

	@Override
	public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
		egl.eglDestroyContext(display, context);
	}
}
