/*
 * Runs a battle on an 8-column hex board. A drag links same-coloured neighbouring cells, and a
 * chain of three or more is cleared and its columns refilled. The chain also sends a particle
 * whose arrival damages the other side or refills shield, hp or energy. GameState.battleState
 * picks the screen (10 drop-in, 4 battle, 9 pause, 6 win, 7 loss) and Tally.phase the turn. On the
 * enemy turn, postUpdate searches a random path and advanceEnemyAttacks replays it cell by cell,
 * handing over through aiStage. load builds the board through enterLevel, unload releases it, and
 * hero stats are saved through LevelState.
 */
package com.bf.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;

import com.abc.game.main.BFFAActivity;
import com.abc.game.main.SceneView;
import com.jalnotia.bftool.AppUtil;
import com.jalnotia.bftool.util.Collision;
import com.jalnotia.bftool.draw.ImageDrawer;
import com.jalnotia.bftool.res.Frames;
import com.bf.board.EventTimer;
import com.bf.board.LineEffect;
import com.bf.board.Point2;
import com.bf.board.PointComparator;
import com.bf.board.Sprite;
import com.bf.board.SpriteController;
import com.bf.board.Tally;
import com.bf.effect.Particle;
import com.bf.effect.ParticleManager;
import com.bf.formula.LevelState;
import com.bf.formula.StatFormula;
import com.bf.formula.route.table.FormulaTable;
import com.bf.sound.SoundId;
import com.bf.sound.SoundPlayer;
import com.bf.data.GameState;
import com.bf.data.ScreenConfig;
import com.game.tool.HMMath;
import com.game.tool.LevelData;
import com.game.tool.LevelData2;
import com.game.tool.ShareCtrl;
import com.bf.tool.input.TouchButtons;
import com.joniy.core.Director;
import com.joniy.texture.TextureManager;
import com.joniy.node.ColorLayer;
import com.joniy.sprite.BadgeEffect;
import com.joniy.sprite.ImageSprite;
import com.joniy.util.Colors;
import com.joniy.types.Position;
import com.joniy.util.Size;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Battle screen for the chain-matching fight: an 8-column hex board with the hero against an
 * enemy, followed by the win, loss and pause screens. GameState.battleState selects the screen state and
 * Tally.phase the turn phase.
 */
public final class GameScreen extends SceneView {
    public final String canvasTag = "GameCanvas";
    /**
     * Frame ids loaded in load() and unloaded in unload().
     */
    private int[] bonusItemIds = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 13, 16, 17, 18, 19, 20, 21, 22, 23, 24, 26, 27,
            28, 29, 39, 40, 44, 46, 135, 136, 137, 138, 139, 140, 141, 142, 143, 144, 145, 146, 147, 148, 149, 150, 151,
            152, 153, 154, 155, 156, 170, 194, 197, 198, 199, 203, 209, 204, 210, 211, 218, 219, 261};
    /**
     * A single-entry id list that load() copies into preloadIdsExtra, so Frames.load and
     * Frames.unload each receive it as their second list.
     */
    private int[] extraItemIds = new int[1];
    /**
     * Board keys that floodCells has already entered in the current search. postUpdate() clears it
     * before each new start cell, so within one search a cell is expanded at most once.
     */
    private ArrayList visitedCells = new ArrayList();
    /**
     * Scratch copy of cells used only during postUpdate(), and always cleared afterwards.
     */
    TreeMap cellsCopy = new TreeMap();
    /**
     * The enemy's path. canChainTo and floodCells fill it, and postUpdate() sorts and trims it to
     * a reachable sequence. advanceEnemyAttacks() then takes it from the front, one cell per 100
     * ms replay step, until it is empty.
     */
    ArrayList pathCells = new ArrayList(1);
    /**
     * Scratch list in postUpdate(). In sorted order, it collects each path cell that lies within
     * 90 px of the cell kept just before it, and is emptied again once copied back into pathCells.
     */
    ArrayList selectedCells = new ArrayList(1);
    /**
     * Column of the hero's skillLevels row for skill slots 0, 1 and 2. handleInput's slot switch
     * picks the same columns 1, 4 and 8 for its level check, and applySkill() reads the level
     * through this table.
     */
    private int[] modeSlots = new int[]{1, 4, 8};
    /**
     * Countdown for restoring saved shield and hp, set by hero 3's third skill. -1 means nothing is
     * pending.
     */
    private int restoreCountdown = -1;
    /**
     * Keys of cells taken off the board this turn, added by commitChain and by ready sprites in
     * phase 2. refillCells reads the list and replaces it with one lowest cleared cell per column,
     * and the draw code then empties it.
     */
    private ArrayList clearedCells = new ArrayList();
    /**
     * Win-screen stage from 0 to 4. resetRound() sets 0, the draw steps it up, and
     * advanceBounce(false) sets 4 once every bounce table has settled. handleInput acts on a win
     * tap only at stage 4.
     */
    private int winStage = 4;
    /**
     * Width and height of the two scaled flash frames in win stage 1. They are stepped every 50 ms
     * and centred on (219, 332).
     */
    private int[][] flashSizes = new int[][]{{300, 406}, {724, 978}};
    /**
     * Loss-screen stage from 0 to 3. changeState(7) sets it to 0, the draw steps it, and
     * advanceBounce(true) sets 3. Taps on the loss screen count only at 3.
     */
    private int loseStage = 3;
    /**
     * Title y positions for loss stage 0, one per 100 ms. After the last one the title begins its
     * fall in stage 1.
     */
    private int[] loseTitleY = new int[]{-90, 35, 160};
    /**
     * Vertical offsets that advanceBounce() reads one entry per 50 ms. Each table starts 750 px up
     * and settles close to 0 through a small overshoot, and the longer tables wobble for more
     * steps before stopping.
     */
    private final int[] bounceArrayA = {-750, -690, -620, -540, -440, -310, -190, -60, 0, 10, 15, 10, 0, -5, 0};
    private final int[] bounceArrayB = {-750, -690, -620, -540, -440, -310, -190, -60, 0, 12, 18, 20, 18, 12, 0, -6, -8,
            -6, 0, 5, 0};
    private final int[] bounceArrayC = {-750, -690, -620, -540, -440, -310, -190, -60, 0, 15, 20, 23, 25, 23, 20, 15, 0,
            -10, -12, -10, 0, 5, 8, 5, 0, 2};
    /**
     * Starts 600 px below and rises to near 0. It offsets the lower result rows, the spinner, the
     * level number and the exp bar.
     */
    private final int[] bounceArrayE = {600, 550, 500, 400, 300, 150, 0, -10, -15, -10, 0, 5};
    /**
     * Horizontal offset for the hero portrait on the result screens, starting 300 px to the left
     * and settling at 0.
     */
    private final int[] bounceArrayD = {-300, -250, -200, -150, -100, -50, 0, 10, 15, 10, 0, -5, 0};
    /**
     * One flag per star on the result screens, set to 1 once that star has been revealed.
     * changeState(7) and resetRound() recreate it with star 0 already marked.
     */
    private int[] starStates = new int[5];
    /**
     * Milliseconds a shake stays at full amplitude before draw() starts to decay it.
     */
    private int shakeDuration = 300;
    /**
     * Centre of each of the three skill buttons in layout coordinates. handleInput tests a 120 by
     * 90 box that starts 60 px left of and 55 px above it.
     */
    private final int[][] skillSlots = new int[][]{{96, 772}, {240, 772}, {384, 772}};
    /**
     * Square sizes cycled every 100 ms for the glow drawn on the focus point while the chain is
     * longer than five cells.
     */
    private int[] pulseSizes = new int[]{230, 234, 240, 245, 240, 234};
    /**
     * The board. Each Point2(row, col) key maps to the controller at that place, 8 columns by
     * LevelData.rowCount rows, and enterLevel() builds it. refillCells() attaches other sprites to
     * these controllers instead of replacing them.
     */
    private TreeMap cells = new TreeMap();
    /**
     * Sprites registered through addSprite(). Phase 3 takes one point off each one's countdown per
     * visit and copies those in state 2 or 3 into readyActions.
     */
    private ArrayList pendingActions = new ArrayList();
    /**
     * Pending sprites that were in state 2 or 3 after the last phase-3 countdown. Phase 2 works
     * through them before it looks at particles or enemy attacks.
     */
    private ArrayList readyActions = new ArrayList();
    /**
     * The chain being built, in link order, either by touch or by the enemy's replay.
     * commitChain() empties it.
     */
    private LinkedList chainCells = new LinkedList();
    /**
     * One line between each pair of consecutive chain cells, rebuilt from scratch after every
     * change to the chain.
     */
    private LinkedList chainLines = new LinkedList();
    /**
     * Frame ids that load() passes to Frames.load and unload() passes to Frames.unload, so both
     * calls cover the same set.
     */
    private ArrayList preloadIds = new ArrayList();
    private ArrayList preloadIdsExtra = new ArrayList();
    /**
     * The five star sprites, keyed 0 to 4. Stars beyond starCount are disposed when a result
     * starts, and the result screens dispose each one when its animation ends. So size() 0 means
     * the star sequence is over.
     */
    private TreeMap dialogs = new TreeMap();

    /**
     * Length of the last committed chain, or 0 after a short enemy chain. It scales the particle
     * gains on landing and the enemy's chain attack.
     */
    private int lastChainLength;
    /**
     * Set on the first phase-3 entry of a run and cleared by phases 2 and 4, so a combo is a
     * series of phase-3 entries within one player stretch.
     */
    private boolean comboActive;
    /**
     * Longest combo reached. The result screens count comboCount up to it by one per frame.
     */
    private int bestCombo;
    /**
     * Hp and shield stored by hero 3's third skill. setPhase() writes them back once
     * restoreCountdown passes 2.
     */
    private int savedHp;
    private int savedShield;
    /**
     * Win title y position and fall speed for stage 0. The speed grows by 10 per frame.
     */
    private int titleY;
    private int titleSpeed;
    /**
     * Rotation in degrees for the spinning frames, wrapped back below 360 after each step.
     */
    private int spinAngle;
    /**
     * Exp after this battle's gain. When it reaches the level threshold, levelUp() moves the
     * surplus into the next level.
     */
    private int expTotal;
    /**
     * Level-up badge animation state. startLevelUpBadge() sets it and drawLevelUpBadge() advances
     * it every 50 ms. badgeState 1 is drawing and 2 has ended.
     */
    private int badgeAlpha;
    private int badgeAlphaStep;
    private int badgeWidth;
    private int badgeHeight;
    private int badgeGrowth;
    private int badgeState;
    private int badgeRise;
    private int badgeRiseStep;
    /**
     * Filled width of the 94 px exp bar on the result screens.
     */
    private int expBarWidth;
    /**
     * Index into flashSizes or loseTitleY, stepped on a timer measured from lastFrameTime.
     */
    private int frameIndex;
    private long lastFrameTime;
    /**
     * Fall state of the title, subtitle and icon in loss stage 1. The offsets, angles and speeds
     * set at the end of stage 0 grow every frame.
     */
    private int titleDrop;
    private int titleAngle;
    private int titleDropSpeed;
    private int subtitleDrop;
    private int subtitleAngle;
    private int subtitleDropSpeed;
    private int iconDrop;
    private int iconShift;
    private int titleSpin;
    private int subtitleGravity;
    /**
     * Current entry index of each bounce table, with the offset read from it below.
     */
    private int bounceIndexA;
    private int bounceIndexB;
    private int bounceIndexC;
    private int bounceIndexE;
    private int bounceIndexD;
    private int bounceA;
    private int bounceB;
    private int bounceC;
    private int bounceE;
    private int bounceD;
    private long lastBounceTime;
    /**
     * Combo counter. setPhase() counts it during play, and the result screens raise it by one per
     * frame toward bestCombo.
     */
    private int comboCount;
    /**
     * Enemy turns survived, raised on each entry into phase 4. resetRound() turns it into a star
     * rating.
     */
    private int turnCount;
    /**
     * Exp and gold earned in this battle, shown on the result screens.
     */
    private int expGained;
    private int goldGained;
    /**
     * Hero hp when the result was computed, shown on the result panel.
     */
    private int remainingHp;
    /**
     * Stars earned: 0 on a loss and 2 to 5 on a win.
     */
    private int starCount;
    /**
     * Shake state: 1 or 2 shake at full size of 4 or 6 px, 4 decays and 0 is still. The four
     * offsets move the board frame and the two fighters separately.
     */
    private long lastShakeTime;
    private int shakeState;
    private int shakeX1;
    private int shakeY1;
    private int shakeX2;
    private int shakeY2;
    private int shakeAmpX;
    private int shakeAmpY;
    /**
     * Bar values as drawn. They lag behind the real stats while a loss eases down.
     */
    private int shownPlayerShield;
    private int shownPlayerHp;
    private int shownPlayerEnergy;
    private int shownEnemyShield;
    private int shownEnemyHp;
    private int shownEnemyEnergy;
    /**
     * Last time each side's bars were stepped.
     */
    private long lastPlayerBarTime;
    private long lastEnemyBarTime;
    /**
     * Index into pulseSizes, and the time of its last step.
     */
    private int pulseIndex;
    private long lastPulseTime;
    /**
     * Top-left corner of cell (0, 0)'s touch area, half a cell up and left of its centre (44,
     * 232).
     */
    private int boardLeft;
    private int boardTop;
    /**
     * Translucent colour layer on the sprite layer, made by enterLevel(). drawCells() hides it in
     * phase 0 and shows it in phases 1 to 4, and the drop-in shows it until the board settles.
     */
    private ColorLayer pauseButton;
    /**
     * Hero portrait bitmap drawn on the result screens. changeState(7) replaces it with a grey
     * copy.
     */
    private Bitmap background;
    /**
     * Per-hero stat rows from LevelState. Columns used here: 0 level, 1 hp, 2 energy, 3 shield, 4
     * raised on each level-up, 6 exp.
     */
    private int[][] playerStats;
    /**
     * Per-hero skill levels. Columns 1, 4 and 8 belong to the three skill slots.
     */
    private int[][] skillLevels;
    /**
     * Badge effect shown after a level-up on the result screens. Its alpha is set to 0 when the
     * level-up badge ends.
     */
    private BadgeEffect resultPanel;
    /**
     * Last step time of the level-up badge.
     */
    private long lastBadgeTime;
    /**
     * Whether the new exp reaches the next level. If so, levelUp() is applied in the frame the
     * result panel settles.
     */
    private boolean leveledUp;
    /**
     * In battle, this is the press point, then the last point that moved the chain. On the result
     * screens it is set on press. null means no touch is tracked, and changeState() resets it.
     */
    private Point lastTouch;
    /**
     * Enemy turn step: 1 a search is asked for, 2 searching, 3 replaying the path, 4 waiting for
     * particles, 6 choosing the attack command.
     */
    private int aiStage;
    /**
     * Set by canChainTo(): the key and controller it last examined. floodCells reads them right
     * after a true result.
     */
    private Point2 prevCellPos;
    private SpriteController prevCell;
    /**
     * Comparator that orders the enemy path before postUpdate() trims it.
     */
    private PointComparator routeHelper;
    /**
     * Time of the last enemy replay step, for the 100 ms pacing.
     */
    private long lastAiTime;
    /**
     * Lets a release act on the result screens. A press sets it and a release clears it, and the
     * end of a shake also sets it.
     */
    private boolean tapEnabled;
    /**
     * Held while the screen is touched, so the touch sound plays once per press.
     */
    private Point touchStart;
    /**
     * Skill slot the hero used last, read by applySkill() when the action hits.
     */
    private int selectedSlot;
    /**
     * Index into LevelData.tileKinds for the last chain's colour. -1 marks a skill action, and
     * update() replaces it by 0 before applySkill().
     */
    private int pathColor;
    /**
     * Last cell added to the chain. commitChain() bursts the cells around it on long chains.
     */
    private Point2 lastCell;

    /**
     * Stores the phase in Tally.phase and updates the combo and turn counters for it. Entering
     * phase 1 also counts down a pending shield/hp restore.
     */
    private void setPhase(int newPhase) {
        Tally.phase = newPhase;
        switch (newPhase) {
            case 1:
                // restoreCountdown is 0 when the skill runs and rises on each phase-1 entry. The
                // third entry takes it to 3, restores the saved values and disarms it with -1.
                switch (restoreCountdown) {
                    case -1:
                        return;
                    default:
                        restoreCountdown++;
                        if (restoreCountdown > 2) {
                            restoreCountdown = -1;
                            LevelData2.hero.hp = savedHp;
                            LevelData2.hero.shield = savedShield;
                        }
                        return;
                }
            // A new enemy turn ends the combo run and drops the last result canChainTo() left
            // behind.
            case 2:
                comboActive = false;
                prevCellPos = null;
                prevCell = null;
                break;
            case 3:
                // Entries into phase 3 with no phase 2 or 4 in between count as a combo. The first
                // entry only arms it and restarts comboCount; bestCombo keeps the longest.
                if (comboActive) {
                    comboCount++;
                    if (bestCombo < comboCount) {
                        bestCombo = comboCount;
                    }
                    break;
                }
                comboActive = true;
                comboCount = 0;
                break;
            case 4:
                comboActive = false;
                // Each entry into the enemy-attack phase counts as one turn for the star rating in
                // resetRound().
                turnCount++;
                break;
            default:
                break;
        }
    }

    private void burstAt(int col, int row) {
        // Cells off the 8-column board or missing from the map are ignored. The arguments are
        // column then row, while Point2 takes row then column.
        if (col >= 0 && col < 8 && row >= 0 && row < LevelData.rowCount) {
            Point2 pos = new Point2(row, col);
            SpriteController cell = (SpriteController) cells.get(pos);
            if (cell != null) {
                cell.startEffect();
            }
        }
    }

    /**
     * Applies one enemy-phase particle's effect when it reaches state 2 and is not from the player, then
     * marks it 3 so the effect applies once. Kinds 3 to 5 damage the hero by the matching attack's
     * value. Kinds 8, 10 and 11 refill the enemy's shield, hp and energy up to their maxima.
     */
    private void handleParticle(Particle particle) {
        switch (particle.kind) {
            case 3:
            case 4:
            case 5:
                // Player particles are skipped here; update() applies their effects in phase 1.
                if (!particle.fromPlayer) {
                    switch (particle.state) {
                        case 2: {
                            LevelData2.hero.setAction(1, 1);
                            // The damage is column 4 of the enemy entry whose kind matches the
                            // particle.
                            int index = LevelData2.enemy.indexOfKind(particle.kind);
                            LevelData2.hero.takeDamage(LevelData2.enemy.entries[index][4]);
                            startShake(1);
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            case 8:
                if (!particle.fromPlayer) {
                    switch (particle.state) {
                        case 2:
                            // The gain comes from StatFormula.shieldGain with lastChainLength and
                            // is clamped to the enemy's maxShield.
                            LevelData2.enemy.shield += StatFormula.shieldGain(lastChainLength, LevelData2.hero.maxShield,
                                    LevelData2.hero.heroIndex);
                            if (LevelData2.enemy.shield >= LevelData2.enemy.maxShield) {
                                LevelData2.enemy.shield = LevelData2.enemy.maxShield;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 10:
                if (!particle.fromPlayer) {
                    switch (particle.state) {
                        case 2:
                            LevelData2.enemy.hp += StatFormula.hpGain(lastChainLength, LevelData2.hero.maxHp);
                            if (LevelData2.enemy.hp >= LevelData2.enemy.maxHp) {
                                LevelData2.enemy.hp = LevelData2.enemy.maxHp;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 11:
                if (!particle.fromPlayer) {
                    switch (particle.state) {
                        case 2:
                            LevelData2.enemy.energy += StatFormula.energyGain(LevelData2.hero.level,
                                    lastChainLength, LevelData2.hero.heroIndex);
                            if (LevelData2.enemy.energy >= LevelData2.enemy.maxEnergy) {
                                LevelData2.enemy.energy = LevelData2.enemy.maxEnergy;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        // Each particle in state 2 moves to 3 whatever its kind or owner, so its arrival is
        // applied by at most one pass.
        switch (particle.state) {
            case 2:
                particle.state = 3;
                break;
            default:
                break;
        }
    }

    // Collects every same-coloured idle cell connected to the given one into pathCells.
    private void floodCells(SpriteController cell, Point2 pos) {
        // visitedCells is the only guard against revisiting a cell, so postUpdate() clears it before
        // each new start cell.
        while (!visitedCells.contains(pos)) {
            // Marking the cell before looking at its neighbours stops the flood from looping back
            // through it.
            visitedCells.add(pos);
            // Even columns sit 36 px higher, so their side neighbours are at rows row-1 and row.
            // Odd columns use rows row and row+1. Each branch checks the six cells touching the
            // hex.
            if (HMMath.isEven(pos.col)) {
                if (canChainTo(cell, pos.col, pos.row - 1)) {
                    // canChainTo() leaves the neighbour in prevCell and prevCellPos. The recursion
                    // reads them at once, before the next check overwrites them.
                    floodCells(prevCell, prevCellPos);
                }
                if (canChainTo(cell, pos.col, pos.row + 1)) {
                    floodCells(prevCell, prevCellPos);
                }
                if (canChainTo(cell, pos.col - 1, pos.row - 1)) {
                    floodCells(prevCell, prevCellPos);
                }
                if (canChainTo(cell, pos.col - 1, pos.row)) {
                    floodCells(prevCell, prevCellPos);
                }
                if (canChainTo(cell, pos.col + 1, pos.row)) {
                    floodCells(prevCell, prevCellPos);
                }
                if (canChainTo(cell, pos.col + 1, pos.row - 1)) {
                    // The sixth neighbour is followed by looping with new arguments instead of
                    // recursing. This gives the same visit with one fewer stack frame.
                    cell = prevCell;
                    pos = prevCellPos;
                    continue;
                }
            } else {
                if (canChainTo(cell, pos.col, pos.row - 1)) {
                    floodCells(prevCell, prevCellPos);
                }
                if (canChainTo(cell, pos.col, pos.row + 1)) {
                    floodCells(prevCell, prevCellPos);
                }
                if (canChainTo(cell, pos.col - 1, pos.row)) {
                    floodCells(prevCell, prevCellPos);
                }
                if (canChainTo(cell, pos.col - 1, pos.row + 1)) {
                    floodCells(prevCell, prevCellPos);
                }
                if (canChainTo(cell, pos.col + 1, pos.row + 1)) {
                    floodCells(prevCell, prevCellPos);
                }
                if (canChainTo(cell, pos.col + 1, pos.row)) {
                    cell = prevCell;
                    pos = prevCellPos;
                    continue;
                }
            }
            break;
        }
    }

    private void advanceBounce(boolean losing) {
        // Each table advances one entry per 50 ms. An index that has reached its last entry stays
        // there, holding the final offset.
        if (AppUtil.currentTime() - lastBounceTime > 50L) {
            bounceIndexA++;
            // moving ends true if any of the five tables still advanced in this step.
            boolean moving;
            if (bounceIndexA >= bounceArrayA.length) {
                bounceIndexA = bounceArrayA.length - 1;
                moving = false;
            } else {
                moving = true;
            }
            bounceA = bounceArrayA[bounceIndexA];
            bounceIndexB++;
            if (bounceIndexB >= bounceArrayB.length) {
                bounceIndexB = bounceArrayB.length - 1;
            } else {
                moving = true;
            }
            bounceB = bounceArrayB[bounceIndexB];
            bounceIndexC++;
            if (bounceIndexC >= bounceArrayC.length) {
                bounceIndexC = bounceArrayC.length - 1;
            } else {
                moving = true;
            }
            bounceC = bounceArrayC[bounceIndexC];
            bounceIndexE++;
            if (bounceIndexE >= bounceArrayE.length) {
                bounceIndexE = bounceArrayE.length - 1;
            } else {
                moving = true;
            }
            bounceE = bounceArrayE[bounceIndexE];
            bounceIndexD++;
            if (bounceIndexD >= bounceArrayD.length) {
                bounceIndexD = bounceArrayD.length - 1;
            } else {
                moving = true;
            }
            bounceD = bounceArrayD[bounceIndexD];
            // Once all five tables have settled, the stage moves to its last value and star 0
            // starts playing. That begins the star sequence in draw().
            if (!moving) {
                if (losing) {
                    loseStage = 3;
                } else {
                    winStage = 4;
                }
                switch (dialogs.size()) {
                    case 0:
                        break;
                    default: {
                        ImageSprite star = (ImageSprite) dialogs.get(0);
                        star.setVisible(true);
                        star.play();
                        break;
                    }
                }
            }
            lastBounceTime = AppUtil.currentTime();
        }
    }

    private boolean tryExtendChain(Point2 pos, SpriteController cell, int x, int y) {
        // Returns false when the touch is more than 30 px from the cell centre, when the colour
        // differs from the first chain cell, or when the touched cell is already the tail.
        boolean extended = true;
        if (ShareCtrl.withinRadius(cell.getX(), cell.getY(), 30, x, y)) {
            switch (chainCells.size()) {
                // An empty chain takes the cell as its first link without a colour check.
                case 0: {
                    cell.setMode(2, true);
                    chainCells.add(pos);
                    break;
                }
                default:
                    if (!chainCells.contains(pos)) {
                        // Finds the first non-null key of the chain. Its cell's colour is the one
                        // every later link must match.
                        Iterator iterator = chainCells.iterator();
                        Point2 first;
                        do {
                            if (!iterator.hasNext()) {
                                first = null;
                                break;
                            }
                            first = (Point2) iterator.next();
                        } while (first == null);
                        SpriteController firstCell = (SpriteController) cells.get(first);
                        if (cell.getColor() == firstCell.getColor()) {
                            pathColor = firstCell.getColor();
                            cell.setMode(2, true);
                            chainCells.add(pos);
                            lastCell = pos;
                        } else {
                            extended = false;
                        }
                    } else {
                        // Touching an earlier chain cell cuts the chain back to it. Example: with
                        // chain A B C D, touching B resets C and D to mode 0 and leaves A B,
                        // returning true.
                        int indexOf = chainCells.indexOf(pos);
                        if (indexOf < chainCells.size() - 1) {
                            ArrayList removed = new ArrayList();
                            indexOf++;
                            for (; indexOf < chainCells.size(); indexOf++) {
                                Point2 tail = (Point2) chainCells.get(indexOf);
                                ((SpriteController) cells.get(tail)).setMode(0, true);
                                removed.add(tail);
                            }
                            chainCells.removeAll(removed);
                            SoundPlayer.INSTANCE.playEffect(SoundId.KEY_AU0);
                            extended = true;
                        } else {
                            extended = false;
                        }
                        lastCell = pos;
                    }
                    // The lines are rebuilt from the whole chain after any change or refusal. A
                    // chain of one cell has no lines.
                    chainLines.clear();
                    switch (chainCells.size()) {
                        case 0:
                        case 1:
                            break;
                        default: {
                            int size = chainCells.size();
                            for (int i = 0; i < size; i++) {
                                if (i < size - 1) {
                                    Point2 from = (Point2) chainCells.get(i);
                                    SpriteController fromCell = (SpriteController) cells.get(from);
                                    Point2 to = (Point2) chainCells.get(i + 1);
                                    SpriteController toCell = (SpriteController) cells.get(to);
                                    int x1 = fromCell.getX();
                                    int y1 = fromCell.getY();
                                    int x2 = toCell.getX();
                                    int y2 = toCell.getY();
                                    chainLines.add(new LineEffect(x1, y1, x2, y2));
                                }
                            }
                            break;
                        }
                    }
                    break;
            }
        } else {
            extended = false;
        }
        return extended;
    }

    private boolean canChainTo(SpriteController cell, int col, int row) {
        // Positions off the board fail without changing prevCell or prevCellPos.
        if (col >= 0 && row >= 0 && col < 8 && row < LevelData.rowCount) {
            prevCellPos = new Point2(row, col);
            // A cell already on the path counts as linkable without a colour or state check.
            // prevCell is left as it was in that case.
            if (pathCells.contains(prevCellPos)) {
                return true;
            }
            prevCell = (SpriteController) cells.get(prevCellPos);
            if (prevCell != null) {
                // Only idle sprites (state 0) of the same colour join the path.
                switch (prevCell.getSprite().getState()) {
                    case 0:
                        if (prevCell.getColor() == cell.getColor()) {
                            pathCells.add(prevCellPos);
                            return true;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return false;
    }

    private void startShake(int type) {
        // draw() reads the type: 1 shakes by up to 4 px and 2 by up to 6 px, each for
        // shakeDuration ms before fading out.
        this.shakeState = type;
        lastShakeTime = AppUtil.currentTime();
    }

    private static void drawBackdrop(Canvas canvas, Paint paint) {
        ImageDrawer.drawImage(canvas, paint, Frames.get(0), 0, 0, 5);
        ImageDrawer.drawImage(canvas, paint, Frames.get(1), 240, 43, 0);
    }

    private void changeState(int newState) {
        // Dropping the tracked touch stops a press from the old state being read as a release in
        // the new one.
        lastTouch = null;
        switch (newState) {
            case 4:
                // GameState.battleState still holds the old state here. So only resuming from
                // pause re-initialises ShareCtrl's buffers.
                switch (GameState.battleState) {
                    case 9:
                        ShareCtrl.INSTANCE.initBuffers();
                        break;
                    default:
                        break;
                }
                break;
            case 6: {
                // Win: resetRound() computes the rewards and stars. Then the layer is disposed,
                // and the live stats and the game are saved before the win sound.
                LevelState.instance.refresh();
                resetRound();
                if (pauseButton != null) {
                    pauseButton.dispose();
                    pauseButton = null;
                }
                saveStats();
                LevelState.saveGame();
                SoundPlayer.INSTANCE.playEffect(SoundId.KEY_AU8);
                break;
            }
            case 7: {
                remainingHp = LevelData2.hero.hp;
                // A loss pays a twentieth of the win gold, at least 1. Example: 150 gold for the
                // level gives 7.
                goldGained = FormulaTable.goldRewards[LevelData2.enemy.level] / 20;
                if (goldGained <= 0) {
                    goldGained = 1;
                }
                LevelState.instance.setGold(LevelState.instance.getGold() + goldGained);
                starCount = 0;
                // Exp is also a twentieth of the win amount, at least 1.
                expGained = StatFormula.expGain(playerStats[LevelData2.hero.heroIndex][0],
                        LevelData2.enemy.level, StatFormula.levelFactor(LevelData2.enemy.level)) / 20;
                if (expGained <= 0) {
                    expGained = 1;
                }
                expTotal = playerStats[LevelData2.hero.heroIndex][6] + expGained;
                leveledUp = false;
                // On a level-up the exp is not written yet; levelUp() later stores only the
                // surplus for the next level.
                if (expTotal >= FormulaTable.expToLevel[playerStats[LevelData2.hero.heroIndex][0]]) {
                    leveledUp = true;
                } else {
                    playerStats[LevelData2.hero.heroIndex][6] = expTotal;
                    saveStats();
                }
                // The bar shows the share of 94 px: 300 of 600 exp gives 47 px. It can pass 94
                // when the threshold is reached, until levelUp() recomputes it.
                expBarWidth = expTotal * 94
                        / FormulaTable.expToLevel[playerStats[LevelData2.hero.heroIndex][0]];
                starStates = new int[5];
                starStates[0] = 1;
                // starCount is 0 on a loss, so all five stars are disposed and removed and dialogs
                // ends empty.
                for (int i = this.starCount; i < 5; i++) {
                    ((ImageSprite) dialogs.get(i)).dispose();
                    dialogs.remove(Integer.valueOf(i));
                }
                // Starts the loss sequence at stage 0, with every bounce table back at its first
                // entry.
                loseStage = 0;
                frameIndex = 0;
                titleDrop = 0;
                titleAngle = 0;
                titleDropSpeed = 0;
                subtitleDrop = 0;
                subtitleAngle = 0;
                subtitleDropSpeed = 0;
                iconShift = 0;
                iconDrop = 0;
                bounceIndexD = 0;
                bounceIndexE = 0;
                bounceIndexC = 0;
                bounceIndexB = 0;
                bounceIndexA = 0;
                bounceA = bounceArrayA[bounceIndexA];
                bounceB = bounceArrayB[bounceIndexB];
                bounceC = bounceArrayC[bounceIndexC];
                bounceE = bounceArrayE[bounceIndexE];
                bounceD = bounceArrayD[bounceIndexD];
                lastFrameTime = AppUtil.currentTime();
                tapEnabled = false;
                // Grey out the hero portrait for the defeat screen.
                Bitmap portrait = this.background;
                Bitmap bitmap = Bitmap.createBitmap(portrait.getWidth(), portrait.getHeight(),
                        Bitmap.Config.ARGB_4444);
                Canvas grayCanvas = new Canvas(bitmap);
                Paint grayPaint = new Paint();
                ColorMatrix colorMatrix = new ColorMatrix();
                colorMatrix.setSaturation(0.0F);
                grayPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                grayCanvas.drawBitmap(portrait, 0.0F, 0.0F, grayPaint);
                // The grey ARGB_4444 copy replaces the portrait. The old bitmap is recycled and
                // must not be drawn again.
                portrait.recycle();
                this.background = bitmap;
                if (pauseButton != null) {
                    pauseButton.dispose();
                    pauseButton = null;
                }
                saveStats();
                LevelState.saveGame();
                SoundPlayer.INSTANCE.playEffect(SoundId.KEY_AU9);
                SoundPlayer.INSTANCE.playEffect(SoundId.KEY_AU10);
                break;
            }
            case 9: {
                // Pausing saves the stats and the game, so leaving from the pause menu keeps them.
                ShareCtrl.INSTANCE.initBuffers();
                saveStats();
                LevelState.saveGame();
                break;
            }
            default:
                break;
        }
        // The new state is stored last, so the cases above still see the state being left.
        GameState.battleState = newState;
    }

    private void drawLevelUpBadge(Canvas canvas, Paint paint) {
        switch (badgeState) {
            case 1:
                // Drawn centred on (382, 650) at the current size and lifted by badgeRise.
                AppUtil.imageDrawer.drawScaled(canvas, paint, Frames.get(204), 382 - badgeWidth / 2,
                        650 - badgeHeight / 2 - badgeRise, badgeWidth, badgeHeight);
                if (AppUtil.currentTime() - lastBadgeTime > 50L) {
                    // Each step grows the width by a rising amount and keeps the 266:97 shape.
                    // badgeAlpha falls by 5, 10, 15 and so on, so from 255 it drops below 50 after
                    // nine steps, a little over 450 ms, which ends the badge.
                    badgeWidth += badgeGrowth;
                    badgeGrowth += 5;
                    badgeHeight = badgeWidth * 97 / 266;
                    badgeAlpha -= badgeAlphaStep;
                    badgeRise += badgeRiseStep;
                    badgeRiseStep += 10;
                    badgeAlphaStep += 5;
                    lastBadgeTime = AppUtil.currentTime();
                    if (badgeAlpha < 50) {
                        badgeState = 2;
                        resultPanel.setAlpha(0.0F);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void drawBattle(Canvas canvas, Paint paint) {
        drawBackdrop(canvas, paint);
        // Refilling before drawing makes cleared cells start to drop in the same frame.
        switch (clearedCells.size()) {
            case 0:
                break;
            default:
                refillCells();
                clearedCells.clear();
                break;
        }
        drawCells(canvas, paint);
        // A 60 by 80 pixel array from ShareCtrl is drawn between the fighters. ShareCtrl.fire()
        // below produces the array for the next frame.
        canvas.drawBitmap(ShareCtrl.INSTANCE.pixels, 0, 60, shakeX1 + 210, shakeY1 + 90, 60, 80, true, null);
        // Hero and enemy get crossed shake offsets, so they jitter apart from each other and from
        // the frame.
        LevelData2.hero.offsetX = shakeX2;
        LevelData2.hero.offsetY = shakeY1;
        LevelData2.enemy.offsetX = shakeX1;
        LevelData2.enemy.offsetY = shakeY2;
        LevelData2.hero.draw(canvas, paint);
        LevelData2.enemyFigure.draw(canvas, paint);
        ImageDrawer.drawImage(canvas, paint, Frames.get(6), shakeX1 + 0, shakeY1 + 136, 5);
        ImageDrawer.drawTransformed(canvas, paint, Frames.get(6), shakeX1 + 480, shakeY1 + 136, 6, 4);
        ShareCtrl.INSTANCE.pixels = ShareCtrl.fire(ShareCtrl.INSTANCE.pixels);
        ImageDrawer.drawImage(canvas, paint, Frames.get(8), shakeX1 + 240, shakeY1 + 170, 0);
        drawStatBars(canvas, paint);
        drawEnemyBars(canvas, paint);
        AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(7), shakeX1 + 43, shakeY1 + 165, 0, 2, 0);
        AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(7), shakeX1 + 437, shakeY1 + 165, 1, 2, 0);
    }

    /**
     * Draws the hero's shield, hp and energy bars. The shown value jumps up at once on a gain and eases
     * down every 50 ms on a loss, while a trail bar marks the part being lost.
     */
    private void drawStatBars(Canvas canvas, Paint paint) {
        if (AppUtil.currentTime() - lastPlayerBarTime > 50L) {
            if (shownPlayerShield != LevelData2.hero.shield) {
                if (shownPlayerShield < LevelData2.hero.shield) {
                    shownPlayerShield = LevelData2.hero.shield;
                } else {
                    // The bar steps by a twentieth of the gap, at least 1. Example: shown 200 and
                    // real 100 gives 5 per 50 ms; below a gap of 20 it moves 1 at a time.
                    int step = (shownPlayerShield - LevelData2.hero.shield) / 20;
                    int amount = step <= 0 ? 1 : step;
                    shownPlayerShield -= amount;
                    if (shownPlayerShield < LevelData2.hero.shield) {
                        shownPlayerShield = LevelData2.hero.shield;
                    }
                }
            }
            if (shownPlayerHp != LevelData2.hero.hp) {
                if (shownPlayerHp < LevelData2.hero.hp) {
                    shownPlayerHp = LevelData2.hero.hp;
                } else {
                    int step = (shownPlayerHp - LevelData2.hero.hp) / 20;
                    int amount = step <= 0 ? 1 : step;
                    shownPlayerHp -= amount;
                    if (shownPlayerHp < LevelData2.hero.hp) {
                        shownPlayerHp = LevelData2.hero.hp;
                    }
                }
            }
            if (shownPlayerEnergy != LevelData2.hero.energy) {
                if (shownPlayerEnergy < LevelData2.hero.energy) {
                    shownPlayerEnergy = LevelData2.hero.energy;
                } else {
                    int step = (shownPlayerEnergy - LevelData2.hero.energy) / 20;
                    int amount = step > 0 ? step : 1;
                    shownPlayerEnergy -= amount;
                    if (shownPlayerEnergy < LevelData2.hero.energy) {
                        shownPlayerEnergy = LevelData2.hero.energy;
                    }
                }
            }
            lastPlayerBarTime = AppUtil.currentTime();
        }
        // The trail bar shows only while the shown value is above the real one, marking the part
        // being lost.
        if (shownPlayerShield != LevelData2.hero.shield && shownPlayerShield >= LevelData2.hero.shield) {
            canvas.save();
            // The clip's right edge is 72 px plus the value's share of 105 px: shield 50 of 200 gives
            // 72 + 26 = 98. maxShield must not be zero.
            canvas.clipRect(56, 150, shownPlayerShield * 105 / LevelData2.hero.maxShield + 72, 170);
            ImageDrawer.drawImage(canvas, paint, Frames.get(26), shakeX1 + 56, shakeY1 + 155, 5);
            canvas.restore();
        }
        canvas.save();
        paint.setColor(-65536);
        paint.setStyle(Paint.Style.STROKE);
        // The real bar is clipped to the current value, so a gain shows here at once.
        canvas.clipRect(56, 150, LevelData2.hero.shield * 105 / LevelData2.hero.maxShield + 72, 170);
        ImageDrawer.drawImage(canvas, paint, Frames.get(22), shakeX1 + 56, shakeY1 + 155, 5);
        canvas.restore();
        if (shownPlayerHp != LevelData2.hero.hp && shownPlayerHp >= LevelData2.hero.hp) {
            canvas.save();
            canvas.clipRect(56, 164, shownPlayerHp * 104 / LevelData2.hero.maxHp + 68, 181);
            ImageDrawer.drawImage(canvas, paint, Frames.get(27), shakeX1 + 56, shakeY1 + 168, 5);
            canvas.restore();
        }
        canvas.save();
        canvas.clipRect(56, 164, LevelData2.hero.hp * 104 / LevelData2.hero.maxHp + 68, 181);
        ImageDrawer.drawImage(canvas, paint, Frames.get(23), shakeX1 + 56, shakeY1 + 168, 5);
        canvas.restore();
        if (shownPlayerEnergy != LevelData2.hero.energy && shownPlayerEnergy >= LevelData2.hero.energy) {
            canvas.save();
            canvas.clipRect(56, 177, shownPlayerEnergy * 103 / LevelData2.hero.maxEnergy + 65, 195);
            ImageDrawer.drawImage(canvas, paint, Frames.get(28), shakeX1 + 56, shakeY1 + 180, 5);
            canvas.restore();
        }
        canvas.save();
        canvas.clipRect(56, 177, LevelData2.hero.energy * 103 / LevelData2.hero.maxEnergy + 65, 195);
        ImageDrawer.drawImage(canvas, paint, Frames.get(24), shakeX1 + 56, shakeY1 + 180, 5);
        canvas.restore();
        // The numbers show the real values, offset by the second shake pair.
        AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(39), LevelData2.hero.shield, shakeX1 + 174,
                shakeY2 + 158, 0, 3);
        AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(40), LevelData2.hero.hp, shakeX1 + 174,
                shakeY2 + 175, 0, 3);
        AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(194), LevelData2.hero.energy, shakeX1 + 174,
                shakeY2 + 190, 0, 3);
    }

    /**
     * Enemy bars work like the hero's but step every 100 ms, and shield and hp fall by at least 3 per
     * step. Any overshoot is clamped to the real value.
     */
    private void drawEnemyBars(Canvas canvas, Paint paint) {
        if (AppUtil.currentTime() - lastEnemyBarTime > 100L) {
            if (shownEnemyShield != LevelData2.enemy.shield) {
                if (shownEnemyShield < LevelData2.enemy.shield) {
                    shownEnemyShield = LevelData2.enemy.shield;
                } else {
                    // Example: a gap of 40 gives a step of 2, raised to the minimum of 3 per 100
                    // ms. Energy keeps a minimum of 1.
                    int step = (shownEnemyShield - LevelData2.enemy.shield) / 20;
                    int amount = step < 3 ? 3 : step;
                    shownEnemyShield -= amount;
                    if (shownEnemyShield < LevelData2.enemy.shield) {
                        shownEnemyShield = LevelData2.enemy.shield;
                    }
                }
            }
            if (shownEnemyHp != LevelData2.enemy.hp) {
                if (shownEnemyHp < LevelData2.enemy.hp) {
                    shownEnemyHp = LevelData2.enemy.hp;
                } else {
                    int step = (shownEnemyHp - LevelData2.enemy.hp) / 20;
                    int amount = step < 3 ? 3 : step;
                    shownEnemyHp -= amount;
                    if (shownEnemyHp < LevelData2.enemy.hp) {
                        shownEnemyHp = LevelData2.enemy.hp;
                    }
                }
            }
            if (shownEnemyEnergy != LevelData2.enemy.energy) {
                if (shownEnemyEnergy < LevelData2.enemy.energy) {
                    shownEnemyEnergy = LevelData2.enemy.energy;
                } else {
                    int step = (shownEnemyEnergy - LevelData2.enemy.energy) / 20;
                    int amount = step <= 0 ? 1 : step;
                    shownEnemyEnergy -= amount;
                    if (shownEnemyEnergy < LevelData2.enemy.energy) {
                        shownEnemyEnergy = LevelData2.enemy.energy;
                    }
                }
            }
            lastEnemyBarTime = AppUtil.currentTime();
        }
        if (shownEnemyShield != LevelData2.enemy.shield && shownEnemyShield >= LevelData2.enemy.shield) {
            canvas.save();
            // Enemy bars grow leftward from x 424. A full shield puts the left edge at 414 - 111 = 303,
            // where the bar image is drawn.
            canvas.clipRect(414 - shownEnemyShield * 111 / LevelData2.enemy.maxShield, 150, 424, 170);
            ImageDrawer.drawTransformed(canvas, paint, Frames.get(26), shakeX1 + 303, shakeY1 + 155, 5, 4);
            canvas.restore();
        }
        canvas.save();
        // Same clip as the trail bar, but using the real value.
        canvas.clipRect(414 - LevelData2.enemy.shield * 111 / LevelData2.enemy.maxShield, 150, 424, 170);
        ImageDrawer.drawTransformed(canvas, paint, Frames.get(22), shakeX1 + 303, shakeY1 + 155, 5, 4);
        canvas.restore();
        if (shownEnemyHp != LevelData2.enemy.hp && shownEnemyHp >= LevelData2.enemy.hp) {
            canvas.save();
            canvas.clipRect(418 - shownEnemyHp * 112 / LevelData2.enemy.maxHp, 165, 424, 182);
            ImageDrawer.drawTransformed(canvas, paint, Frames.get(27), shakeX1 + 309, shakeY1 + 168, 5, 4);
            canvas.restore();
        }
        canvas.save();
        canvas.clipRect(418 - LevelData2.enemy.hp * 112 / LevelData2.enemy.maxHp, 165, 424, 182);
        ImageDrawer.drawTransformed(canvas, paint, Frames.get(23), shakeX1 + 309, shakeY1 + 168, 5, 4);
        canvas.restore();
        if (shownEnemyEnergy != LevelData2.enemy.energy && shownEnemyEnergy >= LevelData2.enemy.energy) {
            canvas.save();
            canvas.clipRect(415 - shownEnemyEnergy * 102 / LevelData2.enemy.maxEnergy, 177, 424, 195);
            ImageDrawer.drawTransformed(canvas, paint, Frames.get(28), shakeX1 + 314, shakeY1 + 180, 5, 4);
            canvas.restore();
        }
        canvas.save();
        canvas.clipRect(415 - LevelData2.enemy.energy * 102 / LevelData2.enemy.maxEnergy, 177, 424, 195);
        ImageDrawer.drawTransformed(canvas, paint, Frames.get(24), shakeX1 + 314, shakeY1 + 180, 5, 4);
        canvas.restore();
        // The numbers use shakeX2 and shakeY1 here, crossed from the hero's side.
        AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(39), LevelData2.enemy.shield, shakeX2 + 300,
                shakeY1 + 158, 0, 4);
        AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(40), LevelData2.enemy.hp, shakeX2 + 300,
                shakeY1 + 175, 0, 4);
        AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(194), LevelData2.enemy.energy, shakeX2 + 300,
                shakeY1 + 190, 0, 4);
    }

    private void drawCells(Canvas canvas, Paint paint) {
        // Publishes the chain length. commitChain() and the pulse check read LevelData.chainLength
        // rather than the list.
        LevelData.chainLength = chainCells.size();
        for (Map.Entry entry : (Set<Map.Entry>) cells.entrySet()) {
            SpriteController cell = (SpriteController) entry.getValue();
            // A cell still highlighted (mode 2) but no longer in the chain is set back to mode 0
            // without the flag. This catches cells left behind when the chain was cleared.
            switch (cell.getMode()) {
                case 2:
                    switch (chainCells.size()) {
                        case 0:
                            cell.setMode(0, false);
                            break;
                        default:
                            if (!chainCells.contains(entry.getKey())) {
                                cell.setMode(0, false);
                            }
                            break;
                    }
                    break;
                default:
                    break;
            }
            cell.draw(canvas, paint);
        }
        for (LineEffect line : (LinkedList<LineEffect>) chainLines) {
            line.draw(canvas, paint);
        }
        // Chains longer than five cells show a pulsing frame at the focus point. Shorter ones
        // restart the pulse at its first size.
        if (LevelData.chainLength > 5) {
            int size = pulseSizes[pulseIndex];
            AppUtil.imageDrawer.drawScaled(canvas, paint, Frames.get(10), LevelData.focusX - size / 2,
                    LevelData.focusY - size / 2, size, size);
            if (AppUtil.currentTime() - lastPulseTime > 100L) {
                pulseIndex++;
                if (pulseIndex >= pulseSizes.length) {
                    pulseIndex = 0;
                }
                lastPulseTime = AppUtil.currentTime();
            }
        } else {
            pulseIndex = 0;
        }
        // The layer shows while a turn is resolving (phases 1 to 4) and hides while the player may
        // act.
        if (pauseButton != null) {
            switch (Tally.phase) {
                case 0:
                    if (pauseButton.isVisible()) {
                        pauseButton.setVisible(false);
                    }
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                    if (!pauseButton.isVisible()) {
                        pauseButton.setVisible(true);
                    }
                    break;
                default:
                    break;
            }
        }
        for (int slot = 0; slot < 3; slot++) {
            // A skill at level 0 draws the empty slot. Otherwise the locked icon set is used while
            // energy is below that level's cost.
            if (skillLevels[LevelData2.hero.heroIndex][modeSlots[slot]] > 0) {
                // The cost is skillCosts[slot] at the skill's level, the same test that
                // handleInput uses before allowing the skill.
                if (LevelData2.hero.energy
                        < FormulaTable.skillCosts[slot][skillLevels[LevelData2.hero.heroIndex][modeSlots[slot]]]) {
                    AppUtil.imageDrawer.drawFrame(canvas, paint,
                            Frames.get(LevelData2.attackFrames[LevelData2.hero.heroIndex]),
                            skillSlots[slot][0], skillSlots[slot][1], slot, 3, 0);
                } else {
                    AppUtil.imageDrawer.drawFrame(canvas, paint,
                            Frames.get(LevelData2.walkFrames[LevelData2.hero.heroIndex]),
                            skillSlots[slot][0], skillSlots[slot][1], slot, 3, 0);
                }
            } else {
                ImageDrawer.drawImage(canvas, paint, Frames.get(18), skillSlots[slot][0], skillSlots[slot][1], 0);
            }
        }
    }

    private void commitChain() {
        chainLines.clear();
        // Three or more linked cells are cleared; a shorter chain only resets its cells.
        if (chainCells.size() >= 3) {
            if (chainCells.size() > 6) {
                SoundPlayer.INSTANCE.playEffect(SoundId.KEY_AU6);
            } else {
                SoundPlayer.INSTANCE.playEffect(SoundId.KEY_AU2);
            }
            // Mode 1 marks each chain cell as cleared, and drawBattle() refills them in the next
            // frame.
            for (Point2 cell : (LinkedList<Point2>) chainCells) {
                clearedCells.add(cell);
                ((SpriteController) cells.get(cell)).setMode(1, true);
            }
            // The particle starts at the focus point, the last cell the chain reached.
            Position screenPos = ShareCtrl.INSTANCE.toScreen(Position.of(LevelData.focusX, LevelData.focusY));
            // Long chains also burst the six neighbours of the last cell.
            if (LevelData.chainLength > 5) {
                if (HMMath.isEven(lastCell.col)) {
                    burstAt(lastCell.col, lastCell.row - 1);
                    burstAt(lastCell.col - 1, lastCell.row - 1);
                    burstAt(lastCell.col - 1, lastCell.row);
                    burstAt(lastCell.col, lastCell.row + 1);
                    burstAt(lastCell.col + 1, lastCell.row);
                    burstAt(lastCell.col + 1, lastCell.row - 1);
                } else {
                    burstAt(lastCell.col, lastCell.row - 1);
                    burstAt(lastCell.col - 1, lastCell.row);
                    burstAt(lastCell.col - 1, lastCell.row + 1);
                    burstAt(lastCell.col, lastCell.row + 1);
                    burstAt(lastCell.col + 1, lastCell.row + 1);
                    burstAt(lastCell.col + 1, lastCell.row);
                }
            }
            // lastChainLength feeds the gain formulas when the particle lands, and the enemy's
            // attack damage.
            lastChainLength = LevelData.chainLength;
            // Phases 2 and 4 are the enemy's turn. Its particle flies to enemyTarget marked as not
            // from the player, and aiStage 4 waits for it to land.
            switch (Tally.phase) {
                case 2:
                case 4: {
                    // acquire() and release() bracket access to the particle list. An exception
                    // from createParticle is dropped, and the release still runs.
                    ArrayList actorList = ParticleManager.instance.acquire();
                    try {
                        actorList.add(ParticleManager.instance.createParticle(screenPos.x, screenPos.y,
                                LevelData.enemyTarget.x, LevelData.enemyTarget.y, LevelData.tileKinds[pathColor],
                                false));
                    } catch (Exception e) {
                    } finally {
                        ParticleManager.instance.release();
                    }
                    aiStage = 4;
                    break;
                }
                default: {
                    ArrayList actorList = ParticleManager.instance.acquire();
                    try {
                        actorList.add(ParticleManager.instance.createParticle(screenPos.x, screenPos.y,
                                LevelData.playerTarget.x, LevelData.playerTarget.y, LevelData.tileKinds[pathColor],
                                true));
                    } catch (Exception e) {
                    } finally {
                        ParticleManager.instance.release();
                    }
                    // A player chain sends its particle to playerTarget and moves to phase 1,
                    // where the effect is applied on landing.
                    setPhase(1);
                    switch (LevelData2.hero.heroIndex) {
                        case 1: {
                            int[][] levels = LevelState.instance.getSkillLevels();
                            if (levels[1][5] > 0) {
                                int power = LevelData2.hero.energy;
                                // Hero 1's passive adds 2% energy per passive level. Example: level
                                // 3 with 500 energy gains (int)(3 * 500 * 0.02) = 30, capped at
                                // maxEnergy.
                                int gain = (int) (levels[1][5] * power * 0.02F);
                                LevelData2.hero.energy += gain;
                                if (LevelData2.hero.energy >= LevelData2.hero.maxEnergy) {
                                    LevelData2.hero.energy = LevelData2.hero.maxEnergy;
                                }
                            }
                            break;
                        }
                        case 2: {
                            int[][] levels = LevelState.instance.getSkillLevels();
                            if (levels[2][5] > 0) {
                                // Hero 2's passive fires only when the draw is one of the five
                                // listed values. It adds 50 energy per passive level, capped at
                                // maxEnergy.
                                switch (AppUtil.random(100)) {
                                    case 1:
                                    case 10:
                                    case 30:
                                    case 40:
                                    case 80: {
                                        int gain = levels[2][5] * 50;
                                        LevelData2.hero.energy += gain;
                                        if (LevelData2.hero.energy >= LevelData2.hero.maxEnergy) {
                                            LevelData2.hero.energy = LevelData2.hero.maxEnergy;
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
            }
        } else {
            // Short chain: its cells go back to mode 0. On the enemy turn this still moves to
            // aiStage 4 with chain length 0, so the turn can finish.
            for (Point2 cell : (LinkedList<Point2>) chainCells) {
                ((SpriteController) cells.get(cell)).setMode(0, true);
            }
            switch (Tally.phase) {
                case 2:
                case 4:
                    pathColor = 1;
                    lastChainLength = 0;
                    aiStage = 4;
                    break;
                default:
                    break;
            }
        }
        // The chain is emptied in every case; clearedCells keeps the committed cells for the
        // refill.
        chainCells.clear();
    }

    /**
     * Copies the live shield, hp and energy into the hero's stat row (columns 3, 1 and 2) and stores
     * the whole table.
     */
    private void saveStats() {
        playerStats[LevelData2.hero.heroIndex][3] = LevelData2.hero.shield;
        playerStats[LevelData2.hero.heroIndex][1] = LevelData2.hero.hp;
        playerStats[LevelData2.hero.heroIndex][2] = LevelData2.hero.energy;
        // Writes the whole table, so the other heroes' rows are saved as they stand.
        LevelState.instance.saveHeroStats(playerStats);
    }

    private void advanceEnemyAttacks() {
        // Nothing advances while EventTimer reports command 1 or 2.
        done:
        switch (EventTimer.currentCommand()) {
            case 1:
            case 2:
                break;
            default:
                // Column 1 of each enemy entry is its status: 1 waiting, 2 attacking, 3 done, and
                // update() also counts 0 as done. Entry 0 plays the chain, and a waiting entry
                // that acts ends the call.
                for (int index = 0; index < LevelData2.enemy.entries.length; index++) {
                    switch (LevelData2.enemy.entries[index][1]) {
                        case 1:
                            switch (index) {
                                case 0:
                                    // aiStage 1 asks postUpdate() for a path, 3 replays that path, 4
                                    // waits for its particles, and 6 picks the attack command.
                                    // Stage 0 is moved to 1 here.
                                    switch (aiStage) {
                                        case 0:
                                            aiStage = 1;
                                            break;
                                        // One replay step every 100 ms. A step starts the chain,
                                        // adds the next cell, or cuts back to an earlier one.
                                        case 3:
                                            if (AppUtil.currentTime() - lastAiTime > 100L) {
                                                // Once the path is used up, the chain is committed.
                                                // On the enemy turn commitChain() sets aiStage 4 for
                                                // both a cleared chain and a short one.
                                                switch (pathCells.size()) {
                                                    case 0:
                                                        commitChain();
                                                        break;
                                                    default:
                                                        switch (chainCells.size()) {
                                                            case 0: {
                                                                // A path of fewer than three cells is dropped. The
                                                                // next step then commits an empty chain and the turn
                                                                // moves on.
                                                                if (pathCells.size() < 3) {
                                                                    pathCells.clear();
                                                                    break;
                                                                }
                                                                // The first cell sets pathColor, which picks the
                                                                // particle kind and the attack choice.
                                                                Point2 point = (Point2) pathCells.get(0);
                                                                SpriteController sprite = (SpriteController) cells.get(point);
                                                                sprite.setMode(2, true);
                                                                pathColor = sprite.getColor();
                                                                chainCells.add(point);
                                                                chainLines.clear();
                                                                pathCells.remove(0);
                                                                break;
                                                            }
                                                            default: {
                                                                Point2 point = (Point2) pathCells.get(0);
                                                                SpriteController sprite = (SpriteController) cells.get(point);
                                                                if (!chainCells.contains(point)) {
                                                                    sprite.setMode(2, true);
                                                                    chainCells.add(point);
                                                                } else {
                                                                    // Same cut-back as tryExtendChain(): revisiting an
                                                                    // earlier chain cell resets every cell after it.
                                                                    int indexOf = chainCells.indexOf(point);
                                                                    if (indexOf < chainCells.size() - 1) {
                                                                        ArrayList removed = new ArrayList();
                                                                        indexOf++;
                                                                        for (; indexOf < chainCells.size(); indexOf++) {
                                                                            Point2 tail = (Point2) chainCells.get(indexOf);
                                                                            ((SpriteController) cells.get(tail)).setMode(0, true);
                                                                            removed.add(tail);
                                                                        }
                                                                        chainCells.removeAll(removed);
                                                                        SoundPlayer.INSTANCE.playEffect(SoundId.KEY_AU0);
                                                                    }
                                                                }
                                                                lastCell = point;
                                                                chainLines.clear();
                                                                switch (chainCells.size()) {
                                                                    case 0:
                                                                    case 1:
                                                                        break;
                                                                    default: {
                                                                        int size = chainCells.size();
                                                                        for (int i = 0; i < size; i++) {
                                                                            if (i < size - 1) {
                                                                                Point2 from = (Point2) chainCells.get(i);
                                                                                SpriteController fromCell = (SpriteController) cells.get(from);
                                                                                Point2 to = (Point2) chainCells.get(i + 1);
                                                                                SpriteController toCell = (SpriteController) cells.get(to);
                                                                                int x1 = fromCell.getX();
                                                                                int y1 = fromCell.getY();
                                                                                int x2 = toCell.getX();
                                                                                int y2 = toCell.getY();
                                                                                chainLines.add(new LineEffect(x1, y1, x2, y2));
                                                                            }
                                                                        }
                                                                        // The focus point follows the enemy's newest cell
                                                                        // once the chain has two cells or more.
                                                                        LevelData.focusX = sprite.getX();
                                                                        LevelData.focusY = sprite.getY();
                                                                        break;
                                                                    }
                                                                }
                                                                pathCells.remove(0);
                                                                break;
                                                            }
                                                        }
                                                        break;
                                                }
                                                lastAiTime = AppUtil.currentTime();
                                            }
                                            break;
                                        case 4: {
                                            // Stage 4 applies landing particles through
                                            // handleParticle() until none remain. Then a kind-9
                                            // colour goes to stage 6, and any other colour starts
                                            // entry 0's attack.
                                            List particles = ParticleManager.instance.acquire();
                                            int size = particles.size();
                                            try {
                                                switch (size) {
                                                    case 0:
                                                        switch (LevelData.tileKinds[pathColor]) {
                                                            case 9:
                                                                aiStage = 6;
                                                                break;
                                                            default:
                                                                LevelData2.enemy.entries[index][1] = 2;
                                                                break;
                                                        }
                                                        break;
                                                    default:
                                                        for (Particle particle : (List<Particle>) particles) {
                                                            handleParticle(particle);
                                                        }
                                                        break;
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            } finally {
                                                ParticleManager.instance.release();
                                            }
                                            break;
                                        }
                                        case 6:
                                            LevelData2.enemy.entries[index][1] = 2;
                                            // Command 4 is sent only when AppUtil.random(20)
                                            // returns 1, and it gives the stronger shake on the
                                            // hit. Otherwise command 3 is sent.
                                            switch (AppUtil.random(20)) {
                                                case 1:
                                                    EventTimer.sendCommand(4, true);
                                                    break;
                                                default:
                                                    EventTimer.sendCommand(3, true);
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break done;
                                default:
                                    // Later waiting entries start only after entry 0 is done and
                                    // no command is running. Each one launches a random idle
                                    // sprite with its column 0 value and ends the call.
                                    switch (LevelData2.enemy.entries[0][1]) {
                                        case 3:
                                            switch (EventTimer.currentCommand()) {
                                                case 0:
                                                    LevelData2.enemy.entries[index][1] = 2;
                                                    pickRandomCell().launch(LevelData2.enemy.entries[index][0]);
                                                    SoundPlayer.INSTANCE.playEffect(SoundId.KEY_AU12);
                                                    break done;
                                                default:
                                                    continue;
                                            }
                                        default:
                                            continue;
                                    }
                            }
                        case 2:
                            attack:
                            switch (index) {
                                case 0:
                                    // For entry 0, a kind-9 chain hits for entries[0][4] plus
                                    // lastChainLength * 5 * enemy level, passed through
                                    // defendedDamage against the hero's stat column 1. Example:
                                    // 100 + 4 * 5 * 3 = 160 before defence. Other kinds finish
                                    // without a hit.
                                    switch (LevelData.tileKinds[pathColor]) {
                                        case 9:
                                            switch (EventTimer.currentCommand()) {
                                                // With no command the hit lands at once. Commands 3
                                                // and 4 wait until the enemy's attackState reaches
                                                // 2, and command 4 shakes harder.
                                                case 0: {
                                                    LevelData2.enemy.attackState = 3;
                                                    LevelData2.hero.takeDamage(StatFormula.defendedDamage(
                                                            LevelData2.enemy.entries[index][4]
                                                                    + lastChainLength * 5 * LevelData2.enemy.level,
                                                            StatFormula.instance.stats[LevelData2.hero.heroIndex][1]));
                                                    LevelData2.hero.setAction(1, 1);
                                                    startShake(1);
                                                    break attack;
                                                }
                                                case 3:
                                                    switch (LevelData2.enemy.attackState) {
                                                        case 2: {
                                                            LevelData2.enemy.attackState = 3;
                                                            LevelData2.hero.takeDamage(StatFormula.defendedDamage(
                                                                    LevelData2.enemy.entries[index][4]
                                                                            + lastChainLength * 5 * LevelData2.enemy.level,
                                                                    StatFormula.instance.stats[LevelData2.hero.heroIndex][1]));
                                                            LevelData2.hero.setAction(1, 1);
                                                            startShake(1);
                                                            LevelData2.enemy.entries[index][1] = 3;
                                                            continue;
                                                        }
                                                        default:
                                                            continue;
                                                    }
                                                case 4:
                                                    switch (LevelData2.enemy.attackState) {
                                                        case 2: {
                                                            LevelData2.enemy.attackState = 3;
                                                            LevelData2.hero.takeDamage(StatFormula.defendedDamage(
                                                                    LevelData2.enemy.entries[index][4]
                                                                            + lastChainLength * 5 * LevelData2.enemy.level,
                                                                    StatFormula.instance.stats[LevelData2.hero.heroIndex][1]));
                                                            LevelData2.hero.setAction(1, 1);
                                                            startShake(2);
                                                            LevelData2.enemy.entries[index][1] = 3;
                                                            continue;
                                                        }
                                                        default:
                                                            continue;
                                                    }
                                                default:
                                                    continue;
                                            }
                                        default:
                                            LevelData2.enemy.entries[index][1] = 3;
                                            continue;
                                    }
                                default:
                                    // Later entries are finished only once ObjectManager has
                                    // emptied.
                                    switch (ObjectManager.getInstance().list.size()) {
                                        case 0:
                                            break;
                                        default:
                                            continue;
                                    }
                                    break;
                            }
                            // Marks the entry done. It is reached after command 0's hit, and after
                            // ObjectManager's list has emptied.
                            LevelData2.enemy.entries[index][1] = 3;
                            break;
                        default:
                            break;
                    }
                }
                break;
        }
    }

    private void resetRound() {
        remainingHp = LevelData2.hero.hp;
        // A win pays the full gold for the enemy's level.
        goldGained = FormulaTable.goldRewards[LevelData2.enemy.level];
        LevelState.instance.setGold(LevelState.instance.getGold() + goldGained);
        // Fewer turns earn more stars.
        if (turnCount < 5) {
            this.starCount = 5;
        } else if (turnCount < 8) {
            this.starCount = 4;
        } else if (turnCount < 12) {
            this.starCount = 3;
        } else {
            this.starCount = 2;
        }
        // The full exp for the win, from the hero's level and the enemy's level factor.
        expGained = StatFormula.expGain(playerStats[LevelData2.hero.heroIndex][0], LevelData2.enemy.level,
                StatFormula.levelFactor(LevelData2.enemy.level));
        expTotal = playerStats[LevelData2.hero.heroIndex][6] + expGained;
        leveledUp = false;
        if (expTotal >= FormulaTable.expToLevel[playerStats[LevelData2.hero.heroIndex][0]]) {
            leveledUp = true;
        } else {
            playerStats[LevelData2.hero.heroIndex][6] = expTotal;
            saveStats();
        }
        expBarWidth = expTotal * 94 / FormulaTable.expToLevel[playerStats[LevelData2.hero.heroIndex][0]];
        starStates = new int[5];
        starStates[0] = 1;
        // Stars beyond the earned count are disposed; with four stars only star 4 goes.
        for (int i = this.starCount; i < 5; i++) {
            ((ImageSprite) dialogs.get(i)).dispose();
            dialogs.remove(Integer.valueOf(i));
        }
        // Stage 0 drops the title from y -90 at 20 px per frame, with the speed growing by 10 each
        // frame.
        winStage = 0;
        spinAngle = 0;
        titleY = -90;
        titleSpeed = 20;
        bounceIndexD = 0;
        bounceIndexE = 0;
        bounceIndexC = 0;
        bounceIndexB = 0;
        bounceIndexA = 0;
        bounceA = bounceArrayA[bounceIndexA];
        bounceB = bounceArrayB[bounceIndexB];
        bounceC = bounceArrayC[bounceIndexC];
        bounceE = bounceArrayE[bounceIndexE];
        bounceD = bounceArrayD[bounceIndexD];
        tapEnabled = false;
    }

    private void startLevelUpBadge() {
        // Full size 266 by 97 at alpha 255, the start that drawLevelUpBadge() grows and fades
        // from.
        badgeAlpha = 255;
        badgeAlphaStep = 5;
        badgeWidth = 266;
        badgeHeight = 97;
        badgeGrowth = 10;
        badgeState = 1;
        badgeRise = 0;
        badgeRiseStep = 5;
        SoundPlayer.INSTANCE.playEffect(SoundId.KEY_AU11);
    }

    private void levelUp() {
        // The surplus over the threshold carries into the next level. Example: 650 exp against a
        // 600 threshold leaves 50.
        playerStats[LevelData2.hero.heroIndex][6] = expTotal - FormulaTable.expToLevel[playerStats[LevelData2.hero.heroIndex][0]];
        playerStats[LevelData2.hero.heroIndex][0]++;
        // Saved before StatFormula.refreshStats(). Then hp, energy and shield are refilled from
        // the new stats columns 3, 4 and 2 and saved again.
        LevelState.instance.saveHeroStats(playerStats);
        StatFormula.instance.refreshStats();
        playerStats[LevelData2.hero.heroIndex][1] = StatFormula.instance.stats[LevelData2.hero.heroIndex][3];
        playerStats[LevelData2.hero.heroIndex][2] = StatFormula.instance.stats[LevelData2.hero.heroIndex][4];
        playerStats[LevelData2.hero.heroIndex][3] = StatFormula.instance.stats[LevelData2.hero.heroIndex][2];
        playerStats[LevelData2.hero.heroIndex][4]++;
        LevelState.instance.saveHeroStats(playerStats);
        LevelState.saveGame();
        // The bar width now shows the carried exp against the next level's threshold.
        expBarWidth = playerStats[LevelData2.hero.heroIndex][6] * 94
                / FormulaTable.expToLevel[playerStats[LevelData2.hero.heroIndex][0]];
    }

    // Drops the remaining pieces of every cleared column down and spawns new pieces above the board.
    private void refillCells() {
        int[][] columns = new int[8][2];
        // For each column, [0] is the count of cleared cells (-1 when none) and [1] is the lowest
        // cleared row.
        for (int i = 0; i < columns.length; i++) {
            columns[i][0] = -1;
            columns[i][1] = -1;
        }
        for (Point2 pos : (ArrayList<Point2>) clearedCells) {
            switch (columns[pos.col][0]) {
                case -1:
                    columns[pos.col][1] = pos.row;
                    columns[pos.col][0] = 1;
                    continue;
                default:
                    columns[pos.col][0]++;
                    if (columns[pos.col][1] < pos.row) {
                        columns[pos.col][1] = pos.row;
                    }
                    continue;
            }
        }
        // The full cleared list is kept in cleared for the skip test below, and clearedCells
        // becomes one entry per column touched.
        ArrayList cleared = new ArrayList(clearedCells);
        clearedCells.clear();
        for (int i = 0; i < columns.length; i++) {
            switch (columns[i][0]) {
                case -1:
                    break;
                default: {
                    clearedCells.add(new Point2(columns[i][1], i));
                    break;
                }
            }
        }
        for (Point2 pos : (ArrayList<Point2>) clearedCells) {
            // Each target row takes the next row above it that was not cleared. Example:
            // rows 3 and 4 cleared in one column give count 2 and lowest row 4. Row 2 moves to 4,
            // row 1 to 3, row 0 to 2, and row -1 makes a new piece for row 1.
            int above = pos.row;
            // Walks target rows upward from the lowest cleared row. Each pass gives the target the
            // nearest uncleared sprite above it.
            for (int row = pos.row - columns[pos.col][0]; row >= HMMath.getFlipping(columns[pos.col][0]); row--) {
                Point2 target = new Point2(columns[pos.col][0] + row, pos.col);
                SpriteController cell = (SpriteController) cells.get(target);
                Sprite sprite;
                do {
                    above--;
                } while (cleared.contains(new Point2(above, pos.col)));
                // When no source is left above the board, a new random sprite is made count cells
                // above the target, so it falls as far as the moved pieces.
                if (above < 0) {
                    sprite = new Sprite(cell.getX(), cell.getY() - LevelData.cellHeight * columns[pos.col][0],
                            randomTier(), target, cell);
                } else {
                    Point2 source = new Point2(above, pos.col);
                    sprite = ((SpriteController) cells.get(source)).getSprite();
                }
                // The target controller takes the source's sprite. Higher targets, including the
                // source's own place, are filled by later passes of the loop.
                cell.attach(sprite);
            }
        }
    }

    private void enterLevel() {
        LevelData2.advantage = 0;
        // Element advantage from the hero index minus the enemy's element: -1 gives 1 and +1 gives
        // 2, and 0 against 3 or 3 against 0 wrap round. Example: hero 2 against element 3 gives 1.
        switch (LevelData2.hero.heroIndex - LevelData2.enemy.element) {
            case -1:
                LevelData2.advantage = 1;
                break;
            case 1:
                LevelData2.advantage = 2;
                break;
            default:
                if (LevelData2.hero.heroIndex == 0 && LevelData2.enemy.element == 3) {
                    LevelData2.advantage = 2;
                    break;
                }
                if (LevelData2.hero.heroIndex == 3 && LevelData2.enemy.element == 0) {
                    LevelData2.advantage = 1;
                }
                break;
        }
        // Created when missing. changeState(6), changeState(7) and release dispose it and clear the field.
        if (pauseButton == null) {
            Size screen = Director.getInstance().getScreenSize();
            // The layer height scales 511 of 800 units to the screen: a 1600 px tall screen gives
            // 1022.
            float height = 511.0F * screen.height / 800.0F;
            pauseButton = ColorLayer.create(Colors.withAlpha(155), screen.width, height);
            Position position = Position.of(0.0F, 705.0F);
            Position screenPosition = ShareCtrl.INSTANCE.toScreen(position);
            pauseButton.setPosition(screenPosition);
            BFFAActivity.instance.spriteLayer.addChild(pauseButton);
            pauseButton.setVisible(false);
        }
        // State 10 shows the drop-in, which switches to state 4 once every cell has landed.
        changeState(10);
        boardLeft = 44 - LevelData.cellWidth / 2;
        boardTop = 232 - LevelData.cellHeight / 2;
        cells.clear();
        chainCells.clear();
        chainLines.clear();
        for (int row = 0; row < LevelData.rowCount; row++) {
            // Each cell starts above its place by 468 px plus 234 per column, plus 50 per row.
            // Example: column 2, row 1 starts 936 + 50 = 986 px up.
            int delay = 234;
            for (int col = 0; col < 8; col++) {
                delay += 234;
                int posX = LevelData.cellWidth * col + 44;
                int posY = LevelData.cellHeight * row + 232;
                if (col % 2 != 0) {
                    posY += 36;
                }
                int kind = randomTier();
                Point2 key = new Point2(row, col);
                SpriteController cell = new SpriteController(posX, posY, kind, key);
                cells.put(key, cell);
                cell.getSprite().y -= delay;
                cell.getSprite().y -= row * 50;
                // Mode 1 marks the cell as falling. State 10 in draw() waits until no cell is left
                // in mode 1.
                cell.setMode(1, false);
                Position position = Position.of(posX, posY);
                cell.target = ShareCtrl.INSTANCE.toScreen(position);
                cell.getSprite().setTarget(cell.target);
            }
        }
        shownPlayerShield = LevelData2.hero.shield;
        shownPlayerHp = LevelData2.hero.hp;
        shownPlayerEnergy = LevelData2.hero.energy;
        shownEnemyShield = LevelData2.enemy.shield;
        shownEnemyHp = LevelData2.enemy.hp;
        shownEnemyEnergy = LevelData2.enemy.energy;
        // The particle targets are converted to screen positions once and reused by later levels.
        if (LevelData.playerTarget == null) {
            Position playerPos = Position.of(104.0F, 140.0F);
            LevelData.playerTarget = ShareCtrl.INSTANCE.toScreen(playerPos);
            Position enemyPos = Position.of(370.0F, 120.0F);
            LevelData.enemyTarget = ShareCtrl.INSTANCE.toScreen(enemyPos);
        }
        // The player acts first.
        setPhase(0);
    }

    private static int randomTier() {
        // Returns 1 when the first draw is 1, otherwise the value of a second draw.
        return AppUtil.random(7) == 1 ? 1 : AppUtil.random(4);
    }

    private Sprite pickRandomCell() {
        // Draws candidates at random and drops each rejected one, so a cell is tried at most once.
        // Returns null when no idle sprite is left.
        ArrayList list = new ArrayList();
        list.addAll(cells.values());
        while (list.size() > 0) {
            int index = AppUtil.random(list.size());
            SpriteController candidate = (SpriteController) list.get(index);
            if (candidate != null) {
                Sprite mover = candidate.getSprite();
                if (mover != null) {
                    switch (mover.getState()) {
                        case 0:
                            return mover;
                        default:
                            break;
                    }
                }
            }
            list.remove(index);
        }
        return null;
    }

    @Override
    public final void handleInput() {
        // Set when the touched cell lies within 90 px of the chain's tail cell, which is the reach
        // of a neighbour.
        boolean canLink = false;
        Point point = (Point) touchPoints.get(0);
        if (point != null) {
            // The touch sound plays on the first frame of each press.
            if (touchStart == null) {
                touchStart = new Point(point);
                SoundPlayer.INSTANCE.playEffect(SoundId.KEY_AU1);
            }
        } else {
            touchStart = null;
        }
        switch (GameState.battleState) {
            case 4:
                switch (Tally.phase) {
                    // Only phase 0 accepts board touches.
                    case 0: {
                        Point current = (Point) touchPoints.get(0);
                        if (current != null) {
                            int x = current.x;
                            int y = current.y;
                            // First frame of a press: the pause hotspot is tested, then a chain is
                            // started on an unchosen cell under the finger.
                            if (lastTouch == null) {
                                lastTouch = new Point(x, y);
                                if (Collision.contains(x, y, 188, 4, 110, 86)) {
                                    changeState(9);
                                }
                                // Odd columns sit 36 pixels lower than even ones.
                                int dx = x - boardLeft;
                                // A negative offset is outside the board. Dividing by the cell
                                // size gives the column and row, with odd columns tested 36 px
                                // lower.
                                if (dx >= 0) {
                                    int col = dx / LevelData.cellWidth;
                                    int dy;
                                    if (HMMath.isEven(col)) {
                                        dy = y - boardTop;
                                    } else {
                                        dy = y - 36 - boardTop;
                                    }
                                    if (dy >= 0) {
                                        int row = dy / LevelData.cellHeight;
                                        if (col < 8 && row < LevelData.rowCount) {
                                            Point2 pos = new Point2(row, col);
                                            SpriteController cell = (SpriteController) cells.get(pos);
                                            if (cell != null) {
                                                // Sprites in states 0 and 1 can be picked. A cell
                                                // already in mode 2 is not restarted.
                                                switch (cell.getSprite().getState()) {
                                                    case 0:
                                                    case 1: {
                                                        if (ShareCtrl.withinRadius(cell.getX(), cell.getY(), 30, x, y)) {
                                                            switch (cell.getMode()) {
                                                                case 0: {
                                                                    cell.setMode(2, true);
                                                                    chainCells.add(pos);
                                                                    chainLines.clear();
                                                                    break;
                                                                }
                                                                default:
                                                                    break;
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                }
                                // The press frame ends here, so linking starts on the next frame.
                                break;
                            }
                            switch (chainCells.size()) {
                                case 0:
                                    break;
                                default: {
                                    // Moves of 5 px or less on both axes are ignored, and
                                    // lastTouch changes only on a larger move.
                                    if (HMMath.getAbs(lastTouch.x - current.x) <= 5
                                            && HMMath.getAbs(lastTouch.y - current.y) <= 5) {
                                        break;
                                    }
                                    lastTouch = new Point(x, y);
                                    int dx = x - boardLeft;
                                    if (dx >= 0) {
                                        int col = dx / LevelData.cellWidth;
                                        int dy;
                                        if (HMMath.isEven(col)) {
                                            dy = y - boardTop;
                                        } else {
                                            dy = y - 36 - boardTop;
                                        }
                                        if (dy >= 0) {
                                            int row = dy / LevelData.cellHeight;
                                            if (col < 8 && row < LevelData.rowCount) {
                                                Point2 pos = new Point2(row, col);
                                                SpriteController cell = (SpriteController) cells.get(pos);
                                                if (cell != null) {
                                                    switch (chainCells.size()) {
                                                        case 0:
                                                            break;
                                                        default:
                                                            if (cell != null) {
                                                                switch (cell.getSprite().getState()) {
                                                                    case 0:
                                                                    case 1: {
                                                                        Point2 tail = (Point2) chainCells.get(chainCells.size() - 1);
                                                                        SpriteController tailCell = (SpriteController) cells.get(tail);
                                                                        // A cell within 90 px of the tail's centre counts as
                                                                        // next to it.
                                                                        if (ShareCtrl.withinRadius(tailCell.getX(), tailCell.getY(), 90,
                                                                                cell.getX(), cell.getY())) {
                                                                            canLink = true;
                                                                        }
                                                                        break;
                                                                    }
                                                                    default:
                                                                        break;
                                                                }
                                                            }
                                                            break;
                                                    }
                                                    if (canLink && tryExtendChain(pos, cell, x, y)) {
                                                        LevelData.focusX = cell.getX();
                                                        LevelData.focusY = cell.getY();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        // No press was tracked, so an open chain is committed; with no chain
                        // nothing happens.
                        if (lastTouch == null) {
                            switch (chainCells.size()) {
                                case 0:
                                    break;
                                default:
                                    commitChain();
                                    break;
                            }
                            break;
                        }
                        // Release after a press: the chain is committed first, then the release
                        // point is tested against the skill buttons.
                        int x = lastTouch.x;
                        int y = lastTouch.y;
                        lastTouch = null;
                        commitChain();
                        for (int slot = 0; slot < skillSlots.length; slot++) {
                            if (Collision.contains(x, y, skillSlots[slot][0] - 60, skillSlots[slot][1] - 55, 120, 90)) {
                                int levelIndex;
                                switch (slot) {
                                    case 1:
                                        levelIndex = 4;
                                        break;
                                    case 2:
                                        levelIndex = 8;
                                        break;
                                    default:
                                        levelIndex = 1;
                                        break;
                                }
                                if (skillLevels[LevelData2.hero.heroIndex][levelIndex] > 0
                                        && LevelData2.hero.energy >= FormulaTable.skillCosts[slot][skillLevels[LevelData2.hero.heroIndex][modeSlots[slot]]]) {
                                    LevelData2.hero.setAction(LevelData.skillActions[slot], 1);
                                    // pathColor -1 tells phase 3 to run applySkill() when the
                                    // hero's action reaches its hit.
                                    this.pathColor = -1;
                                    setPhase(3);
                                    // Energy drops by the same cost checked above, is clamped at
                                    // zero, and is saved at once.
                                    LevelData2.hero.energy -= FormulaTable.skillCosts[slot][skillLevels[LevelData2.hero.heroIndex][modeSlots[slot]]];
                                    if (LevelData2.hero.energy < 0) {
                                        LevelData2.hero.energy = 0;
                                    }
                                    playerStats[LevelData2.hero.heroIndex][2] = LevelData2.hero.energy;
                                    LevelState.instance.saveHeroStats(playerStats);
                                    this.selectedSlot = slot;
                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 6: {
                Point current = (Point) touchPoints.get(0);
                if (current != null) {
                    int x = current.x;
                    int y = current.y;
                    if (lastTouch == null) {
                        lastTouch = new Point(x, y);
                        // A release counts only if this screen saw the press.
                        tapEnabled = true;
                    }
                    break;
                }
                if (lastTouch != null) {
                    lastTouch = null;
                    if (tapEnabled) {
                        // At the last stage, a tap returns to activity stage 2 once every star is
                        // done. Otherwise it reveals all hidden stars at once.
                        switch (winStage) {
                            case 4:
                                switch (dialogs.size()) {
                                    case 0:
                                        BFFAActivity.instance.changeStage(2);
                                        break;
                                    default:
                                        for (int i = 0; i < 5; i++) {
                                            ImageSprite star = (ImageSprite) dialogs.get(i);
                                            if (star != null && !star.isVisible()) {
                                                starStates[i] = 1;
                                                star.setVisible(true);
                                                star.play();
                                            }
                                        }
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    tapEnabled = false;
                }
                break;
            }
            case 7: {
                Point current = (Point) touchPoints.get(0);
                if (current != null) {
                    int x = current.x;
                    int y = current.y;
                    if (lastTouch == null) {
                        lastTouch = new Point(x, y);
                        tapEnabled = true;
                    }
                    break;
                }
                if (lastTouch != null) {
                    lastTouch = null;
                    if (tapEnabled) {
                        switch (loseStage) {
                            case 3:
                                switch (dialogs.size()) {
                                    case 0:
                                        BFFAActivity.instance.changeStage(2);
                                        break;
                                    default:
                                        for (int i = 0; i < 5; i++) {
                                            ImageSprite star = (ImageSprite) dialogs.get(i);
                                            if (star != null && !star.isVisible()) {
                                                starStates[i] = 1;
                                                star.setVisible(true);
                                                star.play();
                                            }
                                        }
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    tapEnabled = false;
                }
                break;
            }
            case 9:
                // The button bounds are set each frame before the touch update.
                TouchButtons.resumeButton.setBounds(240, 320, 260, 90);
                TouchButtons.resumeButton.update(touchPoints);
                if (TouchButtons.resumeButton.consumeClick()) {
                    changeState(4);
                }
                TouchButtons.soundButton.setBounds(335, 534, 105, 100);
                TouchButtons.soundButton.update(touchPoints);
                if (TouchButtons.soundButton.consumeClick()) {
                    // The sound button switches music and effects together. Turning them off frees
                    // the player's sounds, and turning them on reloads them.
                    if (ScreenConfig.soundOn) {
                        ScreenConfig.musicOn = false;
                        ScreenConfig.soundOn = false;
                        SoundPlayer.INSTANCE.pause();
                        SoundPlayer.INSTANCE.stopEffects();
                        SoundPlayer.INSTANCE.release();
                    } else {
                        ScreenConfig.musicOn = true;
                        ScreenConfig.soundOn = true;
                        SoundPlayer.INSTANCE.load();
                        SoundPlayer.INSTANCE.resume();
                    }
                }
                TouchButtons.exitButton.setBounds(240, 421, 265, 84);
                TouchButtons.exitButton.update(touchPoints);
                if (TouchButtons.exitButton.consumeClick()) {
                    // Exit goes to activity stage 0 with no save here; changeState(9) saved when
                    // the pause opened.
                    BFFAActivity.instance.changeStage(0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Updates the shake, then draws the screen for GameState.battleState: 4 battle, 6 win, 7 loss, 9
     * pause and 10 drop-in. ShareCtrl draws last, on top.
     */
    @Override
    public final void draw(Canvas canvas, Paint paint) {
        // States 1 and 2 shake at full size for shakeDuration ms, then state 4 lowers the
        // amplitude by 1 every 50 ms. Example: type 1 starts at 4 and reaches 0 after four steps,
        // which ends the shake and enables taps.
        switch (shakeState) {
            case 1:
                shakeX1 = AppUtil.randomRange(-4, 4);
                shakeY1 = AppUtil.randomRange(-4, 4);
                shakeX2 = AppUtil.randomRange(-4, 4);
                shakeY2 = AppUtil.randomRange(-4, 4);
                if (AppUtil.currentTime() - lastShakeTime > shakeDuration) {
                    lastShakeTime = AppUtil.currentTime();
                    shakeState = 4;
                }
                shakeAmpX = 4;
                shakeAmpY = 4;
                break;
            case 2:
                shakeX1 = AppUtil.randomRange(-6, 6);
                shakeY1 = AppUtil.randomRange(-6, 6);
                shakeX2 = AppUtil.randomRange(-6, 6);
                shakeY2 = AppUtil.randomRange(-6, 6);
                if (AppUtil.currentTime() - lastShakeTime > shakeDuration) {
                    lastShakeTime = AppUtil.currentTime();
                    shakeState = 4;
                }
                shakeAmpX = 6;
                shakeAmpY = 6;
                break;
            case 4:
                if (AppUtil.currentTime() - lastShakeTime > 50L) {
                    lastShakeTime = AppUtil.currentTime();
                    if (shakeAmpX > 0) {
                        shakeAmpX--;
                        shakeAmpY--;
                        if (shakeAmpX <= 0) {
                            shakeState = 0;
                            tapEnabled = true;
                        }
                    }
                }
                shakeX1 = AppUtil.randomRange(-shakeAmpX, shakeAmpX);
                shakeY1 = AppUtil.randomRange(-shakeAmpY, shakeAmpY);
                shakeX2 = AppUtil.randomRange(-shakeAmpX, shakeAmpX);
                shakeY2 = AppUtil.randomRange(-shakeAmpY, shakeAmpY);
                break;
            default:
                break;
        }
        switch (GameState.battleState) {
            case 4:
                drawBattle(canvas, paint);
                // Hero death leads to the loss screen and enemy death to the win screen. If both
                // happen in one frame, the later call leaves battleState at 6.
                switch (LevelData2.hero.deathState) {
                    case 1:
                        changeState(7);
                        break;
                    default:
                        break;
                }
                switch (LevelData2.enemy.deathState) {
                    case 1:
                        changeState(6);
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (winStage) {
                    // Stage 0: the title falls with rising speed through -70, -40, 0, 50 and so
                    // on, and locks at 318 after eight frames.
                    case 0: {
                        drawBattle(canvas, paint);
                        ShareCtrl.fillBlack(canvas, paint, 155);
                        ImageDrawer.drawImage(canvas, paint, Frames.get(151), 250, titleY, 0);
                        titleY += titleSpeed;
                        titleSpeed += 10;
                        ImageDrawer.drawImage(canvas, paint, Frames.get(152), 238, 406, 0);
                        ImageDrawer.drawImage(canvas, paint, Frames.get(153), 310, 440, 0);
                        if (titleY >= 318) {
                            titleY = 318;
                            frameIndex = 0;
                            winStage = 1;
                            lastFrameTime = AppUtil.currentTime();
                        }
                        break;
                    }
                    case 1: {
                        drawBattle(canvas, paint);
                        ShareCtrl.fillBlack(canvas, paint, 155);
                        // Stage 1: two flash frames of 50 ms each, then stage 2.
                        AppUtil.imageDrawer.drawScaled(canvas, paint, Frames.get(150), 219 - flashSizes[frameIndex][0] / 2,
                                332 - flashSizes[frameIndex][1] / 2, flashSizes[frameIndex][0], flashSizes[frameIndex][1]);
                        if (AppUtil.currentTime() - lastFrameTime > 50L) {
                            frameIndex++;
                            if (frameIndex >= flashSizes.length) {
                                frameIndex = 0;
                                winStage = 2;
                            }
                            lastFrameTime = AppUtil.currentTime();
                        }
                        ImageDrawer.drawImage(canvas, paint, Frames.get(151), 250, 318, 0);
                        ImageDrawer.drawImage(canvas, paint, Frames.get(152), 238, 406, 0);
                        ImageDrawer.drawImage(canvas, paint, Frames.get(153), 310, 440, 0);
                        break;
                    }
                    case 2: {
                        drawBattle(canvas, paint);
                        ShareCtrl.fillBlack(canvas, paint, 155);
                        // Stage 2: the spinning frame shows for one second. Then Frames.buffer is
                        // copied into ShareCtrl's canvas, whose bitmap stages 3 and 4 draw as
                        // their backdrop.
                        if (AppUtil.currentTime() - lastFrameTime > 1000L) {
                            winStage = 3;
                            ImageDrawer.drawImage(ShareCtrl.INSTANCE.canvas, ShareCtrl.INSTANCE.paint,
                                    Frames.buffer, 0, 0, 5);
                        }
                        ImageDrawer.drawRotated(canvas, paint, Frames.get(150), 368, 526, spinAngle, 228, 392);
                        ImageDrawer.drawImage(canvas, paint, Frames.get(151), 250, 318, 0);
                        ImageDrawer.drawImage(canvas, paint, Frames.get(152), 238, 406, 0);
                        ImageDrawer.drawImage(canvas, paint, Frames.get(153), 310, 440, 0);
                        spinAngle += 5;
                        if (spinAngle >= 360) {
                            spinAngle -= 360;
                        }
                        break;
                    }
                    case 3: {
                        ImageDrawer.drawImage(canvas, paint, ShareCtrl.INSTANCE.bitmap, 0, 0, 5);
                        // Stage 3 slides the result rows in with the bounce offsets and counts
                        // comboCount up toward bestCombo.
                        ImageDrawer.drawImage(canvas, paint, Frames.get(135), 238, bounceA + 426, 0);
                        ImageDrawer.drawImage(canvas, paint, Frames.get(149), 258, bounceC + 54, 0);
                        ImageDrawer.drawImage(canvas, paint, Frames.get(137), 240, bounceB + 213, 0);
                        ImageDrawer.drawImage(canvas, paint, Frames.get(138), 240, bounceB + 381, 0);
                        ImageDrawer.drawImage(canvas, paint, background,
                                LevelData2.portraits[LevelData2.hero.heroIndex][0] + bounceD,
                                LevelData2.portraits[LevelData2.hero.heroIndex][1], 0);
                        ImageDrawer.drawImage(canvas, paint, Frames.get(139), 200, bounceC + 211, 0);
                        AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(141), comboCount, 374, bounceC + 157, 0, 0);
                        AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(141), remainingHp, 370, bounceC + 195, 0, 4);
                        ImageDrawer.drawImage(canvas, paint, Frames.get(142), 380, bounceC + 195, 3);
                        AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(141), turnCount, 374, bounceC + 233, 0, 0);
                        ImageDrawer.drawImage(canvas, paint, Frames.get(148), 402, bounceC + 351, 0);
                        ImageDrawer.drawImage(canvas, paint, Frames.get(140), 177, bounceB + 385, 0);
                        AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(141), expGained, 312, bounceC + 364, 0, 0);
                        AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(141), goldGained, 312, bounceC + 408, 0, 0);
                        if (comboCount < bestCombo) {
                            comboCount++;
                        }
                        ImageDrawer.drawImage(canvas, paint, Frames.get(144), 351, bounceE + 748, 0);
                        ImageDrawer.drawImage(canvas, paint, Frames.get(145), 334, bounceE + 643, 0);
                        advanceBounce(false);
                        if (leveledUp) {
                            switch (winStage) {
                                case 4:
                                    // advanceBounce() may have just set stage 4. The level-up
                                    // therefore runs once, in the frame the panel settles.
                                    levelUp();
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (expBarWidth > 0) {
                            canvas.save();
                            // The exp bar is clipped to expBarWidth from x 264.
                            canvas.clipRect(264, bounceE + 647, expBarWidth + 264, bounceE + 664);
                            ImageDrawer.drawImage(canvas, paint, Frames.get(209), 311, bounceE + 655, 0);
                            canvas.restore();
                        }
                        AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(210),
                                playerStats[LevelData2.hero.heroIndex][0], 382, bounceE + 646, -5, 3);
                        AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(146), 313, bounceE + 629,
                                LevelData2.hero.heroIndex, 4, 0);
                        AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(210), LevelState.instance.getGold(), 313,
                                bounceE + 745, -5, 3);
                        switch (winStage) {
                            case 4: {
                                // The same frame copies Frames.buffer into ShareCtrl's canvas
                                // again and starts the level-up badge if one is due.
                                ImageDrawer.drawImage(ShareCtrl.INSTANCE.canvas, ShareCtrl.INSTANCE.paint,
                                        Frames.buffer, 0, 0, 5);
                                if (leveledUp) {
                                    resultPanel.setVisible(true);
                                    resultPanel.play();
                                    startLevelUpBadge();
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        ImageDrawer.drawRotated(canvas, paint, Frames.get(46), 28, 28, spinAngle, 260, bounceE + 745);
                        spinAngle += 5;
                        if (spinAngle >= 360) {
                            spinAngle -= 360;
                        }
                        break;
                    }
                    case 4: {
                        ImageDrawer.drawImage(canvas, paint, ShareCtrl.INSTANCE.bitmap, 0, 0, 5);
                        ImageDrawer.drawRotated(canvas, paint, Frames.get(46), 28, 28, spinAngle, 260, bounceE + 745);
                        switch (dialogs.size()) {
                            case 0:
                                break;
                            default:
                                // Stars play in turn. A visible star that has finished is
                                // disposed, and the next one is revealed and marked.
                                for (int i = 0; i < 5; i++) {
                                    ImageSprite star = (ImageSprite) dialogs.get(i);
                                    if (star != null && star.isVisible() && !star.isAnimating()) {
                                        star.dispose();
                                        dialogs.remove(Integer.valueOf(i));
                                        if (i < 4) {
                                            int next = i + 1;
                                            ImageSprite nextStar = (ImageSprite) dialogs.get(next);
                                            starStates[next] = 1;
                                            if (nextStar != null && !nextStar.isVisible()) {
                                                nextStar.setVisible(true);
                                                nextStar.play();
                                            }
                                        }
                                    }
                                }
                                break;
                        }
                        for (int i = 0; i < starStates.length; i++) {
                            switch (starStates[i]) {
                                case 1:
                                    // Marked stars within starCount use frame 0. Marked stars past
                                    // it fall through to frame 1 with the unmarked ones.
                                    if (i <= starCount - 1) {
                                        AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(147), i * 40 + 240, 272, 0, 2, 0);
                                        break;
                                    }
                                default:
                                    AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(147), i * 40 + 240, 272, 1, 2, 0);
                                    break;
                            }
                        }
                        spinAngle += 5;
                        if (spinAngle >= 360) {
                            spinAngle -= 360;
                        }
                        if (leveledUp) {
                            drawLevelUpBadge(canvas, paint);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 7:
                switch (loseStage) {
                    case 0: {
                        // Behind the title, a hero in death state 1 keeps the dimmed battle, and
                        // state 2 shows ShareCtrl's bitmap at (240, 400).
                        switch (LevelData2.hero.deathState) {
                            case 1: {
                                drawBattle(canvas, paint);
                                ShareCtrl.fillBlack(canvas, paint, 155);
                                switch (LevelData2.hero.deathState) {
                                    case 2: {
                                        ImageDrawer.drawImage(ShareCtrl.INSTANCE.canvas,
                                                ShareCtrl.INSTANCE.paint, Frames.buffer, 0, 0, 5);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 2: {
                                ImageDrawer.drawImage(canvas, paint, ShareCtrl.INSTANCE.bitmap, 240, 400, 0);
                                break;
                            }
                            default:
                                break;
                        }
                        ImageDrawer.drawImage(canvas, paint, Frames.get(152), 238, 406, 0);
                        ImageDrawer.drawImage(canvas, paint, Frames.get(153), 310, 440, 0);
                        ImageDrawer.drawImage(canvas, paint, Frames.get(151), 250, loseTitleY[frameIndex], 0);
                        // Every 100 ms the title moves to the next y. After the last one, random
                        // spin and fall speeds are set for stage 1.
                        if (AppUtil.currentTime() - lastFrameTime > 100L) {
                            frameIndex++;
                            if (frameIndex >= loseTitleY.length) {
                                frameIndex = 0;
                                titleDrop = -50;
                                titleAngle = -60;
                                titleDropSpeed = -15;
                                subtitleDrop = 10;
                                subtitleAngle = 28;
                                subtitleDropSpeed = 15;
                                iconShift = 30;
                                titleSpin = AppUtil.randomRange(5, 15);
                                subtitleGravity = titleSpin / 2;
                                loseStage = 1;
                            }
                            lastFrameTime = AppUtil.currentTime();
                        }
                        return;
                    }
                    case 1: {
                        switch (LevelData2.hero.deathState) {
                            case 1: {
                                drawBattle(canvas, paint);
                                ShareCtrl.fillBlack(canvas, paint, 155);
                                switch (LevelData2.hero.deathState) {
                                    case 2: {
                                        ImageDrawer.drawImage(ShareCtrl.INSTANCE.canvas,
                                                ShareCtrl.INSTANCE.paint, Frames.buffer, 0, 0, 5);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 2: {
                                ImageDrawer.drawImage(canvas, paint, ShareCtrl.INSTANCE.bitmap, 240, 400, 0);
                                break;
                            }
                            default:
                                break;
                        }
                        // The title falls with its speed rising by 5 per frame and turns by
                        // titleSpin. Past 850 px the stage ends and the buffer is copied for the
                        // next stages.
                        titleDrop += titleDropSpeed;
                        titleDropSpeed += 5;
                        titleAngle -= titleSpin;
                        if (titleDrop > 850) {
                            loseStage = 2;
                            ImageDrawer.drawImage(ShareCtrl.INSTANCE.canvas, ShareCtrl.INSTANCE.paint,
                                    Frames.buffer, 0, 0, 5);
                        }
                        ImageDrawer.drawRotated(canvas, paint, Frames.get(151), 55, 160, titleAngle, 250, titleDrop + 160);
                        ImageDrawer.drawRotated(canvas, paint, Frames.get(152), 55, 160, subtitleAngle, 251,
                                subtitleDrop + 490);
                        // The subtitle and icon fall with speed rising by subtitleGravity, half
                        // the title's spin.
                        subtitleAngle += 2;
                        subtitleDrop += subtitleDropSpeed;
                        subtitleDropSpeed += subtitleGravity;
                        ImageDrawer.drawImage(canvas, paint, Frames.get(153), iconShift + 310, iconDrop + 536, 0);
                        iconShift += 25;
                        iconDrop += subtitleDropSpeed;
                        return;
                    }
                    case 2: {
                        ImageDrawer.drawImage(canvas, paint, ShareCtrl.INSTANCE.bitmap, 0, 0, 5);
                        // Stage 2 is the loss panel, laid out like win stage 3.
                        ImageDrawer.drawImage(canvas, paint, Frames.get(203), 238, bounceA + 426, 0);
                        ImageDrawer.drawImage(canvas, paint, Frames.get(136), 258, bounceC + 105, 0);
                        ImageDrawer.drawImage(canvas, paint, Frames.get(137), 240, bounceB + 213, 0);
                        ImageDrawer.drawImage(canvas, paint, Frames.get(138), 240, bounceB + 381, 0);
                        ImageDrawer.drawImage(canvas, paint, background,
                                LevelData2.portraits[LevelData2.hero.heroIndex][0] + bounceD,
                                LevelData2.portraits[LevelData2.hero.heroIndex][1], 0);
                        ImageDrawer.drawImage(canvas, paint, Frames.get(139), 200, bounceC + 211, 0);
                        AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(141), comboCount, 374, bounceC + 157, 0, 0);
                        if (comboCount < bestCombo) {
                            comboCount++;
                        }
                        AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(141), remainingHp, 370, bounceC + 195, 0, 4);
                        ImageDrawer.drawImage(canvas, paint, Frames.get(142), 380, bounceC + 195, 3);
                        AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(141), turnCount, 374, bounceC + 233, 0, 0);
                        ImageDrawer.drawImage(canvas, paint, Frames.get(143), 402, bounceC + 351, 0);
                        ImageDrawer.drawImage(canvas, paint, Frames.get(140), 177, bounceB + 385, 0);
                        AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(141), goldGained, 312, bounceC + 408, 0, 0);
                        ImageDrawer.drawImage(canvas, paint, Frames.get(144), 351, bounceE + 748, 0);
                        ImageDrawer.drawImage(canvas, paint, Frames.get(145), 334, bounceE + 643, 0);
                        AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(146), 313, bounceE + 629,
                                LevelData2.hero.heroIndex, 4, 0);
                        advanceBounce(true);
                        if (leveledUp) {
                            switch (loseStage) {
                                case 3:
                                    levelUp();
                                    break;
                                default:
                                    break;
                            }
                        }
                        AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(141), expGained, 312, bounceC + 364, 0, 0);
                        if (expBarWidth > 0) {
                            canvas.save();
                            canvas.clipRect(264, bounceE + 647, expBarWidth + 264, bounceE + 664);
                            ImageDrawer.drawImage(canvas, paint, Frames.get(209), 311, bounceE + 655, 0);
                            canvas.restore();
                        }
                        AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(210),
                                playerStats[LevelData2.hero.heroIndex][0], 382, bounceE + 646, -5, 3);
                        AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(210), LevelState.instance.getGold(), 313,
                                bounceE + 745, -5, 3);
                        switch (loseStage) {
                            case 3: {
                                ImageDrawer.drawImage(ShareCtrl.INSTANCE.canvas, ShareCtrl.INSTANCE.paint,
                                        Frames.buffer, 0, 0, 5);
                                if (leveledUp) {
                                    resultPanel.setVisible(true);
                                    resultPanel.play();
                                    startLevelUpBadge();
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // The spinner is drawn and stepped twice per frame here, so it turns 10
                        // degrees per frame.
                        ImageDrawer.drawRotated(canvas, paint, Frames.get(46), 28, 28, spinAngle, 260, bounceE + 745);
                        spinAngle += 5;
                        if (spinAngle >= 360) {
                            spinAngle -= 360;
                        }
                        ImageDrawer.drawRotated(canvas, paint, Frames.get(46), 28, 28, spinAngle, 260, bounceE + 745);
                        spinAngle += 5;
                        if (spinAngle >= 360) {
                            spinAngle -= 360;
                        }
                        return;
                    }
                    case 3: {
                        // Stage 3 plays the stars and the badge the same way as win stage 4.
                        ImageDrawer.drawImage(canvas, paint, ShareCtrl.INSTANCE.bitmap, 0, 0, 5);
                        switch (dialogs.size()) {
                            case 0:
                                break;
                            default:
                                for (int i = 0; i < 5; i++) {
                                    ImageSprite star = (ImageSprite) dialogs.get(i);
                                    if (star != null && star.isVisible() && !star.isAnimating()) {
                                        star.dispose();
                                        dialogs.remove(Integer.valueOf(i));
                                        if (i < 4) {
                                            int next = i + 1;
                                            ImageSprite nextStar = (ImageSprite) dialogs.get(next);
                                            starStates[next] = 1;
                                            if (nextStar != null && !nextStar.isVisible()) {
                                                nextStar.setVisible(true);
                                                nextStar.play();
                                            }
                                        }
                                    }
                                }
                                break;
                        }
                        for (int i = 0; i < starStates.length; i++) {
                            switch (starStates[i]) {
                                case 1:
                                    if (i <= starCount - 1) {
                                        AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(147), i * 40 + 240, 272, 0, 2, 0);
                                        break;
                                    }
                                default:
                                    AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(147), i * 40 + 240, 272, 1, 2, 0);
                                    break;
                            }
                        }
                        ImageDrawer.drawRotated(canvas, paint, Frames.get(46), 28, 28, spinAngle, 260, bounceE + 745);
                        spinAngle += 5;
                        if (spinAngle >= 360) {
                            spinAngle -= 360;
                        }
                        if (leveledUp) {
                            drawLevelUpBadge(canvas, paint);
                        }
                        return;
                    }
                    default:
                        return;
                }
            case 9: {
                // Pause draws the board and fighters without shake, dims them and draws the menu.
                // The sound button frame follows ScreenConfig.soundOn.
                drawBackdrop(canvas, paint);
                switch (clearedCells.size()) {
                    case 0:
                        break;
                    default:
                        refillCells();
                        clearedCells.clear();
                        break;
                }
                drawCells(canvas, paint);
                LevelData2.hero.draw(canvas, paint);
                LevelData2.enemyFigure.draw(canvas, paint);
                canvas.drawBitmap(ShareCtrl.INSTANCE.pixels, 0, 60, 210, 90, 60, 80, true, null);
                ImageDrawer.drawImage(canvas, paint, Frames.get(6), 0, 136, 5);
                ImageDrawer.drawTransformed(canvas, paint, Frames.get(6), 480, 136, 6, 4);
                ShareCtrl.INSTANCE.pixels = ShareCtrl.fire(ShareCtrl.INSTANCE.pixels);
                ImageDrawer.drawImage(canvas, paint, Frames.get(8), 240, 170, 0);
                drawStatBars(canvas, paint);
                drawEnemyBars(canvas, paint);
                AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(7), 43, 165, 0, 2, 0);
                AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(7), 437, 165, 1, 2, 0);
                ShareCtrl.fillBlack(canvas, paint, 150);
                ImageDrawer.drawImage(canvas, paint, Frames.get(218), 240, 400, 0);
                AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(219), 240, 327, 0, 2, 0);
                AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(219), 240, 417, 1, 2, 0);
                if (ScreenConfig.soundOn) {
                    AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(170), 321, 518, 0, 2, 0);
                    break;
                }
                AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(170), 321, 518, 1, 2, 0);
                break;
            }
            case 10: {
                drawBackdrop(canvas, paint);
                // Drop-in: settled stays true only if no cell is still in mode 1, and the layer
                // shows until then.
                boolean settled = true;
                for (Map.Entry entry : (Set<Map.Entry>) cells.entrySet()) {
                    SpriteController cell = (SpriteController) entry.getValue();
                    switch (cell.getMode()) {
                        case 1:
                            settled = false;
                            break;
                        default:
                            break;
                    }
                    cell.draw(canvas, paint);
                }
                if (pauseButton != null && !pauseButton.isVisible()) {
                    pauseButton.setVisible(true);
                }
                if (settled) {
                    if (pauseButton != null) {
                        pauseButton.setVisible(false);
                    }
                    changeState(4);
                }
                LevelData2.hero.draw(canvas, paint);
                LevelData2.enemyFigure.draw(canvas, paint);
                canvas.drawBitmap(ShareCtrl.INSTANCE.pixels, 0, 60, 210, 90, 60, 80, true, null);
                ImageDrawer.drawImage(canvas, paint, Frames.get(6), 0, 136, 5);
                ImageDrawer.drawTransformed(canvas, paint, Frames.get(6), 480, 136, 6, 4);
                ShareCtrl.INSTANCE.pixels = ShareCtrl.fire(ShareCtrl.INSTANCE.pixels);
                ImageDrawer.drawImage(canvas, paint, Frames.get(8), 240, 170, 0);
                drawStatBars(canvas, paint);
                drawEnemyBars(canvas, paint);
                AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(7), 43, 165, 0, 2, 0);
                AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(7), 437, 165, 1, 2, 0);
                break;
            }
            default:
                break;
        }
        // ShareCtrl draws after every state, on top of it.
        ShareCtrl.INSTANCE.draw(canvas, paint);
    }

    @Override
    public final void removeSprite(Sprite sprite) {
        // Removes the sprite from pendingActions only; update() prunes readyActions.
        pendingActions.remove(sprite);
    }

    @Override
    public final void setHeroStats(int[][] stats) {
        // Replaces the table that the save methods write back.
        this.playerStats = stats;
    }

    /**
     * Drives the battle turn through Tally.phase. Phase 0 waits for player input and 1 lets the
     * player's particles land. Phase 3 waits for the hero's action and ticks pending sprites.
     * Phase 2 runs the enemy's chain and the ready sprites. Phase 4 resolves enemy attacks and
     * then returns to 0.
     */
    @Override
    public final void update() {
        switch (GameState.battleState) {
            case 4:
                switch (Tally.phase) {
                    case 1: {
                        List list = ParticleManager.instance.acquire();
                        // Phase 1 lasts until the particle list is empty. Then phase 3 waits on
                        // the hero's action, which a kind-9 chain sets to 3.
                        int size = list.size();
                        try {
                            switch (size) {
                                case 0:
                                    setPhase(3);
                                    switch (LevelData.tileKinds[pathColor]) {
                                        case 9:
                                            LevelData2.hero.setAction(3, 1);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    for (Particle particle : (List<Particle>) list) {
                                        // Here effects come from the player's particles.
                                        // handleParticle, used in the enemy phases, applies them
                                        // from the others.
                                        if (particle.fromPlayer) {
                                            switch (particle.kind) {
                                                case 3:
                                                case 4:
                                                case 5:
                                                    switch (particle.state) {
                                                        case 2: {
                                                            // Kinds 3 to 5 hit the enemy through EventTimer for
                                                            // column 4 of the enemy entry whose kind matches.
                                                            EventTimer.sendCommand(1, true);
                                                            int index = LevelData2.enemy.indexOfKind(particle.kind);
                                                            EventTimer.takeDamage(LevelData2.enemy.entries[index][4]);
                                                            break;
                                                        }
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                case 8:
                                                    switch (particle.state) {
                                                        case 2: {
                                                            // Gains are clamped to the hero's maxima.
                                                            LevelData2.hero.shield += StatFormula.shieldGain(lastChainLength,
                                                                    LevelData2.hero.maxShield,
                                                                    LevelData2.hero.heroIndex);
                                                            if (LevelData2.hero.shield >= LevelData2.hero.maxShield) {
                                                                LevelData2.hero.shield = LevelData2.hero.maxShield;
                                                            }
                                                            break;
                                                        }
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                case 10:
                                                    switch (particle.state) {
                                                        case 2: {
                                                            LevelData2.hero.hp += StatFormula.hpGain(lastChainLength,
                                                                    LevelData2.hero.maxHp);
                                                            if (LevelData2.hero.hp >= LevelData2.hero.maxHp) {
                                                                LevelData2.hero.hp = LevelData2.hero.maxHp;
                                                            }
                                                            break;
                                                        }
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                case 11:
                                                    switch (particle.state) {
                                                        case 2: {
                                                            LevelData2.hero.energy += StatFormula.energyGain(
                                                                    LevelData2.hero.level, lastChainLength,
                                                                    LevelData2.hero.heroIndex);
                                                            if (LevelData2.hero.energy >= LevelData2.hero.maxEnergy) {
                                                                LevelData2.hero.energy = LevelData2.hero.maxEnergy;
                                                            }
                                                            break;
                                                        }
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        switch (particle.state) {
                                            case 2:
                                                particle.state = 3;
                                                continue;
                                            default:
                                                continue;
                                        }
                                    }
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            ParticleManager.instance.release();
                        }
                        break;
                    }
                    case 2:
                        // Ready sprites are resolved before any particle or enemy attack is
                        // handled.
                        switch (readyActions.size()) {
                            case 0: {
                                List list = ParticleManager.instance.acquire();
                                try {
                                    switch (list.size()) {
                                        case 0:
                                            // With no particles left, the enemy attacks get a
                                            // first step if an entry is ready, and the turn moves
                                            // to phase 4.
                                            if (LevelData2.enemy.hasReadyEntry()) {
                                                // advanceEnemyAttacks takes the lock itself;
                                                // it is held again for the release below.
                                                ParticleManager.instance.release();
                                                advanceEnemyAttacks();
                                                ParticleManager.instance.acquire();
                                            }
                                            setPhase(4);
                                            break;
                                        default:
                                            for (Particle particle : (List<Particle>) list) {
                                                handleParticle(particle);
                                            }
                                            break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    ParticleManager.instance.release();
                                }
                                break;
                            }
                            default: {
                                Iterator iterator = readyActions.iterator();
                                while (iterator.hasNext()) {
                                    Sprite sprite = (Sprite) iterator.next();
                                    switch (sprite.getState()) {
                                        // A state-3 sprite clears its cell: it switches to variant
                                        // 1 and state 4, and its holder is queued for the refill.
                                        case 3: {
                                            sprite.setVariant(1);
                                            sprite.setState(4);
                                            sprite.setAnimState(0);
                                            SpriteController owner = sprite.holder;
                                            clearedCells.add(owner.position);
                                            owner.setMode(1, true);
                                            iterator.remove();
                                            continue;
                                        }
                                        default:
                                            // A ready sprite is dropped once the board cell at its
                                            // key no longer holds it (a chain cleared it first).
                                            if (((SpriteController) cells.get(sprite.point)).getSprite() != sprite) {
                                                iterator.remove();
                                                pendingActions.remove(sprite);
                                            }
                                            continue;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    case 3:
                        switch (LevelData2.hero.action) {
                            // With hero.action 0, each pending sprite loses one countdown point
                            // per visit, and reaching 0 puts it in state 2. Example: a countdown
                            // of 2 takes two visits.
                            case 0:
                                switch (pendingActions.size()) {
                                    case 0:
                                        break;
                                    default:
                                        readyActions.clear();
                                        for (Sprite sprite : (ArrayList<Sprite>) pendingActions) {
                                            sprite.countdown--;
                                            switch (sprite.countdown) {
                                                case 0:
                                                    sprite.resetIdle();
                                                    sprite.setState(2);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            switch (sprite.getState()) {
                                                case 2:
                                                case 3: {
                                                    readyActions.add(sprite);
                                                    continue;
                                                }
                                                default:
                                                    continue;
                                            }
                                        }
                                        break;
                                }
                                // Ready sprites or a ready enemy entry start the enemy turn with a
                                // new search; otherwise the player acts again.
                                switch (readyActions.size()) {
                                    case 0:
                                        if (LevelData2.enemy.hasReadyEntry()) {
                                            aiStage = 1;
                                            setPhase(2);
                                            break;
                                        }
                                        setPhase(0);
                                        break;
                                    default:
                                        aiStage = 1;
                                        setPhase(2);
                                        break;
                                }
                                break;
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                // attackState 2 marks the hit. Setting it to 3 keeps each action
                                // to one hit.
                                switch (LevelData2.hero.attackState) {
                                    case 2:
                                        LevelData2.hero.attackState = 3;
                                        switch (pathColor) {
                                            case -1:
                                                pathColor = 0;
                                                applySkill();
                                                break;
                                            default:
                                                switch (LevelData.tileKinds[pathColor]) {
                                                    case 9: {
                                                        // A kind-9 chain deals critDamage from the hero's
                                                        // attack stat and lastChainLength.
                                                        int damage = StatFormula.instance.critDamage(
                                                                StatFormula.instance.stats[LevelData2.hero.heroIndex][0],
                                                                lastChainLength, LevelData2.hero.heroIndex);
                                                        EventTimer.takeDamage(damage);
                                                        EventTimer.sendCommand(1, true);
                                                        break;
                                                    }
                                                    default:
                                                        break;
                                                }
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4: {
                        advanceEnemyAttacks();
                        // The turn ends when each entry is at 0 or 3. The enemy is then reset and
                        // the player acts again.
                        boolean allDone = true;
                        for (int i = 0; i < LevelData2.enemy.entries.length; i++) {
                            switch (LevelData2.enemy.entries[i][1]) {
                                case 0:
                                case 3:
                                    break;
                                default:
                                    allDone = false;
                                    break;
                            }
                        }
                        if (allDone) {
                            setPhase(0);
                            LevelData2.enemy.reset();
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    // Effect of the skill in the selected slot, per hero.
    private void applySkill() {
        // Applies the skill in selectedSlot for the current hero once its action reaches the hit.
        // Damage goes through EventTimer.takeDamage followed by command 1. handleInput only
        // allows a skill whose level is above 0.
        int hero = LevelData2.hero.heroIndex;
        // The level comes from the slot's column in modeSlots.
        int skillLevel = skillLevels[hero][this.modeSlots[selectedSlot]];
        switch (hero) {
            case 0:
                switch (selectedSlot) {
                    case 0: {
                        // Integer steps: levels 0 to 9 give 5 times the attack stat, and 10 to 19
                        // give 10 times.
                        int damage = StatFormula.instance.stats[hero][0] * ((skillLevel / 10 + 1) * 5);
                        EventTimer.takeDamage(damage);
                        EventTimer.sendCommand(1, true);
                        break;
                    }
                    case 1: {
                        // Heals 10 per hero level plus 30 per skill level, capped at maxHp. Level
                        // 8 with skill 3 heals 170. The new shield is saved at once.
                        int heal = LevelData2.hero.level * 10 + skillLevel * 30;
                        LevelData2.hero.shield += heal;
                        if (LevelData2.hero.shield > LevelData2.hero.maxShield) {
                            LevelData2.hero.shield = LevelData2.hero.maxShield;
                        }
                        playerStats[hero][3] = LevelData2.hero.shield;
                        LevelState.instance.saveHeroStats(playerStats);
                        break;
                    }
                    case 2: {
                        // Turns the whole shield into damage and leaves it at 0. 400 shield at
                        // skill 3 deals 400 * 2 = 800.
                        int damage = LevelData2.hero.shield * (skillLevel / 2 + 1);
                        LevelData2.hero.shield = 0;
                        EventTimer.takeDamage(damage);
                        EventTimer.sendCommand(1, true);
                        playerStats[hero][3] = LevelData2.hero.shield;
                        LevelState.instance.saveHeroStats(playerStats);
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 1:
                switch (selectedSlot) {
                    case 0: {
                        // Float scaling: level 12 gives 5 * 2.2 = 11 times the attack stat.
                        int damage = (int) (StatFormula.instance.stats[hero][0] * (5.0F * (skillLevel / 10.0F + 1.0F)));
                        EventTimer.takeDamage(damage);
                        EventTimer.sendCommand(1, true);
                        break;
                    }
                    case 1: {
                        // Shield gain of 15 per hero level plus 30 per skill level, capped and
                        // saved.
                        int heal = LevelData2.hero.level * 15 + skillLevel * 30;
                        LevelData2.hero.shield += heal;
                        if (LevelData2.hero.shield > LevelData2.hero.maxShield) {
                            LevelData2.hero.shield = LevelData2.hero.maxShield;
                        }
                        playerStats[hero][3] = LevelData2.hero.shield;
                        LevelState.instance.saveHeroStats(playerStats);
                        break;
                    }
                    case 2: {
                        int gain = skillLevel * 200;
                        // Hp beyond maxHp spills into shield. With 900 of 1000 hp, skill 2 adds 400 to
                        // reach 1300, so 300 goes to the shield (capped) and hp stays at 1000.
                        LevelData2.hero.hp += gain;
                        if (LevelData2.hero.hp > LevelData2.hero.maxHp) {
                            LevelData2.hero.shield += LevelData2.hero.hp - LevelData2.hero.maxHp;
                            if (LevelData2.hero.shield > LevelData2.hero.maxShield) {
                                LevelData2.hero.shield = LevelData2.hero.maxShield;
                            }
                            LevelData2.hero.hp = LevelData2.hero.maxHp;
                        }
                        playerStats[hero][3] = LevelData2.hero.shield;
                        playerStats[hero][1] = LevelData2.hero.hp;
                        LevelState.instance.saveHeroStats(playerStats);
                        // Damage steps by level: 2000 below level 10 and 4000 from 10 to 19.
                        int damage = (skillLevel / 10 + 1) * 2000;
                        EventTimer.takeDamage(damage);
                        EventTimer.sendCommand(1, true);
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 2:
                switch (selectedSlot) {
                    case 0: {
                        int base = StatFormula.instance.stats[hero][0];
                        int[][] levels = LevelState.instance.getSkillLevels();
                        // Column 2 of this hero's LevelState skill levels raises the base by 5%
                        // per level. Example: base 200 at level 3 gives 230, then times 4 * (1 +
                        // level / 10).
                        int damage = (int) ((levels[hero][2] > 0
                                ? (int) (base * levels[hero][2] * 0.05F + base) : base)
                                * (4.0F * (skillLevel / 10.0F + 1.0F)));
                        EventTimer.takeDamage(damage);
                        EventTimer.sendCommand(1, true);
                        break;
                    }
                    case 1: {
                        int amount = skillLevel * 52;
                        // Costs the hero skillLevel * 52 through takeDamage and deals (skillLevel
                        // - 1) * 200 + 300. Example: level 3 costs 156 and deals 700.
                        LevelData2.hero.takeDamage(amount);
                        int damage = (skillLevel - 1) * 200 + 300;
                        EventTimer.takeDamage(damage);
                        EventTimer.sendCommand(1, true);
                        break;
                    }
                    case 2: {
                        int damage = (int) (StatFormula.instance.stats[hero][0] * (6.0F * (skillLevel / 10.0F + 1.0F)));
                        EventTimer.takeDamage(damage);
                        EventTimer.sendCommand(1, true);
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 3:
                switch (selectedSlot) {
                    case 0: {
                        int damage = (int) (StatFormula.instance.stats[hero][0] * (5.0F * (skillLevel / 10.0F + 1.0F)));
                        EventTimer.takeDamage(damage);
                        EventTimer.sendCommand(1, true);
                        break;
                    }
                    case 1: {
                        // Same as hero 2's second skill but 50 per level: level 3 costs 150.
                        int amount = skillLevel * 50;
                        LevelData2.hero.takeDamage(amount);
                        int damage = (skillLevel - 1) * 200 + 300;
                        EventTimer.takeDamage(damage);
                        EventTimer.sendCommand(1, true);
                        break;
                    }
                    case 2:
                        // Current shield and hp are restored after three more player phases.
                        savedHp = LevelData2.hero.hp;
                        savedShield = LevelData2.hero.shield;
                        // Setting 0 arms the countdown in setPhase(). This skill sends no damage
                        // and no command.
                        restoreCountdown = 0;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void addSprite(Sprite sprite) {
        pendingActions.add(sprite);
    }

    /**
     * Runs the enemy's path search once per enemy turn. aiStage 1 becomes 2 at once so later calls
     * skip it, and 3 on exit hands the path to advanceEnemyAttacks for replay.
     */
    @Override
    public final void postUpdate() {
        switch (GameState.battleState) {
            case 4:
                switch (Tally.phase) {
                    case 2:
                    case 4:
                        switch (aiStage) {
                            case 1: {
                                // Setting 2 first keeps later calls in the same turn from
                                // searching again.
                                aiStage = 2;
                                cellsCopy.clear();
                                pathCells.clear();
                                // Candidates are taken from this copy, so failed starts can be
                                // removed without touching the board.
                                cellsCopy.putAll(cells);
                                Set keySet = cellsCopy.keySet();
                                ArrayList keys = new ArrayList(keySet);
                                // Pick random start cells until one yields a linkable path of at least three cells.
                                while (cellsCopy.size() > 2) {
                                    // Each failed start is removed from keys and cellsCopy, so no
                                    // start is tried twice. The search stops when two or fewer
                                    // candidates remain.
                                    int index = AppUtil.random(keys.size());
                                    Point2 start = (Point2) keys.get(index);
                                    SpriteController startCell = (SpriteController) cellsCopy.get(start);
                                    pathCells.clear();
                                    visitedCells.clear();
                                    boolean idle;
                                    if (startCell != null) {
                                        Sprite sprite = startCell.getSprite();
                                        if (sprite != null) {
                                            switch (sprite.getState()) {
                                                case 0:
                                                    idle = true;
                                                    break;
                                                default:
                                                    idle = false;
                                                    break;
                                            }
                                        } else {
                                            idle = false;
                                        }
                                    } else {
                                        idle = false;
                                    }
                                    // Only idle start cells flood.
                                    if (idle) {
                                        pathCells.add(start);
                                        floodCells(startCell, start);
                                        if (pathCells.size() > 2) {
                                            selectedCells.clear();
                                            // After sorting, a greedy pass keeps each cell within
                                            // 90 px of the last kept one. Example: sorted A B C D
                                            // with C out of B's reach gives A B D if D is near B.
                                            Collections.sort(pathCells, routeHelper);
                                            selectedCells.add(pathCells.get(0));
                                            pathCells.remove(0);
                                            while (pathCells.size() > 0) {
                                                Point2 nextPoint = (Point2) pathCells.get(0);
                                                pathCells.remove(0);
                                                SpriteController nextCell = (SpriteController) cells.get(nextPoint);
                                                Point2 tail = (Point2) selectedCells.get(selectedCells.size() - 1);
                                                SpriteController tailCell = (SpriteController) cells.get(tail);
                                                if (ShareCtrl.withinRadius(tailCell.getX(), tailCell.getY(), 90,
                                                        nextCell.getX(), nextCell.getY())) {
                                                    selectedCells.add(nextPoint);
                                                }
                                            }
                                            pathCells.addAll(selectedCells);
                                            selectedCells.clear();
                                        }
                                        // Three kept cells end the search.
                                        if (pathCells.size() > 2) {
                                            break;
                                        }
                                    }
                                    keys.remove(index);
                                    cellsCopy.remove(start);
                                }
                                // If every start fails, pathCells holds at most two cells, which
                                // advanceEnemyAttacks discards.
                                cellsCopy.clear();
                                aiStage = 3;
                                return;
                            }
                            default:
                                return;
                        }
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Disposes the star sprites and the badge, empties every board and chain collection, and
     * unloads the frames loaded in load().
     */
    @Override
    public final void unload() {
        routeHelper = null;
        touchStart = null;
        background = null;
        for (ImageSprite star : (Collection<ImageSprite>) dialogs.values()) {
            star.dispose();
        }
        dialogs.clear();
        if (resultPanel != null) {
            resultPanel.dispose();
            resultPanel = null;
        }
        if (pauseButton != null) {
            pauseButton.dispose();
            pauseButton = null;
        }
        cells.clear();
        pendingActions.clear();
        readyActions.clear();
        chainCells.clear();
        chainLines.clear();
        clearedCells.clear();
        cellsCopy.clear();
        pathCells.clear();
        selectedCells.clear();
        visitedCells.clear();
        // Particles and ObjectManager entries left from this battle are cleared.
        ParticleManager.instance.clearAll();
        ObjectManager.getInstance().clearAll();
        // The same two id lists that load() built are released here.
        Frames.unload(preloadIds, preloadIdsExtra);
    }

    /**
     * Places both fighters, resets the counters, loads frames, creates the five star sprites and
     * the badge, and then builds the level. routeHelper is used only by postUpdate() in the enemy
     * phases, which start after the board has dropped in.
     */
    @Override
    public final void load() {
        LevelData2.hero.posX = 118;
        LevelData2.hero.posY = 170;
        LevelData2.enemyFigure.posX = 385;
        LevelData2.enemyFigure.posY = 170;
        comboActive = false;
        turnCount = 0;
        comboCount = 0;
        bestCombo = 0;
        expGained = 0;
        goldGained = 0;
        preloadIds.clear();
        preloadIdsExtra.clear();
        // The frame list is the fixed ids plus the current hero's portrait, walk and attack
        // frames.
        for (int id : bonusItemIds) {
            preloadIds.add(new Integer(id));
        }
        preloadIds.add(Integer.valueOf(LevelData2.portraits[LevelData2.hero.heroIndex][2]));
        preloadIds.add(Integer.valueOf(LevelData2.walkFrames[LevelData2.hero.heroIndex]));
        preloadIds.add(Integer.valueOf(LevelData2.attackFrames[LevelData2.hero.heroIndex]));
        for (int id : extraItemIds) {
            preloadIdsExtra.add(new Integer(id));
        }
        Frames.load(preloadIds, preloadIdsExtra);
        // The portrait bitmap is fetched, then its id is passed to Frames.detach(). changeState(7)
        // later recycles this bitmap.
        background = Frames.get(LevelData2.portraits[LevelData2.hero.heroIndex][2]);
        ArrayList portraitIds = new ArrayList();
        portraitIds.add(Integer.valueOf(LevelData2.portraits[LevelData2.hero.heroIndex][2]));
        Frames.detach(portraitIds);
        for (int i = 0; i < 5; i++) {
            ImageSprite star = ImageSprite.create();
            star.setTexture(TextureManager.getInstance().load("kl.png"));
            star.setVisible(false);
            BFFAActivity.instance.spriteLayer.addChild(star);
            // Stars sit 40 px apart from x 240 at y 272, where the result screens also draw their
            // star frames.
            Position position = Position.of(i * 40 + 240, 272.0F);
            star.setPosition(ShareCtrl.INSTANCE.toScreen(position));
            dialogs.put(i, star);
        }
        playerStats = LevelState.instance.getHeroStats();
        skillLevels = LevelState.instance.getSkillLevels();
        resultPanel = BadgeEffect.create();
        // Placed at (382, 650), the centre the level-up badge is drawn around.
        Position panelPosition = Position.of(382.0F, 650.0F);
        Position panelScreenPosition = ShareCtrl.INSTANCE.toScreen(panelPosition);
        resultPanel.setPosition(panelScreenPosition);
        resultPanel.setVisible(false);
        BFFAActivity.instance.spriteLayer.addChild(resultPanel);
        // enterLevel() runs after the stats and star sprites exist, and sets battleState to 10.
        enterLevel();
        routeHelper = new PointComparator();
    }

    @Override
    public final void onBack() {
        // Back opens the pause menu only during battle; other states ignore it.
        switch (GameState.battleState) {
            case 4:
                changeState(9);
                break;
            default:
                break;
        }
    }

    /**
     * Starts music 3 and runs CleanupRunnable on a separate thread after ShareCtrl.resetIdle().
     */
    @Override
    public final void onShow() {
        super.onShow();
        ShareCtrl.INSTANCE.resetIdle();
        SoundPlayer.INSTANCE.playTrack(3);
        new Thread(new CleanupRunnable(this)).start();
    }
}
