package com.valnezo.troika;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start: Robolectric, the Android host here, launches MainActivity; the GL thread's
 * part is played through the activity's own TroikaRenderer with a GL10 stand-in; then the app is
 * paused, resumed and destroyed, and the engine stand-in's record is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Engine engine = new Engine();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		System.out.println("Started " + activity.getLocalClassName() + ", main layout holds "
				+ activity.mMainContainer.getChildAt(0).getClass().getSimpleName());

		TroikaRenderer renderer = activity.mRenderer;
		ArrayList<String> gl = new ArrayList<String>();
		renderer.onSurfaceCreated(Engine.gl(gl), null);
		renderer.onSurfaceChanged(Engine.gl(gl), 480, 800);
		for (int frame = 0; frame < 3; frame++) {
			renderer.onDrawFrame(Engine.gl(gl));
		}
		System.out.println("GL calls: " + gl);

		controller.pause().resume().pause().stop().destroy();
		System.out.println("Engine stand-in's record:");
		for (String call : engine.calls()) {
			System.out.println("  " + call);
		}
	}
}
