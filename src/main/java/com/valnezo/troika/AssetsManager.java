/*
 * Gives native code its file, texture and sound access through static methods, all resting on the
 * Activity and GL10 handle that init stores, so init must run first. Files are read either from
 * the APK assets, when the name contains "assets", or from the app's folder on external storage,
 * which initExternalStorage sets up. Read bytes and decoded pixels go back through the native
 * setJavaReturnedBytes callback rather than as return values, and the width and height of the last
 * decoded texture stay in shared fields for native code to read afterwards. Sound calls are passed
 * straight on to SoundsManager with the stored Activity.
 */
package com.valnezo.troika;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

public class AssetsManager {


    /**
     * Used by every asset, storage and sound method, so each of them needs init to have run.
     */
    public static Activity mContext;
    static public int mFilesNumber = 0;
    static public int mFilesNumberFromInternal = 0;
    
    static public int mFilesAssetsNumber = 0;
    private static String[] modelsAssetsNames;
    private static String[] modelsNames;
    /**
     * Base folder for every non-asset file name; initExternalStorage fills it in.
     */
    public static String mExternalStorageDirectory = "";
    private static String mInternalFiles[];
    public static File mInternalStorageDirectory = null;

    /**
     * Only loadTexture uses this handle, so that method needs init and the GL context that this
     * handle belongs to.
     */
    static private GL10 mGl;
    
    /**
     * Set by loadTextureData and loadTexture to the decoded image's own size, not to any rescaled
     * size, and set to 0x0 when loadTextureData fails.
     */
    private static int mLastLoadedTextureWidth;
    private static int mLastLoadedTextureHeight;



    /**
     * Lets myTexImage2D pack each pixel so that its bytes lie in memory as R, G, B, A on either
     * byte order.
     */
    private static final boolean IS_LITTLE_ENDIAN =
        ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;

    /**
     * Receives the bytes from loadFile and loadTextureData; each path through them ends by handing
     * over one array, and a failure hands over a 1-byte array holding 0.
     */
    public static native void setJavaReturnedBytes(byte[] aReturnedBytes);

    /**
     * Stores both handles before SoundsManager is set up, since the sound wrappers below pass
     * mContext on.
     */
    public static void init(Activity context, GL10 gl) {        
        mContext = context;
        mGl = gl;
    
        SoundsManager.init(mContext, 8);
    }

    public static void loadSound(String fileName) {
        SoundsManager.loadSound(fileName, mContext);
    }
    
    public static void playSound(String fileName) {
        SoundsManager.playSound(fileName, mContext);
    }
    
    public static void playSoundFromRawFolder(String fileName, int aLoop, int aSoundVolume) {
    	SoundsManager.playSoundFromRawFolder(fileName, aLoop, mContext, aSoundVolume);
    }

    public static void stopSound(String fileName) {
        SoundsManager.stopSound(fileName);
    }

    public static void stopAllSounds() {
        SoundsManager.stopAllSounds();
    }

    public static void pauseSound(String fileName) {
        SoundsManager.pauseSound(fileName);
    }

    public static void resumeSound(String fileName) {
        SoundsManager.resumeSound(fileName);
    }

    public static float getSoundLength(String fileName) {
        return SoundsManager.getSoundLength(fileName);
    }

    public static float getCurrentTime(String fileName) {
        return SoundsManager.getCurrentTime(fileName);
    }

    public static void seekSound(String fileName, float time) {
        SoundsManager.seekSound(fileName, time);
    }
    public static void playBackgroundSound(String aFileName, boolean aLoop, int aBackgroundVolume) {
    	Log.v("", "Java playing with volume: " + aBackgroundVolume);
    	SoundsManager.playBackgroundMusic(mContext, aFileName, aLoop, aBackgroundVolume);
    }
    
    private static void initInternalStorage() {
    }
    
    public static String getSystemLanguage(){
    	String language = Locale.getDefault().getLanguage().toLowerCase();
        Log.w("RRR", "Language: " + language);
        return language;
    }
    
    /**
     * Returns the app's private files folder, creating it if it is missing, or an empty string if
     * anything throws.
     */
    public static String getInternalMemoryPath() {
    	String directory = "";
    	try {
	    	directory = mContext.getFilesDir().getAbsolutePath();
	    	
	    	File create=new File(directory);
			if (!create.exists()) {
				Log.v("","internal folder does not exist, creating...");
				create.mkdirs();
				if (!create.exists()){
					Log.v("","grds");
				}
			}
    	}catch (Exception e) {
    	}
    	return directory;
    }
    
    /**
     * Builds <external storage>/Android/data/<package>/files/ with a trailing slash and tries to
     * create it; creation errors are ignored and the path is still returned.
     */
    public static String getExternalMemoryPath() {
    	String directory = "";
    	
    	File sdCard = Environment.getExternalStorageDirectory();
    	
    	File dir = new File(sdCard.getAbsolutePath() + "/Android/data/");
    	directory = dir + "/" + mContext.getPackageName() + "/files/";
    	
    	try {
	    	File create=new File(directory);
			if (!create.exists()) {
				Log.v("","external folder does not exist, creating...");
				create.mkdirs();
				if (!create.exists()){
					Log.v("","grds");
				}
			}
    	}catch (Exception e) {
    	}
    	return directory;
    }

    /**
     * The directory string is set before the availability check, so doesFileExist, loadFile and
     * loadTexture have a base path even when storage is missing; they then fail on their own
     * storage checks or file checks.
     */
    public static void initExternalStorage() {
    	mExternalStorageDirectory = Environment.getExternalStorageDirectory() + "/Android/data/" + mContext.getPackageName() + "/files/";
    	Log.d("RRR", "INIT EXTERNAL STORAGE: " + mExternalStorageDirectory);

    	if ((!isExternalStorageAvailable()) || isExternalStorageReadOnly()) {
    		Log.w("FileUtils", "Storage not available or read only");
    		mFilesNumber = 0;
    		return;
    	}
    	try {
    		File create=new File(mExternalStorageDirectory);
			if (!create.exists()){
				Log.v("","folder does not exist, creating...");
				create.mkdirs();
				if (!create.exists()){
					Log.v("","grds");
				}
			}else
				Log.v("","folder exists");
    	}catch (Exception e) {
    		Log.v("Exception","can not read the folder " + e);
    	}
    	
    }
    public static boolean isExternalStorageReadOnly() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
    }
    
     public static boolean isExternalStorageAvailable() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorageState);
    }

     public static String getFilesList(String aPath) {
    	// Starts empty, so the names follow one another, e.g. "a.png;b.png;".
    	String filesList = "";
    	String folder = aPath.replace("/*.png", "");
    	folder = folder.replace("/*.jpg", "");
    	folder = folder.replace("assets/", "");
    	AssetManager am = mContext.getAssets();
        String [] list = null;
		try {
			list = am.list(folder);
		} catch (IOException e) {
			e.printStackTrace();
		}
        for(int i = 0; i<list.length; i++){
        	filesList += list[i] + ";";
        }
        return filesList;
    }
     
     /**
      * Unlike getFilesList, this keeps "assets/" in the path and looks under the package folder,
      * not its files subfolder; a folder that cannot be listed yields the string "No Files".
      */
     public static String getFilesListFromMemoryCard(String aPath) {
		String filesList = "";
		String folder = aPath.replace("/*.png", "");
		folder = folder.replace("/*.jpg", "");
        File sdCard = Environment.getExternalStorageDirectory();
        File f=(new File(sdCard.getAbsolutePath() + "/Android/data/" + mContext.getPackageName()+"//"+folder+"//"));
        String [] list = f.list();
        if(list!=null){
	        for(int i = 0; i<list.length; i++){
	        	Log.v("", list[i] + " java");
	        	filesList += list[i] + ";";
	        }
	        return filesList;
        }else{
        	return "No Files";
        }
     }

     
    /**
     * Returns 1 if found and 0 if not; a name containing "assets" anywhere is looked up in the APK
     * with "assets/" removed, and any other name is looked up relative to
     * mExternalStorageDirectory.
     */
    public static int doesFileExist(final String fileName) {
    	if (fileName.contains("assets")) {
    		int exists = 0;
			String assetName = fileName.replaceAll("assets\\/", "");
			try {
				// Only opening the stream is tested; it is closed at once.
				mContext.getAssets().open(assetName).close();
				exists = 1;
			} catch (IOException e) {
				exists = 0;
			}
			return exists;
		} else {
	        if ((!isExternalStorageAvailable()) || isExternalStorageReadOnly()) {
	            Log.w("FileUtils", "Storage not available or read only");
	            return 0;
	        }
			try { 
				File file = new File(mExternalStorageDirectory, fileName);
				if (!file.exists()) {
	                return 0;
	            }
				
			} catch (Exception e) {
				return 0;
	        }
    	}
		return 1;
    }
    
    
    /**
     * Sends the file's bytes plus a trailing 0 to native code, so a 10-byte file arrives as 11
     * bytes; every failure sends the 1-byte array {0}, which has the same length an empty file
     * gives.
     */
    public static void loadFile(String fileName) {
    	if (fileName.contains("assets")) {
			String assetName = fileName.replaceAll("assets\\/", "");
			try {
				InputStream is = mContext.getAssets().open(assetName);
				byte[] data = getBytesFromInputStream(is);
				is.close();
				setJavaReturnedBytes(data);
			} catch (IOException e) {
				Log.e("RRR", "Loading file " + assetName, e);
				byte[] data = new byte[1];
				setJavaReturnedBytes(data);
			}
		} else {
    		 if ((!isExternalStorageAvailable()) || isExternalStorageReadOnly()) {
    			 Log.w("FileUtils", "Storage not available or read only");
    			 byte[] data = new byte[1];
    			 setJavaReturnedBytes(data);
    			 return;
    		 }
    		 try {	      
    		     File file = new File(mExternalStorageDirectory,fileName);
    		     if (!file.exists()) {
        			 Log.e("", "file: " + file + " does not exists");
        			 byte[] data = new byte[1];
        			 setJavaReturnedBytes(data);
        			 return;
    		     }
    		     else {
    		    	 InputStream is = new FileInputStream(file);
    		    	 byte[] data = getBytesFromInputStream(is);
    		    	 is.close();
    		    	 setJavaReturnedBytes(data);
    		    	 return;
    		     }
    		 } catch (Exception e) {
    			 // Errors after the file was found send back the same 1-byte failure array.
    			 Log.e("", "Problem occured:" + e);
    			 setJavaReturnedBytes(new byte[1]);
    		 }
    	}
    }
    
    /**
     * Checks only the external folder, never the assets, and returns false whenever storage is
     * missing or read only.
     */
    public static boolean isTextureAvailable(final String aTextureName) {
    	boolean result = false;
    	 if ((!isExternalStorageAvailable()) || isExternalStorageReadOnly()) {
			 Log.w("FileUtils", "Storage not available or read only");
		 } else try {
    		 Log.v("", "java dostalem nazwe:" + aTextureName);
    		 File file = new File(mExternalStorageDirectory, aTextureName);
    		     if (!file.exists()) {
        			 Log.e("", "file: " + file + " does not exists");
        		} else {
        			result = true;
        		}
    	 }  catch (Exception e) {
			 Log.e("", "Problem occured:" + e);
		 }
    	 return result;
    }
    
    /**
     * Reads in 16 KiB chunks until end of stream, then copies into an array one byte longer so
     * native code can treat text as a C string.
     */
    public static byte[] getBytesFromInputStream(InputStream is) throws IOException
    {
    	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    	
    	int nRead;
    	byte[] data = new byte[16384];
    	while ((nRead = is.read(data, 0, data.length)) != -1) {
    	  buffer.write(data, 0, nRead);
    	}

    	buffer.flush();
        byte[] result = buffer.toByteArray();
        
        // append \0 at the end of a file
        byte[] nullterminated = new byte[result.length + 1];
        System.arraycopy(result, 0, nullterminated, 0, result.length);
        nullterminated[result.length] = 0;
        
        return nullterminated;
    }  
    
    public static int getLastLoadedTextureWidth() {
    	return mLastLoadedTextureWidth;
    }
    public static int getLastLoadedTextureHeight() {
    	return mLastLoadedTextureHeight;
    }
    /**
     * Decodes only from the assets, with scaling off so the bitmap keeps the file's pixel size,
     * and sends raw RGBA bytes (4 per pixel, so 64x32 gives 8192 bytes) with no flip and no
     * power-of-two resize.
     */
    public static void loadTextureData(final String fileName) {
    	Bitmap bitmap;
	    BitmapFactory.Options o = new BitmapFactory.Options();
	    
	    String assetName = fileName.replaceAll("assets\\/", "");
		
	    try {
	    	o.inScaled = false;
	    	o.inDither = false;
	    	o.inPreferredConfig = Bitmap.Config.ARGB_8888;
	    	
		    InputStream is = mContext.getAssets().open(assetName);
		    bitmap = BitmapFactory.decodeStream(is, null, o);
		    is.close();
	    } catch (Exception ex) {
	    	bitmap = null;
	    }
	    if (bitmap == null) {
	    	// On failure native code gets the 1-byte failure array and a 0x0 texture size.
	    	mLastLoadedTextureWidth = 0;
	    	mLastLoadedTextureHeight = 0;
	    	setJavaReturnedBytes(new byte[1]);
	    	return;
	    }
    	ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bitmap.getWidth() * bitmap.getHeight() * 4);
    	// Big-endian order makes each int put below land in memory as R, G, B, A bytes.
    	byteBuffer.order(ByteOrder.BIG_ENDIAN);
    	IntBuffer ib = byteBuffer.asIntBuffer();
    	byteBuffer.position(0);
    	
    	
    	
    	mLastLoadedTextureWidth = bitmap.getWidth();
    	mLastLoadedTextureHeight = bitmap.getHeight();
    	
    	 int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
	    
	     bitmap.getPixels(pixels, 0, bitmap.getWidth(),0,0, bitmap.getWidth(), bitmap.getHeight());    
       
	     // ARGB -> RGBA
	     for( int i=0; i<pixels.length; ++i ) {
		    	// Moves alpha from the top byte to the bottom: 0xFF112233 becomes 0x112233FF.
		    	ib.put( ( pixels[i]<<8) | ( pixels[i] >>> 24) );
	     }
	     // The put calls moved only the IntBuffer view, but the position is reset anyway so get
	     // copies the whole buffer.
	     byteBuffer.rewind();
	     byteBuffer.position(0);
	     
	     byte[] data = new byte[byteBuffer.remaining()];
	     byteBuffer.get(data);
	     
	     setJavaReturnedBytes(data);
    }
    
    /**
     * Rounds down to a power of two up to 1024: 300 gives 256 and 200 gives 128, 0 gives 1, 2000
     * gives 1024, and anything from 2048 up is returned unchanged.
     */
    public static int findClosestPOT(int number) {
		for (int i=1; i<=1024; i=i*2) {
			if (i==number) {
				return number;
			} else if (i*2> number) {
				return i;
			}
		}
		return number;
	}

	public static int[] extractPixels(Bitmap src) {
		int w = src.getWidth();
		int h = src.getHeight();
	    int[] colors = new int[w * h];

	    src.getPixels(colors, 0, w, 0, 0, w, h);

	    return colors;
	}

	/**
	 * Uploads one mip level from a bitmap's pixels, which come as ARGB ints. With alpha, blue,
	 * green and red packed from high byte to low on little-endian, or red to alpha on big-endian,
	 * the bytes always read R, G, B, A in memory, matching GL_RGBA with GL_UNSIGNED_BYTE.
	 */
	private static void myTexImage2D(GL10 gl, Bitmap bitmap, int level) {
		int[] pixels = extractPixels(bitmap);
		// Convert to ABGR 
		int r, g, b, a, p;
		for (int i=pixels.length-1; i >= 0; --i) {
	            p = pixels[i];
	            r = (p & 0xFF0000) >> 16;
	            g = (p & 0xFF00) >> 8;
	            b = (p & 0xFF);
	            a = (p & 0xFF000000) >>> 24;
	            if (IS_LITTLE_ENDIAN) {
	            	pixels[i] = ((a&0xFF)<<24) + ((b&0xFF)<<16) + ((g&0xFF)<<8) + (r&0xFF);
	            } else {
	            	pixels[i] = ((r&0xFF)<<24) + ((g&0xFF)<<16) + ((b&0xFF)<<8) + (a&0xFF);
	            }
		}
		IntBuffer pixelBuffer = IntBuffer.wrap(pixels);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, level, GL10.GL_RGBA, bitmap.getWidth(), bitmap.getHeight(), 
				0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
	}

    /**
     * Returns a new GL texture name, or 0 if the file cannot be found or decoded; asset names lose
     * "assets/", and other names are read from the external folder with a .3ds name taken as the
     * .png of the same stem.
     */
    public static int loadTexture( final String fileName) {
    	
    	Bitmap original;
    	if (fileName.contains("assets")) {
			String assetName = fileName.replaceAll("assets\\/", "");
			
			try {
			    InputStream is = mContext.getAssets().open(assetName);
			    original = BitmapFactory.decodeStream(is);
			    is.close();
			} catch (Exception ex) {
				return 0;
			}
		} else {
	        try { 
	            String pngName = fileName.replaceAll(".3ds", ".png");
	            Log.v("", "java fileName " + pngName);
	            File file = new File(mExternalStorageDirectory, pngName);
	            if (!file.exists() || !file.isFile()) {
	                Log.e("FileUtils", "failed to load file: " + mExternalStorageDirectory + pngName);
	                return 0;
	            }
	            // try opening a stream to the file
	            InputStream is = new FileInputStream(file);
	            original = BitmapFactory.decodeStream(is);
	            is.close();
	        } catch (Exception ex) {
	            Log.e("FileUtils", "failed to load file", ex);
	            return 0;
	        }
    	}

		if (original != null) {
			int[] texture = new int[1];
			texture[0] = -1;
			// Calls glGenTextures again until it yields a name that is not negative.
			while (texture[0] < 0) {
				mGl.glGenTextures(1, texture, 0);
			}

			// flip vertically and scale to power-of-two dimensions
			Matrix flip = new Matrix();
			flip.postScale(1f, -1f);
			Bitmap flipped= Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), flip, true); 
			// The sides are rounded down to powers of two: a 300x200 image is flipped and then
			// scaled to 256x128.
			Bitmap bmp = Bitmap.createScaledBitmap(flipped, findClosestPOT(original.getWidth()), findClosestPOT(original.getHeight()), true);
			
			// Records the size before scaling, so 300x200 is reported for a 256x128 texture.
			mLastLoadedTextureWidth = original.getWidth();
			mLastLoadedTextureHeight = original.getHeight();
			
			// createScaledBitmap gives flipped itself back when its sides are already powers of two.
			if (bmp != flipped) flipped.recycle();
			// The decoded bitmap is no longer needed once flipped has been built from it.
			original.recycle();

			// The parameters below apply to the texture just bound, so binding has to come first.
			mGl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
			mGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			mGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			mGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
			mGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
			mGl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);

			// upload every mipmap level down to 1x1
			int level = 0;
			int height = bmp.getHeight();
			int width = bmp.getWidth();
			// Halves each side until both are 1, clamping at 1, and uploads each step as the next
			// level: 256x64 gives levels 0 to 8, ending 4x1, 2x1, 1x1.
			while (true) {
				myTexImage2D(mGl, bmp, level);
				if (height == 1 && width == 1) {
					break;
				}
				width >>= 1;
				height >>= 1;
				if (width < 1) width = 1;
				if (height < 1) height = 1;
				Bitmap bmp2 = Bitmap.createScaledBitmap(bmp, width, height, true);
				// Each level's bitmap is freed once the next one is made from it; the last one is
				// freed after the loop.
				bmp.recycle();
				bmp = bmp2;
				++level;
			}
			bmp.recycle();
			return texture[0];
			
		} else {
			return 0;
		} 
    }
    
    public static int getFilesNumber() {
    	return mFilesNumber;
    }
    
    /**
     * The array is sized for every file in the folder, but only names ending in ".3xl" are stored,
     * packed from index 0, and their count is returned.
     */
    public static int getFilesNumberFromInternal() {
    	mFilesNumberFromInternal = 0;
    	String directory = mContext.getFilesDir().getAbsolutePath();
    	int filesOnInternal = (new File(directory).listFiles()).length;
    	mInternalFiles = new String[filesOnInternal];
    	File[] listOfFiles = (new File(directory)).listFiles();
    	for (int i = 0; i < filesOnInternal; i++) {
    		String file = listOfFiles[i].getName();
    		if (file.endsWith(".3xl")) {  
    			// Filled at the match count, so getInternalFileName takes 0 .. count-1.
    			mInternalFiles[mFilesNumberFromInternal++] = file;
    		}
    	}    		
    	return mFilesNumberFromInternal;
    }
    
    public static String getInternalFileName(int k) {
    	return mInternalFiles[k];
    }
    
    public static String getFileName(int k) {
    	return modelsNames[k];
    }
    
    /**
     * Checks and deletes by name in the internal files folder, not the external folder used by the
     * loaders.
     */
    public static boolean existsFile(String name) {
    	String directory = mContext.getFilesDir().getAbsolutePath();
    	File file = new File(directory + File.separator + name);
    	return file.exists();
    }
    
    public static void deleteFile(String name) {
    	String directory = mContext.getFilesDir().getAbsolutePath();
    	File file = new File(directory + File.separator + name);
    	if (file.exists()) file.delete();
    }
    
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}
    
    /**
     * Copies each file in the "video" asset folder into <internal files>/video/, creating that
     * folder first; a failure on one file is logged and the loop goes on with the next.
     */
    public static void copyAPKDirContentsToInternalStorage()  {
    	File newDir = new File(getInternalMemoryPath()+"/video/");
    	newDir.mkdirs();

    	AssetManager am = mContext.getAssets();
    	
    	String [] files = null;
    	try {
    		files = am.list("video");
    	} catch (Exception e) {
    		Log.e("read asset directory ERROR", e.toString());
    		e.printStackTrace();
    	}
    	
    	for(int i = 0; i< files.length; i++){
    		Log.i("", "COPY VIDEO FILE: " + files[i]);
    		
    		try{
    			InputStream in = am.open("video/" + files[i]);
    			OutputStream out = new FileOutputStream(getInternalMemoryPath() + "/video/"+files[i]);

    			// Both streams are closed even if the copy throws.
    			try {
    				copyFile(in, out);
    				out.flush();
    			} finally {
    				in.close();
    				out.close();
    			}
    		} catch(Exception e) {
    			Log.e("copy files ERROR", e.toString());
    			e.printStackTrace();
    		}
    	}    
    }
}
