/* Stand-in for the outside scene-graph engine (com.joniy): it renders nothing; only the members the game calls. */
package com.joniy.graphics;

public class Shape extends Controller {
    public static Shape create() {
        return new Shape();
    }
}
