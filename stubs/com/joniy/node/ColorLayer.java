/* Stand-in for the outside scene-graph engine (com.joniy): it renders nothing; only the members the game calls. */
package com.joniy.node;

import com.joniy.types.Color;

public class ColorLayer extends Layer {
    public float width, height;

    public static ColorLayer create(Color color, float width, float height) {
        ColorLayer layer = new ColorLayer();
        layer.setColor(color);
        layer.width = width;
        layer.height = height;
        return layer;
    }
}
