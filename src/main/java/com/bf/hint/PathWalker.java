/*
 * Moves a player sprite along the walk paths of a queue of map nodes. On request it then glides a
 * Controller to the chosen node and reports arrival to the LevelScene listener. start loads the
 * queue and enters state 1, in which draw steps through each node's grid every 100 ms, forwards or
 * backwards, and nextStep pulls the next node until the queue is empty. prepareTravel runs states
 * 2 to 5: the controller moves to the walker's position, then to the saved position of
 * LevelData2.primaryImages. notifyDone reports to the listener, resets to state 0 and makes
 * primaryImages the new LevelData2.standingNode.
 */
package com.bf.hint;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.jalnotia.bftool.AppUtil;
import com.jalnotia.bftool.res.Frames;
import com.game.tool.LevelData2;
import com.game.tool.ShareCtrl;
import com.bf.animation.BaseScreen;
import com.bf.animation.LevelScene;
import com.joniy.graphics.Controller;
import com.joniy.types.Position;

import java.util.ArrayList;

public final class PathWalker {
    private BaseScreen listener;
    private Controller controller;
    private int frameIndex, stepIndex;
    private long moveTime, frameTime;
    private int[][] steps;
    /**
     * Vertical bob added to the sprite, one entry per 100 ms frame, rising to 6 and back over six
     * frames.
     */
    private int[] bobOffsets = new int[]{0, 2, 4, 6, 4, 2};
    private int walkX, walkY, savedX, savedY;
    private int state;// 0 stop.. 1 moving...
    private MapNode lastNode;
    private ArrayList queue = new ArrayList();
    private boolean reverse;

    public PathWalker(Controller controller, int startX, int startY, BaseScreen listener) {
        this.controller = controller;
        walkX = startX;
        walkY = startY;
        this.listener = listener;

    }

    private void setState(int state) {
        this.state = state;
        switch (this.state) {
            case 1:
                // A path is walked backwards, from the grid's last step, when the walker stands on
                // the target node or on a child of it.
                lastNode = LevelData2.standingNode;
                MapNode toNode = (MapNode) queue.get(0);
                steps = toNode.grid;
                // self is in path.. or from self to last.
                if (lastNode == null) {
                    reverse = false;
                    stepIndex = 0;
                } else if ((lastNode.parent != null && lastNode.parent.equals(toNode)) || lastNode.equals(toNode)) {
                    reverse = true;
                    stepIndex = steps.length - 1;
                } else {
                    reverse = false;
                    stepIndex = 0;
                }
                lastNode = toNode;
                queue.remove(0);
                break;
            case 2:
                // State 2 aims the controller at the walker's current position. savedX and savedY
                // are filled only after this call returns, in prepareTravel.
                Position target = ShareCtrl.INSTANCE.toScreen(Position.of(walkX, walkY));
                controller.setTarget(target);
                controller.setActive(true);
                controller.move();
                break;
            case 3:
                walkX = savedX;
                walkY = savedY;
                target = ShareCtrl.INSTANCE.toScreen(Position.of(walkX, walkY));
                controller.setTarget(target);
                controller.setActive(true);
                controller.move();
                break;
        }
    }

    private void notifyDone(boolean atEnd) {
        ((LevelScene) listener).onArrival(atEnd);
        switch (state) {
            case 2:
                break;
            default:
                setState(0);
                LevelData2.standingNode = LevelData2.primaryImages;
                break;
        }
    }

    private void nextStep() {
        // With an empty queue the walk ends with onArrival(false). Otherwise the next node's grid
        // is walked backwards only when the previous node's parent is that node.
        switch (queue.size()) {
            case 0:
                notifyDone(false);
                break;
            default:
                // self is in path.. or from self to last.
                MapNode toNode = (MapNode) queue.get(0);
                steps = toNode.grid;

                if ((lastNode != null && lastNode.parent != null && lastNode.parent.equals(toNode))) {
                    reverse = true;
                    stepIndex = steps.length - 1;
                } else {
                    reverse = false;
                    stepIndex = 0;
                }

                lastNode = toNode;
                queue.remove(0);
                break;
        }
    }

    public final int getState() {
        return state;
    }

    public final void draw(Canvas g, Paint paint) {
        if (AppUtil.currentTime() - frameTime > 100l) {
            frameIndex++;
            if (frameIndex >= bobOffsets.length) {
                frameIndex = 0;
            }
            frameTime = AppUtil.currentTime();
        }

        switch (state) {
            case 1:// walk along the path.
                if (AppUtil.currentTime() - moveTime > 100l) {
                    // Each step holds x at index 0 and y at index 1. Example with three steps
                    // forwards: indexes 0, 1 and 2 are shown, then 3 reaches the end, resets to 0
                    // and moves on to the next node. Backwards, 2, 1 and 0 are shown, and -1 is
                    // clamped to 0 before nextStep.
                    walkX = steps[stepIndex][0];// <-------- 人物绘制的xy坐标.
                    walkY = steps[stepIndex][1];
                    if (reverse) {
                        stepIndex--;
                        if (stepIndex < 0) {
                            stepIndex = 0;
                            nextStep();
                        }
                    } else {
                        stepIndex++;
                        if (stepIndex >= steps.length) {
                            stepIndex = 0;
                            nextStep();
                        }
                    }
                    moveTime = AppUtil.currentTime();
                }
                break;
            case 2:
                // States 2 and 3 wait for the controller to stop. State 4 lasts a single draw
                // before state 5, and the walker sprite itself is not drawn during states 2 and 3.
                if (!controller.isMoving()) {
                    setState(3);
                }
                break;
            case 3:
                if (!controller.isMoving()) {
                    controller.setActive(false);
                    setState(4);
                }
                break;
            case 4:
                setState(5);
                break;
        }


        switch (state) {

            case 0:
            case 1:
            case 4:
                AppUtil.imageDrawer.drawImage(g, paint, Frames.get(32), walkX, walkY - 15, 1);
                AppUtil.imageDrawer.drawImage(g, paint, Frames.get(35), walkX, walkY - 15 + bobOffsets[frameIndex], 2);
                break;
            case 5:
                AppUtil.imageDrawer.drawImage(g, paint, Frames.get(32), walkX, walkY - 30, 1);
                AppUtil.imageDrawer.drawImage(g, paint, Frames.get(35), walkX, walkY - 30 + bobOffsets[frameIndex], 2);
                // notifyDone drops the walker to state 0, so onArrival(true) fires once per
                // arrival.
                notifyDone(true);
                break;
        }

    }

    /**
     * nodeQueue must hold at least one MapNode, because setState(1) reads and removes its first
     * element at once.
     */
    public final void start(ArrayList nodeQueue) {
        queue.clear();
        queue.addAll(nodeQueue);
        setState(1);
    }

    public final void prepareTravel() {
        // 1.移动.
        setState(2);
        // setState(2) runs first, so the controller starts from the current walker position. The
        // saved point is used only later, by state 3.
        savedX = LevelData2.primaryImages.screenX;
        savedY = LevelData2.primaryImages.screenY;
    }

}
