/*
 * Keeps the paging state of a result list. Each loadPage asks fetchPage for pageSize rows from a
 * start index. It then records the server total, the last index loaded, the page number and page
 * count, and the reply's summary, image, theme and disclaimer. loadNextPage continues from
 * lastIndex, so pages must be loaded in order.
 */
package com.lorranix.android.model;

import com.lorranix.android.data.ThemeConfig;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a search, or of a building's or place's listings, appended page by page. Pages count
 * from zero; the current page is the one loaded last.
 */
public class ListingResults extends Listing {
    private String request;
    private int searchType;
    private int totalCount;
    /**
     * Starts at -1 before any load, so the first loadNextPage starts at index 0.
     */
    private int lastIndex = -1;
    private int currentPage;
    private int pageCount;
    private int pageSize = PAGE_SIZE;
    private boolean error;
    private String summary;
    private Image image;

    public ListingResults() {
    }

    /** A copy with the same rows and paging state. */
    public ListingResults(ListingResults other) {
        prop = other.prop;
        // The row objects are shared and only the list holding them is new, so appending to the
        // copy leaves the original's list alone; child is not copied.
        listings = new ArrayList<>(other.listings);
        theme = other.theme;
        disclaimer = other.disclaimer;
        brokerLogo = other.brokerLogo;
        parentListing = other.parentListing;
        request = other.request;
        searchType = other.searchType;
        totalCount = other.totalCount;
        lastIndex = other.lastIndex;
        currentPage = other.currentPage;
        pageCount = other.pageCount;
        pageSize = other.pageSize;
        error = other.error;
        summary = other.summary;
        image = other.image;
    }

    /** Runs a request ApiClient built for a search of that type, appending its rows from index start. */
    public void load(int searchType, String request, int start) {
        this.searchType = searchType;
        this.request = request;
        loadPage(start);
    }

    /** Appends the rows from index start; on failure only the error flag changes. */
    private boolean loadPage(int start) {
        Response r = fetchPage(request, start, pageSize);
        error = r == null;
        if (error) return false;
        totalCount = r.getTotal();
        // For example, start 10 with 10 rows gives lastIndex 19 and currentPage 10 / 10 = 1.
        lastIndex = start + r.getProperties().size() - 1;
        currentPage = start / pageSize;
        // Rounds up: a total of 23 with page size 10 gives (23 + 9) / 10 = 3 pages, and a total of
        // 0 gives 0.
        pageCount = (totalCount + pageSize - 1) / pageSize;
        summary = r.getSummary();
        image = r.getImage();
        // A reply without branding keeps the earlier theme.
        theme = r.getBrinfo() != null ? new ThemeConfig(r.getBrinfo()) : theme;
        setDisclaimer(r.getDisclaimer());
        return true;
    }

    /** Appends the next page; on failure the page is reverted and AppConfig holds the error. */
    public void loadNextPage() {
        // The counter moves forward first; on success loadPage sets it again from the start index,
        // so only a failure needs the revert.
        currentPage++;
        if (!loadPage(lastIndex + 1)) revertPage();
    }

    /** Steps back the page counter after a failed page load. */
    public void revertPage() { currentPage--; }

    /** The server index of the last row loaded; -1 before any. */
    public int getLastIndex() { return lastIndex; }
    public boolean hasError() { return error; }
    public boolean isEmpty() { return getCount() == 0; }
    /** Whether every row is loaded. */
    public boolean isComplete() { return getCount() >= totalCount; }
    public int getCurrentPage() { return currentPage; }
    public int getPageCount() { return pageCount; }
    public int getPageSize() { return pageSize; }

    /** The number of rows on the server. */
    @Override
    public int getTotalCount() { return totalCount; }

    public String getSummary() { return summary; }
    public int getSearchType() { return searchType; }
    /** The image of the result set, shown on group rows. */
    public Image getImage() { return image; }

    /** For a result set built by hand: total, page count, search type and page size. */
    public void setSearchParams(int totalCount, int pageCount, int searchType, int pageSize) {
        this.totalCount = totalCount;
        this.pageCount = pageCount;
        this.searchType = searchType;
        this.pageSize = pageSize;
    }

    public void setPage(int page) { currentPage = page; }
    /**
     * The list is copied, so later changes to the caller's list do not reach this set.
     */
    public void setListings(List<Listing> listings) { this.listings = new ArrayList<>(listings); }
    /** Makes a featured listing the set's lead: its theme becomes the set's theme. */
    public void setFeatured(FeaturedListing featured) { theme = featured.getTheme(); }
}
