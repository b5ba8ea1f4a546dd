/*
 * Tests Utils' intent launchers and screenshot saving against a started MainActivity. Started
 * intents are read back in order from the activity's shadow, and the screenshots are decoded from
 * the app's external files/screenshots folder.
 */
package com.valnezo.troika.androidutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import com.valnezo.troika.MainActivity;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
	}

	@Test
	public void linksStartTheirIntents() {
		ShadowActivity shadow = shadowOf(activity);
		Utils.sendEmail();
		// The mail goes out through a chooser started for result; the send intent sits in the
		// chooser's EXTRA_INTENT.
		Intent chooser = shadow.getNextStartedActivityForResult().intent;
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "office@studio.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("I like your DEMO APP", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		Utils.call();
		Intent dial = shadow.getNextStartedActivity();
		// The call only opens the dialer; it does not place the call.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+15550100", dial.getDataString());
		Utils.gotoYoutube();
		assertEquals("http://www.youtube.com/user/examplechannel", shadow.getNextStartedActivity().getDataString());
		Utils.visitPage("http://localhost/scores");
		Intent page = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://localhost/scores", page.getDataString());
	}

	@Test
	public void screenshotIsSavedFlippedInASquareAndAMiniature() {
		// 4x2 picture, bottom-up as GL gives it: the bottom row is blue, the top row red
		int[] data = new int[4 * 2 * 4];
		// Each pixel takes four ints. Pixels 0–3, the first and bottom row, get blue 255, and
		// pixels 4–7 get red 255.
		for (int i = 0; i < 8; i++) {
			data[i * 4] = i < 4 ? 0 : 255;
			data[i * 4 + 2] = i < 4 ? 255 : 0;
		}
		String name = Utils.getTime();
		// The name is used as a file name, so it must hold no spaces.
		assertFalse(name.contains(" "));
		Utils.captureScreen(name, data, 4, 2);

		File folder = new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + activity.getPackageName() + "/files/screenshots");
		Bitmap square = BitmapFactory.decodeFile(new File(folder, name + "_black.png").getPath());
		Bitmap mini = BitmapFactory.decodeFile(new File(folder, name + "_mini.png").getPath());
		// The 4x2 picture is scaled 128 times to the 512 width, so it fills the top 256 rows, with
		// red at the top after the flip. (511,255) is the last blue row and y 300 is black
		// padding.
		assertEquals(512, square.getWidth());
		assertEquals(512, square.getHeight());
		assertEquals(Color.RED, square.getPixel(0, 0));
		assertEquals(Color.BLUE, square.getPixel(511, 255));
		assertEquals(Color.BLACK, square.getPixel(0, 300));
		// The miniature is a 128 square with red at the top left.
		assertEquals(128, mini.getWidth());
		assertEquals(128, mini.getHeight());
		assertEquals(Color.RED, mini.getPixel(0, 0));

		// A tall 2x4 picture still gives a square 512 high.
		Utils.captureScreen(name + "_tall", new int[2 * 4 * 4], 2, 4);
		assertEquals(512, BitmapFactory.decodeFile(new File(folder, name + "_tall_black.png").getPath()).getHeight());
	}
}
