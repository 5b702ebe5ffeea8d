/* Stand-in for the outside scene-graph engine (com.joniy): it renders nothing; only the members the game calls. */
package com.joniy.action.motion;

import android.os.SystemClock;

import com.joniy.node.Node;
import com.joniy.types.Position;

/** Moves a node to a position in a given time by the game clock; done leaves the node there. */
public class MoveTo {
    private final long duration;
    private final Position to;
    private Node node;
    private long start;

    private MoveTo(float seconds, Position to) {
        this.duration = (long) (seconds * 1000);
        this.to = to;
    }

    public static MoveTo create(float seconds, Position to) {
        return new MoveTo(seconds, to);
    }

    public void start(Node target) {
        node = target;
        start = SystemClock.uptimeMillis();
    }

    public boolean isDone() {
        if (node == null) {
            return false;
        }
        if (SystemClock.uptimeMillis() - start >= duration) {
            node.setPosition(Position.of(to.x, to.y));
            return true;
        }
        return false;
    }
}
