/*
 * Maps a country element whose places come either under a provinceStateList child or as city
 * elements placed directly inside it. Either one may be null.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/** A country with its provinces or states, or its cities directly. */
@Root(strict = false)
public class Country {
    @Attribute(required = false) private String code;
    @Attribute(required = false) private String name;
    @Element(required = false) private ProvinceStateList provinceStateList;
    /**
     * inline means the city entries sit directly in the country element, with no wrapping list
     * element.
     */
    @ElementList(inline = true, entry = "city", required = false) private List<String> cityList;

    public String getCode() { return code; }
    public String getName() { return name; }
    public ProvinceStateList getProvinceStateList() { return provinceStateList; }
    public List<String> getCityList() { return cityList; }

    /**
     * Returning the name means an ArrayAdapter of countries shows their names.
     */
    @Override
    public String toString() { return name; }
}
