/*
 * Abstract base for the scenes that the activity's loop drives, one current at a time. The four
 * abstract steps run every frame in that order. load, unload, onShow and onBack are optional
 * hooks, called around switches and on the back key.
 */
package com.abc.game.main;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.bf.board.Sprite;
import com.jalnotia.bftool.plugin.CanvasView;

import java.util.TreeMap;

/**
 * Base of the scenes that BFFAActivity runs one at a time: each frame calls handleInput, update,
 * postUpdate and draw into the 480x800 buffer.
 */
public abstract class SceneView {
    public final int width = 480;
    public final int height = 800;
    /**
     * The touch map that CanvasView fills: pointer id to Point.
     */
    public static TreeMap touchPoints = CanvasView.touchPoints;

    public abstract void handleInput();

    public abstract void update();

    public abstract void postUpdate();

    public abstract void draw(Canvas canvas, Paint paint);

    /**
     * Called during a switch, while the loading screen is already current.
     */
    public void load() {
    }

    public void unload() {
    }

    public void onShow() {
    }

    public void onBack() {
    }

    public void addSprite(Sprite sprite) {
    }

    public void removeSprite(Sprite sprite) {
    }

    public void setHeroStats(int[][] stats) {
    }
}
