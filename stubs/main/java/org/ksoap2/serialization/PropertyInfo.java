// Stands in for ksoap2-android (org.ksoap2, a SOAP client library; not served by any registry here): a minimal SOAP 1.1
// client with only the members the app calls, under the library's names.
package org.ksoap2.serialization;

/** A named value of a SoapObject, written as a child element holding the value's text. */
public class PropertyInfo {
    String name;
    Object value;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /** The value's type; with the .NET style the element carries no type attribute, so it is not kept. */
    public void setType(Object type) {
    }
}
