/*
 * Plays a hero's actions driven by the clock rather than by frame count: draw advances the frame
 * from the time, and it falls back to idle when a one-shot action ends. The hero's sheets must be
 * loaded through SpriteLoader first. Until then nothing is drawn and the frame count is taken as
 * 1.
 */
package com.jalnotia.bftool.actor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.jalnotia.bftool.AppUtil;
import com.jalnotia.bftool.anim.loader.SpriteLoader;
import com.jalnotia.bftool.draw.ImageDrawer;
import com.jalnotia.bftool.ui.UiAtlas;

/**
 * A hero drawn from the SpriteLoader sheet of heroIndex. Action 0 (idle) loops; any other action
 * plays once, holds its last frame, sets animationDone and asks for setAction(0, 1).
 */
public class Actor extends UiAtlas {
    public int heroIndex;
    public int drawMode;
    public boolean visible;
    public int frameDelay;
    public int action;
    public int frame;
    public boolean animationDone;
    private long frameTime;

    // repeat is always 1 at the call sites; every action plays once except idle.
    public void setAction(int action, int repeat) {
        this.action = action;
        this.frame = 0;
        this.animationDone = false;
        this.frameTime = AppUtil.currentTime();
    }

    // Steps at most one frame per call, once per frameDelay ms, then draws the current frame.
    @Override
    public void draw(Canvas canvas, Paint paint) {
        Bitmap sheet = SpriteLoader.get(this.heroIndex, this.action);
        // Cells are square, so a 96x480 strip holds 5 frames.
        int count = sheet == null ? 1 : sheet.getHeight() / sheet.getWidth();
        long now = AppUtil.currentTime();
        // No frames are skipped, so slow drawing slows the animation. With frameDelay 0, every
        // call advances a frame.
        if (now - this.frameTime >= this.frameDelay) {
            this.frameTime = now;
            if (this.frame < count - 1) {
                this.frame++;
            } else if (this.action == 0) {
                this.frame = 0;
            } else {
                this.animationDone = true;
                // Virtual, so a subclass may refuse it and keep the last frame.
                setAction(0, 1);
                // The sheet is read again after the switch, so this same call draws the new
                // action's frame with that action's own cell count.
                sheet = SpriteLoader.get(this.heroIndex, this.action);
                count = sheet == null ? 1 : sheet.getHeight() / sheet.getWidth();
            }
        }
        if (this.visible && sheet != null) {
            ImageDrawer.drawFrame(canvas, paint, sheet, this.posX, this.posY, this.frame, count, this.drawMode);
        }
    }
}
