/*
 * Plays background music on one looping MediaPlayer and short effects from a SoundPool, behind a
 * shared singleton with an idle or playing state. load() must run first: it opens the player and
 * pool, fills the key-to-sample map and switches to playing. Every other method does nothing while
 * idle. playTrack swaps the looping track, resume chooses whether and what to restart from
 * LoadingCanvas.menuChoice and GameState.stage, and release frees everything and returns to idle
 * so that load can run again.
 */
package com.bf.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.abc.game.main.BFFAActivity;
import com.abc.game.main.R;
import com.bf.data.GameState;
import com.bf.game.LoadingCanvas;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class SoundPlayer {

	/**
	 * Maps a SoundId key to the sample id returned by pool.load; it is filled only by load and
	 * cleared by release.
	 */
	HashMap soundIds;
	MediaPlayer player;
	private int state = SoundId.STATE_IDLE;
	SoundPool pool;
	public final String TAG = "MuAuPlayer";
	/**
	 * Created at class initialisation; each constructor call reassigns it, so the most recently
	 * built player is the shared one.
	 */
	public static SoundPlayer INSTANCE = new SoundPlayer();

	/**
	 * Index into trackResIds. It starts at 0, so load opens au22 first; release keeps it, so a
	 * later load reopens the last track.
	 */
	private int currentTrack;

	private int[] trackResIds = {R.raw.au22, R.raw.au4, R.raw.au5, R.raw.au21};
	/**
	 * Only resume reads this array, comparing GameState.stage against its first three entries (0,
	 * 2, 2).
	 */
	private int[] trackVolumes = {0, 2, 2, -10};

	public SoundPlayer() {
		INSTANCE = this;
	}

	public final void resume() {
		if (state == SoundId.STATE_PLAYING) {
			switch (LoadingCanvas.menuChoice) {
			// With menu choice 2, stage 0 or 2 falls through to restarting the player; any other
			// stage, for example 1, returns with the music left paused.
			case 2:
				// only resume on the listed stages (last entry excluded)
				boolean bEqual = false;
				for (int i = 0; i < trackVolumes.length - 1; i++)
					if (GameState.stage == trackVolumes[i]) {
						bEqual = true;
						break;
					}
				if (!bEqual)
					return;
				break;
			case 3:
				// Menu choice 3 switches to track 3 unless it is already current. playTrack starts
				// it, so the isPlaying check below then skips a second start.
				switch (currentTrack) {
				case 3:
					break;
				default:
					playTrack(3);
					break;
				}
			}
			if (player != null && !player.isPlaying())
				player.start();
		}
	}

	public final void playTrack(int trackId) {
		if (state == SoundId.STATE_PLAYING) {
			// trackId must be 0 to 3 because it indexes trackResIds. The old player is released
			// before the new one is created, and player is non-null here because load created it
			// before setting the playing state.
			currentTrack = trackId;
			player.release();
			player = null;
			player = MediaPlayer.create(BFFAActivity.instance,
					trackResIds[trackId]);
			player.setLooping(true);
			player.start();
		}
	}

	public final void pause() {
		if (state == SoundId.STATE_PLAYING)
			if (player != null && player.isPlaying())
				player.pause();
	}

	/**
	 * Effect volume follows the music stream. At a music volume of 9 of 15, both channels play at
	 * 0.6, with priority 1, no loop and normal rate. keyId must be one of the keys that load
	 * stored, otherwise the lookup yields null and unboxing throws.
	 */
	public final void playEffect(int keyId) {
		if (state == SoundId.STATE_PLAYING && pool != null) {
			AudioManager mgr = ((AudioManager) BFFAActivity.instance
					.getSystemService(Context.AUDIO_SERVICE));
			float streamVolumeCurrent = mgr
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			float streamVolumeMax = mgr
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float volume = streamVolumeCurrent / streamVolumeMax;
			pool.play(((Integer) soundIds.get(Integer.valueOf(keyId)))
					.intValue(), volume, volume, 1, 0, 1.0F);
		}
	}

	public final void stopEffects() {
		Integer integer;
		if (state == SoundId.STATE_PLAYING) {
			// The pool.stop call sits in the loop's update clause, so it runs once after each
			// entry's stored id is read; every id in soundIds is passed in turn.
			for (Iterator iterator = soundIds.entrySet().iterator(); iterator
					.hasNext(); pool.stop(integer.intValue()))
				integer = (Integer) ((Map.Entry) iterator.next()).getValue();

		}
	}

	public final void load() {
		// Runs only from idle, so a repeated call does not open a second player or pool.
		if (state == SoundId.STATE_IDLE) {
			player = MediaPlayer.create(BFFAActivity.instance,
					trackResIds[currentTrack]);
			player.setLooping(true);
			// Up to 6 streams at once. 10 is the source quality argument.
			pool = new SoundPool(6, AudioManager.STREAM_MUSIC, 10);
			soundIds = new HashMap();
			soundIds.put(Integer.valueOf(SoundId.KEY_AU0),
					Integer.valueOf(pool.load(BFFAActivity.instance,
							R.raw.au0, 1)));
			soundIds.put(Integer.valueOf(SoundId.KEY_AU1),
					Integer.valueOf(pool.load(BFFAActivity.instance,
							R.raw.au1, 1)));
			soundIds.put(Integer.valueOf(SoundId.KEY_AU2),
					Integer.valueOf(pool.load(BFFAActivity.instance,
							R.raw.au2, 1)));
			soundIds.put(Integer.valueOf(SoundId.KEY_AU3),
					Integer.valueOf(pool.load(BFFAActivity.instance,
							R.raw.au3, 1)));

			soundIds.put(Integer.valueOf(SoundId.KEY_AU6),
					Integer.valueOf(pool.load(BFFAActivity.instance,
							R.raw.au6, 1)));
			soundIds.put(Integer.valueOf(SoundId.KEY_AU7),
					Integer.valueOf(pool.load(BFFAActivity.instance,
							R.raw.au7, 1)));
			soundIds.put(Integer.valueOf(SoundId.KEY_AU8),
					Integer.valueOf(pool.load(BFFAActivity.instance,
							R.raw.au8, 1)));
			soundIds.put(Integer.valueOf(SoundId.KEY_AU9),
					Integer.valueOf(pool.load(BFFAActivity.instance,
							R.raw.au9, 1)));

			soundIds.put(Integer.valueOf(SoundId.KEY_AU10),
					Integer.valueOf(pool.load(BFFAActivity.instance,
							R.raw.au10, 1)));
			soundIds.put(Integer.valueOf(SoundId.KEY_AU11),
					Integer.valueOf(pool.load(BFFAActivity.instance,
							R.raw.au11, 1)));
			soundIds.put(Integer.valueOf(SoundId.KEY_AU12),
					Integer.valueOf(pool.load(BFFAActivity.instance,
							R.raw.au12, 1)));
			soundIds.put(Integer.valueOf(SoundId.KEY_AU13),
					Integer.valueOf(pool.load(BFFAActivity.instance,
							R.raw.au13, 1)));

			soundIds.put(Integer.valueOf(SoundId.KEY_AU14),
					Integer.valueOf(pool.load(BFFAActivity.instance,
							R.raw.au14, 1)));
			soundIds.put(Integer.valueOf(SoundId.KEY_AU15),
					Integer.valueOf(pool.load(BFFAActivity.instance,
							R.raw.au15, 1)));
			soundIds.put(Integer.valueOf(SoundId.KEY_AU16),
					Integer.valueOf(pool.load(BFFAActivity.instance,
							R.raw.au16, 1)));
			soundIds.put(Integer.valueOf(SoundId.KEY_AU17),
					Integer.valueOf(pool.load(BFFAActivity.instance,
							R.raw.au17, 1)));

			soundIds.put(Integer.valueOf(SoundId.KEY_AU18),
					Integer.valueOf(pool.load(BFFAActivity.instance,
							R.raw.au18, 1)));
			soundIds.put(Integer.valueOf(SoundId.KEY_AU19),
					Integer.valueOf(pool.load(BFFAActivity.instance,
							R.raw.au19, 1)));
			soundIds.put(Integer.valueOf(SoundId.KEY_AU20),
					Integer.valueOf(pool.load(BFFAActivity.instance,
							R.raw.au20, 1)));
			soundIds.put(Integer.valueOf(SoundId.KEY_AU23),
					Integer.valueOf(pool.load(BFFAActivity.instance,
							R.raw.au23, 1)));

			soundIds.put(Integer.valueOf(SoundId.KEY_AU24),
					Integer.valueOf(pool.load(BFFAActivity.instance,
							R.raw.au24, 1)));
			soundIds.put(Integer.valueOf(SoundId.KEY_AU25),
					Integer.valueOf(pool.load(BFFAActivity.instance,
							R.raw.au25, 1)));

			// The state flips only after the player, pool and map all exist, because every method
			// guarded by STATE_PLAYING dereferences them.
			state = SoundId.STATE_PLAYING;
		}
	}

	public final void release() {
		if (state == SoundId.STATE_PLAYING) {
			// pause and stopEffects check the playing state themselves, so they must run before
			// the state is reset below.
			pause();
			stopEffects();
			player.release();
			player = null;
			pool.release();
			pool = null;
			soundIds.clear();
			soundIds = null;
			state = SoundId.STATE_IDLE;
		}
	}
}
