/*
 * A listing row that is either built from a search reply, and so already complete, or created
 * empty and filled later by fetching its property id as a one-row page.
 */
package com.lorranix.android.model;

import com.lorranix.android.xml.Property;

/** A single listing with its full details: a search row, or one fetched by its property id. */
public class FeaturedListing extends Listing {
    /**
     * True once the details are present; needsDetails reports the opposite.
     */
    private boolean loaded;
    private String propertyId;

    /** With loaded false: an empty listing; set its property id, then loadDetails fetches it. */
    public FeaturedListing(boolean loaded) {
        // prop stays null here until setLeadListing gives this listing data.
        this.loaded = loaded;
    }

    FeaturedListing(Property prop) {
        super(prop);
        loaded = true;
        propertyId = prop.getPropId();
    }

    public String getPropertyId() { return propertyId; }
    public void setPropertyId(String propertyId) { this.propertyId = propertyId; }
    public String getApplicationType() { return prop.getApplicationType(); }
    /** The address on one line, for a calendar event. */
    public String getLocation() { return getStreet() + ", " + getCity() + ", " + getState() + " " + getZip(); }

    @Override
    public boolean needsDetails() { return !loaded; }

    /** Fetches the listing of the property id as the only child. */
    @Override
    public void loadDetails() { loaded = fetchPage("Details.action?propId=" + propertyId, 0, 1) != null; }

    /** Takes the data and theme of the fetched listing; null leaves it empty. */
    public void setLeadListing(Listing lead) {
        if (lead != null) {
            // The fetched row's Property replaces this one's, while propertyId keeps whatever was
            // set before.
            prop = lead.prop;
            theme = lead.theme;
        }
    }
}
