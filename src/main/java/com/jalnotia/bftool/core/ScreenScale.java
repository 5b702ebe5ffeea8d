/*
 * Static sizes shared by the drawing code. The surface size starts equal to the design size until
 * the surface reports its own.
 */
package com.jalnotia.bftool.core;

/**
 * Surface size (written by CanvasView.surfaceChanged) and the 480x800 design size of the buffer.
 */
public final class ScreenScale {
    public static int screenWidth = 480;
    public static int screenHeight = 800;
    public static int baseWidth = 480;
    public static int baseHeight = 800;
    // 0 draws the buffer unscaled and centred, 1 stretches it to the surface.
    public static int scaleMode = 1;
}
