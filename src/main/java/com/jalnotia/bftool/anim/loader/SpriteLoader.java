/*
 * Caches hero sheets by hero id. load decodes all seven action strips of each new id through
 * Frames.decode, and get hands them to Actor.draw. A file that cannot be read leaves a null slot,
 * which Actor treats as nothing to draw.
 */
package com.jalnotia.bftool.anim.loader;

import android.graphics.Bitmap;

import com.jalnotia.bftool.res.Frames;

import java.util.HashMap;

/**
 * Hero animation sheets: assets/anim/h<hero>_<action>.png for actions 0..6, each a vertical
 * strip of square cells. Sheets stay loaded once read.
 */
public final class SpriteLoader {
    private static final int ACTIONS = 7;
    private static final HashMap<Integer, Bitmap[]> sheets = new HashMap<Integer, Bitmap[]>();

    public static void load(int[] heroIds) {
        for (int id : heroIds) {
            // Ids already cached are skipped, so repeated loads decode nothing, and nothing here
            // ever removes a sheet.
            if (sheets.containsKey(Integer.valueOf(id))) {
                continue;
            }
            Bitmap[] actions = new Bitmap[ACTIONS];
            for (int a = 0; a < ACTIONS; a++) {
                actions[a] = Frames.decode("anim/h" + id + "_" + a + ".png");
            }
            sheets.put(Integer.valueOf(id), actions);
        }
    }

    // The sheet of one action, or null if it is not loaded.
    public static Bitmap get(int heroId, int action) {
        Bitmap[] actions = sheets.get(Integer.valueOf(heroId));
        // action must be 0..6 for a loaded hero, or the array index throws.
        return actions == null ? null : actions[action];
    }
}
