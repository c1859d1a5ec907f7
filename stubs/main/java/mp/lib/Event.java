// Stands in for the Fortumo in-app payment SDK (mp.*, not served by any registry here): a plain stand-in with only the
// members mp/lib calls. The payment service is not rebuilt; nothing here goes online or sends SMS.
package mp.lib;

import mp.lib.model.Action;

/** A payment event and the actions it triggers. Nothing reads an event back, so the stand-in keeps neither. */
public class Event {

    public Event(String name) {
    }

    public void addAction(Action action) {
    }
}
