/* Stand-in for the outside scene-graph engine (com.joniy): it renders nothing; only the members the game calls. */
package com.joniy.actor;

import com.joniy.graphics.Controller;

public class SecondaryActor {
    public static Controller create() {
        return new Controller();
    }
}
