package com.bf.data;

/**
 * Game-wide static values. SoundPlayer.resume compares stage when the menu choice is 2.
 */
public final class GameState {

	public static boolean introShown;
	public static int score = 0;
	
	public GameState() {
	}

	public static int mode;

	public static int stage;
	public static int battleState;
	/**
	 * The stage left when stage 4 was entered; the upgrade screen's back button returns there.
	 */
	public static int home;
}
