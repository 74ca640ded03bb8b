package com.elremex.chess.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import java.io.IOException;

/**
 * Plays the short sound effects from the assets. One SoundPool serves the whole app, so the
 * static calls work from every screen once any screen has loaded the sounds.
 */
public class AudioController {
	private static SoundPool soundPool;
	private static final SparseIntArray soundIds = new SparseIntArray();
	private static float volume = 1.0f;
	private static boolean mute = false;
	private final Context context;

	public AudioController(Context context) {
		this.context = context;
		if (soundPool == null)
			soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
	}

	public static void setSoundVolume(float v) {
		volume = v;
	}

	public static void setMuteSound(boolean m) {
		mute = m;
	}

	/** Loads each asset under the id at the same index; a missing asset is skipped. */
	public void loadSounds(int[] ids, String[] assetNames) {
		for (int i = 0; i < ids.length; i++) {
			try {
				soundIds.put(ids[i], soundPool.load(context.getAssets().openFd(assetNames[i]), 1));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** Does nothing while muted or when no sound was loaded under id. */
	public static void playSound(int id, boolean loop) {
		int sound = soundIds.get(id);
		if (mute || soundPool == null || sound == 0)
			return;
		soundPool.play(sound, volume, volume, 1, loop ? -1 : 0, 1.0f);
	}
}
