/* Stand-in for the outside scene-graph engine (com.joniy): it renders nothing; only the members the game calls. */
package com.joniy.effect;

import android.os.SystemClock;

import com.joniy.node.Node;

/** An effect that plays for a time set by its speed (seconds) after restart(). */
public class Sprite extends Node {
    private float speed = 0.5F;
    private long start = -1;

    public static Sprite create() {
        return new Sprite();
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void restart() {
        start = SystemClock.uptimeMillis();
    }

    public boolean isPlaying() {
        return start >= 0 && SystemClock.uptimeMillis() - start < (long) (speed * 1000);
    }
}
