package com.abc.service;

/**
 * Stand-in for the shop's billing service (BFFAActivity handler messages 1..14). No payment is
 * taken: every purchase answers unpaid. Only a test may set the next answer to paid.
 */
public final class Billing {
    private static boolean nextPaid;

    /**
     * For tests only: the next purchase answers paid, the ones after it unpaid again.
     */
    public static void answerNextPaid() {
        nextPaid = true;
    }

    /**
     * Returns whether item code was paid for.
     */
    public static boolean purchase(int code) {
        boolean paid = nextPaid;
        nextPaid = false;
        return paid;
    }
}
