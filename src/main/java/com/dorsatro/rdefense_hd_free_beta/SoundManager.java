/*
 * Loads five weapon sounds into one SoundPool and rate-limits their playback. Firing a bullet only
 * arms a per-sound counter. The per-frame play() starts the sound on the first frame after arming
 * and then counts down, so each sound starts at most once every DELAY_FRAMES calls. Each
 * SoundGroup also refuses to restart a copy until its clip length plus a cushion has passed. init
 * must run before fireBullet or play.
 */
package com.dorsatro.rdefense_hd_free_beta;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public final class SoundManager {
	public final static int SOUND_COUNT = 5;
	public final static int SOUND_CUSHION_MS = 10;
	public final static int DELAY_FRAMES = 8;

	private static SoundPool sound_pool;
	private static SoundGroup[] sound_group;
	private static int[] sound_queue;
	private static AudioManager audio_mgr;

	public static void init(Activity activity) {
		audio_mgr = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

		sound_pool = new SoundPool(18, AudioManager.STREAM_MUSIC, 100);
		sound_group = new SoundGroup[SOUND_COUNT];
		sound_queue = new int[SOUND_COUNT];
		int[] rawIDs = { R.raw.gun, R.raw.ice, R.raw.rocket, R.raw.fire, R.raw.mortar };
		int[] time = { 600, 300, 500, 700, 950 };
		for (int i = 0; i < SOUND_COUNT; ++i) {
			sound_queue[i] = 0;
			// The gun sound gets a single copy and the others get two, which limits how many
			// instances of a sound can overlap.
			int copies = (i == 0) ? 1 : 2;
			sound_group[i] = new SoundGroup(sound_pool, sound_pool.load(activity, rawIDs[i], 1), time[i] + SOUND_CUSHION_MS, copies);
		}
	}

	public static void release() {
		sound_pool.release();
	}

	public static void fireBullet(int type) {
		int index = bulletTypeToSound(type);
		// A counter that is already armed or counting down is left alone, so repeated shots within
		// the delay window collapse into one sound.
		if (sound_queue[index] == 0) {
			sound_queue[index] = DELAY_FRAMES;
		}
	}

	public static void play() {
		int volume = audio_mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		for (int i = 0; i < SOUND_COUNT; ++i) {
			// The sound plays on the first call after arming, while the counter still equals
			// DELAY_FRAMES, and then is silent for the remaining frames of the countdown.
			if (sound_queue[i] == DELAY_FRAMES) {
				sound_group[i].play(volume);
			}
			if (sound_queue[i] > 0) {
				--sound_queue[i];
			}
		}
	}

	// Maps bullet types to sound IDs.
	private static int bulletTypeToSound(int type) {
		// Any type not listed, including the plain gun bullet, falls through to sound 0.
		switch (type) {
		case BulletData.SLOW:
			return 1;
		case BulletData.ROCKET:
		case BulletData.SURFAIR:
			return 2;
		case BulletData.FIRE:
		case BulletData.SLOW_FIRE:
			return 3;
		case BulletData.MORTAR:
		case BulletData.ARTILLERY:
		case BulletData.NAPALM_SHELL:
			return 4;
		}
		return 0;
	}

	private static class SoundGroup {
		private int sound_copies;
		private long[] expire_time;
		private int current;
		private int id;
		private int time;
		private SoundPool pool;

		public SoundGroup(SoundPool sound_pool, int sound_id, int sound_time, int copies) {
			sound_copies = copies;
			expire_time = new long[sound_copies];
			for (int i = 0; i < sound_copies; ++i) {
				expire_time[i] = 0;
			}
			current = 0;
			id = sound_id;
			pool = sound_pool;
			time = sound_time;
		}

		public void play(int stream_volume) {
			long now = System.currentTimeMillis();
			// Copies are used round-robin; for example, the ice sound (300 + 10 ms, 2 copies) can
			// start twice within 310 ms, but a third start is skipped until the first copy
			// expires.
			if (expire_time[current] < now) {
				expire_time[current] = time + now;
				pool.play(id, stream_volume, stream_volume, 1, 0, 1.0f);
				current = (current + 1) % sound_copies;
			}
		}
	}
}
