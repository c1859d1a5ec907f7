// Stands in for ksoap2-android (org.ksoap2, a SOAP client library; not served by any registry here): a minimal SOAP 1.1
// client with only the members the app calls, under the library's names.
package org.ksoap2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/** A SOAP 1.1 Fault answered by the server; its message is the faultstring. */
public class SoapFault extends IOException {
    public String faultcode;
    public String faultstring;

    /** Reads the Fault element the parser stands on. */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if ("faultcode".equals(parser.getName())) {
                faultcode = parser.nextText();
            } else if ("faultstring".equals(parser.getName())) {
                faultstring = parser.nextText();
            } else {
                SoapEnvelope.skip(parser);
            }
        }
    }

    @Override
    public String getMessage() {
        return faultstring;
    }

    @Override
    public String toString() {
        return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring + "'";
    }
}
