/* Stand-in for the outside scene-graph engine (com.joniy): it renders nothing; only the members the game calls. */
package com.joniy.sprite;

import com.joniy.graphics.Controller;

public class BadgeEffect extends Controller {
    public float alpha = 1;

    public static BadgeEffect create() {
        return new BadgeEffect();
    }

    public void play() {
        restart();
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }
}
