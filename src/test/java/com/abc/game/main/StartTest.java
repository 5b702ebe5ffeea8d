/*
 * Drives the app on a simulated 480 by 800 screen and checks start-up by reading the shared frame
 * buffer pixel by pixel. It covers the first scene, the corner tap that chooses sound on or off,
 * the loading bar and its hint text, pausing and resuming the loop and the music, and message 100
 * on the activity handler. Each test gets a Device from Device.start or Device.toTitle and steps
 * it with waitMs and taps. The helpers shows and shownHint compare Frames.buffer with a reference
 * bitmap.
 */
package com.abc.game.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.bf.data.GameState;
import com.bf.data.ScreenConfig;
import com.bf.formula.LevelState;
import com.game.tool.GameText;
import com.jalnotia.bftool.AppUtil;
import com.jalnotia.bftool.plugin.CanvasView;
import com.jalnotia.bftool.res.Frames;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The start: the logo and the sound question, the loading screen, pausing and resuming,
 * and message 100.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class StartTest {
    /**
     * The colour the hint text is drawn in. shownHint only asks whether each pixel is exactly this
     * colour, so pixels of any other shade count as background on both sides.
     */
    private static final int HINT_RGB = Color.rgb(244, 206, 139);

    /**
     * Statics survive between tests: a new save state, and the title as the first stage.
     */
    @Before
    public void fresh() {
        LevelState.instance = new LevelState();
        GameState.stage = 0;
    }

    @Test
    public void logoThenLeftCornerTurnsSoundOnAndLoadingBarFillsToTheTitle() {
        // After 3.5 s the screen must hold exactly the pixels of frame 257. No player exists until
        // a corner is tapped.
        Device device = Device.start();
        device.waitMs(3500);
        assertEquals("GameLogoCanvas", device.scene());
        assertTrue(shows(Frames.get(257)));
        assertNull(Device.player());
        // (50, 750) lies in the lower left corner. This one tap both switches to the loading scene
        // and starts the music.
        device.tap(50, 750);
        assertEquals("LoadingCanvas", device.scene());
        assertTrue(Device.player().isPlaying());
        // The bar colour is sampled at (150, 10) of frame 14. full counts how many of that frame's
        // first 300 columns in row 10 carry the colour, which is the width the on-screen bar must
        // reach.
        int bar = Frames.get(14).getPixel(150, 10);
        int full = 0;
        for (int x = 0; x < 300; x++) {
            full += Frames.get(14).getPixel(x, 10) == bar ? 1 : 0;
        }
        int filled = 0;
        // On each 33 ms step while loading, this counts bar-coloured pixels in screen row 560 over
        // a 300-pixel window starting at x 100. The count may never shrink, and filled keeps the
        // last value seen.
        while (device.scene().equals("LoadingCanvas")) {
            int now = 0;
            for (int x = 100; x < 400; x++) {
                now += Frames.buffer.getPixel(x, 560) == bar ? 1 : 0;
            }
            assertTrue(now >= filled);
            filled = now;
            device.waitMs(33);
        }
        // Equality with full means the complete bar was seen on the last loading frame, not merely
        // that the scene moved on.
        assertEquals(full, filled);
        assertEquals("GameMenuCanvas", device.scene());
    }

    @Test
    public void rightCornerLeavesSoundOffAndEachLoadingShowsTheNextHint() {
        Device device = Device.start();
        device.waitMs(3500);
        // (430, 750) is the lower right corner. Unlike the left corner, no player exists
        // afterwards.
        device.tap(430, 750);
        device.waitMs(33);
        assertEquals("LoadingCanvas", device.scene());
        assertNull(Device.player());
        int first = shownHint();
        device.waitMs(4000);
        // The title after its intro, then the chapter map and back: two more showings, the last
        // one past the end of the hints.
        device.tap(240, 400);
        device.waitMs(100);
        assertEquals("LoadingCanvas", device.scene());
        int second = shownHint();
        device.waitMs(2500);
        device.tap(47, 42);
        device.waitMs(100);
        assertEquals("LoadingCanvas", device.scene());
        int third = shownHint();
        // With n hints, only first = n - 2 lets third wrap to 0 through two steps of (i + 1) % n.
        // For example, n = 5 gives 3, 4, 0.
        assertTrue(first >= 0 && second >= 0);
        assertEquals((first + 1) % GameText.hintMessages.length, second);
        assertEquals((second + 1) % GameText.hintMessages.length, third);
        assertEquals(0, third);
        // Sound stays off across both later scene changes.
        assertNull(Device.player());
    }

    @Test
    public void pauseStopsTheLoopAndTheMusicAndResumeRestartsBoth() {
        Device device = Device.toTitle(true);
        assertTrue(Device.player().isPlaying());
        // MediaPlayer's state rules as a device applies them (start after stop is an error).
        shadowOf(Device.player()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Pausing must stop the music at once, with no wait in between.
        device.controller.pause();
        assertFalse(Device.player().isPlaying());
        // A copy of the current buffer. Because the screen must still equal it 500 ms later, the
        // picture is frozen while paused.
        Bitmap before = Frames.buffer.copy(Bitmap.Config.ARGB_8888, false);
        device.waitMs(500);
        assertTrue(shows(before));
        device.controller.resume();
        device.waitMs(500);
        assertTrue(Device.player().isPlaying());
        // After resume the screen must differ from the frozen copy, so something on the title has
        // to change within 500 ms.
        assertFalse(shows(before));
    }

    @Test
    public void aViewMadeFromALayoutSkipsFramesWhileItHasNoSurface() {
        // There is no assertion. The test passes if draw returns without throwing on a view that
        // was never attached to a window.
        new CanvasView(RuntimeEnvironment.getApplication(), null).draw();
    }

    @Test
    public void message100ShowsItsTextAsToast() {
        Device device = Device.start();
        // Sends what = 100 with the text as obj through the activity's handler. The 33 ms wait
        // lets the handler run before the toast is read.
        device.activity.handler.obtainMessage(100, "成果聚灵10枚").sendToTarget();
        device.waitMs(33);
        assertEquals("成果聚灵10枚", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Whether the screen holds exactly the pixels of the given full-screen image.
     */
    private static boolean shows(Bitmap image) {
        // Compares the whole screen as ARGB ints, so one differing pixel, alpha included, gives
        // false. image must be at least 480 by 800, or getPixels throws.
        int[] want = new int[480 * 800];
        int[] have = new int[480 * 800];
        image.getPixels(want, 0, 480, 0, 0, 480, 800);
        Frames.buffer.getPixels(have, 0, 480, 0, 0, 480, 800);
        return Arrays.equals(want, have);
    }

    /**
     * The index of the hint whose fully covered text pixels the screen shows, or -1: each hint is
     * drawn the way the loading screen draws it and compared pixel for pixel in the hint's area.
     */
    private static int shownHint() {
        // Each hint is drawn alone on a black bitmap of screen size. Rows 600 to 799 are then
        // compared by whether each pixel is exactly HINT_RGB.
        Bitmap drawn = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(drawn);
        Paint paint = new Paint();
        paint.setTextSize(ScreenConfig.textSize);
        // Reads the font from the running activity's assets, so BFFAActivity.instance must be set
        // before this is called.
        paint.setTypeface(Typeface.createFromAsset(BFFAActivity.instance.getAssets(), "font/hkxzy.TTF"));
        paint.setColor(HINT_RGB);
        int found = -1;
        for (int i = 0; i < GameText.hintMessages.length; i++) {
            drawn.eraseColor(Color.BLACK);
            // The values 20, 690, 445, 107 and 4 must match the loading screen's own call. If they
            // differ, no hint matches and the result is -1.
            AppUtil.textDrawer.drawWrapped(canvas, paint, GameText.hintMessages[i], 20, 690, 445, 107, 4);
            boolean same = true;
            // A match breaks only where a pixel is HINT_RGB on exactly one side. The "&& same"
            // conditions end both loops at the first mismatch.
            for (int y = 600; y < 800 && same; y++) {
                for (int x = 0; x < 480 && same; x++) {
                    same = (drawn.getPixel(x, y) == HINT_RGB) == (Frames.buffer.getPixel(x, y) == HINT_RGB);
                }
            }
            if (same) {
                // A second match fails the test, so two hints that light the same HINT_RGB pixels
                // are reported instead of the later one winning.
                assertEquals(-1, found);
                found = i;
            }
        }
        return found;
    }
}
