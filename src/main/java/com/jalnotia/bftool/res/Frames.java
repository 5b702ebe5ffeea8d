/*
 * Manages bitmaps shared between screens with a count of users per id: load adds a user and
 * decodes only for the first, and unload removes a user and recycles on the last. Both take a
 * foreground and a background id list, handled the same way. decode reads through the activity's
 * assets, so it works only after BFFAActivity.onCreate has set the instance.
 */
package com.jalnotia.bftool.res;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.abc.game.main.BFFAActivity;
import com.jalnotia.bftool.AppUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Table of loaded images by id, read from assets/img/<id>.png, and the back buffer every scene
 * draws into. Screens share ids, so each id counts its loads and is recycled only when the last
 * screen that loaded it unloads it, whatever the order of the switch.
 */
public final class Frames {
    // The 480x800 back buffer, created by the activity and shown by CanvasView.
    public static Bitmap buffer;

    private static final HashMap<Integer, Bitmap> images = new HashMap<Integer, Bitmap>();
    private static final HashMap<Integer, Integer> users = new HashMap<Integer, Integer>();

    // The loaded bitmap, or null for an id that is not loaded.
    public static Bitmap get(int id) {
        return images.get(Integer.valueOf(id));
    }

    public static void load(ArrayList ids, ArrayList backgroundIds) {
        load(ids);
        load(backgroundIds);
    }

    private static void load(ArrayList ids) {
        for (Object o : ids) {
            Integer id = (Integer) o;
            Integer count = users.get(id);
            // The use is counted even when decoding fails, so unload stays balanced with load.
            users.put(id, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
            // An id that failed to decode is tried again on its next load.
            if (!images.containsKey(id)) {
                Bitmap bitmap = decode("img/" + id + ".png");
                if (bitmap != null) {
                    images.put(id, bitmap);
                }
            }
        }
    }

    public static void unload(ArrayList ids, ArrayList backgroundIds) {
        unload(ids);
        unload(backgroundIds);
    }

    private static void unload(ArrayList ids) {
        for (Object o : ids) {
            Integer id = (Integer) o;
            Integer count = users.get(id);
            // Example: two loads and then one unload leave the count at 1 and the bitmap kept, and
            // the second unload recycles it. Unloading an id that was never loaded removes
            // nothing.
            if (count != null && count.intValue() > 1) {
                users.put(id, Integer.valueOf(count.intValue() - 1));
                continue;
            }
            users.remove(id);
            Bitmap bitmap = images.remove(id);
            if (bitmap != null) {
                // recycle frees the pixels, so a bitmap taken earlier from get for this id must
                // not be drawn afterwards.
                bitmap.recycle();
            }
        }
    }

    // Removes the ids without recycling: the caller keeps the bitmap. A later unload of the
    // same ids only settles their count.
    public static void detach(ArrayList ids) {
        for (Object o : ids) {
            images.remove((Integer) o);
        }
    }

    // Decodes an asset image, or returns null if it cannot be read.
    public static Bitmap decode(String path) {
        // try-with-resources closes the stream after decoding. decodeStream returns null for data
        // it cannot decode, and that null is passed on.
        try (InputStream in = BFFAActivity.instance.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            AppUtil.log("Frames", "cannot read " + path);
            return null;
        }
    }
}
