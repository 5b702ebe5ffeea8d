/*
 * Every test but the first opens a chapter route through enterChapter. That helper edits
 * LevelState.instance the way won battles and the chapter map would, and builds stage 2. The tests
 * then tap screen positions and wait on LevelData2.standingNode, GameState.stage, the gold or the
 * saved state. node reads the live LevelData2.route, so it always refers to the chapter last
 * selected. savedNode and overlay read the save and the route scene's private state for checks the
 * screen does not expose.
 */
package com.abc.game.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.bf.data.GameState;
import com.bf.formula.LevelState;
import com.bf.formula.StatFormula;
import com.bf.hint.MapNode;
import com.game.tool.LevelData2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The chapter route (stage 2): entering a chapter, walking, arriving at each node type, dialogs
 * and the corner buttons.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class RouteTest {
    private Device device;

    @Before
    public void fresh() {
        // A fresh process: no save, no hero preparation has run yet.
        LevelState.instance = new LevelState();
        LevelData2.hero = null;
    }

    @Test
    public void pickingAChapterOpensItsRouteAndItsIntroDialogIsRememberedOnceSeen() {
        device = Device.toTitle(false);
        // Up to three taps on the title, because the first may only skip the intro blink, until
        // the chapter map, stage 1, is up.
        for (int i = 0; i < 3 && GameState.stage == 0; i++) {
            device.tap(240, 400);
            device.waitMs(1500);
        }
        assertEquals(1, GameState.stage);
        // A fresh save shows the story slider on the map, and these eight taps page through it.
        for (int i = 0; i < 8; i++) {
            device.tap(240, 400);
            device.waitMs(300);
        }
        // The first tap on chapter 0 at (221, 506) selects it, and the second opens it.
        device.tap(221, 506);
        device.waitMs(300);
        device.tap(221, 506);
        device.waitUntil(() -> GameState.stage == 2, 3000);
        assertEquals(0, LevelData2.stage);
        // The default route: only its first node is open.
        assertEquals(1, node(0, 0).state);
        assertEquals(0, node(0, 1).state);
        // The intro dialog has not been seen yet. Taps page through it until cellCounts[0] becomes
        // 1, and the save must hold that.
        assertEquals(0, LevelState.instance.cellCounts[0]);
        for (int i = 0; i < 12 && LevelState.instance.cellCounts[0] == 0; i++) {
            device.tap(240, 400);
            device.waitMs(300);
        }
        assertEquals(1, Device.savedState().cellCounts[0]);
    }

    @Test
    public void tappingANodeTowardTheStartWalksBackAlongThePathToIt() {
        enterChapter(0, 0, 2, 0, 0, 0, 1);
        // (99, 670) is node (0, 0), two nodes back from where the hero stands at (0, 2).
        device.tap(99, 670);
        device.waitMs(1000);
        // On the way: the start is the target, the hero has not reached it yet.
        assertSame(node(0, 0), LevelData2.primaryImages);
        assertSame(node(0, 2), LevelData2.standingNode);
        waitToStandOn(0, 0, 6000);
        assertSame(node(0, 0), LevelData2.standingNode);
        assertEquals(2, GameState.stage);
    }

    @Test
    public void tappingTheBattleNodeTheHeroStandsOnOpensHeroPreparation() {
        enterChapter(0, 0, 0);
        device.tap(99, 670);
        device.waitUntil(() -> GameState.stage == 3, 2000);
        assertEquals(3, GameState.stage);
        // Opening preparation from the node writes 2 to that node's params[1] in the saved route
        // of chapter 0.
        assertEquals(2, savedNode(0, 0, 0)[1]);
    }

    @Test
    public void tappingEmptySpaceWhileWalkingFliesStraightToTheTarget() {
        enterChapter(0, 0, 2, 0, 0, 0, 1);
        device.tap(99, 670);
        // A tap on empty space comes right after the tap on node (0, 0).
        device.tap(440, 780);
        // The walk takes about four seconds; the flight far less.
        device.waitUntil(() -> GameState.stage == 3, 2000);
        assertEquals(3, GameState.stage);
    }

    @Test
    public void rewardNodesGiveTheirRewardOnceAndSaveIt() {
        enterChapter(0, 0, 1, 0, 0, 0, 1);
        // (210, 440) is the reward node (0, 2), which gives 300 spirit. The hero then goes back to
        // (0, 1) at (284, 583) and returns, and the second arrival leaves the gold at 300.
        device.tap(210, 440);
        waitToStandOn(0, 2, 4000);
        assertEquals(300, Device.savedState().getGold());
        device.tap(240, 400);
        device.waitMs(100);
        device.tap(284, 583);
        waitToStandOn(0, 1, 4000);
        device.tap(210, 440);
        waitToStandOn(0, 2, 4000);
        assertEquals(300, LevelState.instance.getGold());
    }

    @Test
    public void talentNodeGivesHeroZeroAPointAfterARestart() {
        // Chapter 1: the talent node (2,1) lies behind the portal pair (1,1) -> (2,0).
        enterChapter(1, 2, 0, 0, 0, 0, 1, 0, 2, 0, 3, 1, 0);
        // (38, 259) is the talent node. Index 4 of hero 0's saved stats holds the point.
        device.tap(38, 259);
        waitToStandOn(2, 1, 4000);
        assertEquals(1, Device.savedState().getHeroStats()[0][4]);
    }

    @Test
    public void restoreNodeRefillsArmourAndLifeOfTheHero() {
        enterChapter(0, 1, 0, 0, 0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 1, 0);
        // Life and armour are set to 1 first. The restore node (1, 1) then sets life (index 1) to
        // stats[0][3] and armour (index 3) to stats[0][2] of StatFormula.
        int[][] layout = LevelState.instance.getHeroStats();
        layout[0][1] = 1;
        layout[0][3] = 1;
        LevelState.instance.saveHeroStats(layout);
        device.tap(391, 456);
        waitToStandOn(1, 1, 4000);
        int[] hero = Device.savedState().getHeroStats()[0];
        assertEquals(StatFormula.instance.stats[0][3], hero[1]);
        assertEquals(StatFormula.instance.stats[0][2], hero[3]);
    }

    @Test
    public void paidGateAsksForSpiritAndSaysSoWhenThereIsNotEnough() {
        enterChapter(4, 0, 0, 0, 0);
        // The gate at (46, 625) is node (0, 1), and it costs 5000. With 4000, confirming at (107,
        // 385) charges nothing and shows overlay 6. With 6000, the other button (373, 385)
        // cancels, closing the overlay with no charge and no move.
        LevelState.instance.setGold(4000);
        device.tap(46, 625);
        device.tap(107, 385);
        device.waitMs(500);
        assertEquals(4000, LevelState.instance.getGold());
        assertEquals(6, overlay());
        device.tap(240, 600);
        device.waitMs(100);
        LevelState.instance.setGold(6000);
        device.tap(46, 625);
        assertEquals(2, overlay());
        device.tap(373, 385);
        device.waitMs(500);
        assertEquals(0, overlay());
        assertEquals(6000, LevelState.instance.getGold());
        assertSame(node(0, 0), LevelData2.standingNode);
    }

    @Test
    public void paidGateOnceBoughtOpensTheWayAndThenWalksFree() {
        enterChapter(4, 0, 0, 0, 0);
        LevelState.instance.setGold(6000);
        device.tap(46, 625);
        device.tap(107, 385);
        waitToStandOn(0, 1, 4000);
        // 6000 − 1000 shows the 5000 that was paid, and buying the gate also opens node (0, 2).
        // Walking back to (0, 0) and through again shows no overlay and costs nothing.
        assertEquals(1000, Device.savedState().getGold());
        assertEquals(1, node(0, 2).state);
        device.tap(235, 685);
        waitToStandOn(0, 0, 4000);
        device.tap(46, 625);
        assertEquals(0, overlay());
        waitToStandOn(0, 1, 4000);
        assertEquals(1000, LevelState.instance.getGold());
    }

    @Test
    public void switchesOpenTheBossAndTheBridge() {
        // Chapter 4: the altar (1,2) arms the boss (0,7).
        enterChapter(4, 1, 1, 0, 0, 0, 1, 0, 2, 0, 3, 1, 1, 0, 4, 0, 5, 0, 6);
        device.tap(264, 162);
        device.waitMs(300);
        assertSame(node(1, 1), LevelData2.standingNode);
        assertEquals(4, node(0, 7).state);
        device.tap(368, 651);
        waitToStandOn(1, 2, 4000);
        assertEquals(1, node(0, 7).state);
        // Chapter 3: the key (1,2) lowers the bridge (0,8).
        device.activity.changeStage(1);
        device.waitMs(1000);
        enterChapterNow(3, 1, 1, 0, 0, 0, 1, 0, 2, 0, 3, 1, 1, 0, 4, 0, 5, 0, 6, 0, 7);
        device.tap(429, 599);
        waitToStandOn(1, 2, 4000);
        assertEquals(1, node(0, 8).params[1]);
        // What lies beyond the bridge is open, and the hero walks on over it: back through the
        // portal (1,0) -> (0,3), then on to (0,9).
        assertEquals(3, savedNode(3, 0, 9)[0]);
        device.tap(228, 431);
        waitToStandOn(1, 0, 4000);
        device.tap(228, 431);
        waitToStandOn(0, 3, 2000);
        device.tap(121, 186);
        waitToStandOn(0, 9, 10000);
        assertSame(node(0, 9), LevelData2.standingNode);
    }

    @Test
    public void portalFliesToItsPair() {
        // A tap at (206, 447) walks to the portal (0, 3), and a second tap there flies to its pair
        // (1, 0).
        enterChapter(4, 0, 2, 0, 0, 0, 1, 0, 2);
        device.tap(206, 447);
        waitToStandOn(0, 3, 4000);
        device.tap(206, 447);
        waitToStandOn(1, 0, 2000);
        assertSame(node(1, 0), LevelData2.standingNode);
    }

    @Test
    public void exitOpensTheNextChapterAndReturnsToTheChapterMap() {
        enterChapter(0, 0, 5, 0, 0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5);
        assertEquals(1, LevelState.instance.getStepCount());
        // (382, 88) first walks the hero to the exit node (0, 6), and the second tap there leaves
        // for the chapter map. The step count is 1 before and 1 in the save after.
        device.tap(382, 88);
        waitToStandOn(0, 6, 5000);
        device.tap(382, 88);
        device.waitUntil(() -> GameState.stage == 1, 2000);
        assertEquals(1, GameState.stage);
        assertEquals(1, Device.savedState().getStepCount());
    }

    @Test
    public void cornerButtonsGoToTheChapterMapAndTheUpgradeScreen() {
        // A row of -1 starts the hero at the chapter's start.
        enterChapter(0, -1, 0);
        device.tap(431, 45);
        device.waitUntil(() -> GameState.stage == 4, 2000);
        // home 2 records that the upgrade screen was opened from the route.
        assertEquals(2, GameState.home);
        device.changeStage(2);
        device.tap(50, 42);
        device.waitUntil(() -> GameState.stage == 1, 2000);
        assertEquals(1, GameState.stage);
    }

    /**
     * Starts the game to the title, records the won nodes (row, column pairs) as a won battle
     * does, puts the hero on (standRow, standColumn) (-1: at the chapter's start) and opens the
     * chapter as the chapter map does.
     */
    private void enterChapter(int chapter, int standRow, int standColumn, int... won) {
        device = Device.toTitle(false);
        enterChapterNow(chapter, standRow, standColumn, won);
    }

    private void enterChapterNow(int chapter, int standRow, int standColumn, int... won) {
        LevelState state = LevelState.instance;
        // Setting cellCounts[0] to 1 keeps the intro dialog away. selectCell(chapter) replaces
        // LevelData2.route with that chapter's route, which node reads next.
        state.cellCounts[0] = 1;
        state.selectCell(chapter);
        // Each (row, column) pair becomes the target and refresh records it as won. For example,
        // won = 0, 0, 0, 1 marks (0, 0) and then (0, 1); an odd-length array throws on the last
        // pair.
        for (int i = 0; i < won.length; i += 2) {
            LevelData2.primaryImages = node(won[i], won[i + 1]);
            state.refresh();
        }
        // tileStates[chapter] holds the standing row and column, and changeStage(2) builds the
        // route from them.
        state.tileStates[chapter][0] = standRow;
        state.tileStates[chapter][1] = standColumn;
        LevelData2.stage = chapter;
        device.changeStage(2);
    }

    private static MapNode node(int row, int column) {
        return LevelData2.route.nodeAt(row, column);
    }

    /**
     * Lets the hero walk for at most maxMs, until it stands on the node at (row, column).
     */
    private void waitToStandOn(int row, int column, long maxMs) {
        // Compares identity with ==, which works because node returns objects from the live route.
        device.waitUntil(() -> LevelData2.standingNode == node(row, column), maxMs);
    }

    /** The overlay the route shows (LevelScene.state: 0 none, 2 confirm, 6 not enough spirit). */
    private int overlay() {
        // Reads private fields by reflection: the activity's current canvas, its currentScene
        // field, and that scene's state.
        return Device.field(Device.field(device.activity.current, "currentScene"), "state");
    }

    /** A node's params as the saved route of the chapter holds them. */
    private static int[] savedNode(int chapter, int row, int column) {
        // selectCell on the saved state replaces LevelData2.route with the saved chapter's route.
        // The live route is kept before that call and put back after params is read from the saved
        // one.
        LevelState saved = Device.savedState();
        com.bf.route.RouteFinder live = LevelData2.route;
        saved.selectCell(chapter);
        int[] params = node(row, column).params;
        LevelData2.route = live;
        return params;
    }
}
