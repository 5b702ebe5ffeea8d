/*
 * A map node that treats a touch inside its square hit box as a press once its state is nonzero. A
 * press starts the animation, records the node as LevelData2.primaryImages and returns 2; a touch
 * outside the box defers to hitChildren. The constructor and reset both set state 3 when params[0]
 * is 1 or 3, and drawSelf shows one image chosen by type.
 */
package com.bf.hint;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.jalnotia.bftool.AppUtil;
import com.jalnotia.bftool.res.Frames;
import com.bf.formula.LevelState;
import com.game.tool.LevelData2;

public final class FlashHint extends MapNode {

    @Override
    public final int onTouch(Point eventPoint) {
        // State 0 ignores the touch, children included. Every other state, not only 3, accepts it.
        switch (state) {
            case 0:{
                return 0;
            }
            default:{
                if (AppUtil.hitTester.contains(eventPoint.x, eventPoint.y,
                        screenX - LevelData2.nodeHitHalf, screenY - LevelData2.nodeHitHalf, LevelData2.nodeHitSize, LevelData2.nodeHitSize)) {
                    startAnimation();
                    LevelData2.primaryImages = this;
                    return 2;
                }
                return hitChildren(eventPoint);
            }
        }
    }

    @Override
    public final void activate() {
        // Only refreshes LevelState, and only for params[0] of 1 with type 11 or 12. The state is
        // never changed here.
        switch (params[0]) {
            case 1: {
                switch (type) {
                    case 11:
                    case 12: {
                        LevelState.instance.refresh();
                        break;
                    }
                }
            }
        }
    }

    @Override
    public final void reset() {
        switch (params[0]) {
            case 1:
            case 3: {
                state = 3;
                break;
            }
        }
    }

    @Override
    public final void drawSelf(Canvas canvas, Paint paint) {
        // Types other than 11, 12 and 13 draw nothing.
        switch (type) {
            case 11:{
                AppUtil.imageDrawer.drawImage(canvas, paint, Frames.get(180), screenX, screenY, 0);
                break;
            }
            case 12:{
                AppUtil.imageDrawer.drawImage(canvas, paint, Frames.get(181), screenX, screenY, 0);
                break;
            }
            case 13:{
                AppUtil.imageDrawer.drawImage(canvas, paint, Frames.get(182), screenX, screenY, 0);
                break;
            }
        }
    }

    public FlashHint(int h, int w, int type, MapNode parent, StringBuilder params) {
        super(h, w, type, parent, params);
        // For any other params[0] value the state keeps whatever MapNode set.
        switch (this.params[0]) {
            case 1:
            case 3: {
                state = 3;
                break;
            }
        }
    }
}
