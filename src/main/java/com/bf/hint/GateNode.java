/*
 * Gate node on the map that accepts touches only in state 3, which the constructor and reset
 * derive from params. It can also show an animated hint above itself. A touch inside its box
 * starts the MapNode scale animation and makes this gate LevelData2.primaryImages, and a miss is
 * handed to the children. When showHint is set, draw adds a looping seven-frame hint sprite after
 * the usual node and child drawing.
 */
package com.bf.hint;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.jalnotia.bftool.AppUtil;
import com.jalnotia.bftool.res.Frames;
import com.bf.formula.LevelState;
import com.game.tool.LevelData2;

public final class GateNode extends MapNode {
    public boolean showHint;
    private long hintTime;
    private int hintFrame;

    /**
     * params[0] of 0, 1 or 3 gives state 3. Without a params segment params[0] is -1, so the state
     * stays 0.
     */
    public GateNode(int layer, int row, int column, MapNode parent, StringBuilder inBoard) {
        super(layer, row, column, parent, inBoard);
        switch (params[0]) {
            case 0:
            case 1:
            case 3:
                state = 3;
                break;
        }
    }

    @Override
    public final int onTouch(Point touch) {
        int hit = 0;
        switch (state) {
            case 3:
                // 1.isInside ? 2.children have focus ?
                if (AppUtil.hitTester.contains(touch.x, touch.y, screenX - LevelData2.nodeHitHalf, screenY - LevelData2.nodeHitHalf, LevelData2.nodeHitSize, LevelData2.nodeHitSize)) {
                    hit = 2;
                    startAnimation();
                    // need to change the focus ..
                    LevelData2.primaryImages = this;
                } else {
                    hit = hitChildren(touch);
                }
                break;
        }
        return hit;

    }

    @Override
    public final void activate() {
        // Only a gate in state 3 whose params[1] is 0 reports itself to LevelState.updateTile.
        switch (state) {
            case 3:
                switch (params[1]) {
                    case 0:
                        LevelState.instance.updateTile(this);
                }
        }

    }

    @Override
    public final void draw(Canvas g, Paint paint) {
        super.draw(g, paint);
        if (showHint) {
            // The hint is drawn 35 pixels above the node, using frame hintFrame of the seven-frame
            // strip.
            AppUtil.imageDrawer.drawFrame(g, paint,Frames.get(171), screenX, screenY - 35, hintFrame, 7, 2);
            // The frame advances at most once per draw, and only after more than 100 ms have
            // passed; it cycles 0 through 6 and then back to 0.
            if (AppUtil.currentTime() - hintTime > 100l) {
                hintFrame++;
                if (hintFrame > 6) {
                    hintFrame = 0;
                }
                hintTime = AppUtil.currentTime();
            }

        }
    }

    @Override
    public final void reset() {
        // Only params[0] == 3 restores state 3 here; params[0] of 0 or 1, which also give state 3
        // in the constructor, leave the current state unchanged.
        switch (params[0]) {
            case 3:
                state = 3;
                break;
            default:
                break;
        }
    }

    @Override
    public final void drawSelf(Canvas g, Paint paint) {
        // States 0 and 3 pick frame 0 or 1 of a two-frame strip. Any other state draws nothing for
        // the gate itself, though draw still draws its children.
        switch (state) {
            case 0:
                AppUtil.imageDrawer.drawFrame(g, paint,Frames.get(176), screenX, screenY, 0, 2, 0);
                break;
            case 3:
                AppUtil.imageDrawer.drawFrame(g, paint,Frames.get(176), screenX, screenY, 1, 2, 0);
                break;
        }
    }

}
