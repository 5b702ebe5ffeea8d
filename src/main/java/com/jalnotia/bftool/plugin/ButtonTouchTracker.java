/*
 * Turns raw touch points into click events for one rectangular button whose position is given by
 * its centre. While no pointer is held, update looks for any touch inside the box and captures
 * that pointer's id. Each later update marks the button as touched. When the captured pointer
 * vanishes or leaves the box, the tracker lets go of it and sets released. consumeClick reports
 * such a release once and clears the flag. It must be called before the next update, because that
 * update resets touched to false.
 */
package com.jalnotia.bftool.plugin;

import android.graphics.Point;

import com.jalnotia.bftool.util.Collision;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class ButtonTouchTracker {
    private Point point = new Point();
    private boolean touched = false;
    /**
     * -1 means no pointer is captured. Otherwise this is the key of the captured entry in the
     * touch map.
     */
    private int pointerId = -1;
    private boolean released = false;
    private int x = 0;
    private int y = 0;
    /**
     * Default 2 by 2 box until setBounds is called.
     */
    private int width = 2;
    private int height = 2;

    public final void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }

    public final void update(TreeMap touchPoints) {
        if (this.pointerId == -1) {
            this.touched = false;
            for (Map.Entry entry : (Set<Map.Entry>) touchPoints.entrySet()) {
                this.point = (Point) entry.getValue();
                // The box is centred on (x, y). If several touches fall inside, the last in the
                // TreeMap's ascending key order is kept.
                if (Collision.contains(this.point.x, this.point.y, this.x - (this.width / 2), this.y - (this.height / 2), this.width, this.height)) {
                    this.pointerId = ((Integer) entry.getKey()).intValue();
                }
            }
            return;
        }
        // Sliding out of the box counts as a release just as lifting the finger does, so either
        // one produces a click.
        this.touched = true;
        this.point = (Point) touchPoints.get(Integer.valueOf(this.pointerId));
        if (this.point == null) {
            this.pointerId = -1;
            this.released = true;
        } else if (!Collision.contains(this.point.x, this.point.y, this.x - (this.width / 2), this.y - (this.height / 2), this.width, this.height)) {
            this.pointerId = -1;
            this.released = true;
        }
    }

    public final boolean consumeClick() {
        // touched is true only if the update just before this call had a pointer captured. The
        // flag is cleared either way, so one release gives at most one click.
        boolean consumed = this.touched && this.released;
        this.released = false;
        return consumed;
    }
}
