/* Stand-in for the outside scene-graph engine (com.joniy): it renders nothing; only the members the game calls. */
package com.joniy.core;

import com.joniy.util.Size;

public class Director {
    private static final Director instance = new Director();

    public static Director getInstance() {
        return instance;
    }

    public Size getScreenSize() {
        return new Size(480, 800);
    }
}
