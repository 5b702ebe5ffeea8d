/* Stand-in for the outside scene-graph engine (com.joniy): it renders nothing; only the members the game calls. */
package com.joniy.types;

public class Viewport {
    public final int index;

    private Viewport(int index) {
        this.index = index;
    }

    public static Viewport get(int index) {
        return new Viewport(index);
    }
}
