/* Stand-in for the outside scene-graph engine (com.joniy): it renders nothing; only the members the game calls. */
package com.joniy.node;

import android.view.MotionEvent;

import com.joniy.types.Position;
import com.joniy.types.Viewport;

/** A node that takes touches; the stand-in dispatches none to it, and maps positions one to one. */
public class Layer extends Node {
    public Layer() {
    }

    public Layer(Viewport viewport) {
    }

    public boolean onTouchDown(MotionEvent event) {
        return false;
    }

    public boolean onTouchMove(MotionEvent event) {
        return false;
    }

    public boolean onTouchUp(MotionEvent event) {
        return false;
    }

    public Position toPosition(MotionEvent event) {
        return Position.of(event.getX(), event.getY());
    }

    public Position mapPosition(float x, float y) {
        return Position.of(x, y);
    }
}
