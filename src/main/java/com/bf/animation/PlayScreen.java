/*
 * Runs a chapter-select map. update turns each new tap into a chapter selection or starts a zoom
 * into the chosen chapter, and draw animates the info panel, the zoom and the bubbles from the
 * state that update sets. While spinBoard exists, taps only advance it and draw shows it instead
 * of the map until it reaches state 4. enter depends on super.enter calling prepareResources
 * before the frames are loaded, so the board's extra ids load with the rest.
 */
package com.bf.animation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.abc.game.main.BFFAActivity;
import com.jalnotia.bftool.AppUtil;
import com.jalnotia.bftool.util.Collision;
import com.jalnotia.bftool.draw.ImageDrawer;
import com.jalnotia.bftool.res.Frames;
import com.jalnotia.bftool.plugin.CanvasView;
import com.game.tool.GameText;
import com.game.tool.LevelData;
import com.game.tool.LevelData2;
import com.game.tool.ShareCtrl;
import com.bf.tool.input.TouchButtons;
import com.bf.board.Bubble;
import com.bf.effect.HudLayer;

import java.util.ArrayList;
import java.util.Iterator;

public final class PlayScreen extends BaseScreen {
	private Point lastTouch;
	/**
	 * In mode 0 the map is shown and taps are handled; mode 1 plays the zoom, which ends by
	 * changing stage.
	 */
	private int mode;
	private int alpha;
	private int alphaStep;
	private int zoomWidth;
	private int zoomHeight;
	private long lastZoomTime;
	private int progress;
	private int progressTotal;
	private int selected;
	private int panelOffset;
	private int slideIndex;
	private long lastSlideTime;
	/**
	 * Phase 1 steps slideIndex up and phase 0 steps it down; phase 2 draws only a saved bitmap.
	 * The default phase 0 with panelOffset 0 means the first draw clamps at once to phase 2 with
	 * offset 60.
	 */
	private int slidePhase;
	private int zoomSpeed;
	private TileSlider spinBoard;
	/**
	 * Both tables have one row per chapter, 14 rows in total. hitAreas rows are the last four
	 * arguments of Collision.contains.
	 */
	private final int[][] iconPositions = {{226, 507}, {338, 449}, {221, 385}, {351, 333}, {240, 258}, {342, 225},
			{342, 128}, {244, 122}, {135, 186}, {115, 346}, {124, 506}, {210, 622}, {316, 674}, {334, 593}};
	private final int[][] hitAreas = {{133, 463, 177, 87}, {269, 375, 144, 171}, {170, 330, 123, 130},
			{301, 276, 120, 110}, {160, 184, 141, 145}, {277, 168, 150, 104}, {271, 59, 165, 116},
			{176, 55, 116, 137}, {52, 85, 126, 194}, {29, 263, 142, 178}, {21, 433, 175, 170},
			{109, 556, 188, 145}, {271, 625, 183, 117}, {267, 543, 189, 92}};
	/**
	 * The panel image is drawn at panelOffset + 480 inside a clip spanning x 214 to 480, so offset
	 * 266 places it at 746, past the clip.
	 */
	private int[] slideOffsets = {60, 200, 266};
	private final int[] sequenceA = new int[] {5, 1, 5, -1, 0, 5, 1};
	private final int[] sequenceB = new int[] {0, 2, 0, -1, 2, 0, 2};
	private ArrayList bubbles = new ArrayList();

	public PlayScreen() {
		this.imageIds = new int[] {50, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 127, 128, 131,
				132, 172, 238, 239, 240};
		this.extraImageIds = new int[] {105};
	}

	@Override
	public final void update() {
		switch (mode) {
		case 0:
			ShareCtrl shareCtrl = ShareCtrl.INSTANCE;
			// Only the first touch point is read, and lastTouch makes each press act once until
			// the finger is lifted.
			Point activePoint = (Point) CanvasView.touchPoints.get(0);
			if (activePoint != null) {
				if (lastTouch == null) {
					lastTouch = new Point(activePoint);
					int tx = activePoint.x, ty = activePoint.y;
					if (spinBoard == null) {
						// The break comes after the hit test, so chapters 0 through getStepCount
						// inclusive respond. With 3 steps, chapters 0 to 3 can be tapped, and the
						// later ones get frame 50 in draw.
						for (int i = 0; i < hitAreas.length; i++) {
							if (Collision.contains(tx, ty,
									hitAreas[i][0], hitAreas[i][1], hitAreas[i][2], hitAreas[i][3])) {
								// A second tap on the selected chapter zooms into it.
								if (selected == i) {
									mode = 1;
									zoomSpeed = 10;
									alpha = 255;
									alphaStep = 5;
									// The zoom starts from the tile's own size, and draw keeps its
									// aspect ratio as it grows.
									zoomWidth = Frames
											.get(LevelData.tileIds[selected]).getWidth();
									zoomHeight = Frames
											.get(LevelData.tileIds[selected])
											.getHeight();
								} else {
									selected = i;
									// Each backup row supplies the two numbers shown as "progress
									// / total" in the panel.
									int[] ls = ((com.bf.formula.LevelState.instance.getBackup())[selected]);
									progress = ls[0];
									progressTotal = ls[1];
									// Restarts the panel motion from index 0 so the new chapter's
									// panel goes through phases 1 and 0.
									slidePhase = 1;
									slideIndex = 0;
								}
								// Returning here skips the ShareCtrl and button handling for this
								// frame.
								return;
							}
							if (i >= com.bf.formula.LevelState.instance.getStepCount())
								break;
						}
					} else {
						spinBoard.advance();
					}
				}
			} else {
				lastTouch = null;
			}
			// The two buttons are handled only when ShareCtrl.update returns false, and their
			// bounds are reset every frame before they update.
			if (!shareCtrl.update(CanvasView.touchPoints)) {
				TouchButtons.ButtonLeft.setBounds(47, 42, 90, 78);
				TouchButtons.ButtonLeft.update(CanvasView.touchPoints);
				if (TouchButtons.ButtonLeft.consumeClick()) {
					BFFAActivity.instance.changeStage(0);
				}
				TouchButtons.ButtonRight.setBounds(431, 45, 98, 86);
				TouchButtons.ButtonRight.update(CanvasView.touchPoints);
				if (TouchButtons.ButtonRight.consumeClick()) {
					BFFAActivity.instance.changeStage(4);
				}
			}
			break;
		// Touches are ignored while the zoom plays; only draw advances it.
		case 1:
			break;
		default:
			break;
		}
	}

	@Override
	public final void draw(Canvas canvas, Paint paint) {
		// While spinBoard exists, the map, the panel and the bubbles are not drawn.
		if (spinBoard != null) {
			ImageDrawer.drawImage(canvas, paint, Frames.get(242), 0, 0, 5);
			spinBoard.draw(canvas, paint);
			switch (spinBoard.getState()) {
			case 4:
				com.bf.formula.LevelState levelState = com.bf.formula.LevelState.instance;
				// Setting cellCounts[10] to 1 and saving stops prepareResources from creating the
				// board on later entries. Clearing spinBoard hands both draw and update back to
				// the map.
				levelState.cellCounts[10] = 1;
				com.bf.formula.LevelState.saveGame();
				spinBoard = null;
				ShareCtrl.INSTANCE.initBuffers();
				break;

			default:
				break;
			}
		} else {
			switch (mode) {
			case 0:
				switch (slidePhase) {
				case 0:
					ImageDrawer.drawImage(canvas, paint, Frames.get(105), 240, 400, 0);
					ImageDrawer.drawImage(canvas, paint, Frames.get(127), 40,
							47, 0);
					ImageDrawer.drawImage(canvas, paint, Frames.get(128), 435,
							47, 0);
					// Chapters after getStepCount get frame 50 at their icon position, the same
					// chapters the hit test in update skips.
					for (int i = com.bf.formula.LevelState.instance.getStepCount() + 1; i < 14; i++) {
						ImageDrawer.drawImage(canvas, paint, Frames
								.get(50), iconPositions[i][0], iconPositions[i][1], 0);
					}
					ImageDrawer.drawImage(canvas, paint,
							Frames.get(LevelData.tileIds[selected]),
							iconPositions[selected][0], iconPositions[selected][1], 0);
					canvas.save();
					// The clip keeps the sliding panel and its text inside the panel area.
					canvas.clipRect(214, 565, 480, 675);
					ImageDrawer.drawImage(canvas, paint, Frames.get(131),
							panelOffset + 480, 620, 4);
					AppUtil.textDrawer.drawText(canvas, paint, GameText.chapterNames[selected], panelOffset + 347, 573, 1, LevelData.glowRgb, LevelData.scratchBuffer);
					ImageDrawer.drawImage(canvas, paint, Frames.get(132),
							panelOffset + 328, 641, 4);
					AppUtil.textDrawer.drawText(canvas, paint, "" + progress + " / " + progressTotal, panelOffset + 335,
							641 - AppUtil.textDrawer.getFontHeight(paint) / 2, 5, LevelData.glowRgb, LevelData.scratchBuffer);
					canvas.restore();
					// Slide the info panel back out, then freeze the frame once it is gone.
					if (AppUtil.currentTime() - lastSlideTime > 50) {
						// From slideIndex 2 the ticks give offsets 200 and then 60. After that the
						// index falls to -1, is clamped to 0, and the phase becomes 2 with offset
						// 60.
						slideIndex--;
						if (slideIndex < 0) {
							slideIndex = 0;
							slidePhase = 2;
							ImageDrawer.drawImage(
									ShareCtrl.INSTANCE.canvas,
									ShareCtrl.INSTANCE.paint, Frames.buffer, 0, 0, 5);
						}
						panelOffset = slideOffsets[slideIndex];
						lastSlideTime = AppUtil.currentTime();
					}
					break;
				case 1:
					ImageDrawer.drawImage(canvas, paint, Frames.get(105), 240, 400, 0);
					ImageDrawer.drawImage(canvas, paint, Frames.get(127), 40,
							47, 0);
					ImageDrawer.drawImage(canvas, paint, Frames.get(128), 435,
							47, 0);
					for (int i = com.bf.formula.LevelState.instance.getStepCount() + 1; i < 14; i++) {
						ImageDrawer.drawImage(canvas, paint, Frames
								.get(50), iconPositions[i][0], iconPositions[i][1], 0);
					}
					ImageDrawer.drawImage(canvas, paint,
							Frames.get(LevelData.tileIds[selected]),
							iconPositions[selected][0], iconPositions[selected][1], 0);
					canvas.save();
					canvas.clipRect(214, 565, 480, 675);
					ImageDrawer.drawImage(canvas, paint, Frames.get(131),
							panelOffset + 480, 620, 4);
					AppUtil.textDrawer.drawText(canvas, paint, GameText.chapterNames[selected], panelOffset + 347, 573, 1, LevelData.glowRgb, LevelData.scratchBuffer);
					ImageDrawer.drawImage(canvas, paint, Frames.get(132),
							panelOffset + 328, 641, 4);
					AppUtil.textDrawer.drawText(canvas, paint, "" + progress + " / " + progressTotal, panelOffset + 335,
							641 - AppUtil.textDrawer.getFontHeight(paint) / 2, 5, LevelData.glowRgb, LevelData.scratchBuffer);
					canvas.restore();
					// Slide the info panel in.
					if (AppUtil.currentTime() - lastSlideTime > 50) {
						// After a tap resets the index to 0, the ticks give offsets 200 and 266.
						// Then the index reaches 3, is clamped to 2, and phase 0 takes over at 266
						// and counts back down.
						slideIndex++;
						if (slideIndex >= slideOffsets.length) {
							slideIndex = slideOffsets.length - 1;
							slidePhase = 0;
						}
						panelOffset = slideOffsets[slideIndex];
						lastSlideTime = AppUtil.currentTime();
					}
					break;
				case 2:
					// Until the next selection, the map is shown only as the bitmap that was drawn
					// into ShareCtrl's canvas when phase 0 ended.
					ImageDrawer.drawImage(canvas, paint,
							ShareCtrl.INSTANCE.bitmap, 240,
							400, 0);
					break;
				default:
					break;
				}
				break;
			case 1:
				// The background is drawn before the alpha is set, so only the buttons and the
				// zoomed tile fade.
				ImageDrawer.drawImage(canvas, paint, Frames.get(105), 0, 0, 5);
				paint.setAlpha(alpha);
				ImageDrawer.drawImage(canvas, paint, Frames.get(127), 40,
						47, 0);
				ImageDrawer.drawImage(canvas, paint, Frames.get(128), 435,
						47, 0);
				AppUtil.imageDrawer.drawScaled(canvas, paint, Frames.get(LevelData.tileIds[selected]), iconPositions[selected][0]
						- zoomWidth / 2, iconPositions[selected][1] - zoomHeight / 2, zoomWidth, zoomHeight);
				// Restoring 255 keeps the bubbles and the next frame's drawing unfaded.
				paint.setAlpha(255);
				// Grow and fade the chapter icon, then open the chapter.
				if (AppUtil.currentTime() - lastZoomTime > 50) {
					// Starting from 255 with step 5, alpha goes 250, 241, 228, 211, 190, 165, 136,
					// 103, 66, so the ninth tick opens the chapter. In the eight ticks before it,
					// the width grows by 10, 60, 110 and so on.
					alpha -= alphaStep;
					alphaStep += 4;
					if (alpha <= 100) {
						// enter reads LevelData2.stage back into selected, so the same chapter is
						// selected when this screen is entered again.
						LevelData2.stage = selected;
						BFFAActivity.instance.changeStage(2);
					} else {
						zoomWidth += zoomSpeed;
						zoomSpeed += 50;
						// Height is rescaled from the tile's proportions in integer math: a 100 by
						// 50 tile at width 170 gives 50 * 170 / 100 = 85.
						zoomHeight = (Frames
								.get(LevelData.tileIds[selected]).getHeight()) * zoomWidth
								/ (Frames
										.get(LevelData.tileIds[selected]).getWidth());
					}
					lastZoomTime = AppUtil.currentTime();
				}
				break;
			default:
				break;
			}
			// Bubbles are drawn last, over the map in both modes.
			Iterator iterator = bubbles.iterator();
			while (iterator.hasNext()) {
				Bubble bubble = (Bubble) iterator.next();
				bubble.drawBubble(canvas, paint);
			}
		}
	}

	@Override
	public final void enter() {
		super.enter();
		// super.enter runs first, so prepareResources and the frame load are done before selected
		// and progress are read.
		selected = LevelData2.stage;
		int[] ls = ((com.bf.formula.LevelState.instance.getBackup())[selected]);
		progress = ls[0];
		progressTotal = ls[1];
		// Six more bubbles are added on each entry.
		for (int i = 0; i < 6; i++) {
			bubbles.add(new Bubble(true));
		}
	}

	@Override
	public final void prepareResources() {
		super.prepareResources();
		// The board is created and its frames added only when cellCounts[10] is 0. These ids join
		// the lists before BaseScreen.enter loads them, and release unloads them along with the
		// rest.
		switch (com.bf.formula.LevelState.instance.cellCounts[10]) {
			case 0:
			imageList.add(new Integer(241));
			imageList.add(new Integer(205));
			imageList.add(new Integer(206));
			extraImageList.add(new Integer(242));
			extraImageList.add(new Integer(243));
			spinBoard = new TileSlider(GameText.dialogLines,
					sequenceA, sequenceB);
			break;
			default:
				break;
		}
	}

	@Override
	public final void exit() {
		super.exit();
		HudLayer.getInstance().setVisible(true);
		HudLayer.getInstance().refresh();
		// A board still showing on exit is advanced once.
		if (spinBoard != null) {
			spinBoard.advance();
		}
	}
}
