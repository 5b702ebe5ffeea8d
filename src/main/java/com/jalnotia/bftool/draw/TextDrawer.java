/*
 * Builds text drawing on ImageDrawer's anchor math. Every overload ends in the basic drawText,
 * which measures the string and turns the anchored box into a baseline. The outlined form draws
 * four copies offset by one pixel in the outline colour, then one copy in the fill colour, and
 * restores the paint's colour. The box forms wrap the text per character and draw it line by line
 * from the top-left.
 */
package com.jalnotia.bftool.draw;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

/**
 * Draws text with the caller's Paint at an anchor (as in ImageDrawer), outlined in one colour
 * and filled in another, or wrapped per character inside a box. Colours are {r, g, b}; the
 * paint's alpha and colour are kept.
 */
public final class TextDrawer {
    public int getFontHeight(Paint paint) {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // ascent is negative, so the difference is the font's full height from top to bottom.
        return fm.descent - fm.ascent;
    }

    public void drawText(Canvas canvas, Paint paint, String text, int x, int y, int anchor) {
        int left = ImageDrawer.left(x, (int) paint.measureText(text), anchor);
        int top = ImageDrawer.top(y, getFontHeight(paint), anchor);
        // Subtracting ascent moves from the top of the box down to the baseline that
        // Canvas.drawText expects.
        canvas.drawText(text, left, top - paint.getFontMetricsInt().ascent, paint);
    }

    public void drawText(Canvas canvas, Paint paint, String text, int x, int y, int anchor, int[] outlineRgb,
            int[] fillRgb) {
        int color = paint.getColor();
        // Only the RGB changes. The alpha read back keeps any fade the caller has set.
        paint.setARGB(paint.getAlpha(), outlineRgb[0], outlineRgb[1], outlineRgb[2]);
        drawText(canvas, paint, text, x - 1, y, anchor);
        drawText(canvas, paint, text, x + 1, y, anchor);
        drawText(canvas, paint, text, x, y - 1, anchor);
        drawText(canvas, paint, text, x, y + 1, anchor);
        paint.setARGB(paint.getAlpha(), fillRgb[0], fillRgb[1], fillRgb[2]);
        drawText(canvas, paint, text, x, y, anchor);
        // Restores the caller's original colour, alpha included.
        paint.setColor(color);
    }

    // The title on the settings panel (bottom-centred at 240, 800): outlined, centred on (240, 740).
    public void drawText(Canvas canvas, Paint paint, String text, int[] outlineRgb, int[] fillRgb) {
        drawText(canvas, paint, text, 240, 740, 0, outlineRgb, fillRgb);
    }

    // Outlined text wrapped inside the box (x, y, w, h).
    public void drawText(Canvas canvas, Paint paint, String text, int x, int y, int w, int h, int[] outlineRgb,
            int[] fillRgb, int lineSpacing) {
        drawLines(canvas, paint, text, x, y, w, h, lineSpacing, outlineRgb, fillRgb);
    }

    // Text in the paint's colour, broken per character to fit width w; lines below y + h are dropped.
    public void drawWrapped(Canvas canvas, Paint paint, String text, int x, int y, int w, int h, int lineSpacing) {
        drawLines(canvas, paint, text, x, y, w, h, lineSpacing, null, null);
    }

    // Draws the wrapped lines top-down, outlined when colours are given.
    private void drawLines(Canvas canvas, Paint paint, String text, int x, int y, int w, int h, int lineSpacing,
            int[] outlineRgb, int[] fillRgb) {
        int lineHeight = getFontHeight(paint);
        ArrayList<String> lines = wrap(paint, text, w);
        for (int i = 0; i < lines.size(); i++) {
            int top = y + i * (lineHeight + lineSpacing);
            // The first line whose bottom would pass y + h ends the loop, and no later line is
            // drawn.
            if (top + lineHeight > y + h) {
                break;
            }
            if (outlineRgb == null) {
                // Anchor 5 is top-left, so x and top give the line's top-left corner.
                drawText(canvas, paint, lines.get(i), x, top, 5);
            } else {
                drawText(canvas, paint, lines.get(i), x, top, 5, outlineRgb, fillRgb);
            }
        }
    }

    private static ArrayList<String> wrap(Paint paint, String text, int width) {
        ArrayList<String> lines = new ArrayList<String>();
        int start = 0;
        for (int end = 1; end <= text.length(); end++) {
            // A line ends just before the character that would make it wider than width. A single
            // character is always kept even if it is wider, so the loop always moves on. Example:
            // with a width that fits three characters, "abcdefg" gives "abc", "def" and "g".
            if (end - start > 1 && paint.measureText(text, start, end) > width) {
                lines.add(text.substring(start, end - 1));
                start = end - 1;
            }
        }
        // The remainder is always added, so empty text gives one empty line.
        lines.add(text.substring(start));
        return lines;
    }
}
