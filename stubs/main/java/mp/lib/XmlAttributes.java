// Stands in for the Fortumo in-app payment SDK (mp.*, not served by any registry here): a plain stand-in with only the
// members mp/lib calls. The payment service is not rebuilt; nothing here goes online or sends SMS.
package mp.lib;

import org.xmlpull.v1.XmlPullParser;

/** Typed reads of an attribute of the parser's current element, with a default when it is missing. */
public final class XmlAttributes {

    public static boolean getBoolean(XmlPullParser parser, String name, boolean def) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? def : Boolean.parseBoolean(value);
    }

    public static long getLong(XmlPullParser parser, String name, long def) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? def : Long.parseLong(value);
    }
}
