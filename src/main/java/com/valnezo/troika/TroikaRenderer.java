/*
 * GLSurfaceView renderer that draws each frame by calling NativeLibrary.step. onSurfaceCreated
 * sets up assets and the clear colour for each new GL surface. onSurfaceChanged records the
 * viewport with landscape dimensions and initialises the native side only the first time, until
 * MainActivity.onDestroy resets the static flag.
 */
package com.valnezo.troika;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.qualcomm.QCAR.QCAR;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TroikaRenderer
implements GLSurfaceView.Renderer {

	private static Activity mContext;
	public static boolean mApplicationAlreadyInitialized = false;
	public native void renderFrame();
	private boolean mTranslucentBackground;

	/**
	 * Written on each surface change and read by setQCARProperties.
	 */
	public static int mViewportWidth;
	public static int mViewportHeight;

	public GLSurfaceView mView;

	public GL10 mGl;

	public TroikaRenderer(Activity context)
	{
		mContext = context;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		NativeLibrary.step();
	}
	/**
	 * Uses the last recorded viewport, so onSurfaceChanged has to have run first.
	 */
	public static void setQCARProperties() {
		QCAR.onSurfaceChanged(mViewportWidth, mViewportHeight);
		QCAR.onSurfaceCreated();
    }

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Always use landscape dimensions
		if(height>width)
		{
			// A 720x1280 surface becomes width 1280 and height 720.
			int tmp = height;
			height = width;
			width = tmp;
		}
		gl.glViewport(0, 0, width, height);
		mViewportWidth = width;
		mViewportHeight = height;
		
	    // Later surface changes only update the GL viewport and the stored size; the native side
	    // is not told.
	    if(!mApplicationAlreadyInitialized)
	    {
		Log.w("RRR", "setViewportProperties");
		NativeLibrary.setViewportProperties(0, 0, width, height);
		Log.w("RRR", "setScreenSize");
		NativeLibrary.setScreenSize(width, height);
		Log.w("RRR", "init");
		NativeLibrary.init();
		mApplicationAlreadyInitialized = true;
	    }
		Log.w("RRR", "Android screen size: " + width + " " + height);

	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.w("RRR", "OnSurfaceCreated");
		
		AssetsManager.init(mContext, gl);
		
		mGl = gl;

        if (mTranslucentBackground) {
            gl.glClearColor(0, 0, 0, 0);
        } else {
            gl.glClearColor(0, 0, 0, 1);
        }
        Log.w("RRR", gl.glGetString(GL10.GL_EXTENSIONS));

	}

}
