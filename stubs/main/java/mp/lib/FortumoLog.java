// Stands in for the Fortumo in-app payment SDK (mp.*, not served by any registry here): a plain stand-in with only the
// members mp/lib calls. The payment service is not rebuilt; nothing here goes online or sends SMS.
package mp.lib;

/** The SDK's log, written through DebugLog. */
public final class FortumoLog {

    public static int debug(String message) {
        return DebugLog.debug(message);
    }

    public static int error(String message, Throwable throwable) {
        return DebugLog.error(message, throwable);
    }
}
