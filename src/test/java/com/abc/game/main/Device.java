/*
 * Runs BFFAActivity under Robolectric and stands in for the device: touches go to its CanvasView
 * as MotionEvents, and time passes by idling the main looper in 33 ms frames. start clears the
 * static game state an earlier run left behind, and toTitle and toPreparation step through the
 * menus the way a player does. The game's random generator is re-seeded after the menus, so the
 * board that follows is repeatable. Reading helpers reach private fields by reflection and read
 * the SQLite save directly. findChain searches the board depth first for a path that a drag would
 * accept.
 */
package com.abc.game.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.bf.board.Point2;
import com.bf.board.SpriteController;
import com.bf.board.Tally;
import com.bf.data.GameState;
import com.bf.data.ScreenConfig;
import com.bf.effect.ParticleManager;
import com.bf.formula.GameSave;
import com.bf.formula.LevelState;
import com.bf.hint.MapNode;
import com.bf.sound.SoundPlayer;
import com.game.tool.LevelData2;
import com.game.tool.ShareCtrl;
import com.jalnotia.bftool.AppUtil;
import com.jalnotia.bftool.core.KeyState;
import com.jalnotia.bftool.plugin.CanvasView;
import com.jalnotia.bftool.res.Frames;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The device's part, shared by DeviceRun and the tests: starts BFFAActivity, touches through its
 * CanvasView, and lets time pass on the main looper one frame at a time; also the ways into the
 * game and the readings of its state that several tests share.
 */
public final class Device {
    /**
     * Every MotionEvent of one gesture carries this time, set on press.
     */
    public final ActivityController<BFFAActivity> controller;
    public final BFFAActivity activity;
    private long downTime;
    /**
     * Remembered so release can lift at the last touched point.
     */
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
        // Not the game's calls but any looping track: Robolectric's player restarts it from its
        // completion event and then schedules the next event again, so each loop doubles the
        // pending events until the main looper drowns; a track longer than any run never loops.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
        // These statics outlive an activity, so a new start clears touches, keys and sound flags
        // first.
        CanvasView.touchPoints.clear();
        KeyState.instance = new KeyState();
        new SoundPlayer();
        ScreenConfig.musicOn = false;
        ScreenConfig.soundOn = false;
        GameState.introShown = false;
        // The clock starts again in each test: a screen flash left running would never end.
        new ShareCtrl();
        // Seeded before setup so the loading screen's random pace is the same on every run.
        seed(1);
        return new Device(Robolectric.buildActivity(BFFAActivity.class).setup());
    }

    /**
     * Starts the game as a player does: waits out the logo, answers the sound question (the
     * lower-left corner turns sound on, the lower-right leaves it off) and waits for the title.
     */
    public static Device toTitle(boolean sound) {
        Device device = start();
        device.waitMs(3500);
        // The lower left turns sound on; the lower right leaves it off.
        device.tap(sound ? 50 : 430, 750);
        device.waitMs(3000);
        return device;
    }

    /**
     * The title with a new save, then the route's first battle node as LevelScene.enterPreparation
     * takes it (activated, then stage 3), up to the hero preparation; the random numbers then
     * start from the given seed, so the board and the enemy's moves are the same on every run.
     */
    public static Device toPreparation(long seed) {
        // A fresh LevelState means a new save; battleState is reset because it is static and
        // survives earlier tests.
        LevelState.instance = new LevelState();
        GameState.battleState = 0;
        // A fight left by an earlier test never unloaded its particles.
        ParticleManager.instance = new ParticleManager();
        Device device = toTitle(false);
        device.changeStage(2);
        MapNode node = LevelData2.route.nodeAt(0, 0);
        LevelData2.primaryImages = node;
        node.activate();
        device.changeStage(3);
        // Seeding after both stage switches keeps the menus' own random draws from shifting the
        // board.
        seed(seed);
        return device;
    }

    /**
     * Lets the game's random numbers start from the given seed, so that a run (the loading
     * screen's pace, the board) is the same every time.
     */
    public static void seed(long seed) {
        try {
            // AppUtil's random is a private static field, hence the null owner. setSeed restarts
            // its sequence, so the same seed gives the same draws.
            Field random = AppUtil.class.getDeclaredField("random");
            random.setAccessible(true);
            ((Random) random.get(null)).setSeed(seed);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Taps the hero preparation's fight button and returns once the board has dropped in and the
     * player may move.
     */
    public void fight() {
        tap(240, 680);
        // All three must hold: the scene is the battle, battleState 4 and phase 0 mark the
        // player's move.
        waitFor(() -> scene().equals("GameScreen") && GameState.battleState == 4 && Tally.phase == 0, 6000);
    }

    /**
     * Switches to the given stage as the game's buttons do and waits until it shows.
     */
    public void changeStage(int stage) {
        activity.changeStage(stage);
        waitForMenu();
    }

    /**
     * Waits out the loading screen of a stage switch and the flash after it.
     */
    public void waitForMenu() {
        // The first 500 ms covers the loading screen; the last 500 ms lets the flash after it end.
        waitMs(500);
        waitFor(() -> scene().equals("GameMenuCanvas"), 5000);
        waitMs(500);
    }

    /**
     * Lets frames pass until the condition holds or maxMs has passed; whether it holds.
     */
    public boolean waitUntil(BooleanSupplier done, long maxMs) {
        // Checks once per 33 ms frame, so maxMs 100 allows up to four frames (132 ms) before the
        // final check.
        for (long waited = 0; waited < maxMs && !done.getAsBoolean(); waited += 33) {
            waitMs(33);
        }
        return done.getAsBoolean();
    }

    /**
     * Like waitUntil, but fails the test with the device's state when the time runs out.
     */
    public void waitFor(BooleanSupplier done, long maxMs) {
        assertTrue("timed out; " + state(), waitUntil(done, maxMs));
    }

    public void waitMs(long ms) {
        for (long done = 0; done < ms; done += 33) {
            // Advances Robolectric's clock and runs whatever is due, in 33 ms slices with a
            // shorter last one: 100 ms runs as 33, 33, 33 and 1.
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
        // A full down-and-up pair, as a real back press sends.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    public File shot(String name) throws IOException {
        File file = new File("target/shots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes the game's frame buffer as a PNG under target/shots, creating the folder if
            // needed.
            Frames.buffer.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public String scene() {
        return activity.current.getClass().getSimpleName();
    }

    public String state() {
        // Printed when a wait times out, to show where the game stood.
        return "scene=" + scene() + " stage=" + GameState.stage + " battleState=" + GameState.battleState
                + " phase=" + Tally.phase + " toast=" + ShadowToast.getTextOfLatestToast()
                + " save=" + LevelState.instance.serialize();
    }

    /**
     * The battle board's cells by position.
     */
    public TreeMap<Point2, SpriteController> cells() {
        return field(activity.gameScreen, "cells");
    }

    /**
     * A path of idle pieces of one colour (-1: any but the attack colour 1), each one near the one
     * before as the drag links them, and passing the given test when there is one; null if none.
     */
    public static List<SpriteController> findChain(TreeMap<Point2, SpriteController> cells, int length, int colour,
                                                   Predicate<List<SpriteController>> test) {
        // Starts are tried in the TreeMap's position order and extendChain backtracks, so the same
        // board always yields the same chain.
        for (SpriteController start : cells.values()) {
            if (colour < 0 ? start.getColor() != 1 : start.getColor() == colour) {
                List<SpriteController> path = new ArrayList<>();
                path.add(start);
                if (extendChain(cells, path, length, test)) {
                    return path;
                }
            }
        }
        return null;
    }

    /**
     * Whether a drag links the two cells: two cells whose centres lie at most 90 px apart.
     */
    public static boolean near(SpriteController a, SpriteController b) {
        // A cell is never near itself, so a chain cannot link one cell twice through this test.
        return a != b && Math.hypot(a.getX() - b.getX(), a.getY() - b.getY()) <= 90;
    }

    /**
     * Presses the first cell, moves through the others one frame each and lifts.
     */
    public void drag(List<SpriteController> chain) {
        press(chain.get(0).getX(), chain.get(0).getY());
        waitMs(33);
        // One 33 ms frame per move lets the game link each cell before the next.
        for (SpriteController cell : chain.subList(1, chain.size())) {
            moveTo(cell);
        }
        release();
        waitMs(33);
    }

    public void moveTo(SpriteController cell) {
        move(cell.getX(), cell.getY());
        waitMs(33);
    }

    /**
     * The music player, or null while no music has been started.
     */
    public static MediaPlayer player() {
        return field(SoundPlayer.INSTANCE, "player");
    }

    /**
     * The "other" text of the saved row, or null when there is no database or no row yet.
     */
    public static String savedText() {
        // Returns null instead of failing, so callers can read before anything has been saved.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("aabi_jlcs_adbfgame.db");
        if (!file.exists()) {
            return null;
        }
        // Row _id 1 holds the save; the text is in its "other" column.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                Cursor cursor = db.rawQuery("SELECT other FROM aabi_jlcs_adbfgame WHERE _id = ?", new String[]{"1"})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * The save as a restarted game reads it; the live state stays in place.
     */
    public static LevelState savedState() {
        // load fills LevelState.instance, so a blank one is swapped in, read, and the live state
        // restored.
        LevelState live = LevelState.instance;
        LevelState.instance = new LevelState();
        GameSave.instance.load();
        LevelState saved = LevelState.instance;
        LevelState.instance = live;
        return saved;
    }

    /**
     * A private field of the given object, read by reflection.
     */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField finds fields of the object's own class only, not inherited ones; a
            // missing field fails the test with an AssertionError.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean extendChain(TreeMap<Point2, SpriteController> cells, List<SpriteController> path, int length,
                                       Predicate<List<SpriteController>> test) {
        SpriteController tail = path.get(path.size() - 1);
        // A drag links idle pieces (state 0) and countdown pieces (state 1).
        if (tail.getColor() != path.get(0).getColor() || tail.getSprite().getState() > 1 || tail.getMode() != 0) {
            return false;
        }
        if (path.size() == length) {
            // The test sees only full-length paths; a path it rejects is undone, and the search
            // goes on with other cells.
            return test == null || test.test(path);
        }
        for (SpriteController next : cells.values()) {
            if (!path.contains(next) && near(tail, next)) {
                path.add(next);
                if (extendChain(cells, path, length, test)) {
                    return true;
                }
                // Backtracks: the cell is removed so the next neighbour can be tried from the same
                // tail.
                path.remove(path.size() - 1);
            }
        }
        return false;
    }

    private void touch(int action, int x, int y) {
        lastX = x;
        lastY = y;
        // The event is built with the gesture's down time and recycled after dispatch, as
        // MotionEvent.obtain requires.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.canvasView.dispatchTouchEvent(event);
        event.recycle();
    }
}
