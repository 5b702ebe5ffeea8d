/* Stand-in for the outside scene-graph engine (com.joniy): it renders nothing; only the members the game calls. */
package com.joniy.sprite;

import com.joniy.graphics.Controller;

public class ImageSprite extends Controller {
    public static ImageSprite create() {
        return new ImageSprite();
    }

    public void play() {
        restart();
    }
}
