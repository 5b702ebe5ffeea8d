/*
 * Each test boots the game through Device, drives it with taps at screen positions and timed
 * waits, and then checks the outcome two ways. It reads the game's static state (GameState.stage,
 * LevelState.instance, LevelData2), and it samples pixels of Frames.buffer against pixels of known
 * frames with near. Those statics outlive a test, so fresh resets the save state and the chosen
 * chapter first. titleJustShown reaches the title with sound off. shownLine finds which story line
 * the slider shows by redrawing every candidate off-screen.
 */
package com.abc.game.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.abc.service.Billing;
import com.abc.service.Leaderboard;
import com.bf.data.GameState;
import com.bf.data.ScreenConfig;
import com.bf.formula.LevelState;
import com.game.tool.GameText;
import com.game.tool.LevelData;
import com.game.tool.LevelData2;
import com.jalnotia.bftool.AppUtil;
import com.jalnotia.bftool.res.Frames;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The menu: start to the title with the save opened, the title's buttons, the chapter
 * map, and progress saved and restored on the next start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class MenuTest {
    /**
     * Statics survive between tests: a new save state.
     */
    @Before
    public void fresh() {
        LevelState.instance = new LevelState();
        // Chapter 0 again, so that a chapter opened by an earlier test is not carried into this
        // one.
        LevelData2.stage = 0;
    }

    @Test
    public void startToTitlePlaysTheIntroAndCreatesTheSavedRowOnAFirstRun() {
        // Nothing is saved before the start, so the later equality proves the first run wrote the
        // save.
        assertNull(Device.savedText());
        Device device = titleJustShown();
        assertEquals(0, GameState.stage);
        // The title (frame 168) is not up during the blink; it zooms in and settles after it.
        int title = Frames.get(168).getPixel(247, 324);
        assertFalse(near(title, Frames.buffer.getPixel(240, 250)));
        device.waitMs(2500);
        // Settled, it pulses between alpha 200 and 255: at full alpha within one pulse.
        assertTrue(device.waitUntil(() -> near(title, Frames.buffer.getPixel(240, 250)), 1300));
        // The saved text equals the live serialization, so the fresh state was written: zero
        // steps, zero gold and 1 at getSkillLevels()[0][0].
        assertEquals(LevelState.instance.serialize(), Device.savedText());
        assertEquals(0, LevelState.instance.getStepCount());
        assertEquals(0, LevelState.instance.getGold());
        assertEquals(1, LevelState.instance.getSkillLevels()[0][0]);
    }

    @Test
    public void titleButtonsToggleSoundOpenAndCloseSettingsAndOpenTheLeaderboard() {
        Device device = Device.toTitle(true);
        device.waitMs(1500);
        Bitmap icon = Frames.get(170);
        // The sound button at (123, 753) shows frame 170's cell at offset (40, 37) while sound is
        // on, and the cell 74 pixels lower while it is off.
        assertTrue(near(icon.getPixel(40, 37), Frames.buffer.getPixel(123, 753)));
        device.tap(123, 753);
        device.waitMs(100);
        assertFalse(ScreenConfig.soundOn);
        // Turning sound off leaves Device.player() null, and turning it back on gives a player
        // that is playing.
        assertNull(Device.player());
        assertTrue(near(icon.getPixel(40, 74 + 37), Frames.buffer.getPixel(123, 753)));
        device.tap(123, 753);
        device.waitMs(100);
        assertTrue(Device.player().isPlaying());
        assertTrue(near(icon.getPixel(40, 37), Frames.buffer.getPixel(123, 753)));

        // Frame 190's pixel (200, 6) is looked for at screen (200, 710). It is absent before the
        // tap at (60, 790), present 300 ms after it, and gone again after the tap at (440, 760).
        int panel = Frames.get(190).getPixel(200, 6);
        assertFalse(near(panel, Frames.buffer.getPixel(200, 710)));
        device.tap(60, 790);
        device.waitMs(300);
        assertTrue(near(panel, Frames.buffer.getPixel(200, 710)));
        device.tap(440, 760);
        device.waitMs(300);
        assertFalse(near(panel, Frames.buffer.getPixel(200, 710)));

        // Leaderboard.opened is static and may already be above zero from other tests, so only the
        // increase is checked.
        int opened = Leaderboard.opened;
        device.tap(422, 750);
        device.waitMs(100);
        assertEquals(opened + 1, Leaderboard.opened);
        // Opening the leaderboard leaves the game on the title, stage 0.
        assertEquals(0, GameState.stage);
    }

    @Test
    public void tapAboveTheButtonsSkipsTheBlinkThenAfterTheIntroGoesToTheChapterMapThroughLoading() {
        Device device = titleJustShown();
        // Without this tap the title settles only after about 2.5 s. With it the title is at full
        // alpha by 600 ms and the stage is still 0.
        device.tap(240, 400);
        device.waitMs(600);
        assertEquals(0, GameState.stage);
        assertTrue(near(Frames.get(168).getPixel(247, 324), Frames.buffer.getPixel(240, 250)));
        device.waitMs(1000);
        // The second tap leaves through LoadingCanvas and reaches the chapter map, stage 1, within
        // 2.5 s.
        device.tap(240, 400);
        device.waitMs(100);
        assertEquals("LoadingCanvas", device.scene());
        device.waitMs(2500);
        assertEquals("GameMenuCanvas", device.scene());
        assertEquals(1, GameState.stage);
    }

    @Test
    public void storySliderShowsEachLineOnATapUntilItClosesAndIsSaved() {
        Device device = Device.toTitle(false);
        device.waitMs(1500);
        device.tap(240, 400);
        device.waitMs(2500);
        assertEquals(1, GameState.stage);
        // For each line, the slider shows line i, or nothing (-1) for an empty line.
        // cellCounts[10] stays 0 while the slider is open, and a tap moves on.
        for (int i = 0; i < GameText.dialogLines.length; i++) {
            device.waitMs(300);
            assertEquals(GameText.dialogLines[i].isEmpty() ? -1 : i, shownLine());
            assertEquals(0, LevelState.instance.cellCounts[10]);
            device.tap(240, 400);
        }
        // After the last tap the slider is gone, cellCounts[10] has become 1, and the save matches
        // the live state.
        device.waitMs(300);
        assertEquals(-1, shownLine());
        assertEquals(1, LevelState.instance.cellCounts[10]);
        assertEquals(LevelState.instance.serialize(), Device.savedText());
    }

    @Test
    public void chapterMapTopLeftGoesBackAndATappedChapterIsSelectedThenOpened() {
        Device device = Device.toTitle(false);
        device.waitMs(1500);
        // A player who has finished chapter 1 and seen the story: chapters 1 and 2 are open.
        String[] saved = LevelState.instance.serialize().split("=", -1);
        // The split uses limit -1 so that trailing empty fields survive, and String.join rebuilds
        // the same '='-separated layout with fields 2 and 5 changed.
        saved[2] = "1";
        saved[5] = "0;0;0;0;0;0;0;0;0;0;1;";
        LevelState.instance.parse(String.join("=", saved));
        device.tap(240, 400);
        device.waitMs(2500);
        // The top-left button (47, 42) on the chapter map returns to the title, stage 0, and a tap
        // on the title opens the map again.
        device.tap(47, 42);
        device.waitMs(2500);
        assertEquals(0, GameState.stage);
        device.tap(240, 400);
        device.waitMs(2500);
        assertEquals(1, GameState.stage);
        Bitmap icon = Frames.get(LevelData.tileIds[1]);
        int chapter = icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
        // Chapter 2's tile at (338, 449) is matched against its frame's centre pixel. It is not
        // there before the first tap and is there after it, and the second tap opens the route,
        // stage 2, with LevelData2.stage 1.
        assertFalse(near(chapter, Frames.buffer.getPixel(338, 449)));
        device.tap(338, 449);
        device.waitMs(500);
        assertEquals(1, GameState.stage);
        assertTrue(near(chapter, Frames.buffer.getPixel(338, 449)));
        device.tap(338, 449);
        device.waitMs(2500);
        assertEquals(2, GameState.stage);
        assertEquals(1, LevelData2.stage);
    }

    @Test
    public void progressAScreenSavesIsInTheDatabaseAfterDestroyAndRestoredOnTheNextStart() {
        Device device = Device.toTitle(false);
        device.waitMs(1500);
        device.tap(240, 400);
        device.waitMs(2500);
        // The top-right button (431, 45) on the map opens stage 4 with home 1, the stage it was
        // left from.
        device.tap(431, 45);
        device.waitMs(2500);
        assertEquals(4, GameState.stage);
        assertEquals(1, GameState.home);
        // A paid shop item (code 5) rewards 100 spirit, which the menu saves.
        Billing.answerNextPaid();
        device.activity.handler.sendEmptyMessage(5);
        device.waitMs(100);
        assertEquals("成果聚灵100枚", ShadowToast.getTextOfLatestToast());
        // Pause, stop and destroy run the activity's shutdown. The save read afterwards must hold
        // 100 as a whole '='-bounded field.
        device.controller.pause().stop().destroy();
        String text = Device.savedText();
        assertTrue(text.contains("=100="));

        // A new LevelState and a new start: the gold and the whole serialization come back from
        // the save.
        LevelState.instance = new LevelState();
        Device.toTitle(false);
        assertEquals(100, LevelState.instance.getGold());
        assertEquals(text, LevelState.instance.serialize());
    }

    /**
     * Starts with sound off and returns on the first frame of the title.
     */
    private static Device titleJustShown() {
        Device device = Device.start();
        device.waitMs(3500);
        // Waits 3.5 s on the start screen, then taps (430, 750), which the Javadoc gives as the
        // sound-off choice. It then waits up to 3.3 s for GameMenuCanvas, so the caller sees the
        // title's first frame.
        device.tap(430, 750);
        device.waitUntil(() -> device.scene().equals("GameMenuCanvas"), 3300);
        return device;
    }

    /**
     * Whether two colours differ by at most 8 in each channel (decoding, blending and the map's
     * 16-bit snapshot round them).
     */
    private static boolean near(int a, int b) {
        // Checks the bytes at shifts 0, 8, 16 and 24 in turn, and the 0xff mask drops the sign
        // that >> carries down. For example, 0xff102030 and 0xff182028 differ by 8, 0 and 8 and
        // are near, while a difference of 9 in any byte is not.
        for (int shift = 0; shift < 32; shift += 8) {
            if (Math.abs((a >> shift & 0xff) - (b >> shift & 0xff)) > 8) {
                return false;
            }
        }
        return true;
    }

    /**
     * The index of the story line that the slider shows, or -1: each line is drawn the way the
     * slider draws it, and the pixels that it fully covers must match the screen's (within rounding).
     */
    private static int shownLine() {
        // Each candidate is drawn onto a 480x800 ARGB bitmap at the screen's text size, with the
        // same fixed position, size and colour arguments for every line.
        Bitmap drawn = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(drawn);
        Paint paint = new Paint();
        paint.setTextSize(ScreenConfig.textSize);
        int found = -1;
        for (int i = 0; i < GameText.dialogLines.length; i++) {
            // Cleared to transparent for each line, so that only this line's pixels are opaque.
            drawn.eraseColor(0);
            AppUtil.textDrawer.drawText(canvas, paint, GameText.dialogLines[i], 23, 626, 434, 147,
                    LevelData.borderColor, LevelData.fillColor, 2);
            int covered = 0;
            // Only rows 620 to 779 are scanned. covered becomes -1 at the first opaque pixel that
            // does not match the screen, and that also ends both loops.
            for (int y = 620; y < 780 && covered >= 0; y++) {
                for (int x = 0; x < 480 && covered >= 0; x++) {
                    int pixel = drawn.getPixel(x, y);
                    if (pixel >>> 24 == 0xff) {
                        covered = near(pixel, Frames.buffer.getPixel(x, y)) ? covered + 1 : -1;
                    }
                }
            }
            // A line that draws no opaque pixel leaves covered at 0 and never counts, so an empty
            // line gives -1. When several lines match, the last index wins.
            if (covered > 0) {
                found = i;
            }
        }
        return found;
    }
}
