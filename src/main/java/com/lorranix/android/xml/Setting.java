/*
 * Maps one setting element's name and value attributes; either is null when absent, and
 * Settings.getValue never matches an entry whose name is null.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/** One name/value pair of a settings list. */
@Root(strict = false)
public class Setting {
    @Attribute(required = false) private String name;
    @Attribute(required = false) private String value;

    public String getName() { return name; }
    public String getValue() { return value; }
}
