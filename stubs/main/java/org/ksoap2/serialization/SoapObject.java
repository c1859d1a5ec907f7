// Stands in for ksoap2-android (org.ksoap2, a SOAP client library; not served by any registry here): a minimal SOAP 1.1
// client with only the members the app calls, under the library's names.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/** An element in a namespace whose properties are its child elements (PropertyInfo going out, SoapPrimitive or SoapObject coming in). */
public class SoapObject {
    final String namespace;
    final String name;
    final List<Object> properties = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(PropertyInfo propertyInfo) {
        properties.add(propertyInfo);
        return this;
    }
}
