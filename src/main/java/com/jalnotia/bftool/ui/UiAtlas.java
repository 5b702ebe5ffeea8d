/*
 * Base for anything drawn at a pixel position on the battle screen; each subclass draws itself.
 */
package com.jalnotia.bftool.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Something drawn at a position on the battle screen: a hero or a monster.
 */
public abstract class UiAtlas {
    public int posX;
    public int posY;

    public abstract void draw(Canvas canvas, Paint paint);
}
