/*
 * Java side of the native engine: it loads the native libraries when the class is first used,
 * declares the native entry points and turns Android input into calls to them. Touch events become
 * inputData calls carrying a mode (down 1, up -1, move 0), a pointer index and coordinates, and
 * the back and menu keys become inputKeyData calls with native key codes. initqcar drives QCAR
 * initialisation until it ends before marking it done, and loadShader reads shader text from the
 * app's assets. mContext must be set, as MainActivity.onCreate does, before initqcar or loadShader
 * runs.
 */
package com.valnezo.troika;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.qualcomm.QCAR.QCAR;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class NativeLibrary
{
    public static Activity mContext;
    private static final String DEBUG_TAG = null;
    public static float[] pointerPath;

    static final int pointerDown = 1;
    static final int pointerUp = -1;
    static final int pointerMove = 0;
    static
    {
    	try
		{
    		// QCAR and openal are optional, so a load failure is only logged, whereas a failure
    		// loading troika escapes the static initializer and leaves the class unusable.
    		System.loadLibrary("QCAR");
    	} catch(Throwable ex) {
    		Log.e("RRR", "", ex);
    	}
    	try
		{
    		System.loadLibrary("openal");
    	} catch(Throwable ex) {
    		Log.e("RRR", "", ex);
    	}

        System.loadLibrary("troika");
        pointerPath = new float[9];
    }
    
    public static void initqcar()
    {
        Log.w("RRR","Java initqcar");
        // Parameters must be set before QCAR.init is called; GL_20 selects OpenGL ES 2.0.
        QCAR.setInitParameters(mContext, QCAR.GL_20);

        int progressValue = -1;

        do
        {
            // QCAR.init() reports progress in percents (0 ... 100%);
            // a negative value indicates an error.
            // Initialization is done when progress has reached 100%.
            progressValue = QCAR.init();
        } while (progressValue >= 0 && progressValue < 100);
        if(progressValue==100)
        {
        	Log.w("RRR","OK");
        }
        else
        	Log.w("RRR","NOT OK");

        // The flag is set even when init ended with a negative error value; the outcome is only
        // logged.
        MainActivity.mQcarHasBeenInitialized = true;
        
    }
    
    /**
     * Only clears the flag; QCAR itself is deinitialised in MainActivity.onDestroy.
     */
    public static void deinitqcar() {
    	MainActivity.mQcarHasBeenInitialized = false;
    }
    

    /**
     * Keeps only the text after the last '/' and reads that name from the assets' shaders folder,
     * e.g. "data/gl/blur.vsh" reads "shaders/blur.vsh". If opening or reading fails, the built
     * asset path is returned instead of shader text.
     */
    public static String loadShader(String longText)
    {
    	int counter = 0;
    	// Counts the characters after the last '/', down to the first one when there is none.
    	for(int i=longText.length()-1;
    			i>=0 && longText.charAt(i)!='/';
    			i--) 
    	{
    		counter++;
    	}
    	String fileName = "shaders/";
    	
    	// Starts at length minus counter, the first character after the last '/'; with no '/' the
    	// counter equals the length and the whole string is copied.
    	for(int i=longText.length()-counter; i < longText.length(); i++) {
    		fileName+=longText.charAt(i);
    	}
    	
        try {
            InputStream stream = NativeLibrary.mContext.getAssets().open(fileName);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Reads one byte at a time until read returns -1 at the end of the stream.
            int next = stream.read();
            while (next > -1) {
                bos.write(next);
                next = stream.read();
            }
            bos.flush();
            byte[] result = bos.toByteArray();
            // Bytes are decoded with the platform default charset.
            String r = new String(result);
            stream.close();
            return r;

        } catch (Exception e) {
            Log.e("rr", "loading shader error", e);
        }

        return fileName;
    }

    public static native void init();

    public static native void deinit();

    public static native void step();
    public static native void setScreenSize(int w, int h);
    public static native void setViewportProperties(int x, int y, int w, int h);
    public static native void setViewMatrixFromSensorManager(float[] matrix);
    public static native void setViewAndProjectionMatrices(float[] viewmatrix, float[] projectionmatrix);
    public static native void setFilesDirectory(String dir);
    public static native void inputKeyData(int aMode, int aKeyCode);
    public static native void setReturnedTextureIdForJustTakenPhoto(int textureId);
    public static native void setReturnedFileNameForJustDownloadedFile(String name);
    public static native void setReturnedFotoNameForJustTakenPhoto(String name);
    
    public static native void pause();
    public static native void resume();

    /**
     * Action codes combine the pointer index with the action: ACTION_POINTER_2_DOWN and _UP are down
     * and up for pointer 1, and ACTION_POINTER_3_DOWN and _UP the same for pointer 2.
     */
    public static void injectMotionEvent(MotionEvent event)
    {
        // getAction returns the action combined with the pointer index, so each test matches one
        // exact index; an exception from getX or getY for a missing index is swallowed and the
        // rest of the event dropped.
        try {
        //Pointer Down
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            inputData(pointerDown, 0, event.getX(), event.getY());
            Log.w("RRR", "pointer:1 has been pressed");
        }
        
        //Pointer up
        if (event.getAction() == MotionEvent.ACTION_UP)
            inputData(pointerUp, 0, event.getX(), event.getY());
     // Touch press pointer = 1
        if (event.getAction() == MotionEvent.ACTION_POINTER_DOWN)
            inputData(pointerDown, 1, event.getX(), event.getY());
     // Touch press pointer = 1 up
        if (event.getAction() == MotionEvent.ACTION_POINTER_UP)
            inputData(pointerUp, 1, event.getX(0), event.getY(0));
        

       //Pointer Down
        if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN)
            inputData(pointerDown, 1, event.getX(1), event.getY(1));
        
        //Pointer up
        if (event.getAction() == MotionEvent.ACTION_POINTER_2_UP)
            inputData(pointerUp, 1, event.getX(1), event.getY(1));
        
      //Pointer Down 2 pointer
        if (event.getAction() == MotionEvent.ACTION_POINTER_3_DOWN)
            inputData(pointerDown, 2, event.getX(2), event.getY(2));
        
      //Pointer up
        if (event.getAction() == MotionEvent.ACTION_POINTER_3_UP)
            inputData(pointerUp, 2, event.getX(2), event.getY(2));
        
        	  // For a move, every pointer now down is reported with its index, e.g. two fingers
        	  // give calls for indices 0 and 1.
        	  for (int i = 0; i < event.getPointerCount(); i++) {
        			
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                	inputData(pointerMove, i, event.getX(i), event.getY(i));
            	
                }
        		 
        	}	
          }
          catch (Exception e)
          {
          }
  
    }
    
    // Android key codes are translated to the key codes expected by the native side
    public static void injectKeyEvent(int aMode, int keyCode) {

    	// Back becomes native code 27 and menu 16 in both modes; other key codes, and modes other
    	// than up and down, send nothing.
    	if(aMode == pointerUp) {
    		switch(keyCode)
	        {
	        case KeyEvent.KEYCODE_BACK:
	    		NativeLibrary.inputKeyData(pointerUp, 27);
	        	break;
	        case KeyEvent.KEYCODE_MENU:
	    		NativeLibrary.inputKeyData(pointerUp, 16);
	        	break;
	            
	        }
    	}
        
        if(aMode == pointerDown) {
    		switch(keyCode)
	        {
	        case KeyEvent.KEYCODE_BACK:
	    		NativeLibrary.inputKeyData(pointerDown, 27);
	        	break;
	        case KeyEvent.KEYCODE_MENU:
	    		NativeLibrary.inputKeyData(pointerDown, 16);
	        	break;
	            
	        }
    	}	
    }

    // pointer mode, pointer index, x and y coords
    public static native void inputData(int pointermode, int pointer, float x, float y);
}
