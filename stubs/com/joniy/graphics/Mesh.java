/* Stand-in for the outside scene-graph engine (com.joniy): it renders nothing; only the members the game calls. */
package com.joniy.graphics;

/** Plays its animation once from its creation. */
public class Mesh extends Controller {
    public static Mesh create() {
        Mesh mesh = new Mesh();
        mesh.restart();
        return mesh;
    }
}
