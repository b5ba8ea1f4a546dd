/*
 * Tests how MainActivity passes lifecycle, rendering, touch, key and sensor events on to the
 * engine, and how views are added to its main layout. A fresh Engine is made before the activity
 * starts, so the expected calls count from start-up unless a test makes its own Engine later. The
 * renderer and touch tests call the activity's TroikaRenderer and view directly, with a recording
 * GL10 and hand-built MotionEvents.
 */
package com.valnezo.troika;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.ads.AdView;
import com.valnezo.troika.androidutils.AdsHelper;
import com.valnezo.troika.androidutils.TroikaVideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Engine engine;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void start() {
		engine = new Engine();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void stop() {
		// One test destroys the activity itself; driving the controller again would run the
		// lifecycle on a destroyed activity.
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void startsWithTheGameViewAndLifecycleReachesTheEngine() {
		assertTrue(activity.mMainContainer.getChildAt(0) instanceof TroikaView);
		assertTrue(MainActivity.mView.getParent() == activity.mMainContainer);
		// Expected calls: start-up's resume, then pause, resume and pause. Stop adds no entry, and
		// destroy records deinit and clears mApplicationAlreadyInitialized.
		controller.pause().resume().pause().stop().destroy();
		assertEquals(Arrays.asList("resume", "pause", "resume", "pause", "deinit"), engine.calls());
		assertFalse(TroikaRenderer.mApplicationAlreadyInitialized);
	}

	@Test
	public void renderLoopInitialisesTheEngineOnceAndStepsEachFrame() {
		List<String> gl = new ArrayList<String>();
		TroikaRenderer renderer = activity.mRenderer;
		renderer.onSurfaceCreated(Engine.gl(gl), null);
		// Portrait first, then landscape. Only 800x480 appears in either expected list, init comes
		// once after the viewport and screen size are set, and each frame gives one step.
		renderer.onSurfaceChanged(Engine.gl(gl), 480, 800);
		renderer.onSurfaceChanged(Engine.gl(gl), 800, 480);
		renderer.onDrawFrame(Engine.gl(gl));
		renderer.onDrawFrame(Engine.gl(gl));
		assertEquals(Arrays.asList("resume", "setViewportProperties 0 0 800 480", "setScreenSize 800 480", "init",
				"step", "step"), engine.calls());
		assertEquals(Arrays.asList("glClearColor", "glGetString 7939", "glViewport 0 0 800 480",
				"glViewport 0 0 800 480"), gl);
		// Surface creation also hands the activity to SoundsManager.
		assertTrue(SoundsManager.mMainAct == activity);
	}

	/**
	 * Pointer i gets id i and the coordinates xy[2i] and xy[2i+1]. The count is half the array's
	 * length, so an odd last value is ignored.
	 */
	private static MotionEvent touch(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachTheEngine() {
		// A new Engine leaves out the resume from start-up.
		engine = new Engine();
		View view = MainActivity.mView;
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		// 261 and 262 are raw action values, used here for the second pointer going down and up.
		// The expected entries read state, pointer, x, y, with 1 for down, 0 for move and -1 for
		// up; a move reports every pointer.
		view.dispatchTouchEvent(touch(261, 10, 20, 30, 40));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		view.dispatchTouchEvent(touch(262, 11, 21, 31, 41));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 12, 22));
		assertEquals(Arrays.asList("inputData 1 0 10.0 20.0", "inputData 1 1 30.0 40.0", "inputData 0 0 11.0 21.0",
				"inputData 0 1 31.0 41.0", "inputData -1 1 31.0 41.0", "inputData -1 0 12.0 22.0"), engine.calls());
	}

	@Test
	public void backAndMenuReachTheEngineOtherKeysFallThrough() {
		engine = new Engine();
		// Back and menu are consumed on down, return false on up, and are recorded both times: -1
		// on down and 1 on up, the other way round from touches. A falls through and records
		// nothing.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_BACK, null));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, null));
		assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_MENU, null));
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, null));
		activity.onKeyUp(KeyEvent.KEYCODE_A, null);
		assertEquals(Arrays.asList("inputKeyData -1 27", "inputKeyData 1 27", "inputKeyData -1 16",
				"inputKeyData 1 16"), engine.calls());
	}

	@Test
	public void sensorsGiveTheRotationMatrixWithFilteredMagneticReadings() {
		SensorManager sensors = (SensorManager) activity.getSystemService(MainActivity.SENSOR_SERVICE);
		// Sensors are added before initSensors so that its listener can register on them.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetic);
		MainActivity.initSensors();
		float[] gravity = { 0.5f, 1f, 9.7f };
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity).build());
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(magnetic, new float[] { 0f, 40f, -20f }).build());
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(magnetic, new float[] { 0f, 60f, -20f }).build());
		float[] expected = new float[16];
		SensorManager.getRotationMatrix(expected, new float[16], gravity, new float[] { 0f, 43f, -20f });
		assertArrayEquals(expected, MainActivity.mRotationMatrixFromSensor, 1e-5f);
		// After rotation to 270 degrees, the next accelerometer event must give the matrix
		// remapped with AXIS_MINUS_Y and AXIS_X.
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity).build());
		float[] turned = new float[16];
		SensorManager.remapCoordinateSystem(expected, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, turned);
		assertArrayEquals(turned, MainActivity.mRotationMatrixFromSensor, 1e-5f);

		// deinitSensors must unregister the activity as a listener.
		activity.deinitSensors();
		assertFalse(shadowOf(sensors).hasListener(activity));
	}

	@Test
	public void bannerAndVideoViewAreAddedToTheMainLayout() {
		AdsHelper.hideAd();
		int children = activity.mMainContainer.getChildCount();
		AdsHelper.showAd();
		// showAd is expected to add a RelativeLayout holding the AdView as the next child after
		// the count taken above, and addVideoView the child after that.
		RelativeLayout banner = (RelativeLayout) activity.mMainContainer.getChildAt(children);
		AdView ad = (AdView) banner.getChildAt(0);
		assertEquals(View.VISIBLE, ad.getVisibility());
		AdsHelper.setGravityTop();
		assertEquals(android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL, banner.getGravity());
		AdsHelper.setGravityBottom();
		assertEquals(android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL, banner.getGravity());
		AdsHelper.hideAd();
		assertEquals(View.GONE, ad.getVisibility());

		MainActivity.addVideoView();
		assertTrue(activity.mMainContainer.getChildAt(children + 1) instanceof TroikaVideoView);
		// The added view must be the same object as mVideoView.
		assertTrue(activity.mVideoView == activity.mMainContainer.getChildAt(children + 1));
	}
}
