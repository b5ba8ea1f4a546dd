/*
 * Static helpers that open other apps through intents and save an OpenGL frame as PNG files. Each
 * intent helper starts its activity from mContext, which the caller must set beforehand, and logs
 * the failure instead of throwing if no activity can be started. captureScreen turns a raw int
 * array into a bitmap, flipping it from bottom-up to top-down row order. It then fits the image to
 * a 512x512 square and writes that square and a 128x128 thumbnail under the app's directory on
 * external storage. getTime returns a timestamp string that callers can use in file names.
 */
package com.valnezo.troika.androidutils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Utils {
	public static Activity mContext;
	public static GLSurfaceView mView;

	public static void sendEmail() {
		Log.w("RRR","MAIL");
		try {
			final Intent emailIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,	new String[] { "office@studio.example" });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"I like your DEMO APP");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					"");
			// A chooser is shown so the user picks the mail app; request code 0 comes back to the
			// activity's onActivityResult.
			mContext
					.startActivityForResult(Intent.createChooser(emailIntent,
							"Send mail..."), 0);
		} catch (Exception e) {
			Log.e("SampleApp", "Failed to invoke mail", e);
		}
	}

	public static void call() {
		try {
			Intent intent = new Intent(Intent.ACTION_DIAL);
			// ACTION_DIAL only opens the dialer with the number filled in, and the user still has
			// to place the call.
			intent.setData(Uri.parse("tel:+15550100"));
			mContext
					.startActivity(intent);
		} catch (Exception e) {
			Log.e("SampleApp", "Failed to invoke call", e);
		}
	}

	public static void gotoYoutube() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://www.youtube.com/user/examplechannel"));
			mContext
					.startActivity(intent);
		} catch (Exception e) {
			Log.e("SampleApp", "Failed to invoke address", e);
		}
	}

	public static void visitPage(String aUrl) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// aUrl is parsed as given; if no installed app can handle it, startActivity throws and
			// the error is only logged.
			intent.setData(Uri.parse(aUrl));
			mContext
					.startActivity(intent);
		} catch (Exception e) {
			Log.e("SampleApp", "Failed to invoke address", e);
		}
	}

	/**
	 * aData holds 4 ints per pixel (r, g, b, then one unused) in bottom-up row order, at least
	 * width*height*4 long.
	 */
	public static void captureScreen(String aFileName, int[] aData,
			int aScreenWidth, int aScreenHeight) {
		System.gc();
		int b, g, r;
		int stride = aScreenWidth;
		int height = aScreenHeight;
		// Sized three times the pixel count; only the first stride*height entries are filled
		// and read, the last row starting at stride*(height-1).
		int[] colors = new int[stride * height * 3];
		// Pixel i reads aData[4i], aData[4i+1] and aData[4i+2]; for example, pixel 2 takes entries
		// 8, 9 and 10 and skips entry 11. Color.rgb packs these channels, expected in 0 to 255,
		// into an opaque color.
		for (int i = 0; i < stride * height; i++) {
			r = aData[i * 4 + 0];
			g = aData[i * 4 + 1];
			b = aData[i * 4 + 2];
			colors[i] = Color.rgb(r, g, b);

		}

		// create a quadratic temp bitmap
		int quadratic_size = 512;
		// RGB_565 stores no alpha, and a new bitmap starts with all pixels zero, which shows as
		// black.
		Bitmap quadraticBitmap = Bitmap.createBitmap(quadratic_size, quadratic_size, Bitmap.Config.RGB_565);

		Bitmap bmp = Bitmap.createBitmap(stride, height, Bitmap.Config.RGB_565);
		// negative stride writes the rows bottom-up, flipping the OpenGL image
		bmp.setPixels(colors, stride*(height-1), -stride, 0, 0, stride, height);

		File sdCard = Environment.getExternalStorageDirectory();

		File fileDir = new File(sdCard.getAbsolutePath() + "/Android/data/"	+ mContext.getPackageName() + "/files/"	+ "screenshots/");
		if (!fileDir.exists()) {

			fileDir.mkdirs();
		}

		File screenshotFile = new File(fileDir, aFileName + "_black.png");
		// Existing files with these names are overwritten, because FileOutputStream truncates
		// them.
		File miniFile = new File(fileDir, aFileName + "_mini.png");

		// The scaled height keeps the aspect ratio: 480x800 gives 512*(800/480)=853, of which the
		// copy loop takes the top 512 rows.
		Bitmap scaledScreenshot = Bitmap.createScaledBitmap(bmp, quadratic_size, (int) (quadratic_size * ((float) aScreenHeight / aScreenWidth)), true);
		// The thumbnail is stretched to 128x128 and does not keep the aspect ratio.
		Bitmap miniScreenshot = Bitmap.createScaledBitmap(bmp, 128, 128, true);
			// copy the scaled screenshot into the quadratic bitmap, the unused parts stay black
		for (int y = 0; y < Math.min(quadratic_size, scaledScreenshot.getHeight()); y++)
				for (int x = 0; x < quadratic_size; x++) {			
					int color = scaledScreenshot.getPixel(x, y);
					quadraticBitmap.setPixel(x, y, color);
				}
		try {
			FileOutputStream out = new FileOutputStream(screenshotFile);
			// PNG is lossless, so the quality value of 100 has no effect.
			if (quadraticBitmap != null)
				quadraticBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();

			FileOutputStream outMini = new FileOutputStream(miniFile);
			if (miniScreenshot != null)
				miniScreenshot.compress(Bitmap.CompressFormat.PNG, 100, outMini);
			outMini.flush();
			outMini.close();

			Log.v("", "screenshot saved..." + aFileName + ".png" + " and " + aFileName + "_mini.png");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getTime() {
		Time now = new Time();
		now.setToNow();
		// format2445 gives a compact date and time with no spaces or colons; the replace turns any
		// space into an underscore so the result can be used in a file name.
		String currentTime = now.format2445();
		currentTime = currentTime.replace(' ', '_');
		return currentTime;
	}

}
