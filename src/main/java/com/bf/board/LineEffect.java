/*
 * Draws frame 29 rotated to the direction between two points, centred on their midpoint. Halving
 * truncates: a line from (0,0) to (5,9) gets the midpoint (2,4).
 */
package com.bf.board;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.jalnotia.bftool.draw.ImageDrawer;
import com.jalnotia.bftool.res.Frames;
import com.game.tool.ShareCtrl;

public final class LineEffect {
	private int midY, midX;
	private int angle;

	public LineEffect(int x1, int y1, int x2, int y2) {
		midX = (x1 + x2) / 2;
		midY = (y1 + y2) / 2;
		Point a = new Point(x1, y1);
		Point b = new Point(x2, y2);
		angle = ShareCtrl.angleBetween(a, b);
	}

	public final void draw(Canvas canvas, Paint paint) {
		ImageDrawer.drawRotated(canvas, paint, Frames.get(29), 10, 12, angle, midX, midY);
	}
}
