/*
 * Shows the pre-battle screen: the hero and enemy side by side with their stat bars, a row of four
 * hero slots, a start area, a paid refill area and two stage buttons. enter() builds the scene: it
 * reads the saved hero stats, makes one Monster per slot, loads the enemy figure and rolls the
 * enemy's level, reward entries and shield/hp split. update() turns a released touch into a slot
 * change, a stage change, a battle start or a refill. draw() renders every frame and advances the
 * slot-swap animation in 50 ms steps. update() and draw() read the static LevelData2 hero, enemy
 * and enemyFigure, so enter() must have filled them first.
 */
package com.bf.animation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.abc.game.main.BFFAActivity;
import com.jalnotia.bftool.AppUtil;
import com.jalnotia.bftool.anim.loader.SpriteLoader;
import com.jalnotia.bftool.asset.loader.AssetLoader;
import com.jalnotia.bftool.util.Collision;
import com.jalnotia.bftool.draw.ImageDrawer;
import com.jalnotia.bftool.res.Frames;
import com.jalnotia.bftool.plugin.CanvasView;
import com.bf.formula.LevelState;
import com.bf.formula.StatFormula;
import com.bf.formula.route.table.FormulaTable;
import com.bf.board.EventTimer;
import com.bf.board.Monster;
import com.bf.board.StageScreen;
import com.bf.sound.SoundId;
import com.bf.sound.SoundPlayer;
import com.game.tool.LevelData2;
import com.game.tool.ShareCtrl;
import com.bf.tool.input.TouchButtons;
import com.joniy.graphics.Controller;
import com.joniy.particle.ParticleFactory;
import com.joniy.texture.TextureManager;
import com.joniy.types.Color;
import com.joniy.types.Position;

public final class BattleScene extends BaseScreen {
	/**
	 * One row per slot from LevelState.getHeroStats. Column 0 is the level, and 0 marks an empty
	 * slot that cannot be selected; column 1 is hp, 2 is energy and 3 is shield.
	 */
	private int[][] towerStats;
	/**
	 * Created hidden in enter(). Shown and restarted after each successful refill, and disposed in
	 * release().
	 */
	private Controller starSprite;
	/**
	 * Holds the point where the current touch began. It is set only on the first frame of a press
	 * and cleared after the release is handled, so each tap acts once.
	 */
	private Point touchPoint;
	
	/**
	 * Set in enter() to the current hero's level times 10 plus 80, so level 3 costs 110 gold.
	 */
	private int restoreCost;
	/**
	 * Centre x of each slot. The tap box spans x - 45 to x + 45, and an outgoing icon flies back
	 * to this x.
	 */
	private int[] towerColumnX={80, 179, 278, 377};
	/**
	 * Right edges of the clip rectangles for the hero's shield, hp and energy bars, kept up to
	 * date by updateBarLayout().
	 */
	private int statBarEnd1;
	private int statBarEnd2;
	private int statBarEnd3;
	/**
	 * Rotation passed to drawRotated for frame 46. draw() increases it on every frame.
	 */
	private int scrollOffset;
	/**
	 * One Monster per counted slot, with at least two entries.
	 */
	private Monster[] towerSprites;
	/**
	 * Large icon frame for each slot, indexed like towerColumnX.
	 */
	private int[] iconIds={247, 248, 249, 250};
	/**
	 * 0 draws the selected icon standing still; 1 runs the swap animation until both icons have
	 * finished.
	 */
	private int animState;
	/**
	 * The outgoing icon flies from the large-icon spot back to its slot while it shrinks and
	 * fades. flyState 1 means moving, 0 means arrived but still shrinking, and 2 means finished
	 * and no longer drawn.
	 */
	private int flyX;
	private int flyY;
	private int flyTargetX;
	private int flyTargetY;
	private int flyWidth;
	private int flyHeight;
	private int flySteps;
	private int flyState;
	/**
	 * The incoming icon moves from its slot (y 569) to the large-icon spot, growing from width 80
	 * and fading in from alpha 50. moveState 2 means full size, and 3 means in place and done.
	 */
	private int newFadeAlpha;
	private int newX;
	private int newY;
	private int newTargetX;
	private int newTargetY;
	private int newWidth;
	private int newHeight;
	private int moveFrames;
	private int moveState;
	private int fadeAlpha;
	/**
	 * Time of the last animation step. A step runs only after more than 50 ms, so the animation
	 * pace does not depend on how often draw() is called.
	 */
	private long lastTick;
	/**
	 * prevIndex is the slot being swapped out; selectedIndex is the slot whose Monster is
	 * LevelData2.hero.
	 */
	private int prevIndex;
	private int selectedIndex;

	public BattleScene() {
		// These are every frame id that draw() passes to Frames.get, including the four slot icons
		// and the slot-row frames 251 to 254.
		imageIds = new int[] { 6, 7, 8, 22, 23,
				24, 39, 40, 41, 42,
				44, 46, 48, 51, 52,
				53, 45, 127, 128, 194, 247, 248, 249, 250, 251, 252, 253, 254 };
		extraImageIds = new int[] { };
	}
	
	/**
	 * Each change of hero must go through here, or the bars would keep showing the previous hero's
	 * values.
	 */
	private void selectTower(Monster tower) {
		LevelData2.hero = tower;
		updateBarLayout();
	}

	private void updateBarLayout() {
		// Integer bar widths: the value times the bar length, divided by the maximum, plus the
		// bar's left offset. For example, shield 50 of 100 gives 50 * 107 / 100 + 55 = 108.
		// Multiplying first keeps the small fractions from truncating to 0.
		statBarEnd1 = LevelData2.hero.shield * 107 / LevelData2.hero.maxShield + 55;
		// Every bar is clipped from x 45 in draw(), so a value of 0 still leaves a few pixels, for
		// example 49 for hp.
		statBarEnd2 = LevelData2.hero.hp * 107 / LevelData2.hero.maxHp + 49;
		statBarEnd3 = LevelData2.hero.energy * 103 / LevelData2.hero.maxEnergy + 48;
	}

	@Override
	public final void update() {
		// The bounds are set again on every frame before update(), and consumeClick reports a
		// press once. The left button goes to stage 2 and the right one to stage 4.
		TouchButtons.ButtonLeft.setBounds(47, 42, 90, 78);
		TouchButtons.ButtonLeft.update(CanvasView.touchPoints);
		if (TouchButtons.ButtonLeft.consumeClick()) {
			BFFAActivity.instance.changeStage(2);
		}
		TouchButtons.ButtonRight.setBounds(431, 45, 98, 86);
		TouchButtons.ButtonRight.update(CanvasView.touchPoints);
		if (TouchButtons.ButtonRight.consumeClick()) {
			BFFAActivity.instance.changeStage(4);
		}
		// A null first touch point means no finger is down. Only the start point is kept, so a tap
		// is judged where it began, not where it ended.
		Point touch = ((Point) CanvasView.touchPoints.get(0));
		if (touch != null) {
			if (touchPoint == null) {
				touchPoint = new Point(touch);
			}
		} else if (touchPoint != null) {
			// Touch released: handle the tap at the position where it started
			int x = touchPoint.x;
			int y = touchPoint.y;
			// Empty slots (level 0) and the already selected slot are skipped. A hit on any other
			// slot starts the swap and returns before touchPoint is cleared, so the next frame
			// handles the same point again; by then that slot is selected and is skipped.
			for (int i = 0; i < 4; i++) {
				switch (towerStats[i][0]) {
				case 0:
					continue;
				default:
					if (i != this.selectedIndex) {
						if (Collision.contains(x, y, towerColumnX[i] - 45, 524, 90, 90)) {
							if (this.selectedIndex != i) {
								prevIndex = this.selectedIndex;
								this.selectedIndex = i;
								fadeAlpha = 255;
								// The outgoing icon starts where animState 0 drew it: x 237 for
								// slots 1 and 3, and 265 otherwise, at y 640.
								switch (prevIndex) {
								case 1:
								case 3:
									flyX = 237;
									break;
								default:
									flyX = 265;
									break;
								}
								flyWidth = Frames.get(iconIds[prevIndex])
										.getWidth();
								flyHeight = Frames.get(
										iconIds[prevIndex]).getHeight();
								flyY = 640 - flyHeight / 2;
								flyTargetX = towerColumnX[prevIndex];
								flyTargetY = 569;
								flyState = 1;
								Point point1 = new Point(flyX, flyY);
								Point point2 = new Point(flyTargetX,
										flyTargetY);
								// The result for the start and target points is later passed with
								// 15 to Collision.stepVector to get the x/y step for each tick.
								flySteps = ShareCtrl.angleBetween(point1,
										point2);
								newFadeAlpha = 50;
								newX = towerColumnX[i];
								newY = 569;
								switch (this.selectedIndex) {
								case 1:
								case 3:
									newTargetX = 237;
									break;
								default:
									newTargetX = 265;
									break;
								}
								// The incoming icon starts 80 wide, with its height scaled to the
								// frame's aspect. A 120x90 frame gives 90 * 80 / 120 = 60.
								this.newWidth = 80;
								this.newHeight = Frames.get(iconIds[i]).getHeight() * this.newWidth
										/ Frames.get(iconIds[i])
												.getWidth();
								newTargetY = 640 - Frames.get(iconIds[i])
										.getHeight() / 2;
								moveState = 1;
								Point point3 = new Point(newX, newY);
								Point point4 = new Point(newTargetX,
										newTargetY);
								moveFrames = ShareCtrl.angleBetween(point3,
										point4);
								// The hero switches right away, so the bars and numbers show the
								// new hero while the icons are still moving.
								selectTower(towerSprites[i]);
								animState = 1;
							}
							return;
						}
					} else {
						continue;
					}
					break;
				}
			}
			// Starting the battle and the refill are checked only when the tap did not change
			// slots.
			if (Collision.contains(x, y, 52, 642, 377, 76)) {
				BFFAActivity.instance.startBattle();
			}
			if (Collision.contains(x, y, 0, 710, 156, 90)) {
				// The cost is deducted from getGold() only when enough is available. Shield and
				// hp are then refilled and copied into towerStats columns 3 and 1, the same
				// columns enter() reads them from.
				if (LevelState.instance.getGold() >= restoreCost) {
					LevelState
							.instance
							.setGold(LevelState.instance.getGold()
									- restoreCost);
					SoundPlayer.INSTANCE.playEffect(SoundId.KEY_AU23);
					LevelData2.hero.shield = LevelData2.hero
							.maxShield;
					LevelData2.hero.hp = LevelData2.hero
							.maxHp;
					towerStats[LevelData2.hero.heroIndex][3] = LevelData2.hero.shield;
					towerStats[LevelData2.hero.heroIndex][1] = LevelData2.hero.hp;
					LevelState.instance.saveHeroStats(towerStats);
					LevelState.saveGame();
					// The star particle sits at the hero's drawing position set up in enter(),
					// marking the refill.
					starSprite.setVisible(true);
					starSprite.restart();
					updateBarLayout();
				}
			}
			touchPoint = null;
		}
	}

	@Override
	public final void draw(Canvas canvas, Paint paint) {
		// The draw order sets the layering: later images cover earlier ones.
		super.draw(canvas, paint);
		ImageDrawer.drawImage(canvas, paint,
				ShareCtrl.INSTANCE.bitmap, 240, 400, 0);
		ImageDrawer.drawImage(canvas, paint,
				Frames.get(41), 240, 350, 0);
		// The hero's position is set before it is drawn. The enemy figure's position is set after
		// its draw, so on the first frame it draws wherever it already was.
		LevelData2.hero.posX = 98;
		LevelData2.hero.posY = 220;
		LevelData2.hero.draw(canvas, paint);
		LevelData2.enemyFigure.draw(canvas, paint);
		LevelData2.enemyFigure.posX = 370;
		LevelData2.enemyFigure.posY = 220;
		// Canvas.drawBitmap(int[]) draws the pixel buffer as a 60x80 block at (210, 185) with
		// stride 60. ShareCtrl.fire then replaces the buffer, so the next frame draws the updated
		// pixels.
		canvas.drawBitmap(ShareCtrl.INSTANCE.pixels, 0, 60, 210, 185,
				60, 80, true, null);
		ImageDrawer.drawImage(canvas, paint,
				Frames.get(6), 107, 237, 0);
		ImageDrawer.drawTransformed(canvas, paint,
				Frames.get(6), 373, 237, 0, 4);
		ShareCtrl.INSTANCE.pixels = ShareCtrl.fire(ShareCtrl.INSTANCE.pixels);
		ImageDrawer.drawImage(canvas, paint,
				Frames.get(8), 240,240, 0);
		// Each bar image is clipped between x 45 and its statBarEnd, so only the filled part
		// shows. save/restore drops the clip before the next bar, but the paint color and stroke
		// style stay set.
		canvas.save();
		paint.setColor(-65536);
		paint.setStyle(Paint.Style.STROKE);
		canvas.clipRect(45, 214, statBarEnd1, 235);
		ImageDrawer.drawImage(canvas, paint,
				Frames.get(22), 101, 226, 0);
		canvas.restore();
		canvas.save();
		canvas.clipRect(45, 227, statBarEnd2, 243);
		ImageDrawer.drawImage(canvas, paint,
				Frames.get(23), 98, 237, 0);
		canvas.restore();
		canvas.save();
		canvas.clipRect(45, 240, statBarEnd3, 256);
		ImageDrawer.drawImage(canvas, paint,
				Frames.get(24), 96, 249, 0);
		canvas.restore();
		AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(7), 28, 231, 0, 2, 0);
		ImageDrawer.drawImage(canvas, paint,
				Frames.get(42), 28, 253, 0);
		AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(40), LevelData2.hero.level, 28, 253, 0, 0);
		// The enemy bars are drawn mirrored and unclipped, so they are always full length; only
		// the numbers below reflect the enemy's values.
		ImageDrawer.drawTransformed(canvas, paint,
				Frames.get(22), 379, 226, 0, 4);
		ImageDrawer.drawTransformed(canvas, paint,
				Frames.get(23), 382, 237, 0, 4);
		ImageDrawer.drawTransformed(canvas, paint,
				Frames.get(24), 384, 249, 0, 4);
		AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(7), 452, 231, 1, 2, 0);
		ImageDrawer.drawImage(canvas, paint,
				Frames.get(42), 452, 253, 0);
		AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(40), LevelData2.enemy.level, 452, 253, 0, 0);
		AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(39), LevelData2.hero.shield, 165, 226, 0, 3);
		AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(40), LevelData2.hero.hp, 165, 238, 0, 3);
		AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(194), LevelData2.hero.energy, 165, 250, 0, 3);
		AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(39), LevelData2.enemy.shield, 315, 226, 0, 4);
		AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(40), LevelData2.enemy.hp, 315, 238, 0, 4);
		AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(194), LevelData2.enemy.energy, 315, 250, 0, 4);
		ImageDrawer.drawImage(canvas, paint,
				Frames.get(53), 240, 665, 0);
		ImageDrawer.drawImage(canvas, paint,
				Frames.get(45), 85, 755, 0);
		ImageDrawer.drawRotated(canvas, paint,
				Frames.get(46), 28, 28, scrollOffset, 38, 761);
		// The spinner's angle advances 3 degrees per drawn frame.
		scrollOffset += 3;
		ImageDrawer.drawImage(canvas, paint,
				Frames.get(127), 40, 47, 0);
		ImageDrawer.drawImage(canvas, paint,
				Frames.get(128), 435, 47, 0);
		AppUtil.imageDrawer.drawNumber(canvas, paint, Frames.get(48), restoreCost, 68, 730, 0, 0);
		// With animState 0, selected slots 0 and 2 draw at x 265 and slots 1 and 3 at x 237, the
		// same spots the swap animation starts from.
		switch (animState) {
		case 0:
			switch (selectedIndex) {
			case 0:
			case 2: {
				ImageDrawer.drawImage(canvas, paint,
						Frames.get(iconIds[selectedIndex]), 265, 640,
						2);
				break;
			}
			default: {
				ImageDrawer.drawImage(canvas, paint,
						Frames.get(iconIds[selectedIndex]), 237, 640,
						2);
				break;
			}
			}
			break;
		case 1:
			// Swap animation: the previous icon shrinks back to its slot while the new one grows into place
			canvas.save();
			// Once flyState is 2 the outgoing icon is no longer drawn, while the incoming one is
			// drawn in every state.
			switch (flyState) {
			case 2:
				break;
			default:
				paint.setAlpha(fadeAlpha);
				AppUtil.imageDrawer.drawScaled(canvas, paint, Frames.get(iconIds[prevIndex]), flyX
						- flyWidth / 2, flyY - flyHeight / 2,
						flyWidth, flyHeight);
				break;
			}
			paint.setAlpha(newFadeAlpha);
			AppUtil.imageDrawer.drawScaled(canvas, paint, Frames.get(iconIds[selectedIndex]),
					newX - newWidth / 2, newY - newHeight / 2,
					newWidth, newHeight);
			paint.setAlpha(255);
			if (AppUtil.currentTime() - lastTick > 50L) {
				switch (flyState) {
				case 1:
					// Each axis moves by the step and is clamped if it overshoots, so the icon
					// lands exactly on the target and flyState drops to 0.
					Point step = Collision.stepVector(flySteps, 15);
					if (flyX > flyTargetX) {
						flyX += step.x;
						if (flyX < flyTargetX){
							flyX = flyTargetX;
						}
					} else if (flyX < flyTargetX) {
						flyX += step.x;
						if (flyX > flyTargetX){
							flyX = flyTargetX;
						}
					}
					if (flyY > flyTargetY) {
						this.flyY += step.y;
						if (flyY < flyTargetY){
							flyY = flyTargetY;
						}
					} else if (flyY < flyTargetY) {
						this.flyY += step.y;
						if (flyY > flyTargetY){
							flyY = flyTargetY;
						}
					}
					if (flyX == flyTargetX && flyY == flyTargetY) {
						flyState = 0;
					}
					break;
				default:
					break;
				}
				switch (flyState) {
				case 2:
					break;
				default:
					// Shrinking and fading go on after arrival. With alpha falling 10 per tick
					// from 255, it drops below 60 after 20 ticks (255 - 200 = 55), so the outgoing
					// icon ends after at most 20 steps, or sooner if its width goes below 50.
					flyWidth -= 25;
					flyHeight = Frames.get(
							iconIds[prevIndex])
							.getHeight()
							* flyWidth
							/ Frames.get(
									iconIds[prevIndex]).getWidth();
					fadeAlpha -= 10;
					if (fadeAlpha < 60){
						flyState = 2;
					}
					if (flyWidth < 50){
						flyState = 2;
					}
					break;
				}
				// In moveState 3 the incoming icon is frozen at its final size, position and
				// alpha.
				switch (moveState) {
				case 3:
					break;
				default:
					if (newX != newTargetX || newY != newTargetY) {
						Point step = Collision.stepVector(moveFrames, 15);
						if (newX > newTargetX) {
							newX += step.x;
							if (newX < newTargetX){
								newX = newTargetX;
							}
						} else if (newX < newTargetX) {
							newX += step.x;
							if (newX > newTargetX){
								newX = newTargetX;
							}
						}
						if (newY > newTargetY) {
							newY += step.y;
							if (newY < newTargetY){
								newY = newTargetY;
							}
						} else if (newY < newTargetY) {
							newY += step.y;
							if (newY > newTargetY){
								newY = newTargetY;
							}
						}
					}
					switch (moveState) {
					case 2:
						break;
					default:
						// The width grows by 25 per tick until it reaches the frame's width, where
						// it is clamped. The height is recomputed to keep the aspect.
						newWidth += 25;
						if (newWidth >= Frames.get(
								iconIds[selectedIndex]).getWidth()) {
							newWidth = Frames.get(
									iconIds[selectedIndex])
									.getWidth();
							moveState = 2;
						}
						newHeight = Frames.get(
								iconIds[selectedIndex])
								.getHeight()
								* newWidth
								/ Frames.get(
										iconIds[selectedIndex])
										.getWidth();
						break;
					}
					// The alpha starts at 50, so it first passes 200 after 16 ticks (50 + 160 =
					// 210). That is one of the conditions for moveState 3.
					newFadeAlpha = newFadeAlpha + 10;
					if (newFadeAlpha > 255) {
						newFadeAlpha = 255;
					}
					switch (moveState) {
					case 2:
						if (newX == newTargetX && newY == newTargetY
								&& newFadeAlpha > 200) {
							moveState = 3;
						}
						break;
					default:
						break;
					}
					break;
				}
				// The animation ends only when both icons are done (moveState 3 and flyState 2).
				// draw() then goes back to the still icon.
				switch (moveState) {
				case 3:
					switch (flyState) {
					case 2:
						animState = 0;
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				lastTick = AppUtil.currentTime();
			}
			break;
		default:
			break;
		}
		ImageDrawer.drawImage(canvas, paint,
				Frames.get(253), 240, 570, 0);
		// Each slot draws frame i of a four-frame strip: frame 254 for an empty slot, 252 for the
		// selected one and 251 for the rest.
		for (int i = 0; i < 4; i++) {
			switch (towerStats[i][0]) {
			case 0:
				AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(254),
						towerColumnX[i], 569, i, 4, 0);
				break;
			default:
				if (i == this.selectedIndex) {
					AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(252),
							towerColumnX[i], 569, i, 4, 0);
				} else {
					AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(251),
							towerColumnX[i], 569, i, 4, 0);
				}
				break;
			}
		}
	}

	@Override
	public final void enter() {
		super.enter();
		// AppUtil.savedTag is put back in finally, even when a step below throws.
		String savedTag = AppUtil.savedTag;
		try {
			Position start = Position.of(98.0F,
					220.0F);
			Position screenStart = ShareCtrl.INSTANCE.toScreen(start);
			// The particle is placed at the hero's drawing position (98, 220), converted to screen
			// coordinates.
			starSprite=ParticleFactory.create();
			starSprite.setPosition(screenStart);
			starSprite.setSize(20.0F);
			starSprite.prepare();
			starSprite.setColor(new Color(1.0F, 1.0F, 0.25F, 1.0F));
			starSprite.setTexture(TextureManager.getInstance().load("star.png"));
			starSprite.setVisible(false);
			BFFAActivity.instance.spriteLayer.addChild(starSprite);
			towerStats = LevelState.instance.getHeroStats();
			// Slots with a level above 0 are counted, with a minimum of two. This count sizes
			// towerSprites, and the loader ids are 0 to count - 1.
			int count = 0;
			for (int i = 0; i < towerStats.length; i++) {
				if (towerStats[i][0] > 0) {
					count++;
				}
			}
			if (count < 2) {
				count = 2;
			}
			LevelData2.enemyIsHero=false;
			// For a hero enemy no stage is loaded. One extra sprite id is loaded instead, and the
			// last one becomes enemyFigure.
			if (LevelData2.primaryImages.type == 7
					&& LevelData2.primaryImages.params[0] == 0) {
				LevelData2.enemyIsHero=true;
			}
			if (!LevelData2.enemyIsHero) {
				int slot = LevelData2.primaryImages.params[1];
				// A value of 0 in params[1] falls back to slot 2.
				switch (LevelData2.primaryImages.params[1]) {
				case 0:
					slot = 2;
					break;
				default:
					break;
				}
				int stageId = LevelData2.primaryImages.params[slot];
				AssetLoader.load(new int[] { stageId });
				LevelData2.enemyFigure=new StageScreen(stageId);
				LevelData2.enemy=new EventTimer();
			}
			towerSprites = new Monster[count];
			int[] ids;
			// A hero enemy needs one more sprite id than the slots use. That last id becomes the
			// enemy figure below.
			if (LevelData2.enemyIsHero) {
				ids = new int[count + 1];
			} else {
				ids = new int[count];
			}
			for (int i = 0; i < ids.length; i++) {
				ids[i] = i;
			}
			SpriteLoader.load(ids);
			if (LevelData2.enemyIsHero) {
				LevelData2.enemyFigure=new Monster(ids.length - 1, true);
				LevelData2.enemy=new EventTimer();
			}
			int changed = 0;
			// Shield or hp at zero or below is raised to a tenth of its maximum, or to 2 when
			// that tenth rounds to 0 (maxShield 5 gives 2, maxShield 15 gives 1). The new value is
			// written back to towerStats and saved only if something changed.
			for (int i = 0; i < towerSprites.length; i++) {
				towerSprites[i] = new Monster(i, false);
				// Maximums come from StatFormula.stats columns 2 to 4 for the slot index. Current
				// values come from the saved towerStats columns.
				towerSprites[i].maxShield=StatFormula.instance.stats[i][2];
				towerSprites[i].maxHp=StatFormula.instance.stats[i][3];
				towerSprites[i].maxEnergy=StatFormula.instance.stats[i][4];
				towerSprites[i].level=towerStats[i][0];
				towerSprites[i].shield=towerStats[i][3];
				towerSprites[i].hp=towerStats[i][1];
				if (towerSprites[i].shield <= 0) {
					towerSprites[i].shield=towerSprites[i].maxShield / 10;
					if (towerSprites[i].shield <= 0) {
						towerSprites[i].shield=2;
					}
					towerStats[i][3]=towerSprites[i].shield;
					changed = 1;
				}
				if (towerSprites[i].hp <= 0) {
					towerSprites[i].hp=towerSprites[i].maxHp / 10;
					if (towerSprites[i].hp <= 0) {
						towerSprites[i].hp=2;
					}
					towerStats[i][1]=towerSprites[i].hp;
					changed = 1;
				}
				towerSprites[i].energy=towerStats[i][2];
			}
			if (changed != 0) {
				LevelState.instance.saveHeroStats(towerStats);
			}
			// Slot 0 is the starting hero, matching selectedIndex's initial 0.
			LevelData2.hero=towerSprites[0];
			// params[1] minus 2 is the last index into routeTable; a params[1] of 0 falls back to
			// slot 2, as above, which gives index 0.
			int slotIndex = (LevelData2.primaryImages.params[1] == 0 ? 2 : LevelData2.primaryImages.params[1])-2;
			LevelData2.enemy.level=FormulaTable.routeTable[LevelData2.stage][LevelData2.primaryImages.row][LevelData2.primaryImages.column][slotIndex];
			int size = FormulaTable.monsterPaths[LevelData2.enemy.level].length;
			int[] paths = FormulaTable.monsterPaths[LevelData2.enemy.level];
			// Row 0 is a fixed header holding the enemy attack. Each following row comes from one
			// monsterPaths entry, so a route of n kinds gives n + 1 rows.
			int[][] entries = new int[(size + 1)][5];
			entries[0][0]=(0);
			entries[0][1]=(0);
			entries[0][2]=(1);
			entries[0][3]=(1);
			entries[0][4]=StatFormula.enemyAttack(LevelData2.enemy.level);
			LevelData2.enemy.element=AppUtil.random(4);
			// Type 4 raises the attack by 10% and type 5 by 20%, truncated: an attack of 50
			// becomes 55 or 60.
			switch (LevelData2.primaryImages.type) {
			case 4: {
				entries[0][4]=(int) (entries[0][4] * 1.1F);
				break;
			}
			case 5: {
				entries[0][4]=(int) (entries[0][4] * 1.2F);
				break;
			}
			default:
				break;
			}
			// Split the route's total reward randomly over the listed entries; the last one takes the rest
			int reward = FormulaTable.totalReward[LevelData2.enemy.level];
			for (int i = 1; i < entries.length; i++) {
				int kind = paths[i - 1];
				entries[i][0]=FormulaTable.monsterKinds[kind];
				// Columns 2 and 3 both get the kind's value, and column 1 stays 0.
				entries[i][2]=entries[i][3]=FormulaTable.monsterValues[kind];
				// With reward 100 and three kinds, if randomRange gives 3 then 4, the first entry
				// gets 30, the second (100 - 30) * 4 / 10 = 28 and the last 100 - 58 = 42. The
				// rows therefore always add up to the reward, and a single kind takes it all.
				switch (entries.length) {
				case 2:
					entries[i][4]=reward;
					break;
				default:
					switch (i) {
					case 1:
						entries[i][4]=AppUtil.randomRange(2, 5) * reward
								/ 10;
						break;
					default:
						int spent = 0;
						for (int k = 1; k < i; k++) {
							spent += entries[k][4];
						}
						if (i == entries.length - 1) {
							entries[i][4]=(reward - spent);
							break;
						} else {
							entries[i][4]=((reward - spent)
									* AppUtil.randomRange(2, 5) / 10);
							break;
						}
					}
					break;
				}
			}
			LevelData2.enemy.entries=entries;
			int baseTotal = FormulaTable.baseTotal[LevelData2.enemy.level];
			int ratioIndex = AppUtil.random(FormulaTable.ratios.length);
			// The random ratio splits baseTotal between shield and hp, so the two always add up
			// to baseTotal. For example, ratio {1, 4} with baseTotal 200 gives 50 shield and 150
			// hp.
			int initialShield = FormulaTable.ratios[ratioIndex][0]
					* baseTotal
					/ FormulaTable.ratios[ratioIndex][1];
			LevelData2.enemy.shield=initialShield;
			LevelData2.enemy.maxShield=initialShield;
			// The enemy starts at full shield and hp, with energy fixed at 100 of 100.
			LevelData2.enemy.maxHp=LevelData2.enemy.hp=(baseTotal - initialShield);
			LevelData2.enemy.energy=100;
			LevelData2.enemy.maxEnergy=100;
			restoreCost = towerStats[LevelData2.hero.heroIndex][0] * 10
					+ 80;
			// The kind and reward of each entry row are logged under the tag "mogicStatus".
			for (int i = 0; i < LevelData2.enemy.entries.length; i++) {
				AppUtil.log("mogicStatus", LevelData2.enemy.entries[i][0] + ":"
						+ LevelData2.enemy.entries[i][4]);
			}
			selectTower(towerSprites[0]);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			AppUtil.savedTag = savedTag;
		}
	}

	@Override
	public final void exit() {
		super.exit();
		// Track 3 starts after the base exit runs.
		SoundPlayer.INSTANCE.playTrack(3);
	}

	@Override
	public final void release() {
		// Setting the field to null after dispose() keeps a second release() from disposing the
		// particle again. Sound is paused before the base release.
		if (starSprite != null) {
			starSprite.dispose();
			starSprite = null;
		}
		SoundPlayer.INSTANCE.pause();
		super.release();
	}
}
