/* Stand-in for the outside scene-graph engine (com.joniy): it renders nothing; only the members the game calls. */
package com.joniy.util;

public class Size {
    public final float width, height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
