/*
 * Holds one shared ButtonTouchTracker per on-screen button as static finals. Every screen that
 * shows a corner or dialog button reads and resets the same tracker, so two screens never track
 * one button separately.
 */
package com.bf.tool.input;

import com.jalnotia.bftool.plugin.ButtonTouchTracker;

/**
 * The shared touch buttons: the corner buttons and the dialog buttons of the screens.
 */
public final class TouchButtons {
    public static final ButtonTouchTracker ButtonLeft = new ButtonTouchTracker();
    public static final ButtonTouchTracker ButtonRight = new ButtonTouchTracker();
    public static final ButtonTouchTracker yesButton = new ButtonTouchTracker();
    public static final ButtonTouchTracker noButton = new ButtonTouchTracker();
    public static final ButtonTouchTracker dismissButton = new ButtonTouchTracker();
    public static final ButtonTouchTracker resumeButton = new ButtonTouchTracker();
    public static final ButtonTouchTracker soundButton = new ButtonTouchTracker();
    public static final ButtonTouchTracker exitButton = new ButtonTouchTracker();
}
