/*
 * Tests AssetsManager and NativeLibrary lookups of assets, storage and internal files, texture
 * loading and helpers, against a started MainActivity with external storage mounted. Before each
 * test, onSurfaceCreated runs on the activity's renderer with a recording GL10 from Engine.gl.
 * Results handed to the engine are read back from its record through Engine.calls().
 */
package com.valnezo.troika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetsManagerTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private final List<String> gl = new ArrayList<String>();

	@Before
	public void start() {
		// Set before the activity starts, so its start-up already sees storage as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		activity.mRenderer.onSurfaceCreated(Engine.gl(gl), null);
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
	}

	@Test
	public void shaderIsFoundByTheLastPartOfItsPath() {
		String shader = "void main() { gl_Position = vec4(0.0); }\n";
		// Only the name after the last '/' counts, so both paths find x.vsh. A miss returns the
		// path "shaders/none.vsh" instead of source text.
		assertEquals(shader, NativeLibrary.loadShader("a/b/x.vsh"));
		assertEquals(shader, NativeLibrary.loadShader("x.vsh"));
		assertEquals("shaders/none.vsh", NativeLibrary.loadShader("a/none.vsh"));
	}

	@Test
	public void assetAndStorageFilesAreFoundAndReadWithATrailingZero() throws Exception {
		File stored = new File(AssetsManager.mExternalStorageDirectory, "save.dat");
		Files.write(stored.toPath(), new byte[] { 5, 6 });
		// Gives an int, 1 or 0. A name with "assets/" is looked up in the APK assets, and other
		// names in mExternalStorageDirectory.
		assertEquals(1, AssetsManager.doesFileExist("assets/shaders/x.vsh"));
		assertEquals(0, AssetsManager.doesFileExist("assets/shaders/none.vsh"));
		assertEquals(1, AssetsManager.doesFileExist("save.dat"));
		assertEquals(0, AssetsManager.doesFileExist("none.dat"));
		assertTrue(AssetsManager.isTextureAvailable("save.dat"));
		assertFalse(AssetsManager.isTextureAvailable("none.png"));

		// Made here so the record starts after the existence checks.
		Engine engine = new Engine();
		AssetsManager.loadFile("assets/shaders/x.vsh");
		AssetsManager.loadFile("assets/none.txt");
		AssetsManager.loadFile("save.dat");
		AssetsManager.loadFile("none.dat");
		// Each entry is a byte count and then the leading bytes. 42 is the shader's 41 characters
		// plus a trailing zero, 3 is save.dat's two bytes plus a zero, and a missing file gives a
		// single zero byte.
		assertEquals(Arrays.asList("setJavaReturnedBytes 42 118 111 105 100 32 109 97 105", "setJavaReturnedBytes 1 0",
				"setJavaReturnedBytes 3 5 6 0", "setJavaReturnedBytes 1 0"), engine.calls());
	}

	@Test
	public void foldersAreListed() throws Exception {
		// Each name comes back followed by ';'.
		assertEquals("x.vsh;", AssetsManager.getFilesList("assets/shaders/*.png"));
		// Memory-card paths resolve against the parent of mExternalStorageDirectory, hence
		// "../screens". A folder that does not exist gives "No Files".
		File screens = new File(AssetsManager.mExternalStorageDirectory, "../screens");
		screens.mkdirs();
		new File(screens, "a.png").createNewFile();
		assertEquals("a.png;", AssetsManager.getFilesListFromMemoryCard("screens/*.png"));
		assertEquals("No Files", AssetsManager.getFilesListFromMemoryCard("none/*.png"));
	}

	@Test
	public void internalFilesAreCountedNamedDeletedAndCopied() throws Exception {
		for (String name : new String[] { "a.3xl", "b.txt", "c.3xl", "d.txt", "e.txt", "f.txt" }) {
			new File(activity.getFilesDir(), name).createNewFile();
		}
		// Only the two .3xl files are counted. Their index order is not fixed, so the names are
		// compared as a set.
		assertEquals(2, AssetsManager.getFilesNumberFromInternal());
		assertEquals(new HashSet<String>(Arrays.asList("a.3xl", "c.3xl")), new HashSet<String>(
				Arrays.asList(AssetsManager.getInternalFileName(0), AssetsManager.getInternalFileName(1))));
		assertTrue(AssetsManager.existsFile("b.txt"));
		AssetsManager.deleteFile("b.txt");
		assertFalse(AssetsManager.existsFile("b.txt"));

		// Expected to copy the APK's video/intro.txt into getFilesDir().
		AssetsManager.copyAPKDirContentsToInternalStorage();
		assertEquals("clip\n", new String(Files.readAllBytes(new File(activity.getFilesDir(), "video/intro.txt").toPath())));

		// The default locale is put back so later tests in the same JVM do not run under German.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		assertEquals("de", AssetsManager.getSystemLanguage());
		Locale.setDefault(locale);
	}

	@Test
	public void textureIsUploadedWithEveryMipmapLevel() {
		gl.clear();
		// 7 is the texture name Engine.gl gives out from glGenTextures. The 3x2 image is uploaded
		// as 2x2 at level 0 and 1x1 at level 1: width 3 rounds down to 2, as findClosestPOT does,
		// and each level halves.
		assertEquals(7, AssetsManager.loadTexture("assets/tex.png"));
		assertEquals(3, AssetsManager.getLastLoadedTextureWidth());
		assertEquals(2, AssetsManager.getLastLoadedTextureHeight());
		assertTrue(gl.contains("glBindTexture 3553 7"));
		assertTrue(gl.contains("glTexImage2D 3553 0 6408 2 2 0 6408 5121"));
		assertTrue(gl.contains("glTexImage2D 3553 1 6408 1 1 0 6408 5121"));
		// A missing asset and a name that is not an image both give texture 0.
		assertEquals(0, AssetsManager.loadTexture("assets/none.png"));
		assertEquals(0, AssetsManager.loadTexture("none.3ds"));

		Engine engine = new Engine();
		AssetsManager.loadTextureData("assets/tex.png");
		AssetsManager.loadTextureData("assets/none.png");
		// 24 is 3x2 pixels times 4 bytes. A missing image gives one zero byte and sets the last
		// width back to 0.
		assertEquals(Arrays.asList("setJavaReturnedBytes 24 255 0 0 255 255 0 0 255", "setJavaReturnedBytes 1 0"),
				engine.calls());
		assertEquals(0, AssetsManager.getLastLoadedTextureWidth());
	}

	@Test
	public void closestPowerOfTwoIsBelowTheSize() {
		// Rounds down to a power of two: 300 gives 256, exact powers and 1 stay as they are, and
		// 3000 comes back unchanged.
		assertEquals(256, AssetsManager.findClosestPOT(300));
		assertEquals(512, AssetsManager.findClosestPOT(512));
		assertEquals(1, AssetsManager.findClosestPOT(1));
		assertEquals(3000, AssetsManager.findClosestPOT(3000));
	}
}
