package com.lorranix.android.results;

import com.lorranix.android.model.Listing;

/** A view of search results (the list or the map) that opens a listing of them. */
public interface ResultsListener {
    /** Opens the listing at that index of the results. */
    void showDetails(int index, Listing listing);
}
