/* Stand-in for the outside scene-graph engine (com.joniy): it renders nothing; only the members the game calls. */
package com.joniy.texture;

import java.util.HashMap;

/** Keeps one texture per asset name. */
public class TextureManager {
    private static final TextureManager instance = new TextureManager();
    private final HashMap<String, Texture> textures = new HashMap<String, Texture>();

    public static TextureManager getInstance() {
        return instance;
    }

    public synchronized Texture load(String name) {
        Texture t = textures.get(name);
        if (t == null) {
            t = new Texture(name);
            textures.put(name, t);
        }
        return t;
    }
}
