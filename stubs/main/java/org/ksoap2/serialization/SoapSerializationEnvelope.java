// Stands in for ksoap2-android (org.ksoap2, a SOAP client library; not served by any registry here): a minimal SOAP 1.1
// client with only the members the app calls, under the library's names.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

/** Writes a SoapObject as the request body and reads the answer's body into SoapObjects and SoapPrimitives. */
public class SoapSerializationEnvelope extends SoapEnvelope {
    /** .NET style: the properties are elements of the request's own namespace, not unqualified. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    @Override
    public void writeBody(XmlSerializer writer) throws IOException {
        SoapObject so = (SoapObject) bodyOut;
        if (dotNet) {
            writer.setPrefix("", so.namespace);
        } else {
            writer.setPrefix("n0", so.namespace);
        }
        writer.startTag(so.namespace, so.name);
        String ns = dotNet ? so.namespace : "";
        for (Object property : so.properties) {
            PropertyInfo info = (PropertyInfo) property;
            writer.startTag(ns, info.name);
            if (info.value != null) {
                writer.text(info.value.toString());
            }
            writer.endTag(ns, info.name);
        }
        writer.endTag(so.namespace, so.name);
    }

    @Override
    public void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = read(parser);
    }

    /** An element with child elements becomes a SoapObject of them, any other a SoapPrimitive of its text. */
    private Object read(XmlPullParser parser) throws IOException, XmlPullParserException {
        String namespace = parser.getNamespace(), name = parser.getName();
        SoapObject so = null;
        StringBuilder text = new StringBuilder();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (so == null) {
                    so = new SoapObject(namespace, name);
                }
                so.properties.add(read(parser));
            } else if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", parser, null);
            }
        }
        return so != null ? so : new SoapPrimitive(text.toString());
    }

    /** The answer's first result, or null; a Fault answer is thrown. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        if (bodyIn instanceof SoapObject) {
            SoapObject so = (SoapObject) bodyIn;
            return so.properties.isEmpty() ? null : so.properties.get(0);
        }
        return bodyIn;
    }
}
