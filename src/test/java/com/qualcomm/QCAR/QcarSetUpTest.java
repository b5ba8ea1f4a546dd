/*
 * Drives MainActivity through start, viewport set-up and destroy, and checks the static fields
 * that QCAR, MainActivity and TroikaRenderer expose at each stage.
 */
package com.qualcomm.QCAR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valnezo.troika.MainActivity;
import com.valnezo.troika.NativeLibrary;
import com.valnezo.troika.TroikaRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app's AR set-up, seen through the QCAR stand-in's state. */
@RunWith(RobolectricTestRunner.class)
public class QcarSetUpTest {

	@Test
	public void qcarIsInitialisedWithTheActivityGivenTheViewportAndDeinitialisedOnDestroy() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Called directly after start-up; the checks expect QCAR to hold the activity, the GL_20
		// flag and a progress of 100.
		NativeLibrary.initqcar();
		assertTrue(QCAR.activity == controller.get());
		assertEquals(QCAR.GL_20, QCAR.flags);
		assertEquals(100, QCAR.progress);
		assertTrue(MainActivity.mQcarHasBeenInitialized);

		// No real surface exists here, so the viewport size is set by hand and setQCARProperties
		// must pass 800x480 on.
		TroikaRenderer.mViewportWidth = 800;
		TroikaRenderer.mViewportHeight = 480;
		TroikaRenderer.setQCARProperties();
		assertEquals(800, QCAR.surfaceWidth);
		assertEquals(480, QCAR.surfaceHeight);
		assertTrue(QCAR.surfaceCreated);

		// Set to true first, so the check after destroy shows that destroy clears it.
		TroikaRenderer.mApplicationAlreadyInitialized = true;
		controller.pause().stop().destroy();
		assertNull(QCAR.activity);
		assertFalse(MainActivity.mQcarHasBeenInitialized);
		assertFalse(TroikaRenderer.mApplicationAlreadyInitialized);
	}
}
