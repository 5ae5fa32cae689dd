/*
 * Maps one country's list of province or state elements, which sit directly under it without a
 * wrapping element. The list starts empty rather than null, so it can be iterated even when no
 * provinces appear; name and label stay null when their attributes are absent.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/** The provinces or states of a country; the name is the filter key. */
@Root(strict = false)
public class ProvinceStateList {
    @Attribute(required = false) private String name;
    @Attribute(required = false) private String label;
    @ElementList(inline = true, entry = "provienceState", required = false) private List<ProvienceState> provienceList = new ArrayList<>();

    public String getName() { return name; }
    public String getLabel() { return label; }
    public List<ProvienceState> getProvienceList() { return provienceList; }
}
