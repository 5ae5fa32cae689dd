/*
 * Holds one search result row read from XML. The id, kind, address, position and flags come from
 * attributes. The picture, display texts, badges, lister line, details, extra facts and branding
 * come from optional child elements, which stay null when missing. Unknown attributes and elements
 * are ignored because the root is not strict.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A result row. Kind "L" is one listing; "G" a building whose units are listed by the details
 * request, "P" a place with several listings. A row of kind G or P carries its unit count.
 */
@Root(strict = false)
public class Property {
    @Attribute(required = false) private String propId;
    @Attribute(required = false) private String kind;
    @Attribute(required = false) private String street;
    @Attribute(required = false) private String city;
    @Attribute(required = false) private String state;
    @Attribute(required = false) private String zip;
    /**
     * lat and lon are primitives, so a row without coordinates reads as 0.0, 0.0 rather than null.
     */
    @Attribute(required = false) private double lat;
    @Attribute(required = false) private double lon;
    @Attribute(required = false) private String distance;
    @Attribute(required = false) private String showWatermark;
    @Attribute(required = false) private String unit;
    /**
     * A missing units attribute reads as 0, which is the value for kind L rows.
     */
    @Attribute(required = false) private int units;
    /**
     * A missing restricted attribute reads as false.
     */
    @Attribute(required = false) private boolean restricted;
    @Attribute(required = false) private String applicationType;
    @Attribute(required = false) private String description;
    @Element(required = false) private Image image;
    @Element(required = false) private DisplayAttributes displayAttributes;
    @Element(required = false) private Indicators indicators;
    @Element(required = false) private Courtesy courtesy;
    /**
     * The details child of the row; null when the reply carries none for this row.
     */
    @Element(required = false) private PropertyDetail details;
    @Element(required = false) private DisplayBlocks displayBlocks;
    /**
     * The branding child is named brinfo in the XML, after the field.
     */
    @Element(required = false) private BrandingInfo brinfo;

    public String getPropId() { return propId; }
    public String getKind() { return kind; }
    public String getStreet() { return street; }
    public String getCity() { return city; }
    public String getState() { return state; }
    public String getZip() { return zip; }
    public double getLat() { return lat; }
    public double getLon() { return lon; }
    public String getDistance() { return distance; }
    public String getShowWatermark() { return showWatermark; }
    public String getUnit() { return unit; }
    public int getUnits() { return units; }
    public boolean isRestricted() { return restricted; }
    public String getApplicationType() { return applicationType; }
    public String getDescription() { return description; }
    public Image getImage() { return image; }
    public DisplayAttributes getDisplayAttributes() { return displayAttributes; }
    public Indicators getIndicators() { return indicators; }
    public Courtesy getCourtesy() { return courtesy; }
    public PropertyDetail getDetails() { return details; }
    public DisplayBlocks getDisplayBlocks() { return displayBlocks; }
    /** The listing agent's branding. */
    public BrandingInfo getBrinfo() { return brinfo; }
}
