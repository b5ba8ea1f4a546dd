/*
 * Tests effects, background sounds and music, played through AssetsManager and SoundsManager on
 * Robolectric's SoundPool and MediaPlayer shadows. Volumes are read from the activity's "Options"
 * preferences, written by options() as 0–100 and expected back as gains from 0 to 1. field() reads
 * SoundsManager's private static fields by reflection.
 */
package com.valnezo.troika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class SoundsManagerTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void start() {
		// Every media source gets a 2500 ms duration, which getSoundLength reports as 2.5 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Runs the renderer's surface set-up, which MainActivityTest shows also hands the activity
		// to SoundsManager.
		activity.mRenderer.onSurfaceCreated(Engine.gl(new ArrayList<String>()), null);
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
	}

	private void options(String key, int volume) {
		// commit writes at once, so the next sound call reads the new volume.
		activity.getSharedPreferences("Options", Context.MODE_PRIVATE).edit().putInt(key, volume).commit();
	}

	private static Object field(String name) throws Exception {
		Field field = SoundsManager.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	@Test
	public void effectsLoadFromTheAppsRawResourcesAndPlayAtTheOptionsVolume() throws Exception {
		int click = activity.getResources().getIdentifier("click", "raw", activity.getPackageName());
		assertNotEquals(0, click);
		AssetsManager.loadSound("click");
		// Loading finishes off the test thread, so this polls up to 100 times every 20 ms, about 2
		// s, until mSounds holds the key.
		for (int wait = 0; !((Map<?, ?>) field("mSounds")).containsKey("click") && wait < 100; wait++) {
			Thread.sleep(20);
		}
		ShadowSoundPool pool = shadowOf((SoundPool) field("mSoundPool"));
		// Clears any playback left from loading, so the count starts here.
		pool.clearPlayed();
		options("soundsVolume", 80);
		AssetsManager.playSound("click");
		AssetsManager.playSoundFromRawFolder("click", 0, 30);
		options("soundsVolume", 0);
		AssetsManager.playSound("click");
		AssetsManager.playSoundFromRawFolder("click", 0, 30);
		// Two playbacks. At 80, playSound plays at 0.8 and the explicit 30 gives 0.3, not 0.8
		// times 0.3. At 0, neither call plays.
		assertEquals(2, pool.getResourcePlaybacks(click).size());
		assertEquals(0.8f, pool.getResourcePlaybacks(click).get(0).leftVolume, 1e-6f);
		assertEquals(0.3f, pool.getResourcePlaybacks(click).get(1).leftVolume, 1e-6f);
	}

	@Test
	public void backgroundSoundFollowsPauseResumeAndStop() {
		// Volume 40 becomes 0.4.
		AssetsManager.playBackgroundSound("click", true, 40);
		assertEquals(1, SoundsManager.mPlayers.size());
		MediaPlayer player = SoundsManager.mPlayers.get(0);
		assertTrue(player.isPlaying());
		assertEquals(0.4f, shadowOf(player).getLeftVolume(), 1e-6f);
		SoundsManager.pauseAllSounds();
		assertFalse(player.isPlaying());
		SoundsManager.resumeAllSounds();
		assertTrue(player.isPlaying());
		// Pausing and resuming the activity must pause and resume the player just as the direct
		// calls do.
		controller.pause();
		assertFalse(player.isPlaying());
		controller.resume();
		assertTrue(player.isPlaying());
		AssetsManager.stopAllSounds();
		// stopAllSounds empties the list and releases each player, leaving it in the END state.
		assertTrue(SoundsManager.mPlayers.isEmpty());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void musicLoadsPlaysSeeksAndStopsUnlessKeptOn() {
		options("musicVolume", 60);
		SoundsManager.loadMusic("click");
		SoundsManager.playMusic(activity);
		MediaPlayer music = SoundsManager.mMusicMediaPlayer;
		assertTrue(music.isPlaying());
		assertEquals(0.6f, shadowOf(music).getLeftVolume(), 1e-6f);
		assertEquals(2.5f, AssetsManager.getSoundLength("music"), 1e-6f);
		AssetsManager.seekSound("music", 1.2f);
		// Seek completion is posted to the main looper; idling runs it before the time is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1.2f, AssetsManager.getCurrentTime("music"), 1e-6f);
		// keepMusicOn spares the music from the next stopMusicIfMust only; the second call stops
		// it.
		SoundsManager.keepMusicOn(activity);
		SoundsManager.stopMusicIfMust();
		assertTrue(music.isPlaying());
		SoundsManager.stopMusicIfMust();
		assertFalse(music.isPlaying());
	}
}
