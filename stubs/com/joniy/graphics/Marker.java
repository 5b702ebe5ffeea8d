/* Stand-in for the outside scene-graph engine (com.joniy): it renders nothing; only the members the game calls. */
package com.joniy.graphics;

public class Marker extends Controller {
    static final float WIDTH = 64.0F;

    public static Marker create() {
        return new Marker();
    }

    public float getWidth() {
        return WIDTH;
    }

    public float getTextureWidth() {
        return WIDTH;
    }

    public void update() {
    }
}
