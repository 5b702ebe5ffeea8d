/*
 * Runnable whose run fetches the HudLayer instance and then calls the static HudLayer.create; the
 * GameScreen given to it is only stored.
 */
package com.bf.game;

import com.bf.effect.HudLayer;

final class CleanupRunnable implements Runnable {
    final GameScreen screen;

    CleanupRunnable(GameScreen gameScreen) {
        this.screen = gameScreen;
    }

    @Override
    public final void run() {
        HudLayer.getInstance();
        HudLayer.create();
    }
}
