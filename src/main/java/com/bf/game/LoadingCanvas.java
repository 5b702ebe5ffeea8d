/*
 * Loading screen that shows a progress bar while the activity reports busy and then moves on.
 * While busy, update raises a target value in timed steps. Once not busy, it sets the target to
 * maxProgress, and the displayed progress follows the target every update. When the progress
 * equals maxProgress and the activity is idle, the HUD is hidden, ShareCtrl's buffers are set up
 * and menuChoice picks the next screen. draw paints fixed images: a rotating one, a bar drawn
 * according to progress, and one that pulses through scaleTable. It also draws the current hint
 * text in a custom font. Each onShow resets the progress and moves on to the next hint.
 */
package com.bf.game;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.abc.game.main.BFFAActivity;
import com.abc.game.main.SceneView;
import com.jalnotia.bftool.AppUtil;
import com.jalnotia.bftool.res.Frames;
import com.jalnotia.bftool.draw.ImageDrawer;
import com.game.tool.GameText;
import com.game.tool.ShareCtrl;
import com.bf.effect.HudLayer;

import java.util.ArrayList;

public final class LoadingCanvas extends SceneView {
    /**
     * Selects the follow-up action: 1 and 2 call showMenu, 3 showGameScreen, and 0
     * or any other value does nothing.
     */
    public static int menuChoice;
    /**
     * In degrees. It gains 5 on each draw that comes more than 50 ms after the last step, and
     * wraps to stay below 360.
     */
    private int angle;
    private long lastAngleTime;
    public final String name;
    /**
     * 0 until the first timed scale step, then a factor taken from scaleTable.
     */
    private float scale;
    private long lastScaleTime;
    /**
     * The value progress moves toward. Update raises it while the activity is busy and sets it to
     * maxProgress when idle.
     */
    private int targetProgress;
    private int progress;
    private int maxProgress;
    private long now;
    private long lastProgressTime;
    /**
     * Milliseconds between the simulated increases of targetProgress.
     */
    private int progressDelay;
    private Typeface font;
    private int[] spinnerIds;
    private int[] barIds;
    private ArrayList spinnerIdList;
    private ArrayList barIdList;
    private int scaleIndex;
    /**
     * Pixel offsets used to scale the pulsing image. The trailing zeros keep it at full size for
     * part of each cycle.
     */
    private int[] scaleTable;
    /**
     * Index into GameText.hintMessages. It is advanced before each show, so the first show
     * displays index 1 when more than one hint exists.
     */
    private int tipIndex;

    private void initLists() {
        this.spinnerIdList.clear();
        this.barIdList.clear();
        for (int id : this.spinnerIds) {
            this.spinnerIdList.add(new Integer(id));
        }
        for (int id : this.barIds) {
            this.barIdList.add(new Integer(id));
        }
        Frames.load(this.spinnerIdList, this.barIdList);
    }

    @Override
    public final void handleInput() {
    }

    @Override
    public final void postUpdate() {
    }

    /**
     * Both progress values return to 0 on each show, so the bar starts empty every time this
     * screen appears.
     */
    @Override
    public final void onShow() {
        this.targetProgress = 0;
        this.progress = 0;
        this.tipIndex++;
        if (this.tipIndex >= GameText.hintMessages.length) {
            this.tipIndex = 0;
        }
        super.onShow();
        HudLayer.getInstance().setVisible(true);
        HudLayer.getInstance().refresh();
    }

    public LoadingCanvas() {
        this.name = "LoadingCanvas";
        this.targetProgress = 0;
        this.progress = 0;
        this.maxProgress = 100;
        this.progressDelay = 1500;
        this.spinnerIds = new int[]{12, 14, 15, 230};
        this.barIds = new int[]{11};
        this.spinnerIdList = new ArrayList();
        this.barIdList = new ArrayList();
        this.scaleTable = new int[]{-10, -6, -3, -1, 0, 0, 0, 0, 0};
        // Needs the id arrays assigned above, because it copies them into the lists and loads
        // their frames right away, during construction.
        initLists();
        this.font = Typeface.createFromAsset(BFFAActivity.instance.getAssets(), "font/hkxzy.TTF");
        // Reset to 0 so that nothing is opened until other code sets a choice.
        menuChoice = 0;
    }

    /**
     * Navigation needs progress to equal maxProgress exactly and the activity to be idle. While
     * busy, the bar never triggers it.
     */
    @Override
    public final void update() {
        if (!BFFAActivity.instance.busy) {
            if (this.progress == this.maxProgress) {
                HudLayer.getInstance().setVisible(false);
                ShareCtrl.INSTANCE.initBuffers();
                switch (menuChoice) {
                    case 1:
                        BFFAActivity.instance.showMenu();
                        break;
                    case 2:
                        BFFAActivity.instance.showMenu();
                        break;
                    case 3:
                        BFFAActivity.instance.showGameScreen();
                        break;
                }
            }
        }
        // Idle sets the target to full. While busy, the target grows by 9 plus AppUtil.random(2)
        // every progressDelay milliseconds, and only while it is at most 90. lastProgressTime
        // starts at 0, so the first busy update after construction adds a step at once.
        if (!BFFAActivity.instance.busy) {
            this.targetProgress = this.maxProgress;
        } else if (this.targetProgress <= this.maxProgress - 10) {
            this.now = System.currentTimeMillis();
            if (this.now - this.lastProgressTime >= this.progressDelay) {
                this.lastProgressTime = this.now;
                this.targetProgress += AppUtil.random(2) + 9;
            }
        }
        // Large gaps of 5 or more close by AppUtil.random(6) per update. Smaller gaps close by 1,
        // so the bar slows as it nears the target.
        if (this.progress < this.targetProgress) {
            if (this.targetProgress >= this.progress + 5) {
                this.progress = AppUtil.random(6) + this.progress;
            } else {
                this.progress++;
            }
        }
    }

    /**
     * Images are placed at fixed coordinates. The animation timers advance here, so rotation and
     * pulsing continue only while frames are drawn.
     */
    @Override
    public final void draw(Canvas canvas, Paint paint) {
        ImageDrawer.drawImage(canvas, paint, Frames.get(11), 240, 400, 0);
        ImageDrawer.drawRotated(canvas, paint, Frames.get(230), 164, 164, this.angle, 250, 295);
        // progress is passed to drawPartial, which ties how much of frame 14 is drawn to the
        // current value.
        AppUtil.imageDrawer.drawPartial(canvas, paint, Frames.get(14), this.progress, 400, 560, 0, 4);
        ImageDrawer.drawImage(canvas, paint, Frames.get(15), 405, 560, 3);
        if (AppUtil.currentTime() - this.lastAngleTime > 50) {
            this.angle += 5;
            if (this.angle >= 360) {
                this.angle -= 360;
            }
            this.lastAngleTime = AppUtil.currentTime();
        }
        if (AppUtil.currentTime() - this.lastScaleTime > 50) {
            // Example: the entry -10 gives 179 / 189, about 0.947, so the image is slightly
            // shrunk. An entry of 0 gives 1.0. The nine entries repeat in order.
            this.scale = (this.scaleTable[this.scaleIndex] + 189) / 189.0f;
            this.scaleIndex++;
            if (this.scaleIndex >= this.scaleTable.length) {
                this.scaleIndex = 0;
            }
            this.lastScaleTime = AppUtil.currentTime();
        }
        // At 0 (before the first step) or at exactly 1.0, the image is drawn directly and the
        // canvas save, scale and restore are skipped.
        if (this.scale == 0.0f || this.scale == 1.0f) {
            ImageDrawer.drawImage(canvas, paint, Frames.get(12), 248, 314, 0);
        } else {
            canvas.save();
            canvas.scale(this.scale, this.scale, 246.0f, 280.0f);
            ImageDrawer.drawImage(canvas, paint, Frames.get(12), 248, 314, 0);
            canvas.restore();
        }
        // The Paint is shared with later drawing, so its typeface is saved and put back after the
        // hint text.
        Typeface bk = paint.getTypeface();
        paint.setTypeface(this.font);
        paint.setColor(Color.rgb(244, 206, 139));
        AppUtil.textDrawer.drawWrapped(canvas, paint, GameText.hintMessages[this.tipIndex], 20, 690, 445, 107, 4);
        paint.setTypeface(bk);
        ShareCtrl.INSTANCE.draw(canvas, paint);
    }
}
