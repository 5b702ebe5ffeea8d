/*
 * Holds a single static phase value, 0 at start, shared program-wide.
 */
package com.bf.board;

public final class Tally {
    public static int phase = 0;
}
