/* Stand-in for the outside scene-graph engine (com.joniy): it renders nothing; only the members the game calls. */
package com.joniy.view;

import com.joniy.types.Position;

/** Maps design positions to the screen one to one. */
public class Projector {
    private static final Projector instance = new Projector();

    public static Projector getInstance() {
        return instance;
    }

    public Position project(Position p) {
        return Position.of(p.x, p.y);
    }
}
