// Stands in for the store's billing service (the in-app purchase backend the premium upgrade is bought from). That
// service is not rebuilt here: no server, no network. It always answers unpaid; only test code can set it paid.
package com.ralmetro.stubs.billing;

/**
 * The store's answer on the premium upgrade: unpaid. Nothing in the app can change that; setPaid is package-private and
 * is called only by test code placed in this package.
 */
public final class StoreBilling {
    private static boolean paid = false;

    private StoreBilling() {
    }

    /** Whether the premium upgrade has been bought. */
    public static boolean isPaid() {
        return paid;
    }

    /** Asks the store to sell the premium upgrade. There is no store to sell it, so this answers the state as it is. */
    public static boolean purchase() {
        return paid;
    }

    /** For tests only. */
    static void setPaid(boolean value) {
        paid = value;
    }
}
