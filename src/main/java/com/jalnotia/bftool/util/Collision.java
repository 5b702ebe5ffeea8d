/*
 * Static geometry helpers: a rectangle hit test with edges on two sides only, and a rounded
 * movement step from an angle.
 */
package com.jalnotia.bftool.util;

import android.graphics.Point;

/**
 * Hit tests and movement steps; reached statically or through AppUtil.hitTester.
 */
public final class Collision {
    // Whether (px, py) lies in the rectangle with top-left (x, y) and size w x h.
    public static boolean contains(int px, int py, int x, int y, int w, int h) {
        // Left and top edges count as inside, right and bottom as outside: with x = 0 and w = 10,
        // px = 10 misses.
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    // The step of length speed toward angleDeg, measured clockwise from up.
    public static Point stepVector(int angleDeg, int speed) {
        double a = Math.toRadians(angleDeg);
        // Screen y grows downward, so the cosine is negated: angle 0 with speed 10 gives (0, -10),
        // straight up, and angle 90 gives (10, 0).
        return new Point((int) Math.round(speed * Math.sin(a)), (int) Math.round(-speed * Math.cos(a)));
    }
}
