/*
 * Checks the upgrade screen (stage 4) by starting a new game at the title with a chosen amount of
 * spirit and then changing the stage. Taps, holds and drags at fixed screen points follow, and the
 * results are read back from the save text, LevelState and single pixels. Spirit is stored through
 * LevelState's gold, so setGold and getGold carry it. saved splits the save text into the sections
 * the assertions index. Purchases answer unpaid unless Billing.answerNextPaid is called just
 * before the buying tap.
 */
package com.abc.game.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.abc.service.Billing;
import com.bf.data.GameState;
import com.bf.formula.LevelState;
import com.bf.formula.StatFormula;
import com.bf.formula.route.table.FormulaTable;
import com.game.tool.GameText;
import com.jalnotia.bftool.res.Frames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The upgrade screen (stage 4): equipment wheel, talents, shop and back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class UpgradeTest {

    @Test
    public void dragPastAQuarterTurnShowsTheNextUnlockedHero() {
        Device device = open(0);
        // One pixel at (117, 67) stands for the hero shown.
        int hero0 = Frames.buffer.getPixel(117, 67);
        // drag always starts at x 240. A move to 200 (40 pixels) must spring back, while a move to
        // 90 (150 pixels) turns the wheel, so the threshold lies between the two.
        drag(device, 200);
        assertEquals("a short drag springs back", hero0, Frames.buffer.getPixel(117, 67));
        drag(device, 90);
        assertNotEquals(hero0, Frames.buffer.getPixel(117, 67));
        drag(device, 90);
        assertEquals("hero 1 turns on to hero 0, the only other unlocked one", hero0, Frames.buffer.getPixel(117, 67));
    }

    @Test
    public void holdingUpgradeLevelsThePickedItemAndSaves() {
        Device device = open(150);
        // stats[0][2] is read before the upgrade, so the check below only needs it to grow, not to
        // reach a fixed value.
        int defence = StatFormula.instance.stats[0][2];
        // Picks the second entry. After a 2 s hold it reads 1A0A instead of 0A0A, and 150 - 50 =
        // 100 spirit has been spent.
        device.tap(185, 130);
        holdUpgrade(device, 2000);
        String[] save = saved();
        assertEquals("0A0A,1A0A,0A0A,0A0A,", save[1].split(";")[0]);
        assertEquals("50", save[4]);
        assertTrue(StatFormula.instance.stats[0][2] > defence);
    }

    @Test
    public void upgradeWithoutSpiritSaysSoAndOpensTheShop() {
        Device device = open(0);
        // (270, 640) is the upgrade button, the same point holdUpgrade presses.
        device.tap(270, 640);
        device.waitMs(300);
        assertEquals("\u5f53\u524d\u7075\u6c14\u4e0d\u8db3!", ShadowToast.getTextOfLatestToast());
        // shows checks one pixel: screen (80, 140) against (30, 30) of frame 263, placed at (50,
        // 110).
        assertTrue(shows(263, 50, 110));
    }

    @Test
    public void spiritShortOfTheCostAllGoesIntoProgress() {
        // With 5 spirit, all of it goes into the first entry without a level change: 0A0A becomes
        // 0A5A and spirit drops to 0.
        Device device = open(5);
        holdUpgrade(device, 500);
        String[] save = saved();
        assertEquals("0A5A,0A0A,0A0A,0A0A,", save[1].split(";")[0]);
        assertEquals("0", save[4]);
    }

    @Test
    public void itemAtLevelTenTakesNoSpirit() {
        Device device = title(1000);
        int[][][] entries = LevelState.instance.getEntries();
        // Entry [0][0] is set to level 10 with 5995 in its second field. After the hold, neither
        // the 1000 spirit nor the level may change.
        entries[0][0][0] = 10;
        entries[0][0][1] = 5995;
        LevelState.instance.setEntries(entries);
        // The stage changes only after the entries are written back, so the screen opens on the
        // edited state.
        device.changeStage(4);
        holdUpgrade(device, 500);
        assertEquals(1000, LevelState.instance.getGold());
        assertEquals(10, LevelState.instance.getEntries()[0][0][0]);
    }

    @Test
    public void itemAtLevelSixUpgradesToSeven() {
        Device device = title(1000);
        int[][][] entries = LevelState.instance.getEntries();
        entries[0][0][0] = 6;
        // The second field sits one below FormulaTable.levelCost[6], so the 300 ms hold with 1000
        // spirit must end at level 7.
        entries[0][0][1] = FormulaTable.levelCost[6] - 1;
        LevelState.instance.setEntries(entries);
        device.changeStage(4);
        holdUpgrade(device, 300);
        assertEquals(7, LevelState.instance.getEntries()[0][0][0]);
    }

    @Test
    public void assigningATalentPointUnlocksTheLinkedSpotsAndSaves() {
        Device device = title(0);
        int[][] layout = LevelState.instance.getHeroStats();
        // Index 4 of row 1 of the hero stats is set to 2 before the screen opens. Both assertions
        // below read split(";")[1], the part for that same row 1.
        layout[1][4] = 2;
        LevelState.instance.saveHeroStats(layout);
        device.changeStage(4);
        device.tap(240, 760);
        device.tap(420, 50);
        device.waitMs(600);
        device.tap(256, 144);
        device.tap(70, 630);
        String[] save = saved();
        assertEquals("1,80,84,30,1,0,0,", save[0].split(";")[1]);
        assertEquals("1,2,-1,0,0,-1,-1,-1,-1,", save[6].split(";")[1]);
    }

    @Test
    public void talentResetCostsTenThousandAndStoresTheRefund() {
        Device device = resetTalents(12000);
        String[] save = saved();
        // 12000 minus the 10000 reset cost leaves "2000". The first parts of sections 0 and 6 hold
        // the values after the reset.
        assertEquals("2000", save[4]);
        assertEquals("1,100,30,63,2,0,0,", save[0].split(";")[0]);
        assertEquals("0,-1,-1,-1,-1,-1,-1,-1,-1,", save[6].split(";")[0]);
    }

    @Test
    public void talentResetWithoutEnoughSpiritOpensTheShop() {
        // 9999 is one short of the 10000 the reset takes. Spirit stays 9999, skill level [0][1]
        // stays 1, and the shop shows frame 263.
        Device device = resetTalents(9999);
        device.waitMs(300);
        assertEquals(GameText.spiritCostText, ShadowToast.getTextOfLatestToast());
        assertEquals(9999, LevelState.instance.getGold());
        assertEquals(1, LevelState.instance.getSkillLevels()[0][1]);
        assertTrue(shows(263, 50, 110));
    }

    @Test
    public void paidPurchaseOnTheLastPageAddsItsSpirit() {
        Device device = open(0);
        // (390, 760) opens the shop. Three taps on the right arrow at (450, 350) must end on frame
        // 271, even if the last tap goes past the final page.
        device.tap(390, 760);
        device.tap(450, 350);
        device.tap(450, 350);
        device.tap(450, 350);
        assertTrue("the arrows stop at page 3", shows(271, 50, 110));
        // Only the very next purchase answers paid, so this must come right before the buying tap.
        Billing.answerNextPaid();
        device.tap(370, 480);
        // purchasing must already be cleared when the tap returns, with no wait in between.
        assertFalse(device.activity.purchasing);
        assertEquals("\u6210\u679c\u805a\u7075" + 25000 + "\u679a", ShadowToast.getTextOfLatestToast());
        // Starting from 0 spirit, section 4 of the save holds exactly the item's 25000.
        assertEquals("25000", saved()[4]);
        // One tap on the left arrow at (30, 350) leaves the last page and shows frame 267.
        device.tap(30, 350);
        assertTrue(shows(267, 50, 110));
    }

    @Test
    public void unpaidPurchaseGivesNothing() {
        Device device = open(0);
        device.tap(390, 760);
        // With Billing unanswered, this purchase gives no toast and spirit stays 0.
        device.tap(150, 200);
        assertFalse(device.activity.purchasing);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(0, LevelState.instance.getGold());
    }

    @Test
    public void shopIgnoresTapsWhilePurchasing() {
        Device device = open(0);
        device.tap(390, 760);
        // Sets purchasing directly, so the arrow tap arrives while a purchase is pending. The shop
        // must stay on frame 263.
        device.activity.purchasing = true;
        device.tap(450, 350);
        assertTrue(shows(263, 50, 110));
    }

    @Test
    public void backReturnsToTheChapterMapItWasOpenedFrom() {
        Device device = title(0);
        // From the title, a centre tap and eight more at 500 ms spacing reach the screen whose
        // corner (440, 60) opens stage 4. Back at (40, 50) must then land on stage 1, not 0.
        device.tap(240, 400);
        device.waitMs(2000);
        for (int i = 0; i < 8; i++) {
            device.tap(240, 400);
            device.waitMs(500);
        }
        device.waitMs(1000);
        device.tap(440, 60);
        device.waitForMenu();
        assertEquals(4, GameState.stage);
        device.tap(40, 50);
        device.waitForMenu();
        assertEquals(1, GameState.stage);
    }

    /**
     * Tests that have to edit LevelState before the screen opens call title and changeStage
     * themselves instead.
     */
    private static Device open(int spirit) {
        Device device = title(spirit);
        device.changeStage(4);
        return device;
    }

    /**
     * Starts a new game at the title with the given spirit.
     */
    private static Device title(int spirit) {
        // This class has no @Before, so title resets the static stage and save state itself.
        // Spirit is set only after toTitle has started the game.
        GameState.stage = 0;
        LevelState.instance = new LevelState();
        Device device = Device.toTitle(false);
        LevelState.instance.setGold(spirit);
        return device;
    }

    /**
     * Holds the upgrade button for the given time, then lifts.
     */
    private static void holdUpgrade(Device device, long ms) {
        // Press and release are separate calls, so the hold time is the wait between them. The
        // last 100 ms lets the release take effect before the caller reads state.
        device.press(270, 640);
        device.waitMs(ms);
        device.release();
        device.waitMs(100);
    }

    /**
     * Opens the upgrade screen with the given spirit and taps the talent page's reset button.
     */
    private static Device resetTalents(int spirit) {
        Device device = open(spirit);
        device.tap(240, 760);
        device.tap(385, 487);
        return device;
    }

    /**
     * Moves only horizontally at y 400. The 1500 ms wait lets the wheel finish turning or
     * springing back before pixels are read.
     */
    private static void drag(Device device, int toX) {
        device.press(240, 400);
        device.waitMs(100);
        device.move(toX, 400);
        device.waitMs(100);
        device.release();
        device.waitMs(1500);
    }

    private static boolean shows(int frame, int x, int y) {
        // Checks one pixel, not the whole image: screen (x + 30, y + 30) against (30, 30) of the
        // frame. Two frames that share that colour cannot be told apart.
        return Frames.buffer.getPixel(x + 30, y + 30) == Frames.get(frame).getPixel(30, 30);
    }

    /**
     * The saved progress text, split into its sections (0 layout, 1 items, 4 spirit, 6 talents).
     */
    private static String[] saved() {
        // The -1 limit keeps trailing empty sections, so indexes such as 4 and 6 stay in place.
        return Device.savedText().split("=", -1);
    }
}
