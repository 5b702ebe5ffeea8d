/*
 * Runs one screen with three tabbed modes and three overlay modes: mode 0 is an equipment wheel
 * where each hero's four pieces are upgraded by holding a button and the hero is changed by
 * dragging the wheel, mode 1 is a per-hero location map where unspent points raise location levels
 * and unlock linked locations, and mode 2 is a paged menu whose taps are forwarded to
 * BFFAActivity's handler. update() turns the single touch point into press, hold and release
 * events and only changes fields. draw() renders from those fields and also advances the timed
 * animations (wheel spin, button pulse, chapter fade, chapter-button slide), one step per clock
 * check of at least 50 ms. Game data is loaded from LevelState in enter(), and
 * LevelState.saveGame() is called after upgrades, point allocation and resets. ShareCtrl's
 * canvases hold snapshots that the spin and the fade draw under or over the live frame.
 */
package com.bf.animation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.abc.game.main.BFFAActivity;
import com.jalnotia.bftool.AppUtil;
import com.jalnotia.bftool.core.ScreenScale;
import com.jalnotia.bftool.util.Collision;
import com.jalnotia.bftool.draw.ImageDrawer;
import com.jalnotia.bftool.res.Frames;
import com.jalnotia.bftool.plugin.CanvasView;
import com.bf.data.GameState;
import com.bf.data.ScreenConfig;
import com.bf.formula.LevelState;
import com.bf.formula.route.table.FormulaTable;
import com.bf.formula.StatFormula;
import com.bf.sound.SoundId;
import com.bf.sound.SoundPlayer;
import com.game.tool.GameText;
import com.game.tool.HMMath;
import com.game.tool.LevelData;
import com.game.tool.LevelData2;
import com.game.tool.ShareCtrl;
import com.joniy.graphics.Controller;
import com.joniy.effect.ControllerFactory;
import com.joniy.effect.Sprite;
import com.joniy.types.Position;

import java.util.ArrayList;

public final class LevelMapScene extends BaseScreen
{
  // 转到下一组时滑入背景的X坐标
  private int slideX;

  // 轮盘状态(0:静止,1:拖动中,2:回弹,3:转到下一组)
  private int viewState;

  // 拖动角度(-180~180)
  private int dragAngle;

  // 轮盘当前角度
  private int rotation;

  // 最后刷新帧动画时的tick
  private long lastTickTime;

  // 轮盘转动步长
  private int spinSpeed;

  // 槽位顺序
  private int[] spinOrder = { 0, 1, 2, 3 };

  // 当前槽位
  private int currentSlot;

  // 转动结束后的槽位
  private int targetSlot;

  // 当前选中的装备
  private int selectedSlot;

  // 下一帧开始拖动轮盘
  private boolean pendingSpin;

  /**
   * Horizontal shift added to most wheel coordinates; the wheel pivot is baseOffset + 240 = 265 on
   * x and 0 on y, and every rotation and the wheel image use that point.
   */
  private int baseOffset = 25;

  /**
   * Symbol spots on the wheel: the first index is the equipment piece 0–3, the second is symbol
   * column 0–2 of symbolTable, and each pair is x, y. A frame of image 61 is drawn there only when
   * the symbolTable value is not 0.
   */
  private int[][][] wheelPositions = new int[][][] {
  { { baseOffset + 100, 123 } , { baseOffset + 122, 113 } , { 141, 97 } },
  { { baseOffset + 223, 186 } , { baseOffset + 236, 166 } , { 238, 142 } },
  { { baseOffset + 360, 148 } , { baseOffset + 352, 124 } , { 339, 104 } },
  { { baseOffset + 429, 36 } , { baseOffset + 411, 20 } , { baseOffset + 386, 15 } }
  };

  /**
   * Centres of the four equipment buttons; frame i of the hero's button image is drawn at entry i,
   * and the selected one is scaled around this point while it pulses.
   */
  private final int[][] slotButtons = new int[][] {
  { baseOffset + 92, 67 } , { baseOffset + 184, 149 } , { baseOffset + 304, 147 } , { baseOffset + 385, 68 }
  };
  /**
   * Where the incoming hero's buttons sit for a negative angle. A half turn about (265, 0) maps
   * (x, y) to (530 − x, −y), so slotButtons[0] at (117, 67) lands at (413, −67), beside
   * leftSlots[0] at (413, −70); the negative y keeps them off screen until the wheel turns.
   */
  private final int[][] leftSlots = new int[][] {
  { baseOffset + 388, -70 } , { baseOffset + 308, -151 } , { baseOffset + 185, -150 } , { baseOffset + 95, -71 }
  };
  /**
   * The same points in reverse order, used for a positive angle: rightSlots[0] at (120, −71) is
   * close to the half-turn image of slotButtons[3] at (410, 68).
   */
  private final int[][] rightSlots = new int[][] {
  { baseOffset + 95, -71 } , { baseOffset + 185, -150 } , { baseOffset + 308, -151 } , { baseOffset + 388, -70 }
  };
  /**
   * Symbol spots for the incoming hero at negative angles; like leftSlots they lie above the
   * pivot, so they only come into view as the canvas rotates.
   */
  private int[][][] leftRotated = new int[][][] {
  { { baseOffset + 58, -36 } , { baseOffset + 78, -21 } , { baseOffset + 102, -17 } },
  { { baseOffset + 133, -155 } , { baseOffset + 136, -132 } , { baseOffset + 149, -114 } },
  { { baseOffset + 269, -191 } , { baseOffset + 257, -172 } , { baseOffset + 254, -145 } },
  { { baseOffset + 386, -125 } , { baseOffset + 363, -120 } , { baseOffset + 344, -103 } }
  };
  /**
   * Rows of leftRotated in reverse order, used when the angle is positive.
   */
  private int[][][] rightRotated = new int[][][] {
  { { baseOffset + 386, -125 } , { baseOffset + 363, -120 } , { baseOffset + 344, -103 } },
  { { baseOffset + 269, -191 } , { baseOffset + 257, -172 } , { baseOffset + 254, -145 } },
  { { baseOffset + 133, -155 } , { baseOffset + 136, -132 } , { baseOffset + 149, -114 } },
  { { baseOffset + 58, -36 } , { baseOffset + 78, -21 } , { baseOffset + 102, -17 } }
  };
  /**
   * Bottom tab bar, one row per tab for modes 0, 1 and 2: background x, y, icon image id, icon x,
   * icon y. The row whose index equals mode is drawn with frame 1 and the rest with frame 0, so a
   * tab is highlighted only in modes 0–2.
   */
  private final int[][] menuButtons = new int[][] {
  { 98, 774, 57, 98, 725 } , { 242, 774, 58, 246, 741 } , { 390, 774, 59, 389, 741 }
  };

  /**
   * Three symbol cells beside the large piece icon, one per symbolTable column 0–2; a level-up
   * effect starts at the cell chosen by column 4 of the new level's row.
   */
  private final int[][] cellPositions = new int[][] { {440, 634}, {455, 604}, {450, 570} };

  /**
   * Point where the current touch began, null while no press is stored. Release handling reads
   * this point rather than the lift-off point, because no touch point is available then.
   */
  private Point touchStart;
  /**
   * In mode 0 it means the upgrade button is being held and gold is spent on each update; in modes
   * 2–5 it records that a press began in this mode, so the release acts on it.
   */
  private boolean pressed;
  /**
   * 0 equipment wheel, 1 location map, 2 paged menu, 3–5 message overlays; changed through setMode
   * so the panel, sprites and buffers follow.
   */
  private int mode;
  /**
   * True from a level-up until both effect sprites stop playing; while it is true a new upgrade
   * hold cannot start.
   */
  private boolean animating;

  // 升级按钮显示帧
  private int hint = 1;

  /**
   * Per-hero rows from getHeroStats: column 0 must be positive for the hero to be reachable on the
   * wheel or listed as a chapter, columns 1–3 are shown as stats on the wheel panel, and column 4
   * counts unspent map points.
   */
  private int[][] layoutData;
  /**
   * entries[hero][piece] holds {level, progress}: level indexes symbolTable and
   * FormulaTable.levelCost, and progress is what has been paid toward the next level.
   */
  private int[][][] entryData;
  /**
   * Location levels per chapter: -1 locked, 0 unlocked but not raised, 1–9 raised. The index
   * matches the rows of levelLayout.
   */
  private int[][] gridData;
  /**
   * Stat values from StatFormula shown beside the hero's base stats; refreshStats() is called
   * after each level-up.
   */
  private int[][] bonusTable;
  /**
   * One row per equipment level 0–10; the last index, 10, is the cap checked with
   * symbolTable.length - 1. Columns 0–2 are frames of image 61 for the three symbol cells, column
   * 0 also picks the tier name, column 3 picks the name colours and column 4 picks the cell where
   * the level-up effect starts. Reaching level 4 reads {2, 1, 1, 0, 0}, so the effect starts at
   * cellPositions[0].
   */
  private int[][] symbolTable = new int[][] {
  { 0, 0, 0, 0, 0 }, 
  { 1, 0, 0, 0, 0 }, 
  { 1, 1, 0, 1, 1 }, 
  { 1, 1, 1, 2, 2 }, 
  { 2, 1, 1, 0, 0 }, 
  { 2, 2, 1, 1, 1 }, 
  { 2, 2, 2, 2, 2 }, 
  { 3, 2, 2, 0, 0 }, 
  { 3, 3, 1, 1, 1 }, 
  { 3, 3, 2, 2, 2 }, 
  { 3, 3, 3, 3, 2 }
  };

  // 按钮放大缩小
  private int pulseStage;
  /**
   * Time of the last pulse stage change. Each of stages 1–3 lasts just over 50 ms before draw code
   * moves on, so a pulse takes about 150 ms and scales 0.8, then 0.5 (0.6 for map locations), then
   * 0.8.
   */
  private long pulseTime;
  /**
   * Hero row shown on the location map; it also picks the background image through
   * LevelData2.jumpFrames for the wheel panel and the menu.
   */
  private int chapter;

  // 切换章节时的淡入淡出
  private int fadeAlpha;
  /**
   * Alpha of the old-chapter snapshot drawn over the map during the fade; it falls by 35 each step
   * while fadeAlpha rises by 35.
   */
  private int overlayAlpha;
  /**
   * 0 while the map accepts presses, 1 while a chapter fade runs; map presses are ignored during
   * the fade.
   */
  private int fadePhase;
  /**
   * Index into levelLayout of the location whose details are shown and which receives allocated
   * points; reset to 0 when the chapter changes.
   */
  private int selectedLevel;
  /**
   * Panel scale set in enter() from the screen width.
   */
  private float scale;

  /**
   * Chapter button x positions, filled from the right: with activeRowCount buttons, button i uses
   * index 4 - activeRowCount + i.
   */
  private final int[] rowX = new int[] { 134, 230, 326, 420 };
  /**
   * x of the unspent-point badge for each chapter button slot, indexed like rowX.
   */
  private final int[] rowButtonX = new int[] { 160, 256, 352, 446 };
  /**
   * Image id for chapter button i, indexed by chapter and not by screen slot.
   */
  private final int[] rowIcons = new int[] { 160, 161, 162, 163 };
  /**
   * Number of layoutData rows with a positive column 0, counted in enter().
   */
  private int activeRowCount;

  // 0:地点类型
  // 1:帧索引
  // 2:X
  // 3:Y
  // 4:数字X
  // 5:数字Y
  // 6:左图标X
  // 7:左图标Y
  // 8:左图标索引
  // 9:左侧关联的地点
  // 10:右图标X
  // 11:右图标Y
  // 12:右图标索引
  // 13:右侧关联的地点
  private int[][] levelLayout = new int[][] {
  { 1, 0, 146, 144, 181, 180, 146, 198, 1, 2, 198, 145, 0, 1 },
  { 2, 0, 256, 144, 289, 180, 256, 200, 1, 3, 297, 175, 2, 4 },
  { 1, 1, 146, 240, 181, 272, 146, 303, 1, 5 },
  { 1, 2, 256, 240, 289, 272, 256, 314, 1, 6 },
  { 2, 1, 360, 240, 396, 272, 356, 305, 1, 7 },
  { 1, 3, 146, 336, 181, 372 },
  { 1, 4, 256, 336, 289, 372, 256, 398, 1, 8 },
  { 1, 5, 360, 336, 396, 372 },
  { 2, 2, 256, 432, 289, 460 }
  };
  /**
   * Connector images indexed by levelLayout columns 8 and 12: activeIcons when the linked
   * location's level is above 0, lockedIcons when it is exactly 0, and nothing when it is -1.
   */
  private final int[] activeIcons = new int[] { 225, 229, 228 };
  private final int[] lockedIcons = new int[] { 236, 226, 227 };
  /**
   * Location-name strip per chapter, drawn with 9 frames and frame selectedLevel.
   */
  private final int[] titleIcons = { 81, 82, 83, 84 };
  /**
   * Vertical slide offset per chapter button, kept between -20 and 0; reallocated as zeros on
   * every enter().
   */
  private int[] rowOffsets;

  /**
   * Two effect sprites: index 0 plays at an upgrade's source point and index 1 at its destination.
   */
  private ArrayList spriteList = new ArrayList<>(2);
  /**
   * Controller added to the sprite layer; visible in modes 0 and 2 at basePosition or homePosition
   * and hidden in the others.
   */
  private Controller menuPanel;
  /**
   * Screen-space positions from ShareCtrl.toScreen, computed in enter() for menuPanel.
   */
  Position homePosition, basePosition;
  /**
   * Menu page 0–2: page p shows images 263 + 4p to 266 + 4p and maps its four tiles to actions 4p
   * + 3 to 4p + 6.
   */
  private int pageIndex;

  /**
   * Only fills the lists inherited from BaseScreen; the menu images 263–277 drawn in mode 2 are
   * all among the imageIds.
   */
  public LevelMapScene()
  {
    imageIds = new int[] { 39, 40, 42, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75,
        76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 91, 92, 93, 94, 95, 96, 97, 98, 127, 129, 130, 141, 144, 160,
        161, 162, 163, 164, 165, 192, 193, 194, 91, 92, 221, 222, 223, 224, 225, 226, 227, 228, 229, 232, 233,
        234, 235, 236, 263, 264, 265, 266, 267, 268, 269, 270, 271, 272, 273, 274, 275, 276, 277 };
    extraImageIds = new int[] { 157, 54, 158, 159 };
  }

  /**
   * Reads the first touch point once per call and sorts it into three cases: no touch with a
   * stored start is a release, a touch with a stored start is a hold or drag, and a touch without
   * one is a new press. The hold branch runs on every call while the finger stays down; releases
   * clear touchStart.
   */
  @Override
  public final void update()
  {
    // Index 0 of CanvasView.touchPoints is the only touch this scene reads, and null is handled as
    // no finger down.
    Point touch = (Point)CanvasView.touchPoints.get(0);
    // Reused: on release they hold the press start, and in the drag branch touchX holds the
    // horizontal offset.
    int touchX, touchY;

    if (touch == null)
    {
      if (touchStart != null)
      {
        touchX = touchStart.x;
        touchY = touchStart.y;

        switch (mode)
        {
        case 0:
          // Releasing a press that began in the top-left 80×100 corner leaves for the home stage;
          // the test uses touchStart because touch is null here.
          if (touchX < 80 && touchY < 100)
          {
            BFFAActivity.instance.changeStage(GameState.home);
          }

          // Releasing after holding upgrade restores the button frame. Frame 1 is shown only while
          // the getGold() balance is positive.
          if (pressed)
          {
            if (LevelState.instance.getGold() > 0)
            {
              hint = 1;
            }

            else
            {
              hint = 0;
            }

            pressed = false;
          }

          switch (viewState)
          {
          // A drag that ends within a quarter turn springs back (state 2); past 90 degrees either
          // way the wheel completes the turn (state 3). A 150 px drag gives 112 degrees and
          // completes the turn.
          case 1:
            if (dragAngle <= 90 && dragAngle >= -90)
            {
              new_updateSpin(2);
            }

            else
            {
              new_updateSpin(3);
            }

            break;
          }

          break;

        // The map uses release only for the home corner; its other actions run on press.
        case 1:
          if (touchX < 80 && touchY < 100)
          {
            BFFAActivity.instance.changeStage(GameState.home);
          }

          break;

        case 2:
          // Menu taps act on release and only while no menu action is pending; sendMenuAction sets
          // purchasing, which blocks them.
          if (pressed && !BFFAActivity.instance.purchasing)
          {
            // Side arrows change page within 0–2; both share the band 310 < y < 390, right arrow
            // at x > 420 and left arrow at x < 60.
            if (touchX > 420 && touchY < 390 && touchY > 310)
            {
              if (pageIndex < 2)
              {
                ++pageIndex;
              }
            }

            else if (touchX < 60 && touchY < 390 && touchY > 310)
            {
              if (pageIndex > 0)
              {
                --pageIndex;
              }
            }

            else if (touchX > 290 && touchX < 390 && touchY < 90)
            {
              sendMenuAction(1);
            }

            else if (touchX > 390 && touchY < 90)
            {
              sendMenuAction(2);
            }

            else if (touchX > 51 && touchX < 250 && touchY > 110 && touchY < 295)
            {
              // Four tiles in a 2×2 grid; on page 1 the top-left tile sends action 7.
              sendMenuAction(pageIndex * 4 + 3);
            }

            else if (touchX > 273 && touchX < 469 && touchY > 110 && touchY < 295)
            {
              sendMenuAction(pageIndex * 4 + 4);
            }

            else if (touchX > 51 && touchX < 250 && touchY > 390 && touchY < 585)
            {
              sendMenuAction(pageIndex * 4 + 5);
            }

            else if (touchX > 273 && touchX < 469 && touchY > 390 && touchY < 585)
            {
              sendMenuAction(pageIndex * 4 + 6);
            }

            else if (touchX > 35 && touchX < 162 && touchY > 680)
            {
              // Bottom tabs switch to mode 0 or mode 1; there is no branch for the third tab.
              setMode(0);
            }

            else if (touchX > 177 && touchX < 307 && touchY > 685)
            {
              setMode(1);
            }
          }

          break;

        case 3:
        case 4:
        case 5:
          // Modes 3–5 are closed by any tap that began in them, always returning to map mode 1.
          if (pressed)
          {
            setMode(1);
          }

          break;
        }
      }

      // Cleared on every release so the next touch starts a new press.
      touchStart = null;
    }

    else
    {
      if (touchStart != null)
      {
        switch (mode)
        {
        case 0:
          switch (viewState)
          {
          case 0:
            // Runs on every update while the finger stays down after a press that set pressed.
            // Sliding off the button only shows frame 1 and pauses spending; pressed stays set, so
            // returning to the button resumes.
            if (pressed)
            {
              // 按住升级按钮时持续消耗灵气
              if (Collision.contains(touch.x, touch.y, 166, 609, 209, 63))
              {
                hint = 0;

                if (LevelState.instance.getGold() > 0)
                {
                  int[][][] entries = LevelState.instance.getEntries();
                  // Each update() call while the finger stays on the upgrade button spends part of
                  // the remaining cost. For example, cost 250 with progress 40 gives (250-40)/10 =
                  // 21 per frame. The amount is at least 1 and never more than the current
                  // getGold() balance.
                  int cost = (FormulaTable.levelCost[entries[currentSlot][selectedSlot][0]] - entries[currentSlot][selectedSlot][1]) / 10;

                  if (cost <= 0)
                  {
                    cost = 1;
                  }

                  if (LevelState.instance.getGold() < cost)
                  {
                    cost = LevelState.instance.getGold();
                  }

                  LevelState.instance.setGold(LevelState.instance.getGold() - cost);
                  int[] entry = entries[currentSlot][selectedSlot];
                  // Progress is changed in the array returned by getEntries and then handed back
                  // with setEntries.
                  entry[1] = cost + entry[1];
                  LevelState.instance.setEntries(entries);

                  // Each step spends at most the remaining amount, so progress reaches the cost
                  // exactly and the subtraction leaves 0; with cost 250 and progress 240 the last
                  // ten points are paid one per update. Clearing pressed here means one hold
                  // yields at most one level.
                  if (entries[currentSlot][selectedSlot][1] >= FormulaTable.levelCost[entries[currentSlot][selectedSlot][0]])
                  {
                    SoundPlayer.INSTANCE.playEffect(SoundId.KEY_AU17);
                    animating = true;
                    hint = 1;
                    pressed = false;
                    entries[currentSlot][selectedSlot][1] -= FormulaTable.levelCost[entries[currentSlot][selectedSlot][0]];
                    entries[currentSlot][selectedSlot][0]++;
                    LevelState.instance.setEntries(entries);
                    // The new level's column 4 picks a cell; sprite 0 plays at that cell in the
                    // panel and sprite 1 at the same cell's spot on the wheel for the upgraded
                    // piece.
                    int cell = symbolTable[entries[currentSlot][selectedSlot][0]][4];
                    Position src = Position.of(cellPositions[cell][0], cellPositions[cell][1]);
                    Position animSrc = ShareCtrl.INSTANCE.toScreen(src);
                    Sprite sprite = (Sprite)spriteList.get(0);
                    sprite.setPosition(animSrc);
                    sprite.restart();
                    sprite.setVisible(true);
                    Position dst = Position.of(wheelPositions[selectedSlot][cell][0], wheelPositions[selectedSlot][cell][1]);
                    Position animDst = ShareCtrl.INSTANCE.toScreen(dst);
                    Sprite targetSprite = (Sprite)spriteList.get(1);
                    targetSprite.setPosition(animDst);
                    targetSprite.restart();
                    targetSprite.setVisible(true);
                    StatFormula.instance.refreshStats();
                  }

                  // Reloads entryData so draw() sees the new values; saving happens after every
                  // spending step, not only after a level-up.
                  entryData = LevelState.instance.getEntries();
                  LevelState.saveGame();
                }
              }

              else
              {
                hint = 1;
              }
            }

            break;

          case 1:
            // Positive when the finger moved left of its start; 240 px maps to 180 degrees, so a
            // 60 px drag left gives 45, and 240 px or more clamps to ±180. An offset of exactly 0
            // leaves dragAngle as it was.
            touchX = touchStart.x - touch.x;

            if (touchX < 0)
            {
              if (touchX <= -240)
              {
                dragAngle = -180;
              }

              else
              {
                dragAngle = (int)((float)touchX * 180.0F / 240.0F);
              }
            }

            else if (touchX > 0)
            {
              if (touchX >= 240)
              {
                dragAngle = 180;
              }

              else
              {
                dragAngle = (int)((float)touchX * 180.0F / 240.0F);
              }
            }

            break;
          }

          break;
        }
      }
      else
      {
        switch (mode)
        {
        case 0:
          switch (viewState)
          {
          case 0:
            // Stored for every press in this state, so the later release runs the viewState and
            // upgrade-button handling.
            touchStart = new Point(touch);

            // The four equipment buttons choose which piece the panel shows; choosing a piece
            // already at level 10 switches the upgrade button to frame 0.
            if (Collision.contains(touch.x, touch.y, 40, 5, 99, 97))
            {
              startPulse();
              selectedSlot = 0;

              if (LevelState.instance.getEntries()[currentSlot][selectedSlot][0] >= symbolTable.length - 1)
              {
                hint = 0;
              }
            }

            else if (Collision.contains(touch.x, touch.y, 135, 89, 100, 87))
            {
              startPulse();
              selectedSlot = 1;

              if (LevelState.instance.getEntries()[currentSlot][selectedSlot][0] >= symbolTable.length - 1)
              {
                hint = 0;
              }
            }

            else if (Collision.contains(touch.x, touch.y, 241, 87, 109, 101))
            {
              startPulse();
              selectedSlot = 2;

              if (LevelState.instance.getEntries()[currentSlot][selectedSlot][0] >= symbolTable.length - 1)
              {
                hint = 0;
              }
            }

            else if (Collision.contains(touch.x, touch.y, 332, 0, 125, 106))
            {
              startPulse();
              selectedSlot = 3;

              if (LevelState.instance.getEntries()[currentSlot][selectedSlot][0] >= symbolTable.length - 1)
              {
                hint = 0;
              }
            }

            // 升级按钮
            else if (Collision.contains(touch.x, touch.y, 166, 609, 209, 63))
            {
              // A hold starts only when no level-up effect is playing, the piece is below level 10
              // and gold is above 0. Without gold a message with what = 100 is posted to the
              // activity's handler and the menu mode 2 opens.
              if (!animating)
              {
                if (LevelState.instance.getEntries()[currentSlot][selectedSlot][0] >= symbolTable.length - 1)
                {
                  hint = 0;
                }

                else if (LevelState.instance.getGold() > 0)
                {
                  pressed = true;
                  hint = 0;
                }

                else
                {
                  BFFAActivity.instance.handler.obtainMessage(100, "\u5f53\u524d\u7075\u6c14\u4e0d\u8db3!").sendToTarget();
                  setMode(2);
                }
              }
            }

            else if (!Collision.contains(touch.x, touch.y, 25, 664, 137, 124))
            {
              if (Collision.contains(touch.x, touch.y, 164, 710, 149, 109))
              {
                setMode(1);
              }

              else if (Collision.contains(touch.x, touch.y, 318, 710, 152, 117))
              {
                setMode(2);
              }

              else
              {
                // Picks the target hero now and sets pendingSpin; the switch to viewState 1
                // happens in the next draw().
                new_updateSpin(1);
              }
            }

            break;
          }

          break;

        // 关卡地图
        case 1:
          touchStart = new Point(touch);

          // Presses are ignored while a chapter fade runs (fadePhase 1).
          switch (fadePhase)
          {
          case 0:
            // Each handled case returns, so one press does one thing; only the allocation and
            // reset checks below are both tested for the same press.
            if (Collision.contains(touch.x, touch.y, 25, 710, 137, 124))
            {
              setMode(0);
              return;
            }

            else if (Collision.contains(touch.x, touch.y, 318, 710, 152, 117))
            {
              setMode(2);
              return;
            }

            // 选择地点
            for (int i = 0; i < levelLayout.length; ++i)
            {
              // Only unlocked locations (level 0 or more) respond, within a 90×90 box around their
              // centre; the first match in levelLayout order wins.
              if (gridData[chapter][i] >= 0 && Collision.contains(touch.x, touch.y, levelLayout[i][2] - 45, levelLayout[i][3] - 45, 90, 90))
              {
                selectedLevel = i;
                startPulse();
                return;
              }
            }

            // 选择章节
            for (int i = 0; i < activeRowCount; ++i)
            {
              // Buttons are right-aligned: with 3 active rows, button 0 sits at rowX[1] = 230.
              int binIndex = rowX.length - activeRowCount + i;

              if (Collision.contains(touch.x, touch.y, rowX[binIndex] - 40, 0, 81, 111))
              {
                selectChapter(i);
                return;
              }
            }

            // 分配点数
            if (Collision.contains(touch.x, touch.y, 6, 598, 131, 74) && layoutData[chapter][4] > 0 && gridData[chapter][selectedLevel] < 9)
            {
              layoutData[chapter][4]--;
              LevelState.instance.saveHeroStats(layoutData);
              gridData[chapter][selectedLevel]++;

              if (levelLayout[selectedLevel].length > 9)
              {
                if (gridData[chapter][levelLayout[selectedLevel][9]] < 0)
                {
                  gridData[chapter][levelLayout[selectedLevel][9]] = 0;
                }

                if (levelLayout[selectedLevel].length > 13 && gridData[chapter][levelLayout[selectedLevel][13]] < 0)
                {
                  gridData[chapter][levelLayout[selectedLevel][13]] = 0;
                }
              }

              LevelState.instance.setSkillLevels(gridData);
              // The effect runs from the location on the map to the large icon of the detail area
              // at (406, 577).
              Position src = Position.of(levelLayout[selectedLevel][2], levelLayout[selectedLevel][3]);
              Position animSrc = ShareCtrl.INSTANCE.toScreen(src);
              Sprite sprite = (Sprite)spriteList.get(0);
              sprite.setPosition(animSrc);
              sprite.restart();
              sprite.setVisible(true);
              Position dst = Position.of(406.0F, 577.0F);
              Position animDst = ShareCtrl.INSTANCE.toScreen(dst);
              Sprite targetSprite = (Sprite)spriteList.get(1);
              targetSprite.setPosition(animDst);
              targetSprite.restart();
              targetSprite.setVisible(true);
              LevelState.saveGame();
            }

            // 重置点数
            if (Collision.contains(touch.x, touch.y, 299, 452, 172, 71))
            {
              if (LevelState.instance.getGold() >= 10000)
              {
                LevelState.instance.setGold(LevelState.instance.getGold() - 10000);

                for (int i = 0; i < gridData[chapter].length; ++i)
                {
                  if (gridData[chapter][i] >= 0)
                  {
                    layoutData[chapter][4] += gridData[chapter][i];

                    switch (i)
                    {
                    case 0:
                      gridData[chapter][i] = 0;
                      break;

                    default:
                      gridData[chapter][i] = -1;
                      break;
                    }
                  }
                }

                LevelState.instance.saveHeroStats(layoutData);
                LevelState.saveGame();
              }

              else
              {
                setMode(2);
                BFFAActivity.instance.handler.obtainMessage(100, GameText.spiritCostText).sendToTarget();
              }
            }

            // Also reached by presses that hit nothing, which then only set touchStart.
            return;
          }

          break;

        case 2:
        case 3:
        case 4:
        case 5:
          // Menu and overlay presses only record the start; the action happens on release.
          touchStart = new Point(touch);
          pressed = true;
          break;
        }
      }
    }
  }

  /**
   * Renders the current mode and, in several branches, advances the timed state that update() set
   * up, so animation pace depends on draw() being called each frame, with one step per 50 ms
   * check.
   */
  @Override
  public final void draw(Canvas canvas, Paint paint)
  {
    switch (mode)
    {
    case 0:
      paint.setColor(-1);
      paint.setStyle(Paint.Style.FILL);

      switch (viewState)
      {
      case 0:
        // viewState 0 draws the full panel straight onto the frame; the moving states draw
        // ShareCtrl snapshots instead.
        drawWheelPanel(canvas, paint, currentSlot, selectedSlot);

        // First frame after a drag begins: switches to viewState 1 and copies Frames.buffer onto
        // ShareCtrl's main canvas; viewStates 1–3 then draw ShareCtrl.INSTANCE.bitmap under the
        // rotating wheel.
        if (pendingSpin)
        {
          pendingSpin = false;
          viewState = 1;
          ImageDrawer.drawImage(ShareCtrl.INSTANCE.canvas, ShareCtrl.INSTANCE.paint, Frames.buffer, 0, 0, 5);
        }

        ImageDrawer.drawImage(canvas, paint, Frames.get(60), baseOffset + 240, 0, 0);

        // Each of the four pieces of targetSlot shows up to three symbols; a symbolTable value of
        // 0 draws nothing and other values pick the frame of image 61.
        for (int i = 0; i < wheelPositions.length; ++i)
        {
          for (int j = 0; j < wheelPositions[i].length; ++j)
          {
            switch (symbolTable[entryData[targetSlot][i][0]][j])
            {
            case 0:
              break;

            default:
              AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(61), wheelPositions[i][j][0], wheelPositions[i][j][1], symbolTable[entryData[targetSlot][i][0]][j], 4, 0);
              break;
            }
          }
        }

        for (int i = 0; i < slotButtons.length; ++i)
        {
          boolean clipped = false;

          // Only the selected button pulses, and its stage advances only here, so the pulse halts
          // when viewState leaves 0.
          if (i == selectedSlot)
          {
            switch (pulseStage)
            {
            case 1:
              clipped = true;
              canvas.save();
              canvas.scale(0.8F, 0.8F, (float)slotButtons[i][0], (float)slotButtons[i][1]);

              if (AppUtil.currentTime() - pulseTime > 50L)
              {
                pulseStage = 2;
                pulseTime = AppUtil.currentTime();
              }

              break;

            case 2:
              clipped = true;
              canvas.save();
              canvas.scale(0.5F, 0.5F, (float)slotButtons[i][0], (float)slotButtons[i][1]);

              if (AppUtil.currentTime() - pulseTime > 50L)
              {
                pulseStage = 3;
                pulseTime = AppUtil.currentTime();
              }

              break;

            case 3:
              clipped = true;
              canvas.save();
              canvas.scale(0.8F, 0.8F, (float)slotButtons[i][0], (float)slotButtons[i][1]);

              if (AppUtil.currentTime() - pulseTime > 50L)
              {
                pulseStage = 0;
                pulseTime = AppUtil.currentTime();
              }

              break;
            }
          }

          // Button art comes from the current hero's image, frame i of 4.
          AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(LevelData2.deathFrames[currentSlot]), slotButtons[i][0], slotButtons[i][1], i, 4, 0);

          if (clipped)
          {
            canvas.restore();
          }
        }

        break;

      // While dragging, the wheel group rotates by dragAngle about (265, 0); the incoming hero's
      // symbols and buttons are drawn at the above-pivot positions so the rotation brings them
      // into view.
      case 1:
        ImageDrawer.drawImage(canvas, paint, ShareCtrl.INSTANCE.bitmap, 0, 0, 5);
        canvas.save();
        canvas.rotate(dragAngle, baseOffset + 240, 0.0F);
        ImageDrawer.drawImage(canvas, paint, Frames.get(60), baseOffset + 240, 0, 0);

        for (int i = 0; i < wheelPositions.length; ++i)
        {
          for (int j = 0; j < wheelPositions[i].length; ++j)
          {
            switch (symbolTable[entryData[targetSlot][i][0]][j])
            {
            case 0:
              break;

            default:
              AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(61), wheelPositions[i][j][0], wheelPositions[i][j][1], symbolTable[entryData[targetSlot][i][0]][j], 4, 0);
              break;
            }
          }
        }

        if (dragAngle < 0)
        {
          for (int i = 0; i < leftRotated.length; ++i)
          {
            for (int j = 0; j < leftRotated[i].length; ++j)
            {
              switch (symbolTable[entryData[targetSlot][i][0]][j])
              {
              case 0:
                break;

              default:
                AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(61), leftRotated[i][j][0], leftRotated[i][j][1], symbolTable[entryData[targetSlot][i][0]][j], 4, 0);
                break;
              }
            }
          }

          for (int i = 0; i < leftSlots.length; ++i)
          {
            AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(LevelData2.deathFrames[targetSlot]), leftSlots[i][0], leftSlots[i][1], i, 4, 0);
          }
        }
        else if (dragAngle > 0)
        {
          for (int i = 0; i < rightRotated.length; ++i)
          {
            for (int j = 0; j < rightRotated[i].length; ++j)
            {
              switch (symbolTable[entryData[targetSlot][i][0]][j])
              {
              case 0:
                break;

              default:
                AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(61), rightRotated[i][j][0], rightRotated[i][j][1], symbolTable[entryData[targetSlot][i][0]][j], 4, 0);
                break;
              }
            }
          }

          for (int i = 0; i < rightSlots.length; ++i)
          {
            AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(LevelData2.deathFrames[targetSlot]), rightSlots[i][0], rightSlots[i][1], i, 4, 0);
          }
        }

        for (int i = 0; i < slotButtons.length; ++i)
        {
          AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(LevelData2.deathFrames[currentSlot]), slotButtons[i][0], slotButtons[i][1], i, 4, 0);
        }

        canvas.restore();
        break;

      // Spring back: every 50 ms the angle moves toward 0 by spinSpeed and the step doubles. From
      // 60 degrees (step 6) it goes 54, 42, 18, then passes 0 and is set to 0, returning to
      // viewState 0. spinSpeed has the angle's sign, so subtracting it moves toward 0 from either
      // side.
      case 2:
        if (AppUtil.currentTime() - lastTickTime > 50L)
        {
          if (rotation > 0)
          {
            rotation -= spinSpeed;
            spinSpeed *= 2;

            if (rotation <= 0)
            {
              rotation = 0;
              new_updateSpin(0);
            }
          }
          else
          {
            rotation -= spinSpeed;
            spinSpeed *= 2;

            if (rotation >= 0)
            {
              rotation = 0;
              new_updateSpin(0);
            }
          }

          // Angles under 10 degrees give a step of 0 because dragAngle / 10 truncates, and
          // doubling keeps it 0; this case snaps to 0 and ends the state.
          switch (spinSpeed)
          {
          case 0:
            rotation = 0;
            new_updateSpin(0);
            break;
          }

          lastTickTime = AppUtil.currentTime();
        }

        ImageDrawer.drawImage(canvas, paint, ShareCtrl.INSTANCE.bitmap, 0, 0, 5);
        canvas.save();
        canvas.rotate(rotation, baseOffset + 240, 0.0F);
        ImageDrawer.drawImage(canvas, paint, Frames.get(60), baseOffset + 240, 0, 0);

        for (int i = 0; i < wheelPositions.length; ++i)
        {
          for (int j = 0; j < wheelPositions[i].length; ++j)
          {
            switch (symbolTable[entryData[targetSlot][i][0]][j])
            {
            case 0:
              break;

            default:
              AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(61), wheelPositions[i][j][0], wheelPositions[i][j][1], symbolTable[entryData[targetSlot][i][0]][j], 4, 0);
              break;
            }
          }
        }

        if (rotation < 0)
        {
          for (int i = 0; i < leftRotated.length; ++i)
          {
            for (int j = 0; j < leftRotated[i].length; ++j)
            {
              switch (symbolTable[entryData[targetSlot][i][0]][j])
              {
              case 0:
                break;

              default:
                AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(61), leftRotated[i][j][0], leftRotated[i][j][1], symbolTable[entryData[targetSlot][i][0]][j], 4, 0);
                break;
              }
            }
          }

          for (int i = 0; i < leftSlots.length; ++i)
          {
            AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(LevelData2.deathFrames[targetSlot]), leftSlots[i][0], leftSlots[i][1], i, 4, 0);
          }
        }
        else if (rotation > 0)
        {
          for (int i = 0; i < rightRotated.length; ++i)
          {
            for (int j = 0; j < rightRotated[i].length; ++j)
            {
              switch (symbolTable[entryData[targetSlot][i][0]][j])
              {
              case 0:
                break;

              default:
                AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(61), rightRotated[i][j][0], rightRotated[i][j][1], symbolTable[entryData[targetSlot][i][0]][j], 4, 0);
                break;
              }
            }
          }

          for (int i = 0; i < rightSlots.length; ++i)
          {
            AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(LevelData2.deathFrames[targetSlot]), rightSlots[i][0], rightSlots[i][1], i, 4, 0);
          }
        }

        for (int i = 0; i < slotButtons.length; ++i)
        {
          AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(LevelData2.deathFrames[currentSlot]), slotButtons[i][0], slotButtons[i][1], i, 4, 0);
        }

        canvas.restore();
        break;

      // Completing a turn: the angle moves away from 0 by a doubling step until it reaches ±180,
      // then currentSlot becomes targetSlot and viewState returns to 0. From 100 degrees (step 10)
      // it goes 110, 130, 170, then 250 is clamped to 180; at -180 or below the angle is set to 0.
      case 3:
        if (AppUtil.currentTime() - lastTickTime > 50L)
        {
          if (rotation > 0)
          {
            rotation += spinSpeed;
            spinSpeed *= 2;

            if (rotation >= 180)
            {
              rotation = 180;
              currentSlot = targetSlot;
              new_updateSpin(0);
            }
          }
          else
          {
            rotation += spinSpeed;
            spinSpeed *= 2;

            if (rotation <= -180)
            {
              rotation = 0;
              currentSlot = targetSlot;
              new_updateSpin(0);
            }
          }

          // slideX places the incoming hero's panel, which new_updateSpin rendered into
          // backBitmap, in proportion to the angle: 100 degrees gives 266, 120 gives 320, and once
          // the turn has ended (viewState 0) it is 480.
          switch (viewState)
          {
          case 0:
            slideX = 480;
            break;

          default:
            slideX = HMMath.getAbs(rotation * 480 / 180);
            break;
          }

          lastTickTime = AppUtil.currentTime();
        }

        ImageDrawer.drawImage(canvas, paint, ShareCtrl.INSTANCE.bitmap, 0, 0, 5);
        ImageDrawer.drawImage(canvas, paint, ShareCtrl.INSTANCE.backBitmap, slideX, 0, 6);
        canvas.save();
        canvas.rotate(rotation, baseOffset + 240, 0.0F);
        ImageDrawer.drawImage(canvas, paint, Frames.get(60), baseOffset + 240, 0, 0);

        for (int i = 0; i < wheelPositions.length; ++i)
        {
          for (int j = 0; j < wheelPositions[i].length; ++j)
          {
            switch (symbolTable[entryData[targetSlot][i][0]][j])
            {
            case 0:
              break;

            default:
              AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(61), wheelPositions[i][j][0], wheelPositions[i][j][1], symbolTable[entryData[targetSlot][i][0]][j], 4, 0);
              break;
            }
          }
        }

        if (rotation < 0)
        {
          for (int i = 0; i < leftRotated.length; ++i)
          {
            for (int j = 0; j < leftRotated[i].length; ++j)
            {
              switch (symbolTable[entryData[targetSlot][i][0]][j])
              {
              case 0:
                break;

              default:
                AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(61), leftRotated[i][j][0], leftRotated[i][j][1], symbolTable[entryData[targetSlot][i][0]][j], 4, 0);
                break;
              }
            }
          }

          for (int i = 0; i < leftSlots.length; ++i)
          {
            AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(LevelData2.deathFrames[targetSlot]), leftSlots[i][0], leftSlots[i][1], i, 4, 0);
          }
        }
        else if (rotation > 0)
        {
          for (int i = 0; i < rightRotated.length; ++i)
          {
            for (int j = 0; j < rightRotated[i].length; ++j)
            {
              switch (symbolTable[entryData[targetSlot][i][0]][j])
              {
              case 0:
                break;

              default:
                AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(61), rightRotated[i][j][0], rightRotated[i][j][1], symbolTable[entryData[targetSlot][i][0]][j], 4, 0);
                break;
              }
            }
          }

          for (int i = 0; i < rightSlots.length; ++i)
          {
            AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(LevelData2.deathFrames[targetSlot]), rightSlots[i][0], rightSlots[i][1], i, 4, 0);
          }
        }

        for (int i = 0; i < slotButtons.length; ++i)
        {
          AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(LevelData2.deathFrames[currentSlot]), slotButtons[i][0], slotButtons[i][1], i, 4, 0);
        }

        canvas.restore();
        break;
      }

      // 升级特效播放完后隐藏
      if (animating)
      {
        // Stopped sprites are hidden one by one; animating clears only when both have stopped,
        // which allows a new upgrade hold.
        boolean finished = true;
        for (Sprite sprite : (ArrayList<Sprite>)spriteList)
        {
          if (!sprite.isPlaying())
          {
            sprite.setVisible(false);
            continue;
          }

          finished = false;
        }

        if (finished)
        {
          animating = false;
        }
      }

      // Tab bar drawn after the wheel in every viewState, so it stays on top, with only the
      // frame-127 overlay above it.
      for (int i = 0; i < menuButtons.length; ++i)
      {
        if (i == mode)
        {
          AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(56), menuButtons[i][0], menuButtons[i][1], 1, 2, 2);
          AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(menuButtons[i][2]), menuButtons[i][3], menuButtons[i][4], 1, 2, 0);
        }
        else
        {
          AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(56), menuButtons[i][0], menuButtons[i][1], 0, 2, 2);
          AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(menuButtons[i][2]), menuButtons[i][3], menuButtons[i][4], 0, 2, 0);
        }

        AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(75), menuButtons[i][0], menuButtons[i][1], i, 3, 2);
      }

      canvas.drawBitmap(Frames.get(127), 0.0F, 0.0F, paint);
      break;

    case 1:
      switch (fadePhase)
      {
      // Besides drawing the map, hides each effect sprite once it stops; animating is not used in
      // this mode.
      case 0:
        drawLevelMap(canvas, paint);

        for (Sprite sprite : (ArrayList<Sprite>)spriteList)
        {
          if (sprite.isVisible() && !sprite.isPlaying())
          {
            sprite.setVisible(false);
          }
        }

        break;

      // 切换章节时淡入
      default:
        // Chapter fade: the new chapter's map is drawn with alpha fadeAlpha and the snapshot from
        // selectChapter over it at overlayAlpha. Starting from 10 and 255, seven steps of 35 reach
        // 255 and 10, and fadeAlpha > 250 ends the fade.
        paint.setAlpha(fadeAlpha);
        drawLevelMap(canvas, paint);
        paint.setAlpha(overlayAlpha);
        ImageDrawer.drawImage(canvas, paint, ShareCtrl.INSTANCE.backBitmap, 0, 0, 5);
        paint.setAlpha(255);

        if (AppUtil.currentTime() - lastTickTime > 50L)
        {
          overlayAlpha -= 35;
          fadeAlpha += 35;

          if (fadeAlpha > 250)
          {
            fadePhase = 0;
          }

          lastTickTime = AppUtil.currentTime();
        }

        break;
      }

      break;

    case 2:
      // Menu page: the chapter background, four page tiles, two top buttons, both arrows and the
      // gold count.
      canvas.drawBitmap(Frames.get(LevelData2.jumpFrames[chapter]), 0.0F, 0.0F, paint);
      int menuOffset = pageIndex * 4;
      canvas.drawBitmap(Frames.get(menuOffset + 263), 50.0F, 110.0F, paint);
      canvas.drawBitmap(Frames.get(menuOffset + 264), 275.0F, 110.0F, paint);
      canvas.drawBitmap(Frames.get(menuOffset + 265), 50.0F, 390.0F, paint);
      canvas.drawBitmap(Frames.get(menuOffset + 266), 275.0F, 390.0F, paint);
      canvas.drawBitmap(Frames.get(144), 0.0F, 0.0F, paint);
      canvas.drawBitmap(Frames.get(276), 390.0F, 0.0F, paint);
      canvas.drawBitmap(Frames.get(277), 290.0F, 0.0F, paint);
      canvas.drawBitmap(Frames.get(275), 430.0F, 330.0F, paint);
      // 左箭头为右箭头的镜像
      canvas.save();
      // scale(-1, 1) about x = 31 maps x to 62 − x, so the arrow's left edge drawn at x = 10 lands
      // at 52 and the image faces the other way.
      canvas.scale(-1.0F, 1.0F, 31.0F, 353.0F);
      canvas.drawBitmap(Frames.get(275), 10.0F, 330.0F, paint);
      canvas.restore();
      AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(141), LevelState.instance.getGold(), 126, 40, 0, 0);

      for (int i = 0; i < menuButtons.length; ++i)
      {
        if (i == mode)
        {
          AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(56), menuButtons[i][0], menuButtons[i][1], 1, 2, 2);
          AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(menuButtons[i][2]), menuButtons[i][3], menuButtons[i][4], 1, 2, 0);
        }
        else
        {
          AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(56), menuButtons[i][0], menuButtons[i][1], 0, 2, 2);
          AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(menuButtons[i][2]), menuButtons[i][3], menuButtons[i][4], 0, 2, 0);
        }

        AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(75), menuButtons[i][0], menuButtons[i][1], i, 3, 2);
      }

      break;

    // Overlay modes draw ShareCtrl's bitmap under a dialog image at (240, 400) and one text; modes
    // 3, 4 and 5 differ only in that text.
    case 3:
      ImageDrawer.drawImage(canvas, paint, ShareCtrl.INSTANCE.bitmap, 0, 0, 5);
      ImageDrawer.drawImage(canvas, paint, Frames.get(192), 240, 400, 0);
      AppUtil.textDrawer.drawText(canvas, paint, GameText.noRebirthText, 229, 400, 0, LevelData.borderColor, LevelData.fillColor);
      break;

    case 4:
      ImageDrawer.drawImage(canvas, paint, ShareCtrl.INSTANCE.bitmap, 0, 0, 5);
      ImageDrawer.drawImage(canvas, paint, Frames.get(192), 240, 400, 0);
      AppUtil.textDrawer.drawText(canvas, paint, GameText.noRebirthShort, 229, 400, 0, LevelData.borderColor, LevelData.fillColor);
      break;

    case 5:
      ImageDrawer.drawImage(canvas, paint, ShareCtrl.INSTANCE.bitmap, 0, 0, 5);
      ImageDrawer.drawImage(canvas, paint, Frames.get(192), 240, 400, 0);
      AppUtil.textDrawer.drawText(canvas, paint, GameText.spiritCostText, 229, 400, 0, LevelData.borderColor, LevelData.fillColor);
      break;
    }
  }

  /**
   * Reloads all LevelState data on each entry, so changes made elsewhere are picked up; the panel
   * and the two effect sprites are created only while menuPanel is still null.
   */
  @Override
  public final void enter()
  {
    super.enter();

    if (LevelState.instance.getGold() > 0)
    {
      hint = 1;
    }

    else
    {
      hint = 0;
    }

    // Design-pixel positions are converted with ShareCtrl.toScreen before menuPanel uses them.
    Position src = Position.of(381.0F, 454.0F);
    basePosition = ShareCtrl.INSTANCE.toScreen(src);
    homePosition = ShareCtrl.INSTANCE.toScreen(Position.of(28.0F, 65.0F));

    // Panel scale is 50 at the base width and grows with screen width: a screen twice the base
    // width gives 100.
    scale = 50.0F;
    scale = scale * ScreenScale.screenWidth / ScreenScale.baseWidth;

    if (menuPanel == null)
    {
      menuPanel = ControllerFactory.create();
      menuPanel.prepare();

      // Two sprites, used as index 0 (source) and 1 (destination) by the upgrade and allocation
      // effects.
      for (int i = 0; i < 2; ++i)
      {
        Sprite sprite = Sprite.create();
        sprite.setVisible(false);
        BFFAActivity.instance.spriteLayer.addChild(sprite);
        spriteList.add(sprite);
      }

      menuPanel.setPosition(basePosition);
      menuPanel.setScale(scale);
      menuPanel.setVisible(false);
      BFFAActivity.instance.spriteLayer.addChild(menuPanel);
    }

    bonusTable = StatFormula.instance.stats;
    layoutData = LevelState.instance.getHeroStats();
    // Counts heroes with a positive column 0; nextIndex skips the others and the map shows this
    // many chapter buttons.
    activeRowCount = 0;
    for (int i = 0; i < layoutData.length; ++i)
    {
      if (layoutData[i][0] > 0)
      {
        activeRowCount++;
      }
    }
    // Fresh zeros: every chapter button starts at offset 0, and the unselected ones then slide to
    // -20.
    rowOffsets = new int[activeRowCount];
    entryData = LevelState.instance.getEntries();
    gridData = LevelState.instance.getSkillLevels();
  }

  @Override
  public final void exit()
  {
    super.exit();
    // Leaving the scene shows menuPanel whatever mode was active.
    menuPanel.setVisible(true);
  }

  @Override
  public final void release()
  {
    // Disposes the panel and both effect sprites.
    super.release();

    if (menuPanel != null)
    {
      menuPanel.dispose();
      menuPanel = null;
    }

    for (Sprite sprite : (ArrayList<Sprite>)spriteList)
    {
      sprite.dispose();
    }
  }

  // 跳过未开启的槽位
  private int nextIndex(int index, int delta)
  {
    // Steps one slot in the direction of delta, wrapping over four slots: from 3 with delta 1 it
    // goes to 0, from 0 with delta -1 to 3. If that hero's column 0 is not positive it recurses
    // with the same delta; the recursion ends only on a row whose column 0 is positive.
    index += delta;

    if (index >= spinOrder.length)
    {
      index -= spinOrder.length;
    }

    if (index < 0)
    {
      index += spinOrder.length;
    }

    if (layoutData[index][0] <= 0)
    {
      index = nextIndex(index, delta);
    }

    return index;
  }

  /**
   * Drives the wheel state machine: 1 picks targetSlot and asks draw() to start the drag, 2 and 3
   * turn the release angle into a start rotation and step, 0 ends a spin.
   */
  private void new_updateSpin(int state)
  {
    switch (state)
    {
    case 1:
      // With dragAngle still 0 from the last release, this takes the else branch and targets the
      // next active hero forward.
      if (dragAngle > 0)
      {
        targetSlot = nextIndex(currentSlot, -1);
      }
      else
      {
        targetSlot = nextIndex(currentSlot, 1);
      }

      pendingSpin = true;
      break;

    case 2:
    case 3:
      rotation = dragAngle;
      // The first step is a tenth of the angle, at least 5 in size: 30 degrees gives 5, 150 gives
      // 15 and -120 gives -12. Under 10 degrees the step is 0 and state 0 is entered at once, but
      // viewState is then set to this state below and draw() snaps it back.
      spinSpeed = dragAngle / 10;

      if (spinSpeed > 0)
      {
        if (spinSpeed < 5)
        {
          spinSpeed = 5;
        }
      }

      else if (spinSpeed < 0)
      {
        if (spinSpeed > -5)
        {
          spinSpeed = -5;
        }
      }

      else
      {
        this.new_updateSpin(0);
      }

      dragAngle = 0;
      // Renders the incoming hero's panel, showing piece 0, into ShareCtrl's back canvas;
      // viewState 3 slides that image in with slideX.
      drawWheelPanel(ShareCtrl.INSTANCE.backCanvas, ShareCtrl.INSTANCE.paint, targetSlot, 0);
      break;
    }

    // State 1 is not stored, because the drag begins only when draw() consumes pendingSpin.
    switch (state)
    {
    case 1:
      break;

    default:
      viewState = state;
      break;
    }
  }

  /**
   * Draws the equipment panel for one hero and one piece onto the given canvas, either the live
   * frame or ShareCtrl's back canvas. It reads layoutData, bonusTable, entryData and gold, and
   * uses pulseStage only to scale the large piece icon, without advancing it.
   */
  private void drawWheelPanel(Canvas canvas, Paint paint, int slot, int entry)
  {
    canvas.drawBitmap(Frames.get(LevelData2.jumpFrames[chapter]), 0.0F, 0.0F, paint);
    ImageDrawer.drawImage(canvas, paint, Frames.get(62), 19, 207, 5);
    ImageDrawer.drawImage(canvas, paint, Frames.get(73), 200, 262, 0);

    // Three rows each show a base stat from layoutData and, after a separator image, a bonus from
    // bonusTable.
    AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(74), layoutData[slot][3], 225, 233, 0, 4);
    ImageDrawer.drawImage(canvas, paint, Frames.get(76), 230, 233, 0);
    AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(74), bonusTable[slot][2], 235, 233, 0, 3);

    AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(74), layoutData[slot][1], 225, 263, 0, 4);
    ImageDrawer.drawImage(canvas, paint, Frames.get(76), 230, 263, 0);
    AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(74), bonusTable[slot][3], 235, 263, 0, 3);

    AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(74), layoutData[slot][2], 225, 293, 0, 4);
    ImageDrawer.drawImage(canvas, paint, Frames.get(76), 230, 293, 0);
    AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(74), bonusTable[slot][4], 235, 293, 0, 3);

    AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(74), bonusTable[slot][0], 410, 233, 0, 0);
    AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(74), bonusTable[slot][1], 410, 263, 0, 0);
    AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(74), bonusTable[slot][5], 410, 293, 0, 4);

    ImageDrawer.drawImage(canvas, paint, Frames.get(77), 415, 293, 3);

    AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(64), 171, 340, slot, 4, 0);

    ImageDrawer.drawImage(canvas, paint, Frames.get(65), 285, 353, 8);
    // Column 0 of the hero's row, the value that must be positive for the hero to count as active.
    AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(66), layoutData[slot][0], 290, 353, 0, 7);

    ImageDrawer.drawImage(canvas, paint, Frames.get(63), 143, 518, 5);
    AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(67), LevelState.instance.getGold(), 327, 493, 0, 3);

    ImageDrawer.drawImage(canvas, paint, Frames.get(69), 398, 590, 0);

    boolean saved = false;
    switch (pulseStage)
    {
    case 1:
      canvas.save();
      canvas.scale(0.8F, 0.8F, 398.0F, 590.0F);
      saved = true;
      break;

    case 2:
      canvas.save();
      canvas.scale(0.5F, 0.5F, 398.0F, 590.0F);
      saved = true;
      break;

    case 3:
      saved = true;
      canvas.save();
      canvas.scale(0.8F, 0.8F, 398.0F, 590.0F);
      break;
    }

    AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(LevelData2.deathFrames[slot]), 398, 590, entry, 4, 0);

    if (saved)
    {
      canvas.restore();
    }

    // 升级进度条
    if (entryData[slot][entry][1] > 0)
    {
      canvas.save();
      // Clips image 70 to the paid share of 110 px starting at x = 350: progress 60 of a 200 cost
      // gives 33 px, so the bar ends at 383. At 0 progress the bar is skipped.
      canvas.clipRect(350, 530, entryData[slot][entry][1] * 110 / FormulaTable.levelCost[entryData[slot][entry][0]] + 350, 644);
      ImageDrawer.drawImage(canvas, paint, Frames.get(70), 398, 590, 0);
      canvas.restore();
    }

    // The three cells show columns 0–2 of the piece's level row and draw frame 0 too, unlike the
    // wheel, which skips 0.
    for (int i = 0; i < cellPositions.length; ++i)
    {
      AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(61), cellPositions[i][0], cellPositions[i][1], symbolTable[entryData[slot][entry][0]][i], 4, 0);
    }

    paint.setTextSize(30.0F);
    // Tier name chosen by column 0 of the level row and coloured by column 3.
    AppUtil.textDrawer.drawText(canvas, paint, GameText.equipmentTiers[slot][entry][symbolTable[entryData[slot][entry][0]][0]], 267, 530, 1, LevelData.buttonRgb[symbolTable[entryData[slot][entry][0]][3]], LevelData.nextButtonRgb[symbolTable[entryData[slot][entry][0]][3]]);
    paint.setTextSize(15.0F);
    StringBuilder bf = new StringBuilder();

    // Effect text is base + scale × level from FormulaTable for this hero. Pieces 1 and 3 show two
    // values: the first replaces "[A]" in the label and the second is appended; crit is cast to
    // int, dropping any fraction.
    switch (entry)
    {
    case 0:
      bf.append(GameText.statBoostNames[entry]).append(FormulaTable.defenceBonus[slot] + FormulaTable.defenceScale[slot] * entryData[slot][0][0]);
      break;

    case 1:
    {
      int shield = FormulaTable.shieldBonus[slot] + FormulaTable.shieldScale[slot] * entryData[slot][1][0];
      int hp = FormulaTable.hpBonus[slot] + FormulaTable.hpScale[slot] * entryData[slot][1][0];
      bf.append(GameText.statBoostNames[entry].replace("[A]", String.valueOf(shield))).append(hp);
      break;
    }

    case 2:
      bf.append(GameText.statBoostNames[entry]).append(FormulaTable.attackBonus[slot] + FormulaTable.attackScale[slot] * entryData[slot][2][0]);
      break;

    case 3:
    {
      int energy = FormulaTable.energyBonus[slot] + FormulaTable.energyScale[slot] * entryData[slot][3][0];
      int crit = (int)(FormulaTable.critBonus[slot] + FormulaTable.critScale[slot] * entryData[slot][3][0]);
      bf.append(GameText.statBoostNames[entry].replace("[A]", String.valueOf(energy))).append(crit);
      break;
    }
    }

    String text = bf.toString();
    AppUtil.textDrawer.drawWrapped(canvas, paint, text, 171, 575, 191, 68, 2);

    paint.setTextSize(ScreenConfig.textSize);
    // The upgrade button uses frame hint (0 or 1), set by update() and enter().
    AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(68), 266, 648, hint, 2, 0);
    ImageDrawer.drawImage(canvas, paint, Frames.get(55), 0, 0, 5);
  }

  /**
   * Switches mode and resets what belongs to the old one: the pulse, menuPanel visibility and
   * position, the effect sprites (all hidden, speed 0.2 in mode 0 and 0.5 elsewhere) and finally
   * ShareCtrl's buffers.
   */
  private void setMode(int newMode)
  {
    mode = newMode;
    pulseStage = 0;

    switch (newMode)
    {
    // Returning to the wheel also drops any hold, effect or spin in progress.
    case 0:
      pressed = false;
      animating = false;
      viewState = 0;
      menuPanel.setVisible(true);
      menuPanel.setPosition(basePosition);
      break;

    case 1:
      menuPanel.setVisible(false);

      if (animating)
      {
        animating = false;
      }

      break;

    case 2:
      menuPanel.setVisible(true);
      menuPanel.setPosition(homePosition);
      break;

    case 3:
    case 4:
    case 5:
      menuPanel.setVisible(false);

      if (animating)
      {
        animating = false;
      }

      pressed = false;
      // Copies Frames.buffer onto ShareCtrl's canvas and darkens it with alpha 150 as the backdrop
      // for the overlay modes.
      ShareCtrl.INSTANCE.canvas.drawBitmap(Frames.buffer, 0.0F, 0.0F, ShareCtrl.INSTANCE.paint);
      ShareCtrl.fillBlack(ShareCtrl.INSTANCE.canvas, ShareCtrl.INSTANCE.paint, 150);
      break;
    }

    for (Sprite sprite : (ArrayList<Sprite>)this.spriteList)
    {
      switch (newMode)
      {
      case 0:
        sprite.setSpeed(0.2F);
        break;

      default:
        sprite.setSpeed(0.5F);
        break;
      }

      sprite.setVisible(false);
    }

    // Runs last, after the overlay snapshot above has been drawn.
    ShareCtrl.INSTANCE.initBuffers();
  }

  /**
   * Draws the chapter's location map: connectors, locations, the selected location's detail block,
   * tabs and chapter buttons. It also advances the selected location's pulse and the
   * chapter-button slide.
   */
  private void drawLevelMap(Canvas canvas, Paint paint)
  {
    canvas.drawBitmap(Frames.get(LevelData2.jumpFrames[chapter]), 0.0F, 0.0F, paint);

    // 地点之间的连接图标
    for (int id = 0; id < levelLayout.length; ++id)
    {
      // Only rows longer than 9 have connectors, and an icon's look depends on the linked
      // location's level, not on this one's.
      if (levelLayout[id].length > 9)
      {
        int leftMapIndex = levelLayout[id][9];
        if (gridData[chapter][leftMapIndex] > 0)
        {
          ImageDrawer.drawImage(canvas, paint, Frames.get(activeIcons[levelLayout[id][8]]), levelLayout[id][6], levelLayout[id][7], 0);
        }
        else if (gridData[chapter][leftMapIndex] == 0)
        {
          ImageDrawer.drawImage(canvas, paint, Frames.get(lockedIcons[levelLayout[id][8]]), levelLayout[id][6], levelLayout[id][7], 0);
        }

        if (levelLayout[id].length > 13)
        {
          int rightMapIndex = levelLayout[id][13];
          if (gridData[chapter][rightMapIndex] > 0)
          {
            ImageDrawer.drawImage(canvas, paint, Frames.get(activeIcons[levelLayout[id][12]]), levelLayout[id][10], levelLayout[id][11], 0);
          }
          else if (gridData[chapter][rightMapIndex] == 0)
          {
            ImageDrawer.drawImage(canvas, paint, Frames.get(lockedIcons[levelLayout[id][12]]), levelLayout[id][10], levelLayout[id][11], 0);
          }
        }
      }
    }

    // 地点
    for (int id = 0; id < levelLayout.length; ++id)
    {
      boolean saved = false;

      // Level -1 draws the locked art with no number; any other level draws the normal art and a
      // badge with the level, type 1 using 6-frame images and type 2 using 3-frame ones.
      switch (gridData[chapter][id])
      {
      case -1:
        switch (levelLayout[id][0])
        {
        case 1:
          AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(LevelData2.hurtFrames[chapter]), levelLayout[id][2], levelLayout[id][3], levelLayout[id][1], 6, 0);
          break;

        case 2:
          AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(LevelData2.attackFrames[chapter]), levelLayout[id][2], levelLayout[id][3], levelLayout[id][1], 3, 0);
          break;
        }

        break;

      default:
        // The selected location pulses like the wheel buttons but scales to 0.6 in the middle
        // stage; its stage advances only while that location is unlocked.
        if (id == selectedLevel)
        {
          switch (pulseStage)
          {
          case 1:
            saved = true;
            canvas.save();
            canvas.scale(0.8F, 0.8F, (float)levelLayout[id][2], (float)levelLayout[id][3]);

            if (AppUtil.currentTime() - pulseTime > 50L)
            {
              pulseStage = 2;
              pulseTime = AppUtil.currentTime();
            }

            break;

          case 2:
            saved = true;
            canvas.save();
            canvas.scale(0.6F, 0.6F, (float)levelLayout[id][2], (float)levelLayout[id][3]);

            if (AppUtil.currentTime() - pulseTime > 50L)
            {
              pulseStage = 3;
              pulseTime = AppUtil.currentTime();
            }

            break;

          case 3:
            saved = true;
            canvas.save();
            canvas.scale(0.8F, 0.8F, (float)levelLayout[id][2], (float)levelLayout[id][3]);

            if (AppUtil.currentTime() - pulseTime > 50L)
            {
              pulseStage = 0;
              pulseTime = AppUtil.currentTime();
            }

            break;
          }
        }

        switch (levelLayout[id][0])
        {
        case 1:
          AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(LevelData2.idleFrames[chapter]), levelLayout[id][2], levelLayout[id][3], levelLayout[id][1], 6, 0);
          break;

        case 2:
          AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(LevelData2.walkFrames[chapter]), levelLayout[id][2], levelLayout[id][3], levelLayout[id][1], 3, 0);
          break;
        }

        if (saved)
        {
          canvas.restore();
        }

        ImageDrawer.drawImage(canvas, paint, Frames.get(42), levelLayout[id][4], levelLayout[id][5], 0);

        switch (levelLayout[id][0])
        {
        case 1:
          AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(39), gridData[chapter][id], levelLayout[id][4], levelLayout[id][5], 0, 0);
          break;

        case 2:
          AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(40), gridData[chapter][id], levelLayout[id][4], levelLayout[id][5], 0, 0);
          break;
        }

        break;
      }
    }

    boolean saved = false;

    // The detail block scales with the same pulseStage around (300, 580).
    switch (pulseStage)
    {
    case 1:
      canvas.save();
      canvas.scale(0.8F, 0.8F, 300.0F, 580.0F);
      saved = true;
      break;

    case 2:
      canvas.save();
      canvas.scale(0.5F, 0.5F, 300.0F, 580.0F);
      saved = true;
      break;

    case 3:
      saved = true;
      canvas.save();
      canvas.scale(0.8F, 0.8F, 300.0F, 580.0F);
      break;
    }

    ImageDrawer.drawImage(canvas, paint, Frames.get(129), 395, 485, 0);
    ImageDrawer.drawImage(canvas, paint, Frames.get(80), 246, 577, 0);

    // 地点名
    AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(titleIcons[chapter]), 302, 550, selectedLevel, 9, 0);

    switch (levelLayout[selectedLevel][0])
    {
    case 1:
      AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(LevelData2.idleFrames[chapter]), 406, 577, levelLayout[selectedLevel][1], 6, 0);
      paint.setColor(-1);
      paint.setFakeBoldText(true);
      // The label is left-aligned with the title strip: its x is 302 minus half the strip image's
      // width.
      AppUtil.textDrawer.drawText(canvas, paint, GameText.skillKinds[0], 302 - Frames.get(titleIcons[chapter]).getWidth() / 2, 544, 4);
      paint.setFakeBoldText(false);
      break;

    case 2:
      AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(LevelData2.walkFrames[chapter]), 406, 577, levelLayout[selectedLevel][1], 3, 0);
      paint.setColor(-1);
      paint.setFakeBoldText(true);
      AppUtil.textDrawer.drawText(canvas, paint, GameText.skillKinds[1], 302 - Frames.get(titleIcons[chapter]).getWidth() / 2, 544, 4);
      paint.setFakeBoldText(false);
      break;
    }

    paint.setTextSize(15.0F);
    AppUtil.textDrawer.drawWrapped(canvas, paint, GameText.skillEffects[chapter][selectedLevel], 105, 570, 260, 54, 3);
    paint.setTextSize(ScreenConfig.textSize);

    if (saved)
    {
      canvas.restore();
    }

    ImageDrawer.drawImage(canvas, paint, Frames.get(130), 100, 640, 0);

    for (int i = 0; i < menuButtons.length; ++i)
    {
      if (i == mode)
      {
        AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(56), menuButtons[i][0], menuButtons[i][1], 1, 2, 2);
        AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(menuButtons[i][2]), menuButtons[i][3], menuButtons[i][4], 1, 2, 0);
      }
      else
      {
        AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(56), menuButtons[i][0], menuButtons[i][1], 0, 2, 2);
        AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(menuButtons[i][2]), menuButtons[i][3], menuButtons[i][4], 0, 2, 0);
      }

      AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(75), menuButtons[i][0], menuButtons[i][1], i, 3, 2);
    }

    ImageDrawer.drawImage(canvas, paint, Frames.get(55), 0, 0, 5);

    // 章节按钮
    for (int i = 0; i < activeRowCount; ++i)
    {
      // i is both the chapter index and the layoutData row, while binIndex is only the screen
      // slot.
      int binIndex = rowX.length - activeRowCount + i;

      if (i == chapter)
      {
        AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(rowIcons[i]), rowX[binIndex], rowOffsets[i] + 0, 0, 2, 1);
      }
      else
      {
        AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(rowIcons[i]), rowX[binIndex], rowOffsets[i] + 0, 1, 2, 1);
      }

      // 可分配点数
      if (layoutData[i][4] > 0)
      {
        ImageDrawer.drawImage(canvas, paint, Frames.get(42), rowButtonX[binIndex], rowOffsets[i] + 84, 0);
        AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(39), layoutData[i][4], rowButtonX[binIndex], rowOffsets[i] + 84, 0, 0);
      }

      // Slides 2 per draw: the selected button moves from -20 to 0 in ten draws, and the others
      // move to -20 and stay clamped there.
      if (i == chapter)
      {
        if (rowOffsets[i] < 0)
        {
          rowOffsets[i] += 2;

          if (rowOffsets[i] > 0)
          {
            rowOffsets[i] = 0;
          }
        }
      }
      else
      {
        if (rowOffsets[i] > -20)
        {
          rowOffsets[i] -= 2;

          if (rowOffsets[i] < -20)
          {
            rowOffsets[i] = -20;
          }
        }
      }
    }

    canvas.drawBitmap(Frames.get(127), 0.0F, 0.0F, paint);
  }

  /**
   * Switches the map to another hero row, selects location 0 and hides the effects. The fade
   * starts only from fadePhase 0: Frames.buffer is copied to ShareCtrl's back canvas, and draw()
   * then fades that snapshot out over the new map.
   */
  private void selectChapter(int index)
  {
    chapter = index;
    selectedLevel = 0;

    for (Sprite sprite : (ArrayList<Sprite>)spriteList)
    {
      sprite.setVisible(false);
    }

    switch (fadePhase)
    {
    case 0:
      fadeAlpha = 10;
      overlayAlpha = 255;
      ImageDrawer.drawImage(ShareCtrl.INSTANCE.backCanvas, ShareCtrl.INSTANCE.paint, Frames.buffer, 0, 0, 5);
      fadePhase = 1;
      break;
    }
  }

  /**
   * Marks a purchase as pending, which blocks further menu taps in update(), and posts an empty
   * message whose what is the action index, 1 to 14 from update().
   */
  private static void sendMenuAction(int index)
  {
    BFFAActivity.instance.purchasing = true;
    BFFAActivity.instance.handler.sendEmptyMessage(index);
  }

  /**
   * Restarts the three-stage pulse; draw code moves it through stages 1–3 and back to 0.
   */
  private void startPulse()
  {
    pulseStage = 1;
    pulseTime = AppUtil.currentTime();
  }
}
