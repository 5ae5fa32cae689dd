/*
 * Maps a branding element: name, type, id and lead brand come from attributes, and the two images,
 * the contact and the colours come from child elements. Any of these may be missing, and a missing
 * one reads as null.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Branding of the app, an agent or a lead. Type 4 is an agent with photo and contact, type 1 means
 * the lead is looked up by location, any other type shows the brand image header.
 */
@Root(strict = false)
public class BrandingInfo {
    @Attribute(required = false) private String name;
    /**
     * A missing type attribute leaves type at 0, so it counts as neither 4 nor 1.
     */
    @Attribute(required = false) private int type;
    @Attribute(required = false) private String id;
    @Attribute(required = false) private String leadBrand;
    /**
     * masterImage and image are separate child elements, named after their fields, and both have
     * the same image type.
     */
    @Element(required = false) private BrandInfoImage masterImage;
    @Element(required = false) private BrandInfoImage image;
    @Element(required = false) private ContactInfo contactInfo;
    @Element(required = false) private ColorScheme colorScheme;

    public String getName() { return name; }
    public int getType() { return type; }
    public String getId() { return id; }
    public String getLeadBrand() { return leadBrand; }
    public BrandInfoImage getMasterImage() { return masterImage; }
    public BrandInfoImage getImage() { return image; }
    public ContactInfo getContactInfo() { return contactInfo; }
    public ColorScheme getColorScheme() { return colorScheme; }
}
