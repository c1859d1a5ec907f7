package mp.lib;

import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;

import mp.EventReporter;

/**
 * Class for logging. Logs are not logged to LogCat if logging is disabled (this is the
 * default state).
 * <p>
 * By default debug logging is disabled.
 */
@SuppressWarnings("unused")
public final class DebugLog {
    /**
     * Every method checks this first. While it is false, nothing is logged or reported.
     */
    private static boolean enabled = false;

    /**
     * Sends debug message to LogCat.
     *
     * @param message Message to log
     * @return 0 is returned if logging is disabled.
     */
    public static int debug(String message) {
        int value = 0;
        if (enabled && message != null)
            value = Log.d("FortumoInApp", message);
        return value;
    }

    /**
     * Sends debug message to LogCat.
     *
     * @param message   Message to log
     * @param throwable Throwable to log
     * @return 0 is returned if logging is disabled.
     */
    public static int debug(String message, Throwable throwable) {
        int value = 0;
        // When the throwable is null, the whole message is dropped, not just the stack trace.
        if (enabled && message != null && throwable != null)
            value = Log.d("FortumoInApp", message, throwable);
        return value;
    }

    /**
     * Sends error message to LogCat.
     *
     * @param message Message to log
     * @return 0 is returned if logging is disabled.
     */
    public static int error(String message) {
        int value = 0;
        if (enabled && message != null)
            value = Log.e("FortumoInApp", message);
        return value;
    }

    /**
     * Sends error message to LogCat.
     *
     * @param message   Message to log
     * @param throwable Throwable to log
     * @return 0 is returned if logging is disabled.
     */
    public static int error(String message, Throwable throwable) {
        int value = 0;
        if (enabled && message != null && throwable != null) {
            // Only the overloads that take a throwable report it, and they report before logging.
            reportError(throwable);
            value = Log.e("FortumoInApp", message, throwable);
        }
        return value;
    }

    /**
     * Sends warning message to LogCat.
     *
     * @param message Message to log
     * @return 0 is returned if logging is disabled.
     */
    public static int warning(String message) {
        int value = 0;
        if (enabled && message != null)
            value = Log.w("FortumoInApp", message);
        return value;
    }

    /**
     * Sends warning message to LogCat.
     *
     * @param message   Message to log
     * @param throwable Throwable to log
     * @return 0 is returned if logging is disabled.
     */
    public static int warning(String message, Throwable throwable) {
        int value = 0;
        if (enabled && message != null && throwable != null) {
            reportError(throwable);
            value = Log.w("FortumoInApp", message, throwable);
        }
        return value;
    }

    /**
     * Uses a fixed message, and always reports the throwable when logging is enabled.
     */
    public static void logUnhandled(Throwable e) {
        if (enabled && e != null) {
            Log.e("FortumoInApp", "Something seems to have gone horribly wrong.", e);
            reportError(e);
        }
    }

    /**
     * Reports the error's message and stack trace as an "Unhandled error" event.
     *
     * @param throwable {@link Throwable} to be reported.
     */
    private static void reportError(Throwable throwable) {
        // getMessage() may be null, which HashMap accepts as a value.
        HashMap<String, String> errors = new HashMap<String, String>();
        errors.put("Error message", throwable.getMessage());
        // The whole stack is flattened into one string, e.g. "[a.B.c(B.java:10),
        // a.D.e(D.java:20)]".
        errors.put("Error stacktrace", Arrays.toString(throwable.getStackTrace()));

        EventReporter.report("Unhandled error", errors);
    }
}
