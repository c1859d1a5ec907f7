// Stands in for the Fortumo in-app payment SDK (mp.*, not served by any registry here): a plain stand-in with only the
// members mp/lib calls. The payment service is not rebuilt; nothing here goes online or sends SMS.
package mp;

import android.util.Log;

import java.util.Map;

/** Reports an SDK event; with no payment service to report to, it is only logged. */
public final class EventReporter {

    public static void report(String event, Map<String, String> params) {
        Log.d("FortumoInApp", event + " " + params);
    }
}
