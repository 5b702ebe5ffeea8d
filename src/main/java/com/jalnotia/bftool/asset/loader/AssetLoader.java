/*
 * Caches monster sheets by id. load decodes the five state strips of each new id through
 * Frames.decode, and CoreController.draw reads them through get. A file that cannot be read leaves
 * a null slot, which is drawn as nothing.
 */
package com.jalnotia.bftool.asset.loader;

import android.graphics.Bitmap;

import com.jalnotia.bftool.res.Frames;

import java.util.HashMap;

/**
 * Monster animation sheets: assets/anim/m<id>_<state>.png for states 0..4, each a vertical
 * strip of square cells. Sheets stay loaded once read.
 */
public final class AssetLoader {
    private static final int STATES = 5;
    private static final HashMap<Integer, Bitmap[]> sheets = new HashMap<Integer, Bitmap[]>();

    public static void load(int[] monsterIds) {
        for (int id : monsterIds) {
            // Known ids are skipped, and sheets are kept here, never recycled.
            if (sheets.containsKey(Integer.valueOf(id))) {
                continue;
            }
            Bitmap[] states = new Bitmap[STATES];
            for (int s = 0; s < STATES; s++) {
                states[s] = Frames.decode("anim/m" + id + "_" + s + ".png");
            }
            sheets.put(Integer.valueOf(id), states);
        }
    }

    // The sheet of one state, or null if it is not loaded.
    public static Bitmap get(int monsterId, int state) {
        Bitmap[] states = sheets.get(Integer.valueOf(monsterId));
        // state must be 0..4 for a loaded monster, or the array index throws.
        return states == null ? null : states[state];
    }
}
