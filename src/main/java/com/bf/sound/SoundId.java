/*
 * Integer keys for the sound code: two state values and numbered effect keys. The fields are not
 * final, so any code can reassign them. SoundPlayer uses the state values to gate every call and
 * the keys to look up loaded effects.
 */
package com.bf.sound;

public final class SoundId {

	public static int STATE_IDLE = 0;
	public static int STATE_PLAYING = 1;

	public static int KEY_AU0 = 0;
	public static int KEY_AU1 = 1;
	public static int KEY_AU2 = 2;
	public static int KEY_AU3 = 3;
	public static int KEY_AU6 = 6;
	public static int KEY_AU7 = 7;
	public static int KEY_AU8 = 8;
	public static int KEY_AU9 = 9;
	public static int KEY_AU10 = 10;
	public static int KEY_AU11 = 11;
	public static int KEY_AU12 = 12;
	public static int KEY_AU13 = 13;
	public static int KEY_AU14 = 14;
	public static int KEY_AU15 = 15;
	public static int KEY_AU16 = 16;
	public static int KEY_AU17 = 17;
	public static int KEY_AU18 = 18;
	public static int KEY_AU19 = 19;
	public static int KEY_AU20 = 20;
	public static int KEY_AU23 = 23;
	public static int KEY_AU24 = 24;
	public static int KEY_AU25 = 25;

	/**
	 * These four keys are never loaded into SoundPlayer's effect pool; au4, au5, au21 and au22 are
	 * played as looping music tracks through trackResIds instead.
	 */
	public static int KEY_AU4 = 4;
	public static int KEY_AU5 = 5;
	public static int KEY_AU21 = 21;
	public static int KEY_AU22 = 22;
}
