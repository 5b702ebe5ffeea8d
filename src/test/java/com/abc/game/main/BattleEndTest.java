/*
 * Drives the battle's endings through Device, from the hero preparation into a live fight, then
 * pausing, winning, losing or levelling up. Each test forces the outcome by writing hp and shield
 * straight into LevelData2's hero or enemy and dragging one chain with playChain. It then compares
 * LevelState, the shared formulas and FormulaTable with what was saved. savedLayout parses the
 * saved database text back into hero rows, and tapUntilRoute taps through the result screens until
 * the route stage returns. The hero and stat arrays are static and shared, so each test begins
 * with Device.toPreparation to rebuild the save and the particles.
 */
package com.abc.game.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaPlayer;

import com.bf.board.SpriteController;
import com.bf.data.GameState;
import com.bf.data.ScreenConfig;
import com.bf.formula.LevelState;
import com.bf.formula.StatFormula;
import com.bf.formula.route.table.FormulaTable;
import com.bf.hint.MapNode;
import com.game.tool.LevelData2;
import com.joniy.node.Node;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The battle's pause, win, lose and level up, each reached from the title through the
 * route's battle node and the hero preparation's fight button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class BattleEndTest {

    /**
     * Walks the whole pause menu in one fight: pause saves, resume, back key, the sound toggle,
     * and exit to the title.
     */
    @Test
    public void pauseSavesResumesTogglesSoundAndExits() throws ReflectiveOperationException {
        Device device = Device.toPreparation(9);
        device.fight();
        // Lowering hp by one makes the saved value differ from the starting one, so the check
        // below proves the pause wrote the live hp (column 1 of the hero row).
        LevelData2.hero.hp--;
        // The top-centre tap pauses, moving battleState from the playing 4 to 9.
        device.tap(240, 40);
        assertEquals(9, GameState.battleState);
        assertEquals(LevelData2.hero.hp, savedLayout()[LevelData2.hero.heroIndex][1]);
        device.tap(240, 320);
        assertEquals(4, GameState.battleState);
        // The back key pauses again; the 33 ms frame lets the game loop handle the key before the
        // state is read.
        device.back();
        device.waitMs(33);
        assertEquals(9, GameState.battleState);
        // Sound starts off because toPreparation answers the sound question with "off", so the
        // first tap on this spot turns it on.
        device.tap(335, 534);
        assertTrue(ScreenConfig.soundOn);
        // The player is captured while sound is on, so after the second tap the same object can be
        // checked for release (Robolectric's END state).
        MediaPlayer music = Device.player();
        device.tap(335, 534);
        assertFalse(ScreenConfig.soundOn);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
        // The overlay node is held before exiting, because afterwards it can only be reached
        // through this reference, to check it was detached.
        Node overlay = Device.field(device.activity.gameScreen, "pauseButton");
        device.tap(240, 421);
        device.waitForMenu();
        assertEquals(0, GameState.stage);
        assertEquals("GameMenuCanvas", device.scene());
        // Node.parent is private, so it is read by reflection; null means the overlay was removed
        // from its parent when the board closed.
        Field parent = Node.class.getDeclaredField("parent");
        parent.setAccessible(true);
        assertNull("the board's overlay left the sprite layer", parent.get(overlay));
    }

    /**
     * A win by one attack chain must pay the full gold reward, add exactly the computed exp, count
     * a visit on the route node and award 5 stars.
     */
    @Test
    public void winPaysFullRewardsAdvancesTheNodeAndReturnsToTheRoute() {
        Device device = Device.toPreparation(9);
        device.fight();
        // toPreparation put the route's first node here; its params[0] counts visits.
        MapNode node = LevelData2.primaryImages;
        int visits = node.params[0];
        int hero = LevelData2.hero.heroIndex;
        int enemyLevel = LevelData2.enemy.level;
        int spirit = LevelState.instance.getGold();
        int exp = LevelState.instance.getHeroStats()[hero][6];
        int level = LevelState.instance.getHeroStats()[hero][0];
        int gain = StatFormula.expGain(level, enemyLevel, StatFormula.levelFactor(enemyLevel));
        // Precondition: the gain must not reach the next level, otherwise exp would wrap and the
        // plain sum checked below would not hold.
        assertTrue(exp + gain < FormulaTable.expToLevel[level]);
        // With no shield and 1 hp, any hit from a chain of the attack colour 1 wins at once.
        LevelData2.enemy.shield = 0;
        LevelData2.enemy.hp = 1;
        playChain(device, 1);
        // State 6 is the win; up to 15 s allows for the chain's particles and the attack
        // animation.
        device.waitFor(() -> GameState.battleState == 6, 15000);
        assertEquals(spirit + FormulaTable.goldRewards[enemyLevel], LevelState.instance.getGold());
        assertEquals(visits + 1, node.params[0]);
        // The saved text must begin with the live state's serialization, so everything shown after
        // the win is already stored.
        assertTrue(Device.savedText().startsWith(LevelState.instance.serialize()));
        assertEquals(exp + gain, savedLayout()[hero][6]);
        assertEquals(5, (int) Device.field(device.activity.gameScreen, "starCount"));
        tapUntilRoute(device);
        assertEquals(2, GameState.stage);
    }

    /**
     * A loss pays a twentieth of the win's gold and exp, at least 1 each: an exp gain of 30 gives
     * 30 / 20 = 1, and a gain of 10 gives 0, raised to 1.
     */
    @Test
    public void losePaysATwentiethAndGreysThePortrait() {
        Device device = Device.toPreparation(9);
        device.fight();
        int hero = LevelData2.hero.heroIndex;
        int enemyLevel = LevelData2.enemy.level;
        int spirit = LevelState.instance.getGold();
        int exp = LevelState.instance.getHeroStats()[hero][6];
        int level = LevelState.instance.getHeroStats()[hero][0];
        int gain = Math.max(1, StatFormula.expGain(level, enemyLevel, StatFormula.levelFactor(enemyLevel)) / 20);
        // Checks the portrait before the fight ends, so the grey seen later can only come from the
        // loss.
        assertFalse(isGrey((Bitmap) Device.field(device.activity.gameScreen, "background")));
        LevelData2.hero.shield = 0;
        LevelData2.hero.hp = 1;
        // Colours 0, 2 and 3 never attack, so the hero's turn ends without harming the enemy, and
        // the enemy's turn kills the hero left at 1 hp.
        playChain(device, 0, 2, 3);
        device.waitFor(() -> GameState.battleState == 7, 15000);
        assertEquals(spirit + Math.max(1, FormulaTable.goldRewards[enemyLevel] / 20), LevelState.instance.getGold());
        assertEquals(exp + gain, savedLayout()[hero][6]);
        assertTrue(isGrey((Bitmap) Device.field(device.activity.gameScreen, "background")));
        tapUntilRoute(device);
        assertEquals(2, GameState.stage);
    }

    /**
     * Exp is set one short of the threshold, so any win crosses it. The level rises only after the
     * result screens are tapped through, and the surplus carries over.
     */
    @Test
    public void levelUpAfterTheResultsRaisesTheLevelAndStats() {
        Device device = Device.toPreparation(9);
        int hero = LevelData2.hero.heroIndex;
        int[][] layout = LevelState.instance.getHeroStats();
        int level = layout[hero][0];
        int oldMaxLife = StatFormula.instance.stats[hero][3];
        // Writing the row through saveHeroStats before fight() means the battle starts from this
        // exp.
        layout[hero][6] = FormulaTable.expToLevel[level] - 1;
        LevelState.instance.saveHeroStats(layout);
        device.fight();
        int enemyLevel = LevelData2.enemy.level;
        int gain = StatFormula.expGain(level, enemyLevel, StatFormula.levelFactor(enemyLevel));
        LevelData2.enemy.shield = 0;
        LevelData2.enemy.hp = 1;
        playChain(device, 1);
        device.waitFor(() -> GameState.battleState == 6, 15000);
        // Right after the win the level is still the old one; the rise happens while the results
        // are tapped away.
        assertEquals(level, LevelState.instance.getHeroStats()[hero][0]);
        tapUntilRoute(device);
        int[] saved = savedLayout()[hero];
        assertEquals(level + 1, saved[0]);
        // With a threshold of 100, exp 99 and a gain of 12, the sum is 111 and 111 - 100 = 11 =
        // gain - 1 remains.
        assertEquals("what passed the threshold carries over", gain - 1, saved[6]);
        assertTrue(StatFormula.instance.stats[hero][3] > oldMaxLife);
        // The saved hp, energy and shield (columns 1, 2 and 3) equal the new stat columns 3, 4 and
        // 2.
        assertEquals(StatFormula.instance.stats[hero][3], saved[1]);
        assertEquals(StatFormula.instance.stats[hero][4], saved[2]);
        assertEquals(StatFormula.instance.stats[hero][2], saved[3]);
    }

    /**
     * Taps the lower middle up to 40 times, 300 ms apart, until stage 2 (the route) shows, then
     * allows 1.5 s for the switch; it never fails by itself, so callers assert the stage.
     */
    private static void tapUntilRoute(Device device) {
        for (int i = 0; i < 40 && GameState.stage != 2; i++) {
            device.waitMs(300);
            device.tap(240, 600);
        }
        device.waitMs(1500);
    }

    /**
     * Drags through three neighbouring pieces of the first of the colours (indexes into
     * LevelData.tileKinds) that has such a chain on the board.
     */
    private static void playChain(Device device, int... colours) {
        List<SpriteController> chain = null;
        // Tries each colour in the given order and stops at the first that has a chain of three on
        // the board.
        for (int i = 0; chain == null && i < colours.length; i++) {
            chain = Device.findChain(device.cells(), 3, colours[i], null);
        }
        assertEquals(3, chain.size());
        device.drag(chain);
    }

    /**
     * Compares the centre pixel's blue byte with its green and red bytes; within 7 of each other
     * counts as grey, e.g. 0xFF808080 has all three at 128.
     */
    private static boolean isGrey(Bitmap portrait) {
        int pixel = portrait.getPixel(portrait.getWidth() / 2, portrait.getHeight() / 2);
        return Math.abs((pixel & 0xff) - ((pixel >> 8) & 0xff)) < 8 && Math.abs((pixel & 0xff) - ((pixel >> 16) & 0xff)) < 8;
    }

    /**
     * The hero rows as saved: the first section of the saved text.
     */
    private static int[][] savedLayout() {
        // Only the text before the first "=" holds hero rows, separated by ";", with values
        // separated by ","; "3,120,30;1,80,20=..." gives {{3,120,30},{1,80,20}}.
        String[] rows = Device.savedText().split("=")[0].split(";");
        int[][] layout = new int[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            String[] values = rows[i].split(",");
            layout[i] = new int[values.length];
            for (int j = 0; j < values.length; j++) {
                layout[i][j] = Integer.parseInt(values[j]);
            }
        }
        return layout;
    }
}
