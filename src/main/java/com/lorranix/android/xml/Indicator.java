/*
 * Holds one badge: a type code and a message, an optional pchange child, and any number of
 * openHouseSchedules elements placed directly inside it.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/** A badge: NL new listing, PR price change (with pchange), OH open house (with schedules), WLL provider text. */
@Root(strict = false)
public class Indicator {
    @Attribute(required = false) private String type;
    @Attribute(required = false) private String message;
    @Element(required = false) private PriceChange pchange;
    /**
     * Unlike the other lists here, this one starts as an empty list rather than null.
     */
    @ElementList(inline = true, entry = "openHouseSchedules", required = false) private List<OpenHouseSchedules> schedules = new ArrayList<>();

    public String getType() { return type; }
    public String getMessage() { return message; }
    public PriceChange getPchange() { return pchange; }
    public List<OpenHouseSchedules> getSchedules() { return schedules; }
}
