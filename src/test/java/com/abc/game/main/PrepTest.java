/*
 * Each test but one reaches hero preparation, stage 3, through toPreparation, which edits
 * LevelState.instance before the route is built and then taps the hero's node. The tests then tap
 * the preparation screen and check LevelData2.hero, the gold and the state read back by
 * Device.savedState. fresh clears the save and LevelData2.hero, so that no hero from an earlier
 * test is reused. device is set by each test's setup and is used by both the tests and the helper.
 */
package com.abc.game.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.bf.data.GameState;
import com.bf.formula.LevelState;
import com.bf.formula.route.table.FormulaTable;
import com.bf.hint.MapNode;
import com.game.tool.LevelData2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Hero preparation (stage 3), reached from the first battle node of chapter 1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class PrepTest {
    private Device device;

    @Before
    public void fresh() {
        LevelState.instance = new LevelState();
        LevelData2.hero = null;
    }

    @Test
    public void tapOnAnotherUnlockedHerosColumnSelectsIt() {
        toPreparation(0, 0);
        // Hero 0 is selected on arrival.
        assertEquals(0, LevelData2.hero.heroIndex);
        // Hero 2 is still locked: its column does not react.
        device.tap(278, 569);
        device.waitMs(100);
        assertEquals(0, LevelData2.hero.heroIndex);
        // Hero 1's column at x 179 is unlocked, so a tap there selects it.
        device.tap(179, 569);
        device.waitMs(100);
        assertEquals(1, LevelData2.hero.heroIndex);
    }

    @Test
    public void restoreSpendsSpiritRefillsArmourAndLifeAndSaves() {
        toPreparation(1000, 5);
        // Restore at (78, 755): the existing rule gives 90 for the hero here, so 1000 spirit
        // becomes 910, which fits level 1 × 10 + 80.
        device.tap(78, 755);
        device.waitMs(100);
        // The cost is the hero's level times 10 plus 80.
        assertEquals(910, LevelState.instance.getGold());
        assertEquals(LevelData2.hero.maxHp, LevelData2.hero.hp);
        assertEquals(LevelData2.hero.maxShield, LevelData2.hero.shield);
        // Index 1 of hero 0's saved stats must hold the refilled maxHp, and index 3 the refilled
        // maxShield.
        LevelState saved = Device.savedState();
        assertEquals(910, saved.getGold());
        assertEquals(LevelData2.hero.maxHp, saved.getHeroStats()[0][1]);
        assertEquals(LevelData2.hero.maxShield, saved.getHeroStats()[0][3]);
    }

    @Test
    public void restoreWithoutEnoughSpiritChangesNothing() {
        // 89 is one short of the 90 cost, so the tap changes neither the gold nor the life of 5.
        toPreparation(89, 5);
        device.tap(78, 755);
        device.waitMs(100);
        assertEquals(89, LevelState.instance.getGold());
        assertEquals(5, LevelData2.hero.hp);
    }

    @Test
    public void fightButtonStartsTheBattle() {
        toPreparation(0, 0);
        device.tap(240, 680);
        // Waits up to 4 s for GameScreen. The assert fails if that scene never came.
        device.waitUntil(() -> device.scene().equals("GameScreen"), 4000);
        assertEquals("GameScreen", device.scene());
    }

    @Test
    public void aNodeWithNoSlotYetFallsBackToItsFirstStage() {
        // The stage is set up by hand instead: chapter 0's route is opened, and its first node,
        // whose params[1] is still 0, is made the target before stage 3 is built. The enemy's
        // level must then come from the first entry of FormulaTable.routeTable.
        device = Device.toTitle(false);
        LevelData2.stage = 0;
        device.changeStage(2);
        MapNode node = LevelData2.route.nodeAt(0, 0);
        assertEquals(0, node.params[1]);
        LevelData2.primaryImages = node;
        device.changeStage(3);
        assertEquals(FormulaTable.routeTable[0][0][0][0], LevelData2.enemy.level);
        assertNotNull(LevelData2.enemy.entries);
    }

    @Test
    public void cornerButtonsGoToTheRouteAndTheUpgradeScreen() {
        toPreparation(0, 0);
        // The top-right button opens stage 4 with home 3. changeStage(3) returns to preparation so
        // that the top-left button (47, 42) can be tried, and it goes to the route, stage 2.
        device.tap(431, 45);
        device.waitUntil(() -> GameState.stage == 4, 2000);
        assertEquals(3, GameState.home);
        device.changeStage(3);
        device.tap(47, 42);
        device.waitUntil(() -> GameState.stage == 2, 2000);
        assertEquals(2, GameState.stage);
    }

    /**
     * Starts the game, gives the player spirit (and, when life is above 0, sets hero 0's armour
     * and life to it), opens chapter 1 with the hero on its first battle node and taps that node.
     */
    private void toPreparation(int spirit, int life) {
        device = Device.toTitle(false);
        LevelState state = LevelState.instance;
        // Setting cellCounts[0] to 1 marks chapter 0's intro as seen, as the route test shows, so
        // that no dialog is shown before the node tap.
        state.cellCounts[0] = 1;
        state.setGold(spirit);
        // A life of 0 leaves the hero's stats as they are.
        if (life > 0) {
            int[][] layout = state.getHeroStats();
            layout[0][1] = life;
            layout[0][3] = life;
            state.saveHeroStats(layout);
        }
        // The hero stands on row 0, column 0 of chapter 0, the battle node drawn at (99, 670).
        state.tileStates[0][0] = 0;
        state.tileStates[0][1] = 0;
        LevelData2.stage = 0;
        device.changeStage(2);
        device.tap(99, 670);
        device.waitForMenu();
        assertEquals(3, GameState.stage);
    }
}
