/*
 * Shows a single logo image and then starts the game. load copies the id arrays into lists, loads
 * those frames through Frames and enters STATE_LOGO. draw paints frame 257 at the centre of the
 * view and moves to the next logo frame each time frameDelay milliseconds have passed. Because
 * frameCount is 1, the first advance ends the sequence, and setState(STATE_DONE) calls startGame.
 * While in STATE_DONE, handleInput turns taps on two corner buttons into keys 32768 and 65536,
 * which switch music and sound on or off before the game starts. unload releases the same two
 * lists that load filled.
 */
package com.bf.game;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.abc.game.main.BFFAActivity;
import com.abc.game.main.SceneView;
import com.jalnotia.bftool.AppUtil;
import com.jalnotia.bftool.core.KeyState;
import com.jalnotia.bftool.res.Frames;
import com.jalnotia.bftool.draw.ImageDrawer;
import com.bf.sound.SoundPlayer;
import com.bf.data.ScreenConfig;
import com.bf.tool.input.TouchButtons;

import java.util.ArrayList;

public final class GameLogoCanvas extends SceneView {
    private long lastTime;
    private int frame;
    private int frameCount;
    public final String name = "GameLogoCanvas";
    public final int STATE_LOGO = 0;
    public final int STATE_DONE = 1;
    /**
     * Holds STATE_LOGO or STATE_DONE and is changed only through setState, so that each change
     * also runs that state's entry action.
     */
    public int state;
    /**
     * Milliseconds each logo frame stays on screen, measured from the first draw that records
     * lastTime.
     */
    private int frameDelay;
    /**
     * Empty, so after load the logo list stays empty and the only frame requested is 257 from
     * fontIds, which draw uses.
     */
    private int[] logoIds = new int[0];
    private int[] fontIds = new int[]{257};
    private ArrayList logoIdList;
    private ArrayList fontIdList;

    /**
     * Entering STATE_LOGO sets frame and lastTime back to 0, so the next draw restarts the timer.
     * Entering STATE_DONE calls startGame straight away.
     */
    private void setState(int state) {
        this.state = state;
        switch (state) {
            case STATE_LOGO:
                this.frame = 0;
                this.lastTime = 0;
                return;
            case STATE_DONE:
                BFFAActivity.instance.startGame();
                return;
            default:
                return;
        }
    }

    @Override
    public final void update() {
    }

    @Override
    public final void postUpdate() {
    }

    public GameLogoCanvas() {
        this.frame = 0;
        this.frameCount = 1;
        this.frameDelay = 3000;
        this.logoIdList = new ArrayList();
        this.fontIdList = new ArrayList();
    }

    /**
     * Reads the clock and advances only while a draw is happening, so the delay counts frames that
     * are actually drawn and has no separate timer.
     */
    @Override
    public final void draw(Canvas canvas, Paint paint) {
        switch (this.state) {
            case STATE_LOGO:
                switch (this.frame) {
                    case 0:
                        ImageDrawer.drawImage(canvas, paint, Frames.get(257), width / 2, height / 2, 0);
                        break;
                    default:
                        break;
                }
                // The first draw after a reset only records the time. Timing therefore starts at
                // the first frame drawn, not when load ran.
                if (this.lastTime == 0) {
                    this.lastTime = AppUtil.currentTime();
                    return;
                } else if (AppUtil.currentTime() - this.lastTime >= this.frameDelay) {
                    // Example: lastTime = T. A draw at T + 3000 or later sets frame to 1, which
                    // equals frameCount 1, so the logo ends and the game starts.
                    this.lastTime = AppUtil.currentTime();
                    this.frame++;
                    if (this.frame >= this.frameCount) {
                        this.frame = 0;
                        setState(STATE_DONE);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Input is read only in STATE_DONE. During the logo, touches and keys are ignored.
     */
    @Override
    public final void handleInput() {
        switch (this.state) {
            case STATE_DONE:
                // setBounds takes a centre point. The left button is a 100 by 100 box centred at
                // (50, height - 50), which fills the bottom-left corner. The right button mirrors
                // it at the bottom-right.
                TouchButtons.ButtonLeft.setBounds(50, height - 50, 100, 100);
                TouchButtons.ButtonRight.setBounds(width - 50, height - 50, 100, 100);
                TouchButtons.ButtonLeft.update(touchPoints);
                TouchButtons.ButtonRight.update(touchPoints);
                // A click is turned into a KeyState key, so a tap and a key that is already set go
                // through the same check below.
                if (TouchButtons.ButtonLeft.consumeClick()) {
                    KeyState.instance.setKey(32768);
                }
                if (TouchButtons.ButtonRight.consumeClick()) {
                    KeyState.instance.setKey(65536);
                }
                // Key 32768 is checked first. If both keys are set, sound is switched on and the
                // sound player is loaded and resumed before the game starts.
                if (KeyState.instance.hasKey(32768)) {
                    ScreenConfig.musicOn = true;
                    ScreenConfig.soundOn = true;
                    SoundPlayer.INSTANCE.load();
                    SoundPlayer.INSTANCE.resume();
                    BFFAActivity.instance.startGame();
                    return;
                } else if (KeyState.instance.hasKey(65536)) {
                    ScreenConfig.musicOn = false;
                    ScreenConfig.soundOn = false;
                    BFFAActivity.instance.startGame();
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Releases the lists filled by the last load, so load must have run for the matching frames to
     * be freed.
     */
    @Override
    public final void unload() {
        Frames.unload(this.logoIdList, this.fontIdList);
    }

    /**
     * Clearing first keeps a repeated load from adding the same ids twice.
     */
    @Override
    public final void load() {
        this.logoIdList.clear();
        this.fontIdList.clear();
        for (int id : this.logoIds) {
            this.logoIdList.add(new Integer(id));
        }
        for (int id : this.fontIds) {
            this.fontIdList.add(new Integer(id));
        }
        Frames.load(this.logoIdList, this.fontIdList);
        setState(STATE_LOGO);
    }
}
