/*
 * Global mutable screen settings: a 480x800 size, text size, sound and music flags, offsets and an
 * empty int buffer.
 */
package com.bf.data;

public final class ScreenConfig {

	public static int SCREEN_WIDTH = 480;
	public static int SCREEN_HEIGHT = 800;

	public static int textSize = 25;
	public static boolean musicOn = false;

	public static void init() {
	}

	public static int offsetX;
	public static int offsetY;
	public static boolean soundOn = false;

	public static int[] buffer = new int[0];
}
