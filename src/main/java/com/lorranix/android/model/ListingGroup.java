/*
 * Turns a building or place row into a result set of that place's listings that loads page by
 * page.
 */
package com.lorranix.android.model;

/** The listings of a building (its units) or of a place, loaded page by page. */
public class ListingGroup extends ListingResults {
    /** The request that lists the group's listings. */
    public String searchContext;

    /** The group of a building or place row; it keeps the row's data and result set. */
    public ListingGroup(Listing location) {
        prop = location.prop;
        theme = location.theme;
        parentListing = location.parentListing;
        // This is the same request Listing.loadDetails uses; fetchPage adds the paging parameters.
        searchContext = "Details.action?place=" + location.getListingId();
    }

    /** Loads the first page of the group. */
    @Override
    public void loadDetails() { load(0, searchContext, 0); }

    @Override
    public boolean isGroup() { return true; }
}
