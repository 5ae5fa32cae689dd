/*
 * Gives screens the colours, header image, ids and contact details of a brand. The contact fields
 * are copied once at construction and can be replaced with the setters. Colours, header image and
 * ids are looked up on each call through brand(), which uses this object's BrandingInfo or, when
 * there is none, the app brand of the config reply. With neither, every colour falls back to its
 * built-in default.
 */
package com.lorranix.android.data;

import android.graphics.Color;

import com.lorranix.android.xml.BrandInfoImage;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.ColorScheme;
import com.lorranix.android.xml.ContactInfo;

/**
 * The look and contact of a brand, agent or lead, built from its BrandingInfo. Colours, images and
 * ids come from the app's brand when this one has no BrandingInfo.
 */
public class ThemeConfig {
    private final BrandingInfo info;
    private String phone;
    private String email;
    private String name;

    public ThemeConfig(BrandingInfo info) {
        this.info = info;
        BrandingInfo b = brand();
        // With no brand, or a brand without contact info, the three contact fields stay null.
        ContactInfo c = b != null ? b.getContactInfo() : null;
        if (c != null) {
            phone = c.getPhone();
            email = c.getEmail();
            name = c.getName();
        }
    }

    /**
     * Evaluated on each call, so a theme built without BrandingInfo picks up the app brand once
     * the config reply has loaded.
     */
    private BrandingInfo brand() { return info != null ? info : ApiClient.appBrand(); }

    public BrandingInfo getBrandingInfo() { return info; }
    /**
     * Unlike the ids and colours, contact info and brand type don't fall back to the app brand.
     */
    public ContactInfo getContactInfo() { return info != null ? info.getContactInfo() : null; }
    /** 4: an agent with photo and contact; 1: the lead is looked up by location; else a brand header. */
    public int getBrandType() { return info != null ? info.getType() : 0; }
    public String getBrandId() { return brand() != null ? brand().getId() : null; }
    public String getAccountId() { return getBrandId(); }
    public String getPhone() { return phone; }
    public String getEmail() { return email; }
    public String getName() { return name; }
    public void setPhone(String phone) { this.phone = phone; }
    public void setEmail(String email) { this.email = email; }
    public void setName(String name) { this.name = name; }

    private BrandInfoImage header() { return brand() != null ? brand().getImage() : null; }
    /** The header image; its URL already holds a query. */
    public String getHeaderImageUrl() { return header() != null ? header().getImageURL() : null; }
    public String getHeaderTimestamp() { return header() != null ? header().getLastModifed() : null; }

    public ColorScheme getColorScheme() { return brand() != null ? brand().getColorScheme() : null; }
    public int getHeaderColor() { return color("header", Color.DKGRAY); }
    public int getMenuBackgroundColor() { return color("menuBackground", Color.WHITE); }
    public int getBackgroundColor() { return color("background", Color.WHITE); }
    public int getTextColor() { return color("text", Color.BLACK); }
    public int getHeaderTextColor() { return color("headerText", Color.WHITE); }
    public int getButtonColor() { return color("button", Color.DKGRAY); }
    public int getButtonTextColor() { return color("buttonText", Color.WHITE); }
    public int getSummaryBackgroundColor() { return color("summaryBackground", Color.DKGRAY); }
    public int getSummaryTextColor() { return color("summaryText", Color.WHITE); }

    private int color(String role, int fallback) {
        String value = getColorScheme() != null ? getColorScheme().getValue(role) : null;
        // Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB", so "#FF0000" gives opaque
        // red. A role missing from the scheme, or no scheme at all, gives the fallback, and a
        // value it can't parse throws IllegalArgumentException.
        return value != null ? Color.parseColor(value) : fallback;
    }
}
