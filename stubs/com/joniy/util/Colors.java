/* Stand-in for the outside scene-graph engine (com.joniy): it renders nothing; only the members the game calls. */
package com.joniy.util;

import com.joniy.types.Color;

public class Colors {
    /** Black with the given alpha 0..255. */
    public static Color withAlpha(int alpha) {
        return new Color(0, 0, 0, alpha / 255.0F);
    }
}
