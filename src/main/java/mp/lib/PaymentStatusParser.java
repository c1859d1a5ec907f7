/*
 * Reads a payment status XML stream, recording the payment code, text, error and any credit card
 * action, and feeding the other actions and events into the given Service2. parse hands each
 * payment element to parsePayment. parsePayment may set the final status on the given Payment,
 * then walks the following events and routes action, text, error and events elements. Actions are
 * built by ActionFactory from the current parser position. Events collect their nested actions
 * before being added to the service. The getters return null until parse has met the matching
 * element.
 */
package mp.lib;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import mp.lib.model.Action;
import mp.lib.model.ActionFactory;
import mp.lib.model.Payment;
import mp.lib.model.Service2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PaymentStatusParser {
    private String paymentCode = null;
    private Action creditCardAction = null;
    private String text = null;
    private String error = null;
    private Context context;
    private Service2 service;
    private Payment payment;

    public PaymentStatusParser(Context context, Service2 service, Payment payment) {
        this.context = context;
        this.service = service;
        this.payment = payment;
    }

    public String getPaymentCode() {
        return paymentCode;
    }

    public Action getCreditCardAction() {
        return creditCardAction;
    }

    public String getText() {
        return text;
    }

    public String getError() {
        return error;
    }

    public void parse(InputStream in) throws IOException {
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, null);

            parseDocument(parser);
        } catch (Exception e) {
            // An IOException keeps its type; any other failure becomes ServiceException -5 with
            // the original message.
            if (e instanceof IOException) {
                throw (IOException) e;
            } else {
                throw new ServiceException(false, -5, "reason: " + e.getMessage());
            }
        }
    }

    private void parseDocument(XmlPullParser parser) throws IOException, XmlPullParserException {
        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("payment")) {
                    parsePayment(parser);
                }
            }
        }
    }

    private void parsePayment(XmlPullParser parser) throws IOException, XmlPullParserException {
        String status = parser.getAttributeValue(null, "status");
        // With false passed as the default, a payment without the final attribute leaves the
        // Payment status untouched.
        boolean isFinal = XmlAttributes.getBoolean(parser, "final", false);
        // Each payment element overwrites the code read from the previous one.
        paymentCode = parser.getAttributeValue(null, "code");
        if (isFinal) {
            payment.setStatus(toStatus(status));
        }
        // Unlike the nested loops, this one stops only at END_DOCUMENT, so it reads every element
        // after the payment's start tag, including ones outside the payment.
        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("action")) {
                    Action action = parseAction(parser);
                    if (action != null) {
                        // The credit card check comes first, so a CreditCardAction named cancel is
                        // still kept here, and a later credit card action replaces an earlier one.
                        if (action instanceof CreditCardAction) {
                            FortumoLog.debug("Added credit card action");
                            creditCardAction = action;
                        } else if ("cancel".equalsIgnoreCase(action.getName())) {
                            FortumoLog.debug("Added cancel action");
                            service.addCancelAction(action);
                        } else {
                            FortumoLog.debug("Adding to service");
                            service.addAction(action);
                        }
                    }
                } else if (parser.getName().equalsIgnoreCase("text")) {
                    text = parser.nextText();
                } else if (parser.getName().equalsIgnoreCase("error")) {
                    error = parser.getAttributeValue(null, "text");
                } else if (parser.getName().equalsIgnoreCase("events")) {
                    parseEvents(parser);
                }
            }
        }
    }

    private Action parseAction(XmlPullParser parser) {
        Action action = ActionFactory.create(context, service, parser);
        FortumoLog.debug("Action: " + action.getName());
        return action;
    }


    private void parseEvents(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Begins on the events start tag itself, which is not named event, and ends at the first
        // end tag reached at this level.
        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG; eventType = parser.next()) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("event")) {
                    parseEvent(parser);
                }
            }
        }
    }

    private void parseEvent(XmlPullParser parser) throws IOException, XmlPullParserException {
        int eventType = parser.getEventType();
        // The event is built while the parser still sits on the event's start tag, before the loop
        // advances past it.
        Event event = ActionFactory.createEvent(parser);
        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("action")) {
                    Action action = parseAction(parser);
                    if (action != null) {
                        event.addAction(action);
                    }
                }
            }
            eventType = parser.next();
        }
        // The event is added to the service even when no action was found inside it.
        service.addEvent(event);
    }

    /**
     * Maps a server status to a stored one, ignoring case: "ok" gives CONFIRMED, "failed" gives
     * BILLFAIL, and null or anything else, such as "pending", gives NOTCONFIRMED.
     */
    public static String toStatus(String status) {
        if (status == null) {
            return "NOTCONFIRMED";
        } else if (status.equalsIgnoreCase("ok")) {
            return "CONFIRMED";
        } else if (status.equalsIgnoreCase("failed")) {
            return "BILLFAIL";
        } else {
            return "NOTCONFIRMED";
        }
    }
}
