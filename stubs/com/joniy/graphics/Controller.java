/* Stand-in for the outside scene-graph engine (com.joniy): it renders nothing; only the members the game calls. */
package com.joniy.graphics;

import android.os.SystemClock;

import com.joniy.action.ActionManager;
import com.joniy.action.motion.MoveTo;
import com.joniy.node.Node;
import com.joniy.texture.Texture;
import com.joniy.types.Position;

/** A drawable node that moves toward a target, runs move actions and plays a short animation. */
public class Controller extends Node {
    /** Pixels per millisecond of move(). */
    static final float SPEED = 1.0F;
    /** Length of an animation started by restart(). */
    static final long ANIMATION_MS = 500;

    public Position direction = Position.of(0, 0);
    public boolean active;
    public Texture texture;
    public Position size = Position.of(1, 1);
    private Position target;
    private Position from;
    private long moveStart = -1;
    private long animationStart = -1;

    public void runAction(MoveTo action) {
        ActionManager.getInstance().addAction(action);
        action.start(this);
    }

    public void setDirection(Position p) {
        direction = p;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setTarget(Position p) {
        target = p;
    }

    /** Starts moving toward the target at a fixed speed. */
    public void move() {
        from = getPosition();
        moveStart = SystemClock.uptimeMillis();
    }

    public boolean isMoving() {
        if (moveStart < 0 || target == null) {
            return false;
        }
        float dx = target.x - from.x, dy = target.y - from.y;
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        float done = (SystemClock.uptimeMillis() - moveStart) * SPEED;
        if (done >= distance) {
            setPosition(Position.of(target.x, target.y));
            moveStart = -1;
            return false;
        }
        setPosition(Position.of(from.x + dx * done / distance, from.y + dy * done / distance));
        return true;
    }

    public void setTexture(Texture t) {
        texture = t;
    }

    public void setSize(float s) {
        size = Position.of(s, s);
    }

    public void setSize(Position s) {
        size = s;
    }

    public void restart() {
        animationStart = SystemClock.uptimeMillis();
    }

    public boolean isAnimating() {
        return animationStart >= 0 && SystemClock.uptimeMillis() - animationStart < ANIMATION_MS;
    }
}
