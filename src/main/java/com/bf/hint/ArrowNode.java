/*
 * Map node with an arrow sprite; its params set its state, and the state decides how it reacts to
 * touches and which of two frames it draws. States 1 and 3 accept touches. A hit inside the node's
 * box starts the MapNode scale animation and makes this node LevelData2.primaryImages. In state 3,
 * a touch that misses the box is passed on to the children. activate moves a node out of state 0
 * into state params[0], and reset restores the touchable state from params.
 */
package com.bf.hint;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.jalnotia.bftool.AppUtil;
import com.jalnotia.bftool.res.Frames;
import com.bf.formula.LevelState;
import com.game.tool.LevelData2;

public final class ArrowNode extends MapNode {

    /**
     * MapNode leaves the state at 0. params[0] == 1 gives state 1, params starting 1,1 give state
     * 3, and any other params keep 0.
     */
    public ArrowNode(int layer, int row, int column, MapNode parent, StringBuilder inBoard) {

        super(layer, row, column, parent, inBoard);
        switch (params[0]) {
            case 1:
                state = 1;
                switch (params[1]) {
                    case 1:
                        state = 3;
                        break;
                }
                break;
        }
    }

    @Override
    public final int onTouch(Point touch) {
        int hit = 0;
        switch (state) {
            case 0://go through
                hit = 0;
                break;

            case 1:
                // In state 1, a miss returns 0 without asking the children, so nothing below this
                // node gets the touch while it stays in this state.
                if (AppUtil.hitTester.contains(touch.x, touch.y, screenX - LevelData2.nodeHitHalf, screenY - LevelData2.nodeHitHalf, LevelData2.nodeHitSize, LevelData2.nodeHitSize)) {
                    hit = 1;
                    startAnimation();
                    // need to change the focus ..
                    LevelData2.primaryImages = this;
                }
                break;

            case 3:
                if (AppUtil.hitTester.contains(touch.x, touch.y, screenX - LevelData2.nodeHitHalf, screenY - LevelData2.nodeHitHalf, LevelData2.nodeHitSize, LevelData2.nodeHitSize)) {
                    hit = 2;
                    // need to change the focus ..
                    startAnimation();
                    LevelData2.primaryImages = this;
                } else {
                    //if children has focus ...  --> focus is in {..}
                    hit = hitChildren(touch);
                }
                break;

            default:
                break;// 不可见/ 或者 不可被激活.
        }
        return hit;

    }

    @Override
    public final void activate() {
        switch (state) {
            case 0:
                LevelState.instance.refresh();
                // Example: params[0] = 1 moves the node to state 1. A node built without a params
                // segment has params[0] = -1, so its state becomes -1; onTouch ignores it and
                // drawSelf shows frame 1.
                state = params[0];
                break;
        }
    }

    @Override
    public final void reset() {
        switch (params[0]) {
            case 1:
                // For params[0] == 1 this matches the constructor. params[0] == 3 gives state 3
                // here, which the constructor never sets, and other values keep the current state.
                state = params[1] == 1 ? 3 : params[0];
                break;

            case 3:
                state = params[0];
                break;

            default:
                break;
        }
    }

    @Override
    public final void drawSelf(Canvas g, Paint paint) {
        switch (state) {

            case 0:
                // States 0 and 1 use frame 0 of the two-frame strip; every other state falls to
                // frame 1 below.
                AppUtil.imageDrawer.drawFrame(g, paint,Frames.get(177), screenX, screenY, 0, 2, 0);
                break;

            case 1:
                AppUtil.imageDrawer.drawFrame(g, paint,Frames.get(177), screenX, screenY, 0, 2, 0);
                break;

            default:
                AppUtil.imageDrawer.drawFrame(g, paint,Frames.get(177), screenX, screenY, 1, 2, 0);
                break;
        }
    }

}
