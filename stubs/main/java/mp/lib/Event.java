// Stands in for the Fortumo in-app payment SDK (mp.*, not served by any registry here): a plain stand-in with only the
// members mp/lib calls. The payment service is not rebuilt; nothing here goes online or sends SMS.
package mp.lib;

import java.util.ArrayList;
import java.util.List;

import mp.lib.model.Action;

/** A payment event and the actions it triggers. */
public class Event {
    public final String name;
    public final List<Action> actions = new ArrayList<Action>();

    public Event(String name) {
        this.name = name;
    }

    public void addAction(Action action) {
        actions.add(action);
    }
}
