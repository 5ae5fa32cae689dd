/*
 * Collects the countryList elements that sit directly under the refine settings element; the list
 * starts empty rather than null when none appear.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/** The country/province/city choices of the refine reply, one list per application type. */
@Root(strict = false)
public class RefineSettings {
    @ElementList(inline = true, entry = "countryList", required = false) private List<CountryList> countryList = new ArrayList<>();

    public List<CountryList> getCountryList() { return countryList; }
}
