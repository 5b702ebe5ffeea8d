/*
 * Runs a stage's map screen, where a star sprite driven by a PathWalker moves between MapNode
 * tiles of LevelData2.route. Touches, arrivals and dialogs move the screen through a small state
 * machine kept in state. update() reads touches and buttons each frame, and draw() paints the map
 * plus the overlay for the current state; both change state through enterState(), which also
 * grants tile rewards and saves them through LevelState. Two shared static fields carry the
 * position: LevelData2.standingNode is the start of each path and LevelData2.primaryImages is its
 * goal, the selected node. enter() must run before update() or draw(), since it builds the walker
 * and restores the saved row and column, and release() writes the target's row and column back
 * into LevelState.tileStates.
 */
package com.bf.animation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.abc.game.main.BFFAActivity;
import com.jalnotia.bftool.AppUtil;
import com.jalnotia.bftool.plugin.CanvasView;
import com.jalnotia.bftool.res.Frames;
import com.bf.formula.LevelState;
import com.bf.formula.StatFormula;
import com.bf.sound.SoundId;
import com.bf.sound.SoundPlayer;
import com.game.tool.GameText;
import com.game.tool.LevelData;
import com.game.tool.LevelData2;
import com.game.tool.ShareCtrl;
import com.bf.tool.input.TouchButtons;
import com.bf.hint.MapNode;
import com.bf.hint.PathWalker;
import com.joniy.types.Color;
import com.joniy.graphics.Controller;
import com.joniy.node.NodeFactory;
import com.joniy.texture.TextureManager;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The STATE_* values pick which input update() handles and which overlay draw() paints. The
 * PHASE_* values pick whether draw() repaints the map or shows ShareCtrl.INSTANCE.backBitmap.
 */
public final class LevelScene extends BaseScreen {
    private static final int STATE_MENU = 0;
    private static final int STATE_DIALOG = 1;
    private static final int STATE_CONFIRM_SPEND = 2;
    private static final int STATE_TALENT_GAIN = 3;
    private static final int STATE_SPIRIT_GAIN = 4;
    private static final int STATE_SPIRIT_RESTORE = 5;
    private static final int STATE_ENERGY_NEEDED = 6;
    private static final int PHASE_UNINITIALIZED = 0;
    private static final int PHASE_CAPTURE_CANVAS = 1;
    private static final int PHASE_WITHOUT_FRAMES = 2;

    /**
     * Holds one of STATE_MENU through STATE_ENERGY_NEEDED. Change it only through enterState(),
     * which also applies rewards and resets touchPoint.
     */
    private int state;
    private int phase;
    /**
     * Reusable buffer: onTileSelected() clears it, route.findPath() fills it, and it is cleared
     * again right after menu.start() is given it.
     */
    private ArrayList pendingTiles = new ArrayList();
    /**
     * The dialog currently shown, or null. In STATE_DIALOG a null value makes the next touch
     * return to the menu.
     */
    private TileSliderHint subScene;
    /**
     * Touch latch: null means no finger was down on the last frame, so a touch is acted on only on
     * the frame it begins.
     */
    private Point touchPoint;
    /**
     * True only when the last tryOpenDialog() call opened a dialog with trigger 0. draw() uses it
     * to go on to preparation when that dialog ends.
     */
    private boolean startPending;
    /**
     * Copy of LevelData2.standingNode taken at the touch that started the current selection.
     * onTileSelected() paths from it, including after the STATE_CONFIRM_SPEND prompt.
     */
    private MapNode currentTile;
    private PathWalker menu;
    private Controller sprite;
    /**
     * Track id per stage, read by exit() at index LevelData2.stage, so it covers stages 0 through
     * 7.
     */
    private int[] stageTracks = {2, 1, 1, 1, 1, 2, 2, 2};
    /**
     * Row of dialogTriggers, and of cellCounts, for the open dialog. draw() marks that cellCounts
     * entry as seen.
     */
    private int activeIndex;

    /**
     * Fills the inherited frame id lists. The extra id is read from LevelData2.stage at
     * construction, so the stage must already be set. draw() later fetches the same animIds entry
     * as the map background.
     */
    public LevelScene() {
        this.imageIds = new int[] {32, 33, 34, 35, 127, 128, 171, 173, 174, 175, 176, 177, 178, 179, 180, 181, 182, 183, 192, 196,
            195, 205, 206, 190, 191, 231, 205, 206, 207, 208, 237, 241, 244, 245, 246};
        this.extraImageIds = new int[] {LevelData.animIds[LevelData2.stage]};
    }

    /**
     * Switches to nextState and applies its one-time effect. The three reward states play the same
     * sound, change the saved hero stats or gold and call saveGame() at once, so each call grants
     * the reward again. It ends by replacing touchPoint with a fresh Point, so a finger still down
     * from the touch that caused the switch is not read as a new touch; update() clears the latch
     * only once no touch is seen.
     */
    private void enterState(int nextState) {
        this.state = nextState;

        switch (nextState) {
            case STATE_DIALOG:
            case STATE_CONFIRM_SPEND:
            case STATE_TALENT_GAIN:
            case STATE_SPIRIT_GAIN:
            case STATE_SPIRIT_RESTORE:
            case STATE_ENERGY_NEEDED:
                this.phase = PHASE_CAPTURE_CANVAS;
                break;
            default:
                break;
        }

        this.phase = PHASE_UNINITIALIZED;
        // The hero is set by hero preparation; until one has run since launch, hero 0 (its default).
        int hero = (LevelData2.hero == null) ? 0 : LevelData2.hero.heroIndex;
        switch (nextState) {
            case STATE_MENU:
                break;
            case STATE_DIALOG:
                break;
            case STATE_TALENT_GAIN:
                SoundPlayer.INSTANCE.playEffect(SoundId.KEY_AU25);
                // Column 4 of the current hero's row gains 1, and the whole table is saved back
                // before saveGame().
                int[][] inventory = LevelState.instance.getHeroStats();
                inventory[hero][4]++;
                LevelState.instance.saveHeroStats(inventory);
                LevelState.saveGame();
                break;
            case STATE_SPIRIT_GAIN:
                SoundPlayer.INSTANCE.playEffect(SoundId.KEY_AU25);
                // A spirit reward adds 300 to the gold value. For example, 4800 becomes 5100,
                // which is enough for the 5000 cost in STATE_CONFIRM_SPEND.
                LevelState.instance.setGold(LevelState.instance.getGold() + 300);
                LevelState.saveGame();
                break;
            case STATE_SPIRIT_RESTORE:
                SoundPlayer.INSTANCE.playEffect(SoundId.KEY_AU25);
                inventory = LevelState.instance.getHeroStats();
                // Copies two values from the StatFormula table into the hero's row. For example, a
                // stats row ending {.., 40, 120} sets column 1 to 120 and column 3 to 40.
                inventory[hero][1] = StatFormula.instance.stats[hero][3];
                inventory[hero][3] = StatFormula.instance.stats[hero][2];
                LevelState.instance.saveHeroStats(inventory);
                LevelState.saveGame();
                break;
            case STATE_ENERGY_NEEDED:
            default:
        }

        this.touchPoint = new Point();
    }

    /**
     * Scans dialogTriggers rows of the form {stage, row, column, trigger}. A dialog opens only for a
     * row whose cellCounts entry is still 0. The trigger is 0 when called from onArrival() and 1
     * when called from enter(). The loop does not stop at a match, so with several unseen matches
     * the last one sets subScene and activeIndex.
     */
    private void tryOpenDialog(MapNode tile, int trigger) {
        // Cleared first, so startPending reflects only this call. A trigger-1 call, or a call that
        // matches nothing, leaves it false.
        this.startPending = false;
        for (int cellIndex = 0; cellIndex < LevelData2.dialogTriggers.length; cellIndex++) {
            if (LevelData2.stage == LevelData2.dialogTriggers[cellIndex][0] && tile.row == LevelData2.dialogTriggers[cellIndex][1] && tile.column == LevelData2.dialogTriggers[cellIndex][2] && trigger == LevelData2.dialogTriggers[cellIndex][3]) {
                // cellCounts runs in parallel with dialogTriggers, as do GameText.dialogScripts,
                // dialogSpeakers and dialogSides; all are indexed by cellIndex.
                switch (LevelState.instance.cellCounts[cellIndex]) {
                    case 0:
                        this.subScene = new TileSliderHint(GameText.dialogScripts[cellIndex], LevelData2.dialogSpeakers[cellIndex], LevelData2.dialogSides[cellIndex]);
                        this.subScene.advance();
                        this.activeIndex = cellIndex;
                        // enterState() here also resets touchPoint, so the touch that opened the
                        // dialog does not advance it.
                        enterState(STATE_DIALOG);
                        switch (trigger) {
                            case 0:
                                this.startPending = true;
                                break;
                        }
                }
            }
        }
    }

    /**
     * Acts on the selected node LevelData2.primaryImages relative to currentTile. With the walker
     * in state 0 and a different target, it asks the route for a path into pendingTiles and starts
     * walking; an empty path does nothing. When currentTile is already the target, the target's
     * type decides: types 1, 4, 5 and 7 go to preparation, types 11 and 12 retarget to a linked
     * node and prepare travel, and type 13 switches to stage 1. With the walker in state 1 it only
     * calls prepareTravel(), and other walker states do nothing.
     */
    private void onTileSelected() {
        this.pendingTiles.clear();

        label318:
        switch (this.menu.getState()) {
            case 0:
                // A null currentTile counts as not being on the target and takes the path-finding
                // branch.
                if ((this.currentTile == null) || (!this.currentTile.equals(LevelData2.primaryImages))) {
                    switch (this.menu.getState()) {
                        case 0:
                            LevelData2.route.findPath(this.currentTile, LevelData2.primaryImages, this.pendingTiles);
                            switch (this.pendingTiles.size()) {
                                case 0:
                                    // An empty path breaks out of the outer switch, which ends the
                                    // method just as the return below does.
                                    break label318;
                                default:
                                    this.menu.start(this.pendingTiles);
                                    this.pendingTiles.clear();
                            }
                            break;
                        case 1:
                            if (LevelData2.route.connects(this.currentTile, LevelData2.primaryImages)) {
                                this.menu.prepareTravel();
                            }
                            break;
                    }
                    return;
                }
                switch (this.currentTile.type) {
                    case 1:
                    case 4:
                    case 5:
                    case 7:
                        enterPreparation();
                        break;
                    case 11:
                    case 12:
                        // firstAdded becomes true when the standing node's parent is also type 11
                        // or 12; then that parent becomes the target. Otherwise the target is the
                        // first child with the same type as the standing node. For example,
                        // standing on a type 12 node whose parent is type 11 makes the parent the
                        // target before prepareTravel().
                        boolean firstAdded = false;
                        if (LevelData2.standingNode.parent != null) {
                            switch (LevelData2.standingNode.parent.type) {
                                case 11:
                                case 12:
                                    firstAdded = true;
                            }
                        }
                        if (!firstAdded) {
                            MapNode match = null;
                            Iterator it = LevelData2.standingNode.children.iterator();
                            while (it.hasNext()) {
                                MapNode node = (MapNode) it.next();
                                if (node.type == LevelData2.standingNode.type) {
                                    match = node;
                                    break;
                                }
                            }
                            // No matching child leaves the target unchanged and skips
                            // prepareTravel().
                            if (match == null) {
                                return;
                            }
                            LevelData2.primaryImages = match;
                        }else{
                            LevelData2.primaryImages = LevelData2.standingNode.parent;
                        }
                        this.menu.prepareTravel();
                        break;
                    case 13:
                        BFFAActivity.instance.changeStage(1);
                        break;
                }
                break;
            case 1:
                this.menu.prepareTravel();
        }
    }

    /**
     * Copies Frames.buffer onto ShareCtrl's canvas, darkens it with fillBlack level 155, activates
     * the target node and switches to stage 3. It reads LevelData2.primaryImages, which must be
     * non-null.
     */
    private static void enterPreparation() {
        AppUtil.imageDrawer.drawImage(ShareCtrl.INSTANCE.canvas, ShareCtrl.INSTANCE.paint, Frames.buffer, 0, 0, 5);
        ShareCtrl.fillBlack(ShareCtrl.INSTANCE.canvas, ShareCtrl.INSTANCE.paint, 155);
        LevelData2.primaryImages.activate();
        BFFAActivity.instance.changeStage(3);
    }

    /**
     * The state switch handles map touches, dialog taps or prompt buttons. After it, the two
     * corner buttons are updated in every state, so ButtonLeft (stage 1) and ButtonRight (stage 4)
     * work even while a dialog or prompt is open. Each button gets its bounds set again before
     * update() and consumeClick() are called.
     */
    @Override
    public final void update() {
        switch (this.state) {
            case STATE_MENU:
                // Only the first touch point is read, and it is acted on only if touchPoint was
                // null, that is, when the previous frame had no touch.
                Point touch = (Point) CanvasView.touchPoints.get(0);
                if (touch != null) {
                    if (this.touchPoint == null) {
                        this.touchPoint = new Point(touch);
                        // Fixed here, before the target can change, so onTileSelected() compares
                        // against the node the walk starts from at this touch.
                        this.currentTile = LevelData2.standingNode;

                        // A result of 1 or 2 acts on the selected node by its type. Any other
                        // result only calls prepareTravel(), and only when the walker's state is
                        // 1.
                        switch (LevelData2.route.indexAt(touch)) {
                            case 1:
                                // For result 1, types 2, 3, 6, 9 and 14 are selected directly,
                                // types 5 and 8 go through their linked node, and type 10 opens
                                // the 5000-gold prompt; any other type is ignored.
                                switch (LevelData2.primaryImages.type) {
                                    case 2:
                                    case 3:
                                    case 6:
                                    case 9:
                                    case 14:
                                        onTileSelected();
                                        break;
                                    case 5:
                                    case 8:
                                        // The link to the next tile is looked up once and cached
                                        // in next. Entries 3 and 4 of the layout cell give its row
                                        // and column. If nodeAt returns null, next stays null and
                                        // the touch does nothing.
                                        if (LevelData2.primaryImages.next == null) {
                                            int destRow = LevelData.nodeLayouts[LevelData2.primaryImages.layer][LevelData2.primaryImages.row][LevelData2.primaryImages.column][3];
                                            int destColumn = LevelData.nodeLayouts[LevelData2.primaryImages.layer][LevelData2.primaryImages.row][LevelData2.primaryImages.column][4];
                                            MapNode nextTile = LevelData2.route.nodeAt(destRow, destColumn);
                                            if (nextTile != null) {
                                                LevelData2.primaryImages.next = nextTile;
                                            }
                                        }
                                        if (LevelData2.primaryImages.next != null) {
                                            switch (LevelData2.primaryImages.next.state) {
                                                // A linked node in state 3 lets the selection go
                                                // ahead; in any other state the node is only
                                                // highlighted.
                                                case 3:
                                                    onTileSelected();
                                                    break;
                                                default:
                                                    LevelData2.primaryImages.next.highlight();
                                                    break;
                                            }
                                        }
                                        break;
                                    case 10:
                                        enterState(STATE_CONFIRM_SPEND);
                                        break;
                                }
                                break;
                            case 2:
                                // For result 2, every listed type calls onTileSelected() in the
                                // same way; types outside the list do nothing.
                                switch (LevelData2.primaryImages.type) {
                                    case 1:
                                    case 4:
                                    case 5:
                                    case 7:
                                    case 10:
                                        onTileSelected();
                                        break;
                                    case 2:
                                    case 3:
                                    case 6:
                                    case 8:
                                    case 9:
                                    case 14:
                                        onTileSelected();
                                        break;
                                    case 11:
                                    case 12:
                                        onTileSelected();
                                        break;
                                    case 13:
                                        onTileSelected();
                                }
                                break;
                            default:
                                switch (this.menu.getState()) {
                                    case 1:
                                        this.menu.prepareTravel();
                                }
                                break;
                        }
                    }
                } else if (this.touchPoint != null) {
                    this.touchPoint = null;
                }
                break;
            case STATE_DIALOG:
                touch = (Point) CanvasView.touchPoints.get(0);
                if (touch != null) {
                    if (this.touchPoint == null) {
                        this.touchPoint = new Point(touch);
                        // Each new touch advances the dialog. When the hint reaches state 4, the
                        // dialog is dropped and the menu returns.
                        if (this.subScene != null) {
                            this.subScene.advance();
                            switch (this.subScene.getState()) {
                                case 4:
                                    this.subScene = null;
                                    enterState(STATE_MENU);
                            }

                        } else {
                            enterState(STATE_MENU);
                        }
                    }
                } else if (this.touchPoint != null) {
                    this.touchPoint = null;
                }
                break;
            case STATE_CONFIRM_SPEND:
                TouchButtons.yesButton.setBounds(107, 385, 154, 100);
                TouchButtons.yesButton.update(CanvasView.touchPoints);
                if (TouchButtons.yesButton.consumeClick()) {
                    // The price is fixed at 5000 gold. With 5100, a yes click leaves 100, saves
                    // and selects the node; with 4999 it shows STATE_ENERGY_NEEDED and keeps the
                    // gold.
                    if (LevelState.instance.getGold() < 5000) {
                        enterState(STATE_ENERGY_NEEDED);
                    } else {
                        LevelState.instance.setGold(LevelState.instance.getGold() - 5000);
                        LevelState.saveGame();
                        // Uses currentTile from the touch that opened the prompt, because
                        // STATE_CONFIRM_SPEND reads no map touches.
                        onTileSelected();
                        enterState(STATE_MENU);
                    }
                }

                TouchButtons.noButton.setBounds(373, 385, 154, 100);
                TouchButtons.noButton.update(CanvasView.touchPoints);
                // No returns to the menu without spending or saving.
                if (TouchButtons.noButton.consumeClick()) {
                    enterState(STATE_MENU);
                    break;
                }

                break;
            case STATE_TALENT_GAIN:
            case STATE_SPIRIT_GAIN:
            case STATE_SPIRIT_RESTORE:
            case STATE_ENERGY_NEEDED:
                // One dismiss button serves all four message states, and a click returns to the
                // menu.
                TouchButtons.dismissButton.setBounds(240, 400, 480, 800);
                TouchButtons.dismissButton.update(CanvasView.touchPoints);
                if (TouchButtons.dismissButton.consumeClick()) {
                    enterState(STATE_MENU);
                }
        }


        TouchButtons.ButtonLeft.setBounds(50, 42, 100, 85);
        TouchButtons.ButtonLeft.update(CanvasView.touchPoints);
        if (TouchButtons.ButtonLeft.consumeClick()) {
            BFFAActivity.instance.changeStage(1);
        }

        TouchButtons.ButtonRight.setBounds(431, 45, 98, 86);
        TouchButtons.ButtonRight.update(CanvasView.touchPoints);
        if (TouchButtons.ButtonRight.consumeClick()) {
            BFFAActivity.instance.changeStage(4);
        }
    }

    /**
     * Paints the map layer and then the overlay for state. In STATE_DIALOG it also completes a
     * dialog that has reached state 4, so drawing can call enterPreparation() and enterState().
     */
    @Override
    public final void draw(Canvas canvas, Paint paint) {
        // Phase 1 captures the scene into the back bitmap once; phase 2 draws only that bitmap
        switch (this.phase) {
            case PHASE_WITHOUT_FRAMES:
                AppUtil.imageDrawer.drawImage(canvas, paint, ShareCtrl.INSTANCE.backBitmap, 0, 0, 5);
                break;
            default:
                // The background is the stage's animation frame, the same id added to
                // extraImageIds in the constructor. It is drawn before the route so the nodes
                // appear on top.
                AppUtil.imageDrawer.drawImage(canvas, paint, Frames.get(LevelData.animIds[LevelData2.stage]), 0, 0, 5);

                LevelData2.route.draw(canvas, paint);
                // After the map and route are drawn, Frames.buffer is copied onto ShareCtrl's back
                // canvas.
                AppUtil.imageDrawer.drawImage(ShareCtrl.INSTANCE.backCanvas, ShareCtrl.INSTANCE.paint, Frames.buffer, 0, 0, 5);

                switch (this.phase) {
                    case PHASE_CAPTURE_CANVAS:
                        // The phase changes before the copy, so this capture runs on one frame
                        // only.
                        this.phase = PHASE_WITHOUT_FRAMES;
                        AppUtil.imageDrawer.drawImage(ShareCtrl.INSTANCE.backCanvas, ShareCtrl.INSTANCE.paint, Frames.buffer, 0, 0, 5);

                        ShareCtrl.fillBlack(ShareCtrl.INSTANCE.backCanvas, ShareCtrl.INSTANCE.paint, 100);
                }
        }

        switch (this.state) {
            case STATE_MENU:
                // In the menu the walker draws itself, and frames 127 and 128 are drawn near the
                // ButtonLeft and ButtonRight bounds set in update().
                this.menu.draw(canvas, paint);

                AppUtil.imageDrawer.drawImage(canvas, paint, Frames.get(127), 40, 47, 0);
                AppUtil.imageDrawer.drawImage(canvas, paint, Frames.get(128), 435, 47, 0);
                break;
            case STATE_DIALOG:
                if (this.subScene != null) {
                    this.subScene.draw(canvas, paint);
                    switch (this.subScene.getState()) {
                        case 4:
                            // Marks the dialog as seen, so tryOpenDialog() never opens it again
                            // for this cell, and saves straight away.
                            LevelState.instance.cellCounts[this.activeIndex] = 1;
                            LevelState.saveGame();

                            this.subScene = null;
                            // Leaves for the map only after a dialog that onArrival() opened on
                            // a type-7 tile.
                            if ((LevelData2.primaryImages != null) && (LevelData2.primaryImages.type == 7) && (this.startPending)) {
                                enterPreparation();
                            }
                            // Runs even after enterPreparation() has asked for stage 3, so the
                            // scene is left in menu state.
                            enterState(STATE_MENU);
                    }
                }
                break;
            case STATE_CONFIRM_SPEND:
                AppUtil.imageDrawer.drawImage(canvas, paint, Frames.get(192), 250, 322, 0);
                // The spend prompt panel sits at y 322, with its two button labels at y 371. The
                // message panels below use y 400.
                AppUtil.textDrawer.drawText(canvas, paint, GameText.confirmSpendText, 250, 322, 0, LevelData.borderColor, LevelData.fillColor);

                AppUtil.textDrawer.drawText(canvas, paint, GameText.confirmButton, 95, 371, 0, LevelData.outlineColor, LevelData.tempRgb);

                AppUtil.textDrawer.drawText(canvas, paint, GameText.returnButton, 385, 371, 0, LevelData.outlineColor, LevelData.tempRgb);

                break;
            case STATE_TALENT_GAIN:
                AppUtil.imageDrawer.drawImage(canvas, paint, Frames.get(192), 250, 400, 0);
                AppUtil.textDrawer.drawText(canvas, paint, GameText.talentGainText, 250, 400, 0, LevelData.borderColor, LevelData.fillColor);
                break;
            case STATE_SPIRIT_GAIN:
                AppUtil.imageDrawer.drawImage(canvas, paint, Frames.get(192), 250, 400, 0);
                AppUtil.textDrawer.drawText(canvas, paint, GameText.spiritGainText, 250, 400, 0, LevelData.borderColor, LevelData.fillColor);
                break;
            case STATE_SPIRIT_RESTORE:
                AppUtil.imageDrawer.drawImage(canvas, paint, Frames.get(192), 250, 400, 0);
                AppUtil.textDrawer.drawText(canvas, paint, GameText.restoreText, 250, 400, 0, LevelData.borderColor, LevelData.fillColor);
                break;
            case STATE_ENERGY_NEEDED:
                AppUtil.imageDrawer.drawImage(canvas, paint, Frames.get(192), 250, 400, 0);
                AppUtil.textDrawer.drawText(canvas, paint, GameText.notEnoughSpiritText, 250, 400, 0, LevelData.borderColor, LevelData.fillColor);
        }
    }

    /**
     * Runs for the node in LevelData2.primaryImages. Types 2, 3 and 14 grant their reward only
     * while the node's state is 1, and then activate it. Types 6 and 8 to 13 only activate, and
     * type 7 may open its trigger-0 dialog. When exit is true, the node's type then decides where
     * to go next.
     */
    public final void onArrival(boolean exit) {
        switch (LevelData2.primaryImages.type) {
            case 2:
                switch (LevelData2.primaryImages.state) {
                    case 1:
                        // enterState() applies and saves the reward before activate() runs.
                        enterState(STATE_SPIRIT_RESTORE);
                        LevelData2.primaryImages.activate();
                }
                break;
            case 3:
                switch (LevelData2.primaryImages.state) {
                    case 1:
                        enterState(STATE_TALENT_GAIN);
                        LevelData2.primaryImages.activate();
                }
                break;
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                LevelData2.primaryImages.activate();
                break;
            case 7:
                tryOpenDialog(LevelData2.primaryImages, 0);
                break;
            case 14:
                switch (LevelData2.primaryImages.state) {
                    case 1:
                        enterState(STATE_SPIRIT_GAIN);
                        LevelData2.primaryImages.activate();
                }
                break;
        }

        // With exit, types 1 and 5 go to preparation, types 11 and 12 pass on to a linked node,
        // and type 13 switches to stage 1.
        if (exit) {
            label305:
            switch (LevelData2.primaryImages.type) {
                case 1:
                case 5:
                    enterPreparation();

                    break;
                case 11:
                case 12:
                    // Reads LevelData2.standingNode.type, so a standing node must be set. When it
                    // is already type 11 or 12, nothing happens, so arriving through such a node
                    // does not start another jump. Otherwise the arrival node becomes the standing
                    // node, and its parent (if type 11 or 12) or its first child of the same type
                    // becomes the new target. For example, a type 11 node with a type 12 parent
                    // retargets to the parent and calls prepareTravel().
                    boolean firstAdded = false;
                    switch (LevelData2.standingNode.type) {
                        case 11:
                        case 12:
                            firstAdded = true;
                    }
                    if (!firstAdded) {
                        LevelData2.standingNode = LevelData2.primaryImages;
                        if (LevelData2.standingNode.parent != null) {
                            switch (LevelData2.standingNode.parent.type) {
                                case 11:
                                case 12:
                                    firstAdded = true;
                            }
                        }
                        if (firstAdded) {
                            LevelData2.primaryImages = LevelData2.standingNode.parent;
                        } else {
                            MapNode match = null;
                            Iterator it = LevelData2.primaryImages.children.iterator();
                            while (it.hasNext()) {
                                MapNode node = (MapNode) it.next();
                                if (node.type == LevelData2.primaryImages.type) {
                                    match = node;
                                    break;
                                }
                            }
                            // No matching child leaves the target on the arrival node and skips
                            // prepareTravel().
                            if (match == null) {
                                break label305;
                            }
                            LevelData2.primaryImages = match;
                        }
                        this.menu.prepareTravel();
                    }
                    break;
                case 13:
                    BFFAActivity.instance.changeStage(1);
            }
        }

    }

    /**
     * Adds a hidden star sprite to the activity's sprite layer and restores the walker from
     * tileStates. It then opens stage 0's opening dialog while that dialog is unseen, or else
     * checks for a trigger-1 dialog on the restored node.
     */
    @Override
    public final void enter() {
        super.enter();

        this.sprite = NodeFactory.create();
        BFFAActivity.instance.spriteLayer.addChild(this.sprite);
        this.sprite.setColor(new Color(1.0F, 1.0F, 0.25F, 1.0F));

        this.sprite.setTexture(TextureManager.getInstance().load("star.png"));
        this.sprite.setVisible(false);

        LevelState.instance.selectCell(LevelData2.stage);
        // A saved row of -1 means no saved position, so both shared nodes are cleared and the
        // walker starts at the stage's anchor point. Otherwise, entries 0 and 1 of the layout cell
        // at the saved row and column place the walker, and that cell's node becomes both target
        // and standing node.
        switch (LevelState.instance.tileStates[LevelData2.stage][0]) {
            case -1:
                LevelData2.primaryImages = null;
                LevelData2.standingNode = null;
                this.menu = new PathWalker(this.sprite, LevelData.anchorPoints[LevelData2.stage][0], LevelData.anchorPoints[LevelData2.stage][1], this);
                break;
            default:
                this.menu = new PathWalker(this.sprite, LevelData.nodeLayouts[LevelData2.stage][LevelState.instance.tileStates[LevelData2.stage][0]][LevelState.instance.tileStates[LevelData2.stage][1]][0], LevelData.nodeLayouts[LevelData2.stage][LevelState.instance.tileStates[LevelData2.stage][0]][LevelState.instance.tileStates[LevelData2.stage][1]][1], this);

                LevelData2.primaryImages = LevelData2.route.nodeAt(LevelState.instance.tileStates[LevelData2.stage][0], LevelState.instance.tileStates[LevelData2.stage][1]);
                LevelData2.standingNode = LevelData2.primaryImages;
        }

        switch (LevelData2.stage) {
            case 0:
                // Stage 0 shows dialog script 0 until it has been seen. This dialog is not
                // advanced, unlike the ones opened by tryOpenDialog().
                switch (LevelState.instance.getCellCounts()[0]) {
                    case 0:
                        this.subScene = new TileSliderHint(GameText.dialogScripts[0], LevelData2.dialogSpeakers[0], LevelData2.dialogSides[0]);
                        enterState(STATE_DIALOG);
                }

                break;
            default:
        }

        // Runs only when no dialog is set yet and a node was restored, so a stage entered without
        // a saved position gets no trigger-1 check.
        if ((this.subScene == null) && (LevelData2.primaryImages != null)) {
            tryOpenDialog(LevelData2.primaryImages, 1);
        }
    }

    /**
     * Starts the stage's track from stageTracks and advances any open dialog once.
     */
    @Override
    public final void exit() {
        super.exit();
        SoundPlayer.INSTANCE.playTrack(this.stageTracks[LevelData2.stage]);
        if (this.subScene != null) {
            this.subScene.advance();
        }
    }

    /**
     * Drops the walker and disposes the sprite, then records the target node's row and column in
     * tileStates, the pair that enter() reads back. It does not call saveGame() itself. A null
     * target leaves tileStates unchanged, and sound is paused last.
     */
    @Override
    public final void release() {
        super.release();
        this.menu = null;
        if (this.sprite != null) {
            this.sprite.dispose();
            this.sprite = null;
        }

        if (LevelData2.primaryImages != null) {
            LevelState.instance.tileStates[LevelData2.stage][0] = LevelData2.primaryImages.row;
            LevelState.instance.tileStates[LevelData2.stage][1] = LevelData2.primaryImages.column;
        }

        SoundPlayer.INSTANCE.pause();
    }
}
