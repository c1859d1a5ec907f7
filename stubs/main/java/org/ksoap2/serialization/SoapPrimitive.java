// Stands in for ksoap2-android (org.ksoap2, a SOAP client library; not served by any registry here): a minimal SOAP 1.1
// client with only the members the app calls, under the library's names.
package org.ksoap2.serialization;

/** An element of an answer that holds only text; toString() is that text. */
public class SoapPrimitive {
    final String value;

    SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
