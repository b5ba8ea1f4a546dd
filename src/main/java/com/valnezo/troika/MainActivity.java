/*
 * Hosts a full-screen OpenGL view whose frames, touches and keys are handed to the native library
 * through NativeLibrary, and feeds it device orientation built from the accelerometer and
 * magnetometer. onCreate builds a RelativeLayout container, puts the GL view with its renderer in
 * it and publishes the activity and view through static fields that the static helpers here rely
 * on. The lifecycle methods pause and resume sounds, the GL view, the native side and sensor
 * listening together. onDestroy tears down the native library and QCAR and clears both init flags
 * so a new instance starts over. Sensor readings end up in the shared static
 * mRotationMatrixFromSensor.
 */
package com.valnezo.troika;

import android.app.Activity;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.qualcomm.QCAR.QCAR;
import com.valnezo.score.ScoresSendManager;
import com.valnezo.troika.androidutils.AdsHelper;
import com.valnezo.troika.androidutils.TroikaVideoView;
import com.valnezo.troika.androidutils.Utils;

public class MainActivity extends Activity implements SensorEventListener{
	
	/**
	 * Set in onCreate; addVideoView and initSensors reach the activity only through this field, so
	 * calling them before onCreate fails.
	 */
	static MainActivity mActivity;
	
	public static GLSurfaceView mView;
	
	TroikaRenderer mRenderer;
	//Main layout
	public RelativeLayout mMainContainer;
	public TroikaVideoView mVideoView = null;
	private SensorManager mSensorManager;
	/**
	 * Set by NativeLibrary.initqcar and cleared by NativeLibrary.deinitqcar and onDestroy.
	 */
	public static boolean mQcarHasBeenInitialized = false;
	
	
	DialogInterface.OnClickListener dialogClickListener;
	public SoundsManager mSoundManager = null;
	
  
    @Override
    protected void onCreate(Bundle icicle) {
    	// Hardware volume keys then adjust the music stream, the same stream the SoundPool in
    	// SoundsManager plays on.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
    	AssetsManager.mContext = this;
    	AssetsManager.initExternalStorage();
		 ScoresSendManager.init(this);
    	// The title feature has to be requested before setContentView adds content below.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN); 
    	getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	Log.i("RRR", "JJJ RRR: MainActivity onCreate");
    	mMainContainer = new RelativeLayout(this);
    	LayoutParams params = new LayoutParams(
         		LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    	mMainContainer.setLayoutParams(params);
    	setContentView(mMainContainer);
		Utils.mContext = this;
		mActivity = this;
        super.onCreate(icicle);
        NativeLibrary.mContext = this;
        mView = new TroikaView(this);
        Utils.mView = mView;

        // set EGL config choser
        try {
        // Both calls must come before setRenderer; if one throws, the exception is only logged and
        // the view keeps its default EGL setup.
        mView.setEGLContextFactory(new ContextFactory());
        mView.setEGLConfigChooser( new MultisampleConfigChooser() );
        } catch (Exception e) {
        	Log.v("tag","exception");
        }
        
        // Create and set the Renderer for this view.
        mRenderer = new TroikaRenderer(this);
        mView.setRenderer(mRenderer);
        // The renderer keeps the view it draws into.
        mRenderer.mView = mView;

        mMainContainer.addView(mView);
        
        AdsHelper.init(this,mMainContainer);

        // Every touch on the GL view goes to the native side and is reported as consumed.
        mView.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                NativeLibrary.injectMotionEvent(event);

                return true;
            }
        });
        
    }
    
    
    
    /**
     * Views may only be added on the UI thread, so this can be called from any thread, such as the
     * GL thread, once onCreate has set mActivity.
     */
    static void addVideoView(){
    	mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mActivity.mVideoView = new TroikaVideoView(mActivity);
				mActivity.mMainContainer.addView(mActivity.mVideoView);
			}
		});
    }
    
    /**
     * Sounds stop first, then the native state and QCAR are torn down, and both static flags are
     * reset so the next surface change re-runs native init.
     */
    @Override
    protected void onDestroy() {
    	Log.i("RRR", "JJJ RRR: MainActivity onDestroy");
    	super.onDestroy();
    	SoundsManager.stopAllSounds();
    	NativeLibrary.deinit();
    	QCAR.deinit();
    	mQcarHasBeenInitialized = false;
    	TroikaRenderer.mApplicationAlreadyInitialized = false;
    	
    	System.gc();
    }
    
  
    @Override
    protected void onPause() {
    	Log.i("RRR", "JJJ RRR: MainActivity onPause");
    	SoundsManager.pauseAllSounds();
    	// stopSound ignores its name and stops the shared music player, so pausing the activity
    	// stops that track rather than pausing it.
    	SoundsManager.stopSound("");
        super.onPause();
        mView.onPause();
        
        // mSensorManager stays null until initSensors has run on the UI thread; the empty catch
        // covers that case.
        try {
			mSensorManager.unregisterListener(this);
        } catch (Exception e) {
		}
        NativeLibrary.pause();
    }

    
    @Override
    protected void onResume() {
    	Log.i("RRR", "JJJ RRR: MainActivity onResume");
        super.onResume();
        SoundsManager.resumeAllSounds();
        
        mView.onResume();
        NativeLibrary.resume();
        // Listeners are registered again only if initSensors was called and deinitSensors has not
        // cleared the flag since.
        if(mInitSensorOnResume) {
        	initSensors();
        }
        
        Log.i("RRR", "JJJ RRR: Done MainActivity onResume");
        
    }

    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        // Only back and menu are consumed and sent to the native side; every other key returns
        // false so the system handles it.
        boolean result = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
            	
            	NativeLibrary.injectKeyEvent(NativeLibrary.pointerUp, keyCode);

                break;

            default:
                result = false;
        }

        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent ev) {
        // Every key release is passed on, yet false is returned; injectKeyEvent ignores codes
        // other than back and menu.
        NativeLibrary.injectKeyEvent(NativeLibrary.pointerDown, keyCode);
        return false;
    }
    
    private float[] accels;
    private float[] mags;
    private boolean sensorReady;
    /**
     * A 4x4 matrix written in place by remapCoordinateSystem; it stays all zeros until the first
     * successful reading.
     */
    public static float[] mRotationMatrixFromSensor = new float[16];
    public static float[] mOrientation = new float[3];
    
    private static boolean mInitSensorOnResume = false;
    
    /**
     * Sets the resume flag at once but registers both listeners later on the UI thread at game
     * rate; a failure there is only logged.
     */
    static void initSensors() {
    	mInitSensorOnResume = true;
    	mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					mActivity.mSensorManager = (SensorManager) mActivity.getSystemService(SENSOR_SERVICE);
		        	mActivity.mSensorManager.registerListener(mActivity,
		    		mActivity.mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		        	mActivity.mSensorManager.registerListener(mActivity,
		            mActivity.mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
		        } catch (Exception e) {
		        	Log.e("RRR", "RRR init sensors: ", e);
		        }
			}
		});

    }
    
    /**
     * Clearing the flag stops onResume from registering the listeners again.
     */
    void deinitSensors() {
    	mInitSensorOnResume = false;
    	try {
			mSensorManager.unregisterListener(this);
        } catch (Exception e) {
		}
    }
    
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}


	@Override
	public void onSensorChanged(SensorEvent event) {
		
		switch(event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			// The values are cloned because the system may reuse the event and its array.
			accels = event.values.clone();
			// Only an accelerometer reading sets this flag.
			sensorReady = true;
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			float[] newmags = event.values.clone();
			// The first magnetic reading seeds the filter so it does not start from zero.
			if(mags == null)
				mags = event.values.clone();
			// Low-pass filter the magnetic field readings
			for(int i=0;i<3;i++)
			{
				// Each new reading moves the estimate 15% of the way: an old value of 40 and a new
				// one of 60 give 0.85*40 + 0.15*60 = 43.
				mags[i] = 0.85f*mags[i] + 0.15f*newmags[i];
			}
			break;
		 default:
	            break;
		}
		// A matrix can only be built after at least one reading from each sensor.
		if(mags != null && accels != null && sensorReady)
		{
			Display display = getWindowManager().getDefaultDisplay();
			
			// 16-element arrays make getRotationMatrix return 4x4 matrices, matching the
			// 16-element target.
			float[] inR = new float[16];
			
			float[] I = new float[16];
			int worldAxisX = SensorManager.AXIS_X;
            int worldAxisY = SensorManager.AXIS_Y;
            


            // Returns false, for example in free fall, and the previous matrix is then kept.
            boolean result = SensorManager.getRotationMatrix(inR, I, accels, mags);
            if(result) {
            	try
            	{
	            	// Remaps the axes to follow the screen's current rotation: at ROTATION_90
	            	// device Y becomes world X and minus X becomes world Y, while ROTATION_0 keeps
	            	// X and Y.
	            	switch (display.getRotation())
					{
				        case Surface.ROTATION_90:
				        {
				            worldAxisX = SensorManager.AXIS_Y;
				            worldAxisY = SensorManager.AXIS_MINUS_X;
				            break;
				        }
	
				        case Surface.ROTATION_180:
				        {
				            worldAxisX = SensorManager.AXIS_MINUS_X;
				            worldAxisY = SensorManager.AXIS_MINUS_Y;
				            break;
				        }
	
				        case Surface.ROTATION_270:
				        {
				            worldAxisX = SensorManager.AXIS_MINUS_Y;
				            worldAxisY = SensorManager.AXIS_X;
				            break;
				        }
	
				        default:
				        {
				            break;
				        }
					}
            	} catch(Throwable ex) {
            		// Not supported...
            	}
				
				// Writes straight into the shared static array.
				SensorManager.remapCoordinateSystem(inR, worldAxisX, worldAxisY, mRotationMatrixFromSensor);
            }
        }
	}
}
