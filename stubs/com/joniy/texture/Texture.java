/* Stand-in for the outside scene-graph engine (com.joniy): it renders nothing; only the members the game calls. */
package com.joniy.texture;

public class Texture {
    public final String name;

    Texture(String name) {
        this.name = name;
    }
}
