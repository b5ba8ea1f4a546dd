/*
 * Plays audio three ways: short effects preloaded by name into a SoundPool, one shared MediaPlayer
 * holding a music track from raw resources, and a list of MediaPlayers started by
 * playBackgroundMusic that the activity pauses, resumes and releases as a group. init must run
 * first, because the pool, the name-to-id map and the shared player are created there. Volumes
 * come either from the "Options" shared preferences, 0 to 100 with 50 as default, or from a
 * caller's percentage, and are divided by 100 into the 0 to 1 range the players take.
 */
package com.valnezo.troika;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class SoundsManager {

	protected static final String LICENSE_VARIABLE = "Decompilation or disassembly prohibited. You may not extract any information, disassemble, decompile or otherwise attempt to derive the source code of this software. If you read this you have committed a crime of decompilation the application";

	private static SoundPool mSoundPool = null;
	// Written by loadSound's threads while the main thread reads it.
	private static ConcurrentHashMap<String, Integer> mSounds;
	
	public static MainActivity mMainAct;
	static MediaPlayer mMusicMediaPlayer = null;
	
	/**
	 * Falls back to 50 when no value has been saved.
	 */
	static int getMusicVolume(Activity act) {
		return act.getSharedPreferences("Options", Context.MODE_PRIVATE).getInt("musicVolume", 50);
	}
	
	static int getSoundsVolume(Activity act) {
		return act.getSharedPreferences("Options", Context.MODE_PRIVATE).getInt("soundsVolume", 50);
	}
	public static void loadMusic(String aFileName) {
		try {
			// getIdentifier returns 0 for an unknown name, and openRawResourceFd then throws,
			// which is logged below.
			int resid = mMainAct.getResources().getIdentifier(aFileName, "raw", mMainAct.getPackageName());
			AssetFileDescriptor afd = mMainAct.getResources().openRawResourceFd(resid);
			// reset returns the shared player to its idle state so a new source can be set
			// whatever it held before.
			mMusicMediaPlayer.reset();
			mMusicMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			// prepare blocks until the track is ready; playMusic starts playback later.
			mMusicMediaPlayer.prepare();
		} catch (Exception e) {
			Log.e("rrr", "Load music ex", e);
		}
	}
	
	public static void init(Activity act, int aFilesNumber) {
		try {
			mMainAct = (MainActivity) act;
			// Creating the pool and player only when missing lets repeated init calls keep sounds
			// already loaded.
			if (mSoundPool == null)
			{
				// Up to 8 streams play at once.
				mSoundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
				mSounds = new ConcurrentHashMap<String, Integer>();
			}
			if(mMusicMediaPlayer == null)
			{
				mMusicMediaPlayer = new MediaPlayer();
			}
		} catch (Exception e) {
			Log.e("Sound error", "Sound error", e);
		}
	}
	
	/**
	 * playBackgroundMusic is the only method here that adds to this list, and stopAllSounds the
	 * only one that removes.
	 */
	public static List<MediaPlayer> mPlayers = new ArrayList<MediaPlayer>();
	private static float mBackgroundVolume = 1f;
	private static float mSoundVolume = 1f;
	
	public static void playBackgroundMusic(final Activity act, String aFileName, boolean aLoop,int aBackgroundVolume) {
		// A percentage of 75 becomes 0.75 for both channels.
		mBackgroundVolume = aBackgroundVolume/100.0f;
		
		
		try {
            // Resources are looked up in the app's own package; a missing name gives id 0 and
            // the exception is swallowed below.
            int resid = act.getResources().getIdentifier(aFileName, "raw", act.getPackageName());
            AssetFileDescriptor afd = act.getResources().openRawResourceFd(resid);
            if (afd != null) {
                try {
                    MediaPlayer mp = new MediaPlayer();
                    mp.setVolume(mBackgroundVolume, mBackgroundVolume);
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    // The descriptor is closed once setDataSource has it, before prepare.
                    afd.close();
                    mp.prepare();
                    mp.setLooping(aLoop);
                    mp.start();
                    // Added only after start succeeds, so a track that failed to set up is not
                    // tracked.
                    mPlayers.add(mp);
                } catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
            else new IOException("Unable to open file").printStackTrace();
        } catch (Exception e) {
        }
		
	}
		
	public static void playMusic(Activity act)  {
		try
		{
			int v = getMusicVolume(act);
			// A saved volume of 0 leaves music off; the volume is applied only when playback
			// starts.
			if (v > 0)
			{
				if(!mMusicMediaPlayer.isPlaying()) {
					mMusicMediaPlayer.setVolume(v / 100.0f, v / 100.0f);
					mMusicMediaPlayer.start();
				}
			}
		}
		catch(Exception e)
		{
		}
	}

	
	/**
	 * Set by keepMusicOn and consumed by the next stopMusicIfMust.
	 */
	private static boolean mKeepMusicOn;
	private static void stopMusic() {
		try
		{
			mMusicMediaPlayer.pause();
		}
		catch(Exception e)
		{
			Log.e("rrr", "Pause sound ex", e);
		}
	}
	/**
	 * Needs init to have created the shared player, since nothing here catches a missing one.
	 */
	public static void keepMusicOn(Activity act) {
		int v = getMusicVolume(act);
		if (v > 0)
		{

			mKeepMusicOn = true;
			mMusicMediaPlayer.setVolume(v/100.0f,v/100.0f);
		}
		else
		{
			mKeepMusicOn = false;
		}
	}
	
	/**
	 * The flag is cleared after each check, so keepMusicOn has to be called again before every
	 * stopMusicIfMust that should spare the music.
	 */
	public static void stopMusicIfMust() {
		if (!mKeepMusicOn)
			stopMusic();
		mKeepMusicOn = false;
	}
	
	
	/**
	 * The caller's percentage sets the volume, while the saved sounds volume only acts as an
	 * on/off switch; aLoop goes to SoundPool.play, where 0 plays once and -1 loops forever.
	 */
	public static void playSoundFromRawFolder(String sound, int aLoop,  Activity act, int aSoundVolume)
	{
		mSoundVolume = aSoundVolume/100.0f;
		
		int s = getSoundsVolume(act);
		// A sound still loading on loadSound's thread is not yet in the map and is skipped.
		if (s > 0 && mSounds != null && mSounds.containsKey(sound))
		{
			mSoundPool.play(mSounds.get(sound), mSoundVolume,
					mSoundVolume, 1, aLoop, 1.f);
		}
	}
	
	
	public static void stopAllSounds() {
		// Walking backwards keeps remove(i) from shifting entries not yet visited; each player is
		// stopped if playing, then released.
		for(int i = mPlayers.size() - 1; i >= 0; i--)
        {
                if(mPlayers.get(i).isPlaying())
                        mPlayers.get(i).stop();
                mPlayers.get(i).release();
                mPlayers.remove(i);
        }
        if(!mPlayers.isEmpty())
                mPlayers.clear();
	}
	public static void pauseAllSounds() {
		for(int i = mPlayers.size() - 1; i >= 0; i--)
		{
			if (mPlayers.get(i).isPlaying())
				mPlayers.get(i).pause();
		}
	}
	
	public static void resumeAllSounds() {
		for(int i = mPlayers.size() - 1; i >= 0; i--)
        {
                // Calls start on every listed player.
                mPlayers.get(i).start();
        }	
	}
	public static void playSound(String sound, Activity act) {
		int s = getSoundsVolume(act);
		if (s > 0 && mSounds != null && mSounds.containsKey(sound))
		{
			// The saved volume is used on both channels, e.g. 50 plays at 0.5, once and at normal
			// rate.
			mSoundPool.play(mSounds.get(sound), s / 100.0f,
					s / 100.0f, 1, 0, 1.f);
			Log.v("", "Java played :" + sound );

		}
	}
	/**
	 * The name is ignored here and in the name-taking methods that follow; all act on the single
	 * shared music player.
	 */
	public static void stopSound(String sound) {
		try
		{
			mMusicMediaPlayer.stop();
		}
		catch(Exception e)
		{
		}
	}

	public static void pauseSound(String sound) {
		try
		{
			mMusicMediaPlayer.pause();
		}
		catch(Exception e)
		{
		}
	}
	public static void resumeSound(String sound) {
		try
		{
			mMusicMediaPlayer.start();
		}
		catch(Exception e)
		{
		}
	}
	public static float getSoundLength(String sound)
	{
		try
		{
		// Converts milliseconds to seconds; 0 is returned if the player is missing or its state
		// makes the call throw.
		return mMusicMediaPlayer.getDuration()/1000.0f;
		}
		catch(Exception e)
		{
		}
		return 0;
	}
	public static float getCurrentTime(String sound)
	{
		try
		{
			return mMusicMediaPlayer.getCurrentPosition()/1000.0f;
		}
		catch(Exception e)
		{
		}
		return 0;
	}
	
	public static void seekSound(String sound, float time)
	{
		try
		{
			// Converts seconds to milliseconds and truncates, so 1.2345 becomes 1234.
			mMusicMediaPlayer.seekTo((int)(time*1000.0f));
		}
		catch(Exception e)
		{
		}
	}

	public static void loadSound(final String aFileName, final Activity context) {
        // Each call starts its own thread; errors, including init not having run, are swallowed
        // and the name then never appears in the map.
        new Thread(new Runnable() {
            public void run() {
                try {
                    int resid = context.getResources().getIdentifier(aFileName, "raw", context.getPackageName());
                    mSounds.put(aFileName, mSoundPool.load(context, resid , 1));
                } catch (Exception e) {
                }
            }
        }).start();
        
    }
}
