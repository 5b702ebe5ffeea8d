/*
 * Keeps one shared instance holding the last key code and a bit set that only grows: setKey ORs
 * bits in, and nothing here clears them.
 */
package com.jalnotia.bftool.core;

/**
 * Records the last key pressed and a set of key bits that screens set and test.
 */
public final class KeyState {
    public static KeyState instance = new KeyState();

    public int lastKey;
    private int keys;

    public void onKeyDown(int keyCode) {
        this.lastKey = keyCode;
    }

    public void setKey(int mask) {
        this.keys |= mask;
    }

    public boolean hasKey(int mask) {
        return (this.keys & mask) != 0;
    }
}
