/*
 * Reads a payment list XML stream and turns the CONFIRMED entries for one product into a Payment.
 * parse feeds a pull parser into nested loops, one per element level, that descend from the
 * response element to its status and payments children. Unexpected tags are logged and skipped.
 * The returned Payment carries the service, user, product and transaction id given to the
 * constructor; only its payment code comes from the XML. When several entries match, each
 * overwrites the last, so the final one wins, and with no match parse returns null.
 */
package mp.lib;

import java.io.IOException;
import java.io.InputStream;

import mp.lib.model.Payment;
import mp.lib.model.PaymentBuilder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PaymentListParser {

    private Payment result;
    private String serviceId;
    private String userId;
    private String productName;
    private String transactionId;

    public PaymentListParser(String serviceId,
                             String userId,
                             String productName,
                             String transactionId) {
        this.serviceId = serviceId;
        this.userId = userId;
        this.productName = productName;
        this.transactionId = transactionId;
    }

    public Payment parse(InputStream in) {
        try {
            try {
                final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                final XmlPullParser parser = factory.newPullParser();

                parser.setInput(in, null);

                parseDocument(parser);
            } catch (ServiceException se) {
                // Rethrown as is so the generic handler below does not wrap it in a new
                // ServiceException.
                throw se;
            } catch (Exception e) {
                FortumoLog.error("Exception while parsing PaymentListResponseXML", e);
                // Only an IOException keeps its type. Any other exception, such as one from a
                // malformed payment code, becomes ServiceException -5 carrying the original
                // message.
                if (e instanceof java.io.IOException) {
                    FortumoLog.error("IO exception:", e);
                    throw (IOException) e;
                } else {
                    throw new ServiceException(false, -5, "reason: " + e.getMessage());
                }
            }
        } catch (Throwable thrown) {
            // rethrows checked exceptions without declaring them
            throw sneakyThrow(thrown);
        }
        return result;
    }

    private void parseDocument(XmlPullParser parser) throws IOException, XmlPullParserException {
        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("payments_list_response")) {
                    parseResponse(parser);
                } else {
                    reportUnexpectedTag(parser, "readDocument");
                }
            }
        }
    }

    private void parseResponse(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Starts with next() so the response's own start tag is not seen again. The loop ends at
        // the first end tag reached at this level, which is the response's closing tag as long as
        // each child handler consumed its own end tag.
        for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG; eventType = parser.next()) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("status")) {
                    parseStatus(parser);
                } else if (parser.getName().equalsIgnoreCase("payments")) {
                    parsePayments(parser);
                } else {
                    reportUnexpectedTag(parser, "readPaymentListResponse");
                }
            }
        }
    }

    private void parseStatus(XmlPullParser parser) throws IOException, XmlPullParserException {
        String status = parser.nextText();
        // Any status other than exactly "OK" is only logged, and the payments are still read.
        if (!status.equals("OK")) {
            FortumoLog.debug("Unexpected payment list response status: " + status);
        }
    }

    private void parsePayments(XmlPullParser parser) throws IOException, XmlPullParserException {
        parsePaymentList(parser);
    }

    private void parsePaymentList(XmlPullParser parser) throws IOException, XmlPullParserException {
        for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG; eventType = parser.next()) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("payment")) {
                    String paymentProductName = parser.getAttributeValue(null, "product_name");
                    String status = parser.getAttributeValue(null, "status");
                    // productName is compared with equals, so it must not be null. The status must
                    // be exactly CONFIRMED, with the same case.
                    if (productName.equals(paymentProductName) && "CONFIRMED".equals(status)) {
                        String paymentCodeWithCountry = parser.getAttributeValue(null, "payment_code");
                        // The code is the text before the first "a". For example, "123a45" gives
                        // parts[0] "123" and code 123, while a value with no "a" is used whole. A
                        // missing or non-numeric value throws here, and parse reports it as
                        // ServiceException -5.
                        String[] parts = paymentCodeWithCountry.split("a");
                        Long paymentCode = Long.valueOf(parts[0]);
                        PaymentBuilder builder = new PaymentBuilder(serviceId, userId, paymentCode);
                        builder.setProduct(productName, 1);
                        // The transaction id comes from the constructor, not from the XML entry.
                        builder.setTransactionId(transactionId);
                        result = builder.build();
                        result.setStatus(status);
                    }
                    // Moves to the first end tag after the payment's start tag, which for a
                    // payment without child elements is its own closing tag.
                    skipElement(parser);
                } else {
                    reportUnexpectedTag(parser, "readPayment");
                }
            }
        }
    }

    // Advances to the next end tag or the end of the document.
    private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        for (int eventType = parser.next();
             eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG;
             eventType = parser.next()) {
        }
    }

    /**
     * The warnings go through DebugLog, so they appear only when its logging is enabled, and it is
     * disabled by default.
     */
    private static void reportUnexpectedTag(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        DebugLog.warning("Unexpected tag " + parser.getName() + " at " + tag);
        DebugLog.warning(parser.getPositionDescription());
        skipElement(parser);
    }

    /**
     * The cast to T is unchecked and erased, so the original Throwable, checked or not, is thrown
     * unchanged. The RuntimeException return type only lets callers write throw sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
