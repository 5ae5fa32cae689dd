/*
 * Maps one province or state element: its code and name attributes and the city elements directly
 * beneath it, read as plain strings. Any absent part stays null, and toString returns the name,
 * which is null too when the attribute is absent.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/** A province or state with its cities (upper case). */
@Root(strict = false)
public class ProvienceState {
    @Attribute(required = false) private String code;
    @Attribute(required = false) private String name;
    @ElementList(inline = true, entry = "city", required = false) private List<String> cityList;

    public String getCode() { return code; }
    public String getName() { return name; }
    public List<String> getCityList() { return cityList; }

    @Override
    public String toString() { return name; }
}
