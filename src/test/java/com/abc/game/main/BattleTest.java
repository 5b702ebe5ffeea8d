/*
 * Plays real battles through Device, from the hero preparation's fight button, and checks the
 * rules the board and the turns keep. Most tests call toBattle, which seeds the game's random
 * numbers after the preparation, so the board and the enemy's moves repeat on every run. They then
 * find a suitable path with chain (a wrapper round Device.findChain) and drag it frame by frame.
 * Progress is tracked through the shared Tally.phase: 0 while the player may move, and 2 awaited
 * before results are read. Snapshots made with board and sprites let a test tell which cells
 * received new Sprite objects, by identity. Private game state such as cells, pendingActions and
 * chainCells is read by reflection through Device.field. A few tests call formulas directly
 * without a device.
 */
package com.abc.game.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bf.board.Monster;
import com.bf.board.Point2;
import com.bf.board.Sprite;
import com.bf.board.SpriteController;
import com.bf.board.Tally;
import com.bf.data.GameState;
import com.bf.effect.ParticleManager;
import com.bf.formula.LevelState;
import com.bf.formula.StatFormula;
import com.bf.formula.route.table.FormulaTable;
import com.bf.game.GameScreen;
import com.game.tool.LevelData2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;
import java.util.function.Predicate;

/**
 * The battle: starting a fight, dragging a chain, using a skill and the enemy's turn, all
 * through BFFAActivity from the hero preparation's fight button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class BattleTest {

    /**
     * The tap here is made by hand instead of Device.fight, so the test can see state 10 while
     * pieces are still dropping in.
     */
    @Test
    public void fightButtonDropsTheBoardInAndThePlayerMovesFirst() {
        Device device = Device.toPreparation(9);
        device.tap(240, 680);
        device.waitFor(() -> GameState.battleState == 10 && device.scene().equals("GameScreen"), 3000);
        assertTrue("pieces fall from above their cells", anyFalling(device.cells()));

        // State 4 with phase 0 is the point where the player may move.
        device.waitFor(() -> GameState.battleState == 4, 4000);
        TreeMap<Point2, SpriteController> cells = device.cells();
        // The board is 7 rows by 8 columns, so 56 cells, every one filled.
        assertEquals(56, cells.size());
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 8; col++) {
                SpriteController cell = cells.get(new Point2(row, col));
                // Every sprite has come to rest on its cell's y.
                assertEquals(cell.getY(), cell.getSprite().y);
            }
        }
        assertEquals(0, Tally.phase);
        // Hero 0 is the default pick; the battle copies its saved hp, energy and shield (columns
        // 1, 2, 3).
        int[] saved = LevelState.instance.getHeroStats()[0];
        assertEquals(saved[3], LevelData2.hero.shield);
        assertEquals(saved[1], LevelData2.hero.hp);
        assertEquals(saved[2], LevelData2.hero.energy);
        // The enemy's shield and hp together start at the table value for its level.
        assertEquals(FormulaTable.baseTotal[LevelData2.enemy.level],
                LevelData2.enemy.shield + LevelData2.enemy.hp);
        assertEquals(100, LevelData2.enemy.energy);
    }

    /**
     * A chain of the attack colour 1 replaces its sprites at once and sends particles. Then the
     * hero's attack (action 3) lowers the enemy's total, and the board settles again.
     */
    @Test
    public void aChainOfThreeClearsAndItsParticlesMakeTheHeroAttack() {
        Device device = toBattle();
        List<SpriteController> chain = chain(device.cells(), 3, 1, null);
        List<Sprite> before = sprites(chain);
        int enemy = LevelData2.enemy.shield + LevelData2.enemy.hp;

        device.drag(chain);
        assertTrue("particles fly off", particles() > 0);
        // Each cleared cell already holds a different Sprite object right after the drag, before
        // any refill animation ends.
        for (int i = 0; i < chain.size(); i++) {
            assertNotSame(before.get(i), chain.get(i).getSprite());
        }
        device.waitFor(() -> LevelData2.hero.action == 3, 3000);
        device.waitFor(() -> Tally.phase == 2, 4000);

        assertTrue(LevelData2.enemy.shield + LevelData2.enemy.hp < enemy);
        // 1.5 s lets the refilled pieces finish falling before their positions are checked.
        device.waitMs(1500);
        for (SpriteController cell : device.cells().values()) {
            assertEquals(cell.getY(), cell.getSprite().y);
        }
    }

    /**
     * The first skill deals five times hero stat 0 and takes its cost from the hero's starting 30
     * energy.
     */
    @Test
    public void aSkillSpendsMagicAndHitsTheEnemy() {
        Device device = toBattle();
        int enemy = LevelData2.enemy.shield + LevelData2.enemy.hp;
        int damage = StatFormula.instance.stats[0][0] * 5;
        if (LevelData2.advantage == 1) {
            // Compound assignment truncates back to int: 50 becomes 55, and 47 becomes 51 (51.7
            // cut off).
            damage *= 1.1;
        }

        // (96, 772) is the first skill button.
        device.tap(96, 772);
        assertEquals(4, LevelData2.hero.action);
        assertEquals(30 - FormulaTable.skillCosts[0][1], LevelData2.hero.energy);
        // The spent energy is written to the saved row (column 2) at once, not at the end of the
        // battle.
        assertEquals(LevelData2.hero.energy, LevelState.instance.getHeroStats()[0][2]);
        device.waitFor(() -> Tally.phase == 2, 4000);

        assertEquals(enemy - damage, LevelData2.enemy.shield + LevelData2.enemy.hp);
    }

    /**
     * Plays up to 8 non-attacking turns until the enemy has both attacked and planted a countdown
     * piece, then checks the damage, the particle lock and the countdown's sprite.
     */
    @Test
    public void theEnemyPlaysItsChainAttacksThroughDefenceAndPlantsACountdownPiece() {
        Device device = toBattle();
        GameScreen screen = (GameScreen) device.activity.gameScreen;
        boolean attacked = false;
        for (int turn = 0; turn < 8 && !(attacked && !pending(screen).isEmpty()); turn++) {
            device.drag(chain(device.cells(), 3, -1, null));
            device.waitFor(() -> Tally.phase == 2, 4000);
            // The snapshot is taken once the player's turn has resolved, so sprites that differ
            // afterwards were replaced by the enemy's own chain.
            TreeMap<Point2, Sprite> board = board(device.cells());
            int hero = LevelData2.hero.shield + LevelData2.hero.hp;
            device.waitFor(() -> Tally.phase == 0, 8000);
            int replaced = 0;
            for (Map.Entry<Point2, SpriteController> e : device.cells().entrySet()) {
                if (board.get(e.getKey()) != e.getValue().getSprite()) {
                    replaced++;
                }
            }
            assertTrue("the enemy cleared a chain of its own", replaced >= 3);
            // Only an enemy chain of the attack colour 1 deals damage; other colours still clear
            // pieces.
            if ((int) Device.field(screen, "pathColor") == 1) {
                int length = Device.field(screen, "lastChainLength");
                // Example: entry value 20, chain length 3, enemy level 2 gives 20 + 3 * 5 * 2 = 50
                // raw damage.
                int raw = LevelData2.enemy.entries[0][4] + length * 5 * LevelData2.enemy.level;
                // Hero stat 1 is the defence; with defence 20 the 50 raw becomes (50 - 20) / 2 =
                // 15.
                int damage = StatFormula.defendedDamage(raw, StatFormula.instance.stats[0][1]);
                assertTrue(damage > 0);
                if (LevelData2.advantage == 2) {
                    damage *= 1.1;
                }
                assertEquals(hero - damage, LevelData2.hero.shield + LevelData2.hero.hp);
                attacked = true;
            }
            device.waitMs(500);
        }
        assertTrue("the enemy attacked", attacked);
        // The lock starts with one permit, so one left after all the turns means no acquire stayed
        // unreleased.
        assertEquals("every acquire of the particles was paired with one release", 1,
                ((Semaphore) Device.field(ParticleManager.instance, "lock")).availablePermits());
        Sprite countdown = pending(screen).get(0);
        // The countdown piece's animation state matches the monster kind at the head of the path
        // for the enemy's level.
        assertEquals(FormulaTable.monsterKinds[FormulaTable.monsterPaths[LevelData2.enemy.level][0]],
                countdown.getAnimState());
        // The countdown sprite is linked back to its cell, and that cell currently shows it.
        assertSame(countdown, countdown.holder.getSprite());
    }

    // ---- battle rules ----

    @Test
    public void eachKindOfChainFillsItsOwnBar() {
        Device device = toBattle();
        Monster hero = LevelData2.hero;
        // A hero worn down by earlier fights.
        hero.shield = 10;
        hero.hp = 50;
        hero.energy = 0;
        // The expected gains use the starting values; since each chain touches only its own bar,
        // the later rows still start from these.
        int[][] expected = {
                {StatFormula.shieldGain(3, hero.maxShield, 0), 0, 0},
                {0, StatFormula.hpGain(3, hero.maxHp), 0},
                {0, 0, StatFormula.energyGain(hero.level, 3, 0)}};
        int[] colours = {0, 3, 2};
        for (int i = 0; i < colours.length; i++) {
            int[] before = {hero.shield, hero.hp, hero.energy};
            device.drag(chain(device.cells(), 3, colours[i], null));
            device.waitFor(() -> Tally.phase == 2, 4000);
            assertArrayEquals(expected[i], new int[]{hero.shield - before[0], hero.hp - before[1], hero.energy - before[2]});
            device.waitFor(() -> Tally.phase == 0, 10000);
        }
    }

    /**
     * Hero 2's passive must use hero 2's own level and skill grid entries, not hero 0's. When its
     * random draw fires, the passive sets energy to 50, capped at the maximum.
     */
    @Test
    public void heroTwosPassiveUsesItsOwnLevel() {
        Device device = Device.toPreparation(9);
        LevelState state = LevelState.instance;
        int[][] layout = state.getHeroStats();
        layout[2][0] = 1;
        state.saveHeroStats(layout);
        int[][] grid = state.getSkillLevels();
        // Only hero 2 has the skill at column 5 of the grid; hero 1's entry is cleared so it
        // cannot be the source.
        grid[1][5] = 0;
        grid[2][5] = 1;
        state.setSkillLevels(grid);
        device.changeStage(3);
        // After re-entering the preparation, this tap picks hero 2, as the check below confirms.
        device.tap(278, 569);
        device.waitMs(100);
        assertEquals(2, LevelData2.hero.heroIndex);
        device.fight();
        LevelData2.hero.energy = 0;
        // The chain is held without release so the seed can be set just before the release
        // consumes its draw.
        List<SpriteController> chain = chain(device.cells(), 3, -1, null);
        device.press(chain.get(0).getX(), chain.get(0).getY());
        device.waitMs(33);
        device.moveTo(chain.get(1));
        device.moveTo(chain.get(2));
        // The first draw after the seed is the passive's: one of the five that fire.
        long seed = 0;
        // Searches seeds from 0 upward for one whose first nextInt(100) is one of the listed
        // values.
        while (!List.of(1, 10, 30, 40, 80).contains(new Random(seed).nextInt(100))) {
            seed++;
        }
        Device.seed(seed);
        device.release();
        device.waitMs(33);
        assertEquals(Math.min(50, LevelData2.hero.maxEnergy), LevelData2.hero.energy);
    }

    /**
     * Holding a chain of two for 300 ms makes the first piece's glow angle grow; a chain this
     * short is not cleared.
     */
    @Test
    public void aShortChainSpinsTheGlowOfItsPieces() {
        Device device = toBattle();
        List<SpriteController> chain = chain(device.cells(), 2, -1, null);
        device.press(chain.get(0).getX(), chain.get(0).getY());
        device.waitMs(33);
        device.moveTo(chain.get(1));
        device.waitMs(300);
        assertTrue((int) Device.field(chain.get(0).getSprite(), "angle") > 0);
        device.release();
    }

    /**
     * A crit chance of 100 doubles the chain damage from 12 to 24; a chance of 0 leaves it.
     */
    @Test
    public void aCriticalHitDoublesTheChainsDamage() {
        int[] hero = StatFormula.instance.stats[0];
        int chance = hero[5];
        try {
            hero[5] = 100;
            assertEquals(24, StatFormula.instance.critDamage(2, 3, 0));
            hero[5] = 0;
            assertEquals(12, StatFormula.instance.critDamage(2, 3, 0));
        } finally {
            hero[5] = chance;
        }
    }

    /**
     * A skill fires only once learnt and with energy at least equal to its cost. Exactly the cost
     * is enough and leaves 0.
     */
    @Test
    public void aSkillNeedsALevelAndAtLeastItsCostInMagic() {
        Device device = toBattle();
        int cost = FormulaTable.skillCosts[0][1];
        // Hero 0 has not learnt the second skill.
        device.tap(240, 772);
        assertEquals(0, LevelData2.hero.action);
        assertEquals(30, LevelData2.hero.energy);

        LevelData2.hero.energy = cost - 1;
        // With one short of the cost the tap changes nothing: no action, no energy spent and the
        // turn does not advance.
        device.tap(96, 772);
        assertEquals(0, LevelData2.hero.action);
        assertEquals(cost - 1, LevelData2.hero.energy);
        assertEquals(0, Tally.phase);

        LevelData2.hero.energy = cost;
        device.tap(96, 772);
        assertEquals(4, LevelData2.hero.action);
        assertEquals(0, LevelData2.hero.energy);
    }

    /**
     * Damage is half of what exceeds defence and never negative: (100 - 40) / 2 = 30, and a
     * defence equal to or above the raw damage gives 0.
     */
    @Test
    public void enemyDamageIsHalfOfWhatGetsPastDefence() {
        assertEquals(30, StatFormula.defendedDamage(100, 40));
        assertEquals(0, StatFormula.defendedDamage(40, 40));
        assertEquals(0, StatFormula.defendedDamage(30, 50));
    }

    /**
     * Moving onto a neighbour of another colour or a far piece of the same colour adds nothing.
     * Going back one cell drops the last, and releasing a chain of two clears nothing.
     */
    @Test
    public void aChainTakesOnlyNearPiecesOfItsColourAndGoingBackTrims() {
        Device device = toBattle();
        TreeMap<Point2, SpriteController> cells = device.cells();
        // The predicate keeps only chains whose first cell has a neighbour of another colour, so
        // the rejected move can be tried.
        List<SpriteController> chain = chain(cells, 3, -1, path -> {
            for (SpriteController cell : cells.values()) {
                if (Device.near(path.get(0), cell) && cell.getColor() != path.get(0).getColor()) {
                    return true;
                }
            }
            return false;
        });
        SpriteController first = chain.get(0);
        SpriteController otherColour = null;
        SpriteController farSameColour = null;
        for (SpriteController cell : cells.values()) {
            if (Device.near(first, cell) && cell.getColor() != first.getColor()) {
                otherColour = cell;
            }
            if (!Device.near(first, cell) && cell.getColor() == first.getColor()) {
                farSameColour = cell;
            }
        }
        // The same list object is checked after each move below.
        LinkedList<Point2> links = Device.field(device.activity.gameScreen, "chainCells");
        List<Sprite> before = sprites(new ArrayList<>(cells.values()));

        device.press(first.getX(), first.getY());
        device.waitMs(33);
        device.moveTo(otherColour);
        device.moveTo(farSameColour);
        // Both moves were ignored, so only the pressed cell is linked.
        assertEquals(1, links.size());
        device.moveTo(chain.get(1));
        device.moveTo(chain.get(2));
        assertEquals(3, links.size());
        device.moveTo(chain.get(1));
        assertEquals(List.of(first.position, chain.get(1).position), links);
        // The trimmed cell's mode is back to 0, no longer marked as linked.
        assertEquals(0, chain.get(2).getMode());
        device.release();
        device.waitMs(33);

        // Same sprites in the same cells: nothing was cleared, and the turn stays with the player.
        assertEquals(before, sprites(new ArrayList<>(cells.values())));
        assertEquals(0, Tally.phase);
        assertEquals(0, first.getMode());
    }

    /**
     * Only a chain longer than five makes the last cell's neighbours flash; five exactly makes
     * none flash.
     */
    @Test
    public void onlyAChainOfMoreThanFiveBurstsTheLastCellsNeighbours() {
        Device device = toBattle();
        List<SpriteController> five = chain(device.cells(), 5, -1, null);
        device.drag(five);
        assertEquals(0, flashing(device, five));
        device.waitFor(() -> Tally.phase == 0, 10000);

        List<SpriteController> six = chain(device.cells(), 6, -1, null);
        device.drag(six);
        assertTrue(flashing(device, six) > 0);
    }

    @Test
    public void clearedColumnsCloseUpAndRefillFromAbove() {
        Device device = toBattle();
        TreeMap<Point2, SpriteController> cells = device.cells();
        // A chain that leaves a piece of its own column between two of its cells.
        List<SpriteController> chain = chain(cells, 4, -1, path -> {
            for (SpriteController a : path) {
                for (SpriteController b : path) {
                    if (a.position.col == b.position.col && b.position.row - a.position.row == 2
                            && !path.contains(cells.get(new Point2(a.position.row + 1, a.position.col)))) {
                        return true;
                    }
                }
            }
            return false;
        });
        TreeMap<Point2, Sprite> board = board(cells);
        List<Point2> cleared = new ArrayList<>();
        for (SpriteController cell : chain) {
            cleared.add(cell.position);
        }

        device.drag(chain);

        // Worked case: clearing rows 2 and 4 keeps old rows 0, 1, 3, 5 and 6, so fresh = 2, rows 0
        // and 1 get new pieces, and row 4 shows kept[2], the old row 3.
        for (int col = 0; col < 8; col++) {
            List<Sprite> kept = new ArrayList<>();
            for (int row = 0; row < 7; row++) {
                if (!cleared.contains(new Point2(row, col))) {
                    kept.add(board.get(new Point2(row, col)));
                }
            }
            int fresh = 7 - kept.size();
            for (int row = 0; row < 7; row++) {
                Sprite sprite = cells.get(new Point2(row, col)).getSprite();
                if (row < fresh) {
                    assertFalse("a new piece at " + row + "," + col, board.containsValue(sprite));
                    // Checked one frame after the drag, while new pieces are still above their
                    // cells.
                    assertTrue("it drops from above", sprite.y < cells.get(new Point2(row, col)).getY());
                } else {
                    assertSame("column " + col + " row " + row, kept.get(row - fresh), sprite);
                }
            }
        }
    }

    /**
     * A countdown piece left alone until it runs out (state 2, then 4) costs the hero the enemy's
     * second entry value, raised by a tenth on advantage 2. Its cell then gets a new sprite, and
     * it leaves the pending list.
     */
    @Test
    public void aCountdownPieceThatRunsOutHurtsTheHeroByItsSkillsValue() {
        Device device = toBattle();
        // The list is the game's own, so it fills and empties as the game plays on.
        List<Sprite> pending = pending((GameScreen) device.activity.gameScreen);
        for (int turn = 0; turn < 8 && pending.isEmpty(); turn++) {
            playTurn(device);
        }
        Sprite countdown = pending.get(0);
        for (int turn = 0; turn < 4 && countdown.getState() != 2; turn++) {
            // Chains avoid the countdown's cell so it is not cleared before it runs out.
            device.drag(chain(device.cells(), 3, -1, path -> !path.contains(countdown.holder)));
            device.waitFor(() -> countdown.getState() == 2 || Tally.phase == 0, 10000);
        }
        int hero = LevelData2.hero.shield + LevelData2.hero.hp;
        int damage = LevelData2.enemy.entries[1][4];
        if (LevelData2.advantage == 2) {
            damage *= 1.1;
        }

        device.waitFor(() -> countdown.getState() == 4, 3000);
        // Waiting for the particles to end means the damage they carry has landed.
        device.waitFor(() -> particles() == 0, 3000);

        assertEquals(hero - damage, LevelData2.hero.shield + LevelData2.hero.hp);
        assertNotSame(countdown, countdown.holder.getSprite());
        assertTrue(pending.isEmpty());
    }

    /**
     * Seed 1 gives a board where the countdown's cell can be reached by a chain of its colour.
     * Clearing the cell before it runs out removes it without it ever firing.
     */
    @Test
    public void aCountdownPieceClearedFirstNeverBursts() {
        Device device = toBattle(1);
        List<Sprite> pending = pending((GameScreen) device.activity.gameScreen);
        for (int turn = 0; turn < 8 && pending.isEmpty(); turn++) {
            playTurn(device);
        }
        Sprite countdown = pending.get(0);
        SpriteController cell = countdown.holder;

        List<SpriteController> chain;
        // Until a chain through the cell exists, the countdown must still be in state 1 and other
        // chains are played around it.
        while ((chain = Device.findChain(device.cells(), 3, cell.getColor(), path -> path.contains(cell))) == null) {
            assertEquals(1, countdown.getState());
            device.drag(chain(device.cells(), 3, -1, path -> !path.contains(cell)));
            device.waitFor(() -> Tally.phase == 0, 10000);
        }
        device.drag(chain);
        assertNotSame(countdown, cell.getSprite());
        for (int turn = 0; turn < 4; turn++) {
            playTurn(device);
        }
        assertFalse(pending.contains(countdown));
    }

    // ---- helpers ----

    private static Device toBattle() {
        // Seed 9 is the board most tests are written against.
        return toBattle(9);
    }

    private static Device toBattle(long seed) {
        Device device = Device.toPreparation(seed);
        device.fight();
        return device;
    }

    /**
     * One turn: a chain that does not attack, then the enemy's turn until the player may move.
     */
    private static void playTurn(Device device) {
        device.drag(chain(device.cells(), 3, -1, null));
        device.waitFor(() -> Tally.phase == 0, 10000);
    }

    /**
     * Device.findChain's chain, which the board must hold.
     */
    private static List<SpriteController> chain(TreeMap<Point2, SpriteController> cells, int length, int colour,
                                                Predicate<List<SpriteController>> test) {
        List<SpriteController> chain = Device.findChain(cells, length, colour, test);
        assertNotNull("no chain of " + length + " in colour " + colour, chain);
        return chain;
    }

    /**
     * Neighbours of the chain's last cell, outside the chain, that show the burst flash.
     */
    private static int flashing(Device device, List<SpriteController> chain) {
        int count = 0;
        for (SpriteController cell : device.cells().values()) {
            if (!chain.contains(cell) && Device.near(chain.get(chain.size() - 1), cell)
                    && (int) Device.field(cell, "effectState") != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * A sprite above its cell's y is still dropping in.
     */
    private static boolean anyFalling(TreeMap<Point2, SpriteController> cells) {
        for (SpriteController cell : cells.values()) {
            if (cell.getSprite().y < cell.getY()) {
                return true;
            }
        }
        return false;
    }

    private static List<Sprite> sprites(List<SpriteController> cells) {
        List<Sprite> list = new ArrayList<>();
        for (SpriteController cell : cells) {
            list.add(cell.getSprite());
        }
        return list;
    }

    /**
     * A copy of which sprite each cell held, so later reads can detect replacement by identity.
     */
    private static TreeMap<Point2, Sprite> board(TreeMap<Point2, SpriteController> cells) {
        TreeMap<Point2, Sprite> map = new TreeMap<>();
        for (Map.Entry<Point2, SpriteController> e : cells.entrySet()) {
            map.put(e.getKey(), e.getValue().getSprite());
        }
        return map;
    }

    /**
     * Acquire and release are paired in finally so the lock's single permit always comes back, as
     * the enemy test checks.
     */
    private static int particles() {
        try {
            return ParticleManager.instance.acquire().size();
        } finally {
            ParticleManager.instance.release();
        }
    }

    private static List<Sprite> pending(GameScreen screen) {
        return Device.field(screen, "pendingActions");
    }
}
