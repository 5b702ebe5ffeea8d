/*
 * Trap node whose state the constructor and reset derive from params and type by the same rules.
 * That state decides touch results, activation and the frame drawn. Any state other than 0 accepts
 * touches: a hit starts the scale animation and makes this node LevelData2.primaryImages, and a
 * miss goes to the children. When highlighted, draw adds the same looping seven-frame hint sprite
 * that GateNode uses.
 */
package com.bf.hint;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.jalnotia.bftool.AppUtil;
import com.jalnotia.bftool.res.Frames;
import com.bf.formula.LevelState;
import com.game.tool.LevelData;
import com.game.tool.LevelData2;

/**
 * <p>
 * 用于 trap 类
 * see also {@link MapNode}</p>
 */
public final class TrapNode extends MapNode {


    private long hintTime;
    private int hintFrame;
    public TrapNode(int layer, int row, int column, MapNode parent, StringBuilder inBoard) {
        // The rules apply in order, and later ones win. params[0] of 0 to 2 gives state 2, and 3
        // gives state 3. params starting 0,0 give state 1. A type 5 node with params[0], params[2]
        // and params[3] all 0 gives state 4. Example: type 5 with params {0,0,0,0,0} passes
        // through 2 and 1 to 4. Without a params segment params[0] is -1, so the state stays 0.
        super(layer, row, column, parent, inBoard);
        switch (params[0]) {
            case 0:
            case 1:
            case 2:
                state = 2;
                break;

            case 3:
                state = 3;
                break;
        }
        switch (params[0]) {
            case 0:
                switch (params[1]) {
                    case 0:
                        state = 1;
                        break;
                }
                break;
        }
        switch (type) {
            case 5:
                // This check runs only after params[0] == 0 has held, so it amounts to params[2]
                // == 0.
                if (params[0] == 0) {
                    if (params[2] == params[0]) {
                        if (params[3] == 0) {
                            state = 4;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final int onTouch(Point touch) {
        int hit = 0;
        switch (state) {
            case 0://go through
                // State 0 lets touches pass: the node returns 0 without asking its children.
                hit = 0;
                break;
            default:
                // 1.isInside ? 2.children have focus ?
                if (AppUtil.hitTester.contains(touch.x, touch.y, screenX - LevelData2.nodeHitHalf, screenY - LevelData2.nodeHitHalf, LevelData2.nodeHitSize, LevelData2.nodeHitSize)) {
                    hit = 2;
                    // need to change the focus ..
                    startAnimation();
                    LevelData2.primaryImages = this;
                    switch (type) {
                        case 5:
                            switch (state) {
                                case 4:
                                    // A type 5 node in state 4 reports 1 instead of 2 on a hit.
                                    hit = 1;
                                    break;
                            }
                            break;
                    }
                } else {
                    //if children has focus ...  --> focus is in {..}
                    hit = hitChildren(touch);
                }
                break;
        }
        return hit;
    }

    @Override
    public final void activate() {

        switch (state) {
            case 1:
                // Only state 1 activates. It updates the tile of the current
                // LevelData2.primaryImages node, which onTouch sets to this node on a hit.
                LevelState.instance.updateTile(LevelData2.primaryImages);
                break;
        }

    }

    @Override
    public final void draw(Canvas g, Paint paint) {
        super.draw(g, paint);
        if (highlighted) {
            AppUtil.imageDrawer.drawFrame(g, paint, Frames.get(171), screenX, screenY - 35, hintFrame, 7, 2);
            // Advances at most once per draw, after 100 ms, cycling through frames 0 to 6.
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
        // Applies the same rules as the constructor, so reset restores the state the node had
        // right after it was built.
        switch (params[0]) {
            case 0:
                state = 2;
                break;
            case 1:
                state = 2;
                break;
            case 2:
                state = 2;
                break;
            case 3:
                state = 3;
                break;
        }
        switch (params[0]) {
            case 0:
                switch (params[1]) {
                    case 0:
                        state = 1;
                        break;
                }
                break;
        }
        switch (type) {
            case 5:
                if (params[0] == 0) {
                    if (params[2] == params[0]) {
                        if (params[3] == 0) {
                            state = 4;
                        }
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    public final void drawSelf(Canvas g, Paint paint) {
        switch (type) {
            case 1:
                // The state picks the frame of a four-frame strip, so states 0 to 3 map to frames
                // 0 to 3.
                AppUtil.imageDrawer.drawFrame(g, paint, Frames.get(173), screenX, screenY, state, 4, 0);
                break;
            case 5:
                switch (state) {
                    case 4:
                        // State 4 reuses frame 0 of the four-frame strip.
                        AppUtil.imageDrawer.drawFrame(g, paint, Frames.get(196), screenX, screenY, 0, 4, 0);
                        break;
                    default:
                        AppUtil.imageDrawer.drawFrame(g, paint, Frames.get(196), screenX, screenY, state, 4, 0);
                        break;
                }
                break;
            case 7:
                switch (state) {
                    case 0:
                    case 1:
                        // In states 0 and 1, and in other states when params[0] is not positive,
                        // the node shows the single image whose frame id is stored at layout index
                        // 3.
                        AppUtil.imageDrawer.drawImage(g, paint, Frames.get(LevelData.nodeLayouts[layer][row][column][3]), screenX, screenY, 0);
                        break;
                    default:
                        if (params[0] > 0) {
                            AppUtil.imageDrawer.drawFrame(g, paint, Frames.get(173), screenX, screenY, state, 4, 0);
                        } else {
                            AppUtil.imageDrawer.drawImage(g, paint, Frames.get(LevelData.nodeLayouts[layer][row][column][3]), screenX, screenY, 0);
                        }
                        break;
                }
                break;
        }
    }
}
