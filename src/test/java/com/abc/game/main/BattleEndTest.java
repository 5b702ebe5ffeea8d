package com.abc.game.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.bf.board.Point2;
import com.bf.board.SpriteController;
import com.bf.data.GameState;
import com.bf.data.ScreenConfig;
import com.bf.formula.LevelState;
import com.bf.formula.StatFormula;
import com.bf.formula.route.table.FormulaTable;
import com.bf.hint.MapNode;
import com.game.tool.LevelData2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Jobs 5-8 of the battle: pause, win, lose and level up, each reached from the title through the
 * route's battle node and the hero preparation's fight button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class BattleEndTest {

    @Test
    public void pauseSavesResumesTogglesSoundAndExits() throws Exception {
        Device device = fight(toPreparation());
        LevelData2.spriteSheet.hp--;
        device.tap(240, 40);
        assertEquals(9, GameState.level);
        assertEquals(LevelData2.spriteSheet.hp, savedLayout()[LevelData2.spriteSheet.heroIndex][1]);
        device.tap(240, 320);
        assertEquals(4, GameState.level);
        device.back();
        device.waitMs(33);
        assertEquals(9, GameState.level);
        device.tap(335, 534);
        assertTrue(ScreenConfig.debugMode);
        device.tap(335, 534);
        assertFalse(ScreenConfig.debugMode);
        device.tap(240, 421);
        waitForMenu(device);
        assertEquals(0, GameState.stage);
        assertEquals("GameMenuCanvas", device.scene());
    }

    @Test
    public void winPaysFullRewardsAdvancesTheNodeAndReturnsToTheRoute() throws Exception {
        Device device = fight(toPreparation());
        MapNode node = LevelData2.primaryImages;
        int visits = node.params[0];
        int hero = LevelData2.spriteSheet.heroIndex;
        int enemyLevel = LevelData2.tileMap.startIndex;
        int spirit = LevelState.instance.getMode();
        int exp = LevelState.instance.getLayout()[hero][6];
        int level = LevelState.instance.getLayout()[hero][0];
        int gain = StatFormula.expGain(level, enemyLevel, StatFormula.levelFactor(enemyLevel));
        assertTrue(exp + gain < FormulaTable.expToLevel[level]);
        LevelData2.tileMap.energy = 0;
        LevelData2.tileMap.lives = 1;
        playChain(device, 1);
        waitForLevel(device, 6);
        assertEquals(spirit + FormulaTable.goldRewards[enemyLevel], LevelState.instance.getMode());
        assertEquals(visits + 1, node.params[0]);
        assertTrue(savedText().startsWith(LevelState.instance.serialize()));
        assertEquals(exp + gain, savedLayout()[hero][6]);
        assertEquals(5, field(device.activity.promptScene, "starCount"));
        tapUntilRoute(device);
        assertEquals(2, GameState.stage);
    }

    @Test
    public void losePaysATwentiethAndGreysThePortrait() throws Exception {
        Device device = fight(toPreparation());
        int hero = LevelData2.spriteSheet.heroIndex;
        int enemyLevel = LevelData2.tileMap.startIndex;
        int spirit = LevelState.instance.getMode();
        int exp = LevelState.instance.getLayout()[hero][6];
        int level = LevelState.instance.getLayout()[hero][0];
        int gain = Math.max(1, StatFormula.expGain(level, enemyLevel, StatFormula.levelFactor(enemyLevel)) / 20);
        assertFalse(isGrey((Bitmap) field(device.activity.promptScene, "background")));
        LevelData2.spriteSheet.shield = 0;
        LevelData2.spriteSheet.hp = 1;
        playChain(device, 0, 2, 3);
        waitForLevel(device, 7);
        assertEquals(spirit + Math.max(1, FormulaTable.goldRewards[enemyLevel] / 20), LevelState.instance.getMode());
        assertEquals(exp + gain, savedLayout()[hero][6]);
        assertTrue(isGrey((Bitmap) field(device.activity.promptScene, "background")));
        tapUntilRoute(device);
        assertEquals(2, GameState.stage);
    }

    @Test
    public void levelUpAfterTheResultsRaisesTheLevelAndStats() throws Exception {
        Device device = toPreparation();
        int hero = LevelData2.spriteSheet.heroIndex;
        int[][] layout = LevelState.instance.getLayout();
        int level = layout[hero][0];
        int oldMaxLife = StatFormula.instance.stats[hero][3];
        layout[hero][6] = FormulaTable.expToLevel[level] - 1;
        LevelState.instance.setLayout(layout);
        fight(device);
        LevelData2.tileMap.energy = 0;
        LevelData2.tileMap.lives = 1;
        playChain(device, 1);
        waitForLevel(device, 6);
        assertEquals(level, LevelState.instance.getLayout()[hero][0]);
        tapUntilRoute(device);
        int[] saved = savedLayout()[hero];
        assertEquals(level + 1, saved[0]);
        assertTrue(StatFormula.instance.stats[hero][3] > oldMaxLife);
        assertEquals(StatFormula.instance.stats[hero][3], saved[1]);
        assertEquals(StatFormula.instance.stats[hero][4], saved[2]);
        assertEquals(StatFormula.instance.stats[hero][2], saved[3]);
    }

    /**
     * Title, then the route's first battle node as LevelScene.returnToMap takes it, up to the hero
     * preparation.
     */
    private static Device toPreparation() {
        LevelState.instance = new LevelState();
        GameState.level = 0;
        Device device = Device.toTitle(false);
        device.activity.changeStage(2);
        waitForMenu(device);
        MapNode node = LevelData2.soundBank.nodeAt(0, 0);
        LevelData2.primaryImages = node;
        node.activate();
        device.activity.changeStage(3);
        waitForMenu(device);
        return device;
    }

    /**
     * Taps the hero preparation's fight button and returns once the board has dropped in.
     */
    private static Device fight(Device device) {
        device.tap(52 + 377 / 2, 642 + 76 / 2);
        waitForLevel(device, 4);
        return device;
    }

    private static void waitForMenu(Device device) {
        device.waitMs(500);
        for (int i = 0; i < 20 && !device.scene().equals("GameMenuCanvas"); i++) {
            device.waitMs(250);
        }
        device.waitMs(500);
    }

    private static void waitForLevel(Device device, int level) {
        for (int i = 0; i < 60 && GameState.level != level; i++) {
            device.waitMs(250);
        }
        assertEquals(device.state(), level, GameState.level);
    }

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
    private static void playChain(Device device, int... colours) throws Exception {
        Map<Point2, SpriteController> cells = (Map<Point2, SpriteController>) field(device.activity.promptScene, "cells");
        List<SpriteController> chain = new ArrayList<>();
        for (int colour : colours) {
            for (SpriteController first : cells.values()) {
                if (chain.isEmpty() && first.getColor() == colour) {
                    extend(cells, chain, first, colour);
                }
            }
        }
        assertEquals(3, chain.size());
        device.press(chain.get(0).getX(), chain.get(0).getY());
        device.waitMs(66);
        for (int i = 1; i < chain.size(); i++) {
            device.move(chain.get(i).getX(), chain.get(i).getY());
            device.waitMs(66);
        }
        device.release();
        device.waitMs(33);
    }

    private static boolean extend(Map<Point2, SpriteController> cells, List<SpriteController> chain,
            SpriteController cell, int colour) {
        chain.add(cell);
        if (chain.size() == 3) {
            return true;
        }
        for (SpriteController next : cells.values()) {
            int dx = next.getX() - cell.getX();
            int dy = next.getY() - cell.getY();
            if (next.getColor() == colour && !chain.contains(next) && dx * dx + dy * dy <= 90 * 90
                    && extend(cells, chain, next, colour)) {
                return true;
            }
        }
        chain.remove(chain.size() - 1);
        return false;
    }

    private static boolean isGrey(Bitmap portrait) {
        int pixel = portrait.getPixel(portrait.getWidth() / 2, portrait.getHeight() / 2);
        return Math.abs((pixel & 0xff) - ((pixel >> 8) & 0xff)) < 8 && Math.abs((pixel & 0xff) - ((pixel >> 16) & 0xff)) < 8;
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * The "other" text of the saved row, read back from the game's database.
     */
    private static String savedText() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                BFFAActivity.instance.getDatabasePath("aabi_jlcs_adbfgame.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT other FROM aabi_jlcs_adbfgame WHERE _id = 1", null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        } finally {
            db.close();
        }
    }

    /**
     * The hero rows as saved: the first section of the saved text.
     */
    private static int[][] savedLayout() {
        String[] rows = savedText().split("=")[0].split(";");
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
