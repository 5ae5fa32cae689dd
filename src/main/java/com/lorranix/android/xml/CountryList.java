/*
 * Holds one list of countries with its name, label, application type and default code. A lookup by
 * code scans the countries in document order, and the default country is found through the same
 * lookup.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/** The countries of one application type (e.g. "FOR_SALE"); the name is the filter key. */
@Root(strict = false)
public class CountryList {
    @Attribute(required = false) private String name;
    @Attribute(required = false) private String label;
    @Attribute(required = false) private String applicationType;
    @Attribute(required = false) private String defaultCode;
    @ElementList(inline = true, entry = "country", required = false) private List<Country> countryList;

    public String getName() { return name; }
    public String getLabel() { return label; }
    public String getApplicationType() { return applicationType; }
    public List<Country> getCountryList() { return countryList; }

    /** The first country whose code matches, ignoring case; null when none does. */
    public Country getCountryByCode(String code) {
        // With no country elements the list is null, and every lookup then returns null.
        if (countryList != null) {
            for (Country c : countryList) {
                // Example: code "us" matches a country coded "US", and with two matches the
                // earlier one wins. A null code matches nothing, because equalsIgnoreCase returns
                // false for null.
                if (c.getCode().equalsIgnoreCase(code)) return c;
            }
        }
        return null;
    }

    /** The country of the list's default code, or null. */
    public Country getDefaultCountry() { return getCountryByCode(defaultCode); }
}
