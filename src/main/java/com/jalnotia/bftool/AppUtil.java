/*
 * Gathers shared static state: one random generator, the drawing and collision helpers used across
 * screens, and thin wrappers over the clock and Android logging.
 */
package com.jalnotia.bftool;

import android.os.SystemClock;
import android.util.Log;

import com.jalnotia.bftool.draw.ImageDrawer;
import com.jalnotia.bftool.draw.TextDrawer;
import com.jalnotia.bftool.util.Collision;

import java.util.Random;

/**
 * Shared helpers: the game clock, random numbers, logging and the drawer instances.
 */
public final class AppUtil {
    public static ImageDrawer imageDrawer = new ImageDrawer();
    public static TextDrawer textDrawer = new TextDrawer();
    public static Collision hitTester = new Collision();
    public static String savedTag;

    private static final Random random = new Random();

    // Milliseconds since boot, so the host's clock drives every timer; never 0 once running.
    public static long currentTime() {
        return SystemClock.uptimeMillis();
    }

    // Uniform in 0..n-1.
    public static int random(int n) {
        // n must be positive, since Random.nextInt throws for 0 or less.
        return random.nextInt(n);
    }

    // Uniform in min..max, both ends included; randomRange(0, 0) is 0.
    public static int randomRange(int min, int max) {
        // max must be at least min, or the bound passed to nextInt is not positive and it throws.
        return min + random.nextInt(max - min + 1);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
