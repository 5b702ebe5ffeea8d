/*
 * A map node that can be pressed in state 1 or 3. It takes its starting state from params[0] in
 * the constructor and in reset, and draws a sprite frame chosen by type and state. A touch inside
 * the square hit box around screenX, screenY starts its animation, records it as
 * LevelData2.primaryImages and returns a code; touches outside it go to hitChildren. activate,
 * from state 1, refreshes LevelState and moves state to params[0]. highlight starts a timed
 * overlay that draw fades in, holds, fades out and bobs up and down.
 */
package com.bf.hint;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.jalnotia.bftool.AppUtil;
import com.jalnotia.bftool.res.Frames;
import com.bf.formula.LevelState;
import com.game.tool.LevelData2;

public final class BlinkHint extends MapNode {
    private int phase;
    private long lastFrameTime;
    private long phaseStartTime;
    private int alpha;
    private int frameIndex;
    /**
     * Vertical lift in pixels for the overlay image, one entry per 50 ms tick, looping after the
     * fifth.
     */
    private int[] frameOffsets = {0, 4, 6, 4, 2};

    @Override
    public final int onTouch(Point eventPoint) {
        // Any state other than 1 or 3 ignores the touch, children included, and returns 0.
        switch (state) {
            case 1:{
                // The box is nodeHitSize square, with its top-left corner nodeHitHalf above and to
                // the left of the node centre.
                if (AppUtil.hitTester.contains(eventPoint.x, eventPoint.y,
                        screenX - LevelData2.nodeHitHalf, screenY - LevelData2.nodeHitHalf, LevelData2.nodeHitSize, LevelData2.nodeHitSize)) {
                    startAnimation();
                    // Both states mark this node as the pressed one. Only the return code differs:
                    // 1 from state 1, 2 from state 3.
                    LevelData2.primaryImages = this;
                    return 1;
                }
                return hitChildren(eventPoint);
            }
            case 3:{
                if (AppUtil.hitTester.contains(eventPoint.x, eventPoint.y,
                        screenX - LevelData2.nodeHitHalf, screenY - LevelData2.nodeHitHalf, LevelData2.nodeHitSize, LevelData2.nodeHitSize)) {
                    startAnimation();
                    LevelData2.primaryImages = this;
                    return 2;
                }
                return hitChildren(eventPoint);
            }
            default:{
                return 0;
            }
        }
    }

    @Override
    public final void activate() {
        switch (state) {
            case 1:{
                LevelState.instance.refresh();
                // When params[0] is 1 the state stays 1, so a later activate acts again. When it
                // is 3 the node moves to state 3 and activate does nothing after that.
                state = params[0];
                break;
            }
        }
    }

    @Override
    public final void draw(Canvas canvas, Paint paint) {
        super.draw(canvas, paint);
        // The overlay runs only after highlight() sets highlighted, and it switches itself off at
        // the end of the fade-out.
        if (highlighted) {
            // Fade in, hold for a second, then fade out
            switch (phase) {
                // Starting from 50, 21 draws of +10 reach 260, which is clamped to 255. The hold
                // then measures its second from phaseStartTime.
                case 1:{
                    alpha = alpha + 10;
                    if (alpha >= 255) {
                        alpha = 255;
                        phase = 2;
                        phaseStartTime = AppUtil.currentTime();
                    }
                    break;
                }
                case 2:{
                    if (AppUtil.currentTime() - phaseStartTime > 1000) {
                        phase = 3;
                        phaseStartTime = AppUtil.currentTime();
                    }
                    break;
                }
                case 3:{
                    // Starting from 255, ten draws leave 55 and the eleventh gives 35, which is
                    // below 50 and ends the overlay.
                    alpha = alpha - 20;
                    if (alpha < 50) {
                        phase = 1;
                        highlighted = false;
                        phaseStartTime = AppUtil.currentTime();
                    }
                    break;
                }
            }
            paint.setAlpha(alpha);
            AppUtil.imageDrawer.drawImage(canvas, paint,
                    Frames.get(231), screenX, screenY - frameOffsets[frameIndex], 2);
            paint.setAlpha(255);
            // The bob advances at most once per 50 ms, so its pace does not depend on the draw
            // rate.
            if (AppUtil.currentTime() - lastFrameTime > 50) {
                frameIndex++;
                if (frameIndex >= frameOffsets.length) {
                    frameIndex = 0;
                }
                lastFrameTime = AppUtil.currentTime();
            }
        }
    }

    @Override
    public final void reset() {
        // Other params[0] values leave state unchanged.
        switch (params[0]) {
            case 1:{
                state = 1;
                break;
            }
            case 3:{
                state = 3;
                break;
            }
        }
    }

    @Override
    public final void drawSelf(Canvas canvas, Paint paint) {
        // Map the node state to the sprite frame
        int tmp = state;
        // Any state other than 1 or 3 is passed through unchanged as the frame number.
        switch (tmp) {
            case 1:{
                tmp = 0;
                break;
            }
            case 3:{
                tmp = 1;
                break;
            }
        }
        // Types 4 and 6 share one sprite, and types not listed draw nothing.
        switch (type) {
            case 2:{
                AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(174), screenX, screenY, tmp, 2, 0);
                break;
            }
            case 3:{
                AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(175), screenX, screenY, tmp, 2, 0);
                break;
            }
            case 4:{
                AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(195), screenX, screenY, tmp, 2, 0);
                break;
            }
            case 6:{
                AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(195), screenX, screenY, tmp, 2, 0);
                break;
            }
            case 9:{
                AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(178), screenX, screenY, tmp, 2, 0);
                break;
            }
            case 10:{
                AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(179), screenX, screenY, tmp, 2, 0);
                break;
            }
            case 14:{
                AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(183), screenX, screenY, tmp, 2, 0);
                break;
            }
        }
    }

    @Override
    public final void highlight() {
        highlighted = true;
        // Calling this while the overlay is running restarts the fade-in from 50.
        alpha = 50;
        phase = 1;
    }

    public BlinkHint(int key, int index, int type, MapNode parentMap, StringBuilder params) {
        super(key, index, type, parentMap, params);
        switch (this.params[0]) {
            case 1:{
                state = 1;
                break;
            }
            case 3:{
                state = 3;
                break;
            }
        }
    }
}
