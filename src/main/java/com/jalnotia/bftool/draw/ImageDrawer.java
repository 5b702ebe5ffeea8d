/*
 * Wraps Canvas bitmap drawing so that callers pass an anchor instead of a top-left corner. left
 * and top use the HALF tables to turn (x, y) and a box size into that corner, and every draw
 * method goes through them. The shared Rect and Matrix objects are reused on each call instead of
 * being allocated per draw.
 */
package com.jalnotia.bftool.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws bitmaps with the caller's Paint at an anchor point. Anchors: 0 centre, 1 top centre,
 * 2 bottom centre, 3 left middle, 4 right middle, 5 top left, 6 top right, 7 bottom left,
 * 8 bottom right. Strips stack their equal cells vertically.
 */
public final class ImageDrawer {
    // Offsets in half sizes of the drawn box for each anchor.
    private static final int[] HALF_X = {1, 1, 1, 0, 2, 0, 2, 0, 2};
    /**
     * Example: a 100x40 box with anchor 8 at (200, 300) has its top-left at (100, 260). Anchor 0
     * at the same point gives (150, 280).
     */
    private static final int[] HALF_Y = {1, 0, 2, 1, 1, 0, 0, 2, 2};

    private static final Rect src = new Rect();
    private static final Rect dst = new Rect();
    private static final Matrix matrix = new Matrix();

    public static int left(int x, int w, int anchor) {
        // The code multiplies before halving, so full offsets stay exact. A half offset truncates:
        // a 5 px box centred on 10 starts at 8.
        return x - w * HALF_X[anchor] / 2;
    }

    public static int top(int y, int h, int anchor) {
        return y - h * HALF_Y[anchor] / 2;
    }

    public static void drawImage(Canvas canvas, Paint paint, Bitmap bitmap, int x, int y, int anchor) {
        canvas.drawBitmap(bitmap, left(x, bitmap.getWidth(), anchor), top(y, bitmap.getHeight(), anchor), paint);
    }

    // Transform 4 mirrors the image horizontally inside its anchored box; 0 draws it plainly.
    public static void drawTransformed(Canvas canvas, Paint paint, Bitmap bitmap, int x, int y, int anchor,
            int transform) {
        int w = bitmap.getWidth();
        int left = left(x, w, anchor);
        int top = top(y, bitmap.getHeight(), anchor);
        if (transform == 4) {
            canvas.save();
            // Mirrors about the box's vertical centre line, so the flipped image fills the same
            // box.
            canvas.scale(-1.0F, 1.0F, left + w / 2.0F, 0.0F);
            canvas.drawBitmap(bitmap, left, top, paint);
            canvas.restore();
        } else {
            canvas.drawBitmap(bitmap, left, top, paint);
        }
    }

    // Puts bitmap point (pivotX, pivotY) at (x, y), turned clockwise by angle degrees about it.
    public static void drawRotated(Canvas canvas, Paint paint, Bitmap bitmap, int pivotX, int pivotY, int angle,
            int x, int y) {
        // Rotates about the pivot and then moves the pivot to (x, y). angle % 360 keeps its sign,
        // so -90 stays a counter-clockwise quarter turn.
        matrix.setRotate(angle % 360, pivotX, pivotY);
        matrix.postTranslate(x - pivotX, y - pivotY);
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    // Draws cell frame of a strip of frameCount cells.
    public static void drawFrame(Canvas canvas, Paint paint, Bitmap strip, int x, int y, int frame, int frameCount,
            int anchor) {
        int w = strip.getWidth();
        int h = strip.getHeight() / frameCount;
        int left = left(x, w, anchor);
        int top = top(y, h, anchor);
        // Cell frame covers rows frame*h up to frame*h + h. On a 240 px strip of 4 cells, frame 2
        // reads rows 120 to 180.
        src.set(0, frame * h, w, frame * h + h);
        dst.set(left, top, left + w, top + h);
        canvas.drawBitmap(strip, src, dst, paint);
    }

    // Writes value in decimal from a 10-cell digit strip; spacing is added between digits.
    public static void drawNumber(Canvas canvas, Paint paint, Bitmap digits, int value, int x, int y, int spacing,
            int anchor) {
        String text = String.valueOf(value);
        int w = digits.getWidth();
        int h = digits.getHeight() / 10;
        int n = text.length();
        // The anchor applies to the whole number. Three digits 20 px wide with spacing 2 make a 64
        // px box.
        int left = left(x, n * w + (n - 1) * spacing, anchor);
        int top = top(y, h, anchor);
        for (int i = 0; i < n; i++) {
            // The character's digit value picks the cell, so '7' reads cell 7 of the strip.
            int digit = text.charAt(i) - '0';
            src.set(0, digit * h, w, digit * h + h);
            dst.set(left, top, left + w, top + h);
            canvas.drawBitmap(digits, src, dst, paint);
            left += w + spacing;
        }
    }

    // Stretches the whole bitmap into the box with top-left (x, y) and size w x h.
    public static void drawScaled(Canvas canvas, Paint paint, Bitmap bitmap, int x, int y, int w, int h) {
        dst.set(x, y, x + w, y + h);
        // A null source rect takes the whole bitmap, scaled to fill dst.
        canvas.drawBitmap(bitmap, null, dst, paint);
    }

    // Places the whole bitmap by the anchor and draws only its left percent (mode 0: from the left).
    public static void drawPartial(Canvas canvas, Paint paint, Bitmap bitmap, int percent, int x, int y, int mode,
            int anchor) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int left = left(x, w, anchor);
        int top = top(y, h, anchor);
        // At percent 50, a 120 px bar shows its left 60 px in the place where the full bar would
        // sit.
        int shown = w * percent / 100;
        src.set(0, 0, shown, h);
        dst.set(left, top, left + shown, top + h);
        canvas.drawBitmap(bitmap, src, dst, paint);
    }
}
