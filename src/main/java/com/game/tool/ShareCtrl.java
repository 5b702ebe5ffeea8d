/*
 * Shared screen helper with a singleton holding two 480x800 RGB_565 bitmaps and canvases. It
 * converts base coordinates to screen positions, and offers static geometry, array copy and
 * map-cell factory helpers. It also runs a short flash effect: initBuffers snapshots the screen
 * and arms the flash, then each draw call paints black overlays from pattern, advancing one step
 * at most every frameDelay milliseconds until the pattern ends. update tracks whether touches are
 * down, separate from the flash.
 */
package com.game.tool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.abc.game.main.BFFAActivity;
import com.jalnotia.bftool.AppUtil;
import com.jalnotia.bftool.res.Frames;
import com.jalnotia.bftool.draw.ImageDrawer;
import com.jalnotia.bftool.core.ScreenScale;
import com.bf.hint.ArrowNode;
import com.bf.hint.BlinkHint;
import com.bf.hint.FlashHint;
import com.bf.hint.GateNode;
import com.bf.hint.MapNode;
import com.bf.hint.TrapNode;
import com.joniy.types.Position;
import com.joniy.view.Projector;

import java.util.TreeMap;

public class ShareCtrl {
	public static ShareCtrl INSTANCE = new ShareCtrl();
	public final String TAG = "ShareCtrl";

	public Bitmap bitmap;
	public Canvas canvas;
	public Paint paint;

	public Bitmap backBitmap;
	public Canvas backCanvas;
	/**
	 * Holds 320*480/32 = 4800 ints.
	 */
	public int[] pixels = new int[320 * 480 / 32];

	public static native int[] fire(int[] pixels);

	/**
	 * Scales base coordinates to the current screen size, projects the result, then maps it
	 * through the activity's sprite layer. It is synchronized on this instance.
	 */
	public final synchronized Position toScreen(Position p) {
		Position scaled = Position.of(p.x * ScreenScale.screenWidth
				/ ScreenScale.baseWidth, p.y * ScreenScale.screenHeight
				/ ScreenScale.baseHeight);
		Position projected = Projector.getInstance().project(scaled);
		return BFFAActivity.instance.spriteLayer.mapPosition(projected.x,
				projected.y);
	}

	/**
	 * Both bitmaps are a fixed 480x800 whatever ScreenScale reports, and the constructor reassigns
	 * INSTANCE to itself.
	 */
	public ShareCtrl() {
		INSTANCE = this;

		bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.RGB_565);
		canvas = new Canvas(bitmap);
		paint = new Paint();
		backBitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.RGB_565);
		backCanvas = new Canvas(backBitmap);
	}

	public static void clear() {
	}

	public static Bitmap sharedBitmap;
	Canvas bufferCanvas;
	Paint bufferPaint;
	private boolean running = false;
	private int frame = 0;
	private long lastFrameTime;
	private int frameDelay = 20;
	/**
	 * Each entry picks an overlay alpha in draw: 2 gives 100, 1 gives 200 and -1 gives 255, so the
	 * screen darkens, blacks out and fades back.
	 */
	private int[] pattern = {2, 1, -1, 1, 2};
	private boolean idle = true;

	/**
	 * Squared distance times 0.7/313600, clamped to 0.3 to 0.5. Zero distance gives 0.3; a
	 * distance of 400 gives 160000*0.7/313600 ≈ 0.357; a distance of 560 gives 0.7, clamped to
	 * 0.5.
	 */
	public static float moveDuration(float x1, float y1, float x2,
			float y2) {
		float errorX = x1 - x2;
		float errorY = y1 - y2;
		float dd = (errorX * errorX + errorY * errorY) * 0.7f / 313600.0f;
		dd = dd > 0.5f ? 0.5f : dd;
		dd = dd < 0.3f ? 0.3f : dd;
		return dd;
	}

	// clockwise angle in degrees from "up", -1 for equal points
	public static int angleBetween(Point p1, Point p2) {
		double x1 = p1.x;
		double y1 = p1.y;
		double x2 = p2.x;
		double y2 = p2.y;
		if (x1 == x2 && y1 == y2)
			return -1;
		// asin gives the acute offset from vertical, and the branches below move it into its
		// quadrant. For p1 (0,0) and p2 (10,10): asin(10/14.14) = 45, and since x2 > x1 and y2 >
		// y1 the result is 135. p2 (10,0) stays 90, and p2 (0,10) gets 0 + 180.
		double dx = Math.abs(Math.abs(x2) - Math.abs(x1));
		double dy = Math.abs(Math.abs(y2) - Math.abs(y1));
		int angle = Math.abs((int) Math.toDegrees(Math.asin(dx
				/ Math.sqrt(dy * dy + dx * dx))));
		if (x2 > x1) {
			if (y2 > y1)
				angle = 180 - angle;
		} else if (x2 < x1) {
			if (y2 >= y1)
				angle += 180;
			else
				angle = 360 - angle;
		}

		if (x2 == x1 && y2 > y1)
			angle += 180;

		return angle;
	}

	/**
	 * Chooses the node class from element [2] of the layout cell. Any value not listed, such as 0,
	 * returns null.
	 */
	public static MapNode createCell(int layer, int row, int col,
			MapNode parent, StringBuilder inBoard) {
		MapNode node = null;
		switch (LevelData.nodeLayouts[layer][row][col][2]) {
		case 1:
		case 5:
		case 7:
			node = new TrapNode(layer, row, col, parent, inBoard);
			break;
		case 2:
		case 3:
		case 6:
		case 9:
		case 10:
		case 14:
			node = new BlinkHint(layer, row, col, parent, inBoard);
			break;
		case 4:
			node = new GateNode(layer, row, col, parent, inBoard);
			break;
		case 8:
			node = new ArrowNode(layer, row, col, parent, inBoard);
			break;
		case 11:
		case 12:
		case 13:
			node = new FlashHint(layer, row, col, parent, inBoard);
			break;
		}
		return node;
	}

	/**
	 * Restores alpha to 255 afterwards, but leaves the colour black and the style FILL on the
	 * passed paint.
	 */
	public static void fillBlack(Canvas canvas, Paint paint, int alpha) {
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
		paint.setAlpha(alpha);
		canvas.drawRect(new Rect(0, 0, 480, 800), paint);
		paint.setAlpha(255);
	}

	/**
	 * A cheap per-axis box test runs before the squared-distance check; the edge counts as inside.
	 * With r=5, dx=3 and dy=4: 25 >= 25 gives true.
	 */
	public static boolean withinRadius(int px, int py, int r, int x, int y) {
		boolean insideX = false;
		boolean insideY = false;
		int dx = Math.abs(x - px);
		if (dx <= r)
			insideX = true;
		int dy = Math.abs(y - py);
		if (dy <= r)
			insideY = true;
		if (insideX && insideY) {
			int dd = r * r;
			if (dd >= dx * dx + dy * dy)
				return true;
		}
		return false;
	}

	/**
	 * The source needs at least one row. Every row's length comes from row 0, so a shorter source
	 * row throws and a longer one is cut.
	 */
	public static int[][] copy2D(int[][] source) {
		int[][] target = new int[source.length][source[0].length];
		for (int i = 0; i < source.length; i++)
			System.arraycopy(source[i], 0, target[i], 0, target[i].length);
		return target;
	}

	/**
	 * The same rule applies per level: sizes come from source[0] and source[0][0], so every
	 * sub-array must be at least that long.
	 */
	public static int[][][] copy3D(int[][][] source) {
		int[][][] target = new int[source.length][source[0].length][source[0][0].length];
		for (int i = 0; i < source.length; i++)
			for (int j = 0; j < target[i].length; j++)
				System.arraycopy(source[i][j], 0, target[i][j], 0,
						target[i][j].length);
		return target;
	}

	/**
	 * Snapshots the current screen into the shared bitmap and restarts the flash from frame 0. The
	 * bitmap is created once per instance.
	 */
	public final void initBuffers() {
		if (bufferCanvas == null) {
			sharedBitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.RGB_565);
			bufferCanvas = new Canvas(sharedBitmap);
			bufferPaint = new Paint();
		}
		ImageDrawer.drawImage(bufferCanvas, bufferPaint, Frames.buffer,
				0, 0, 5);
		running = true;
		frame = 0;
	}

	public final void draw(Canvas canvas, Paint paint) {
		if (running) {
			// Only the first pattern.length/2 = 2 steps redraw the snapshot under the overlay;
			// later steps darken whatever the canvas already holds.
			if (frame < pattern.length / 2)
				ImageDrawer.drawImage(canvas, paint, sharedBitmap, 0, 0, 5);
			switch (pattern[frame]) {
			case 1:
				fillBlack(canvas, paint, 200);
				break;
			case -1:
				fillBlack(canvas, paint, 255);
				break;
			case 2:
				fillBlack(canvas, paint, 100);
				break;
			}
			// Frame advances at most once per call and only after at least 20 ms, so the five
			// steps last at least 100 ms. After the last step the flash stops and frame resets to
			// 0.
			if (AppUtil.currentTime() - lastFrameTime >= frameDelay) {
				lastFrameTime = AppUtil.currentTime();
				frame++;
				if (frame >= pattern.length) {
					frame = 0;
					running = false;
				}
			}
		}
	}

	/**
	 * Returns false while idle, including on the call where touches first appear and end idle.
	 * After that it returns true, and the call where touches drop to zero still returns true but
	 * sets idle. For touch counts 0, 1, 1, 0, 0 the results are false, false, true, true, false.
	 */
	public final boolean update(TreeMap touchPoints) {
		if (idle) {
			if (touchPoints.size() > 0)
				idle = false;
			return false;
		} else if (touchPoints.size() == 0) {
			idle = true;
			return true;
		}
		return true;
	}

	/**
	 * Forces the next update call back into the idle branch, so it returns false even if touches
	 * are present.
	 */
	public final void resetIdle() {
		idle = true;
	}
}
