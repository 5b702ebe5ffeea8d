/*
 * Animates a monster from the clock: onStateChange picks a state and restarts it, and each draw
 * call advances at most one cell. Idle repeats. Any other state stays on its last cell with
 * playing false until the next onStateChange, so callers poll playing to learn when an action has
 * finished.
 */
package com.jalnotia.bftool.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.jalnotia.bftool.AppUtil;
import com.jalnotia.bftool.asset.loader.AssetLoader;
import com.jalnotia.bftool.draw.ImageDrawer;
import com.jalnotia.bftool.ui.UiAtlas;

/**
 * A monster drawn from the AssetLoader sheet of id. State 0 (idle) loops; any other state stops
 * on its last frame and clears playing.
 */
public class CoreController extends UiAtlas {
    public int id;
    public int mode;
    public boolean active;
    public int frameDelay;
    public int currentState;
    public int frame;
    public boolean playing;
    private long frameTime;

    public void onStateChange(int state, boolean restart) {
        this.currentState = state;
        this.frame = 0;
        // Idle counts as not playing from the moment it starts.
        this.playing = state != 0;
        this.frameTime = AppUtil.currentTime();
    }

    // Steps at most one frame per call, once per frameDelay ms, then draws the current frame.
    public void draw(Canvas canvas, Paint paint) {
        Bitmap sheet = AssetLoader.get(this.id, this.currentState);
        // Cells are square, so a 64x256 strip holds 4 frames. A sheet that is not loaded counts as
        // one frame.
        int count = sheet == null ? 1 : sheet.getHeight() / sheet.getWidth();
        long now = AppUtil.currentTime();
        if (now - this.frameTime >= this.frameDelay) {
            this.frameTime = now;
            if (this.frame < count - 1) {
                this.frame++;
            } else if (this.currentState == 0) {
                this.frame = 0;
            } else {
                this.playing = false;
            }
        }
        if (this.active && sheet != null) {
            ImageDrawer.drawFrame(canvas, paint, sheet, this.posX, this.posY, this.frame, count, this.mode);
        }
    }
}
