// Stands in for the Fortumo in-app payment SDK (mp.*, not served by any registry here): a plain stand-in with only the
// members mp/lib calls. The payment service is not rebuilt; nothing here goes online or sends SMS.
package mp.lib.model;

import android.content.Context;

import org.xmlpull.v1.XmlPullParser;

import mp.lib.CreditCardAction;
import mp.lib.Event;

/** Makes actions and events from the "action" and "event" elements the parser stands on (their "name" attribute). */
public final class ActionFactory {

    public static Action create(Context context, Service2 service, XmlPullParser parser) {
        String name = parser.getAttributeValue(null, "name");
        return "credit_card".equalsIgnoreCase(name) ? new CreditCardAction(name) : new Action(name);
    }

    public static Event createEvent(XmlPullParser parser) {
        return new Event(parser.getAttributeValue(null, "name"));
    }
}
