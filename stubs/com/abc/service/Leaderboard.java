package com.abc.service;

/**
 * Stand-in for the leaderboard service that the title screen's button opens (BFFAActivity handler
 * message 0). It shows nothing; it only counts the calls.
 */
public final class Leaderboard {
    public static int opened;

    public static void open() {
        opened++;
    }
}
