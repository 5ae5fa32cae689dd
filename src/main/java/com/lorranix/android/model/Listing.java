/*
 * Models one search result and the tree of results below it. fetchPage turns each Property of a
 * server reply into a row through of, links the row back with parentListing and appends it to
 * listings; loadDetails uses fetchPage to fill a building or place. The getters read straight from
 * the wrapped Property, so they need a row built from one. Broker logos are shared through a
 * static cache keyed by URL, and photos are downloaded on demand by loadThumbnail.
 */
package com.lorranix.android.model;

import android.graphics.Bitmap;

import com.lorranix.android.data.ApiClient;
import com.lorranix.android.data.ThemeConfig;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.Courtesy;
import com.lorranix.android.xml.Disclaimer;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.DisplayBlocks;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.Property;
import com.lorranix.android.xml.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A result row: one listing, or a building or place whose listings loadDetails loads as its
 * children. Result sets extend it and hold their rows as children.
 */
public class Listing {
    /**
     * The number of rows asked for per page by loadDetails, and by ListingResults unless
     * setSearchParams changes it.
     */
    static final int PAGE_SIZE = 10;
    /** Logos by URL, so a broker logo shared by many listings is downloaded once. */
    private static final Map<String, Bitmap> logos = new ConcurrentHashMap<>();
    /** The result set that holds this row. */
    public Listing parentListing;
    /** The next list of a drill-down from this one; the last of the chain is the one shown. */
    public Listing child;
    /**
     * The server data behind every getter; it is null in rows made by the no-argument constructor
     * until a subclass fills it.
     */
    protected Property prop;
    /**
     * The loaded children, in the order the server sent them; fetchPage only appends to this list.
     */
    protected List<Listing> listings = new ArrayList<>();
    protected ThemeConfig theme;
    protected Disclaimer disclaimer;
    protected Bitmap brokerLogo;
    private Bitmap thumbnail;

    /**
     * Leaves prop null, for subclasses that fill their data later.
     */
    Listing() {
    }

    Listing(Property prop) {
        this.prop = prop;
        // With no branding info there is no theme, so getTheme returns null for this row.
        theme = prop.getBrinfo() != null ? new ThemeConfig(prop.getBrinfo()) : null;
        setDisclaimer(prop.getDetails() != null ? prop.getDetails().getDisclaimer() : null);
    }

    /** The row of a reply's property: kind L a listing, G a building, else a place. */
    static Listing of(Property p) {
        if ("L".equals(p.getKind())) return new FeaturedListing(p);
        // A building row is wrapped in a ListingGroup over a plain Listing of the same property.
        // That inner Listing has no parent yet, so the group's parentListing is set by fetchPage
        // after this returns.
        return "G".equals(p.getKind()) ? new ListingGroup(new Listing(p)) : new Listing(p);
    }

    /** Keeps the disclaimer, and downloads its logo when that is shown with the results. */
    void setDisclaimer(Disclaimer d) {
        disclaimer = d;
        if (hasBrokerLogo()) {
            // computeIfAbsent runs the download only for a URL not yet in the map. A null bitmap
            // is not stored, so a failed download is tried again for the next row with that logo,
            // and brokerLogo stays null.
            brokerLogo = logos.computeIfAbsent(d.getLogo().getImageURL(), url -> ApiClient.getInstance().loadBitmap(url));
        }
    }

    /** GETs rows from index start of a request and appends them; the reply, or null on failure. */
    Response fetchPage(String request, int start, int count) {
        // The request must already hold a query, because paging is appended with &. For example,
        // Details.action?propId=7 with start 0 and count 1 becomes
        // Details.action?propId=7&start=0&count=1.
        Response r = ApiClient.getInstance().get(request + "&start=" + start + "&count=" + count);
        if (r != null) {
            for (Property p : r.getProperties()) {
                Listing l = of(p);
                // Each child points back to the list that loaded it.
                l.parentListing = this;
                listings.add(l);
            }
        }
        return r;
    }

    /** The child at that index, or null outside the loaded ones. */
    public Listing getListing(int index) { return index >= 0 && index < listings.size() ? listings.get(index) : null; }
    public int getCount() { return listings.size(); }
    /**
     * Here the total is the number of rows loaded; ListingResults overrides it with the server's
     * total.
     */
    public int getTotalCount() { return getCount(); }
    public List<Listing> getListings() { return listings; }

    /** The server id of the listing, building or place. */
    public String getListingId() { return prop.getPropId(); }
    public String getStreet() { return prop.getStreet(); }
    public String getCity() { return prop.getCity(); }
    public String getState() { return prop.getState(); }
    public String getZip() { return prop.getZip(); }
    /** The street, then city and state on a second line. */
    public String getDisplayName() { return getStreet() + "\n" + getCity() + ", " + getState(); }
    public double getLatitude() { return prop.getLat(); }
    public double getLongitude() { return prop.getLon(); }
    public DisplayAttributes getDisplayAttributes() { return prop.getDisplayAttributes(); }
    /**
     * Null when the property has no display attributes.
     */
    public String getPrice() { return getDisplayAttributes() != null ? getDisplayAttributes().getDisplayPrice() : null; }
    public Indicators getIndicators() { return prop.getIndicators(); }
    /** The first loaded child's indicators, for a row without its own. */
    public Indicators getFallbackIndicators() { return listings.isEmpty() ? null : listings.get(0).getIndicators(); }
    public DisplayBlocks getDisplayBlocks() { return prop.getDisplayBlocks(); }
    public String getDistance() { return prop.getDistance(); }
    /** The lister line, "label value"; null without one. */
    public String getListerName() {
        Courtesy c = prop.getCourtesy();
        return c != null ? c.getLabel() + " " + c.getValue() : null;
    }
    /** The courtesy/disclaimer paragraph; null without one. */
    public String getCourtesyText() { return disclaimer != null ? disclaimer.getText() : null; }
    /**
     * All three must hold: a disclaimer, its flag for showing in search results, and a logo.
     */
    public boolean hasBrokerLogo() { return disclaimer != null && disclaimer.isLogoInSearchResult() && disclaimer.getLogo() != null; }
    /** The broker logo, downloaded with the reply; null when missing. */
    public Bitmap getBrokerLogo() { return brokerLogo; }
    /** The photo URL; it holds a query, so size parameters are appended with "&". */
    public String getImageUrl() { return prop.getImage() != null ? prop.getImage().getImageURL() : null; }
    /** Changes when the photo changes, so it keys the image cache. */
    public String getImageId() { return prop.getImage() != null ? prop.getImage().getLastModifed() : null; }
    public Bitmap getThumbnail() { return thumbnail; }

    /** Downloads the photo at that size (height 0: by width only) and keeps it; null on failure. */
    public Bitmap loadThumbnail(int width, int height) {
        // With width 200 and height 0 the request ends in &width=200; with height 150 it ends in
        // &width=200&height=150.
        Bitmap b = ApiClient.getInstance().loadBitmap(getImageUrl() + "&width=" + width + (height > 0 ? "&height=" + height : ""));
        // A failed download keeps the earlier thumbnail rather than clearing it.
        if (b != null) thumbnail = b;
        return b;
    }

    /** The units of a building or listings of a place; 0 for a listing. */
    public int getUnitCount() { return prop.getUnits(); }
    public String getUnitNumber() { return prop.getUnit(); }
    public String getDescription() { return prop.getDescription(); }
    /** Street, city and state, then the description on the next line. */
    public String getBodyText() { return getStreet() + ", " + getCity() + ", " + getState() + "\n" + getDescription(); }
    /** The listing agent's theme; null for a building or place row. */
    public ThemeConfig getTheme() { return theme; }
    /** The listing agent's branding, with the lead brand. */
    public BrandingInfo getBrand() { return prop.getBrinfo(); }
    /** Whether this is a building or place row whose listings are not loaded yet. */
    public boolean needsDetails() { return !"L".equals(prop.getKind()) && listings.isEmpty(); }
    /** Loads the first page of the building's or place's listings as children. */
    public void loadDetails() { fetchPage("Details.action?place=" + getListingId(), 0, PAGE_SIZE); }
    /** Whether only a pro account may open it. */
    public boolean requiresLogin() { return prop.isRestricted(); }
    /**
     * Only ListingGroup answers true.
     */
    public boolean isGroup() { return false; }
}
