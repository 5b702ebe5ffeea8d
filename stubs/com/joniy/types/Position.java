/* Stand-in for the outside scene-graph engine (com.joniy): it renders nothing; only the members the game calls. */
package com.joniy.types;

public class Position {
    public float x;
    public float y;

    public Position(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public static Position of(float x, float y) {
        return new Position(x, y);
    }

    /** a - b */
    public static Position difference(Position a, Position b) {
        return new Position(a.x - b.x, a.y - b.y);
    }
}
