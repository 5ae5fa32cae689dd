/*
 * Holds one fact as label and value attributes and an optional icon child, which reads as null
 * when there is none.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/** One fact, shown with its icon or else its label. */
@Root(strict = false)
public class DisplayBlock {
    @Attribute(required = false) private String label;
    @Attribute(required = false) private String value;
    @Element(required = false) private Image icon;

    public String getLabel() { return label; }
    public String getValue() { return value; }
    public Image getIcon() { return icon; }
}
