/*
 * Holds the label and value attributes of a listing id separately, each null when missing, so
 * callers join them.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/** A listing id shown as "label value", e.g. "MLS# 123456". */
@Root(strict = false)
public class ListingId {
    @Attribute(required = false) private String label;
    @Attribute(required = false) private String value;

    public String getLabel() { return label; }
    public String getValue() { return value; }
}
