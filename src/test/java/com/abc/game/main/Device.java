package com.abc.game.main;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.bf.board.Tally;
import com.bf.data.GameState;
import com.bf.data.ScreenConfig;
import com.bf.formula.LevelState;
import com.bf.sound.SoundPlayer;
import com.game.tool.ShareCtrl;
import com.jalnotia.bftool.core.KeyState;
import com.jalnotia.bftool.plugin.CanvasView;
import com.jalnotia.bftool.res.Frames;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The device's part, shared by DeviceRun and the tests: starts BFFAActivity, touches through its
 * CanvasView, and lets time pass on the main looper one frame at a time.
 */
public final class Device {
    public final ActivityController<BFFAActivity> controller;
    public final BFFAActivity activity;
    private long downTime;
    private int lastX;
    private int lastY;

    private Device(ActivityController<BFFAActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /**
     * Registers the raw sounds, clears what an earlier start in this JVM left behind, and creates,
     * starts and resumes the activity.
     */
    public static Device start() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        CanvasView.touchPoints.clear();
        KeyState.instance = new KeyState();
        new SoundPlayer();
        ScreenConfig.paused = false;
        ScreenConfig.debugMode = false;
        GameState.soundOn = false;
        // The clock starts again in each test: a screen flash left running would never end.
        ShareCtrl.sharedBitmap = null;
        new ShareCtrl();
        return new Device(Robolectric.buildActivity(BFFAActivity.class).setup());
    }

    /**
     * Starts the game as a player does: waits out the logo, answers the sound question (the
     * lower-left corner turns sound on, the lower-right leaves it off) and waits for the title.
     */
    public static Device toTitle(boolean sound) {
        Device device = start();
        device.waitMs(3500);
        device.tap(sound ? 50 : 430, 750);
        device.waitMs(3000);
        return device;
    }

    public void waitMs(long ms) {
        for (long done = 0; done < ms; done += 33) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(33, ms - done)));
        }
    }

    public void press(int x, int y) {
        downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y);
    }

    public void move(int x, int y) {
        touch(MotionEvent.ACTION_MOVE, x, y);
    }

    public void release() {
        touch(MotionEvent.ACTION_UP, lastX, lastY);
    }

    /**
     * Holds for 100 ms, then lifts and lets one frame see the lift.
     */
    public void tap(int x, int y) {
        press(x, y);
        waitMs(100);
        release();
        waitMs(33);
    }

    public void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    public File shot(String name) throws IOException {
        File file = new File("target/shots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Frames.buffer.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public String scene() {
        return activity.current.getClass().getSimpleName();
    }

    public String state() {
        return "scene=" + scene() + " stage=" + GameState.stage + " level=" + GameState.level
                + " tally=" + Tally.count + " toast=" + ShadowToast.getTextOfLatestToast()
                + " save=" + LevelState.instance.serialize();
    }

    private void touch(int action, int x, int y) {
        lastX = x;
        lastY = y;
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.canvasView.dispatchTouchEvent(event);
        event.recycle();
    }
}
