/*
 * Holds an address read from the street, city, state and zip attributes. Each stays null when its
 * attribute is missing, and unknown XML is ignored.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/** A postal address. */
@Root(strict = false)
public class Address {
    @Attribute(required = false) private String street;
    @Attribute(required = false) private String city;
    @Attribute(required = false) private String state;
    @Attribute(required = false) private String zip;

    public String getStreet() { return street; }
    public String getCity() { return city; }
    public String getState() { return state; }
    public String getZip() { return zip; }
}
