/*
 * Shared base of the results list and map screens. onCreate either takes results cached under the
 * chacheParam key or, when no key is given, runs a search in a SearchTask. Both paths end in
 * showResults, which calls the subclass's initViews the first time and refreshResults when later
 * results replace rows already shown. searchResults and selectedIndex are the state that
 * subclasses, the options menu, the navigation button and the sort dialog all read. Picking a sort
 * order stores it in the shared ApiClient criteria and reruns the search, which returns through
 * showResults.
 */
package com.lorranix.android.results;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.lorranix.android.BaseActivity;
import com.lorranix.android.BaseActivity2;
import com.lorranix.android.data.ApiClient;
import com.lorranix.android.data.AppConfig;
import com.lorranix.android.data.ThemeConfig;
import com.lorranix.android.model.Listing;
import com.lorranix.android.model.ListingResults;
import com.lorranix.android.res.R;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.search.SearchTask;
import com.lorranix.android.util.AppUtils;
import com.lorranix.android.util.CacheManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the search results views ("CombinedResultScreen": the list and the map). onCreate reads
 * the cached results (extra chacheParam) and the selected position, or runs the search of the
 * extra searchtype (7: the saved search named on the API client) when none are cached, then
 * calls initViews. The navigation button and the options menu act on the selected listing.
 */
public abstract class BaseResultsActivity extends BaseActivity implements View.OnClickListener, ResultsListener {
    /**
     * Also serves as the menu item's id and order in onCreateOptionsMenu, so handleMenuItem can
     * match the item id against it directly.
     */
    protected static final int ACTION_CONTACT = 1;
    protected static final int ACTION_DETAILS = 2;

    /** 0 for the list, 2 for the map, as the defaultView extra. */
    protected int viewType;
    protected String screenName;
    /**
     * Null until showResults first runs; a later search only replaces it when it brings rows.
     */
    protected ListingResults searchResults;
    /** The selected listing's index, -1 for none. */
    protected int selectedIndex = -1;
    protected ThemeConfig themeConfig;
    /**
     * Glide manager tied to this activity, so image loads follow its lifecycle.
     */
    protected RequestManager requestManager;
    /**
     * Taken from the current results; 0 when they are null.
     */
    protected int pageSize;
    /**
     * Shared singleton, so criteria set on it (such as sort) stay in place for later searches from
     * any screen.
     */
    protected ApiClient searchEngine;
    protected ApiClient.SearchListener searchListener;

    /** Builds the views from searchResults. */
    protected abstract void initViews();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The key must match the one openResults passes: "searchresults".
        String key = intent.getStringExtra("chacheParam");
        selectedIndex = intent.getIntExtra("position", -1);
        searchEngine = ApiClient.getInstance();
        // Built before any search, because both search paths and subclasses use it.
        searchListener = new BaseActivity2.LocationHelper(this);
        // Created before showResults so it is ready when initViews runs.
        requestManager = Glide.with(this);
        if (key != null) {
            showResults((ListingResults) CacheManager.getInstance().get(key));
            // The cached path never searches, so the searchtype extra is ignored whenever a key is
            // present.
            return;
        }
        // When the extra is absent, the default type 7 is searched.
        search(intent.getIntExtra("searchtype", 7));
    }

    /** Runs the search of that type from its first page, then shows its results. */
    private void search(final int type) {
        // Type 1 shows a progress dialog; cancelling it skips onFinished, so showResults never
        // runs for that search.
        new SearchTask(this, 1, getString(R.string.searching_str)) {
            // A new container for each task: the worker thread fills it, and onFinished reads it
            // on the UI thread after the fill ends.
            final ListingResults results = new ListingResults();

            @Override
            protected void runInBackground() {
                // Page 0 is the first page, so a rerun after a sort change starts the rows over.
                searchEngine.search(type, 0, results, searchListener);
            }

            @Override
            protected void onFinished() {
                // If the search threw, onSearchError (empty by default) runs instead and the
                // screen keeps what it showed.
                showResults(results);
            }
        }.start();
    }

    /** Builds the views on the first results; later ones replace shown rows from the first row, unless they failed or are empty. */
    private void showResults(ListingResults results) {
        boolean shown = searchResults != null && !searchResults.isEmpty();
        // Only a rerun is checked here: a failed or empty rerun shows the message and keeps the
        // current rows. A first load that is empty still reaches initViews, which can call
        // handleNoResults.
        if (shown && showNoResults(this, results)) {
            return;
        }
        searchResults = results;
        pageSize = results != null ? results.getPageSize() : 0;
        if (shown) {
            // The old index pointed into the replaced rows, so selection moves to the first new
            // row.
            selectedIndex = 0;
            refreshResults();
        } else {
            initViews();
        }
    }

    /** Shows searchResults again after they were replaced; the list rebinds its rows (the map has no sort button). */
    protected void refreshResults() {
    }

    /** Colours the header bar with the results' theme; the subclass sets its action icon. */
    protected void initHeader() {
        // Not every layout has the header bar, hence the null check.
        View header = findViewById(AppResources.Id.HeaderBar);
        ThemeConfig theme = searchResults != null ? searchResults.getTheme() : null;
        if (header != null && theme != null) {
            header.setBackgroundColor(theme.getHeaderColor());
        }
    }

    /** Shows the no-results message when there are no results, and then returns true. */
    protected boolean handleNoResults() {
        // With zero rows, or with results that carry an error, the message is shown and true is
        // returned.
        return showNoResults(this, searchResults);
    }

    /** Whether the map keeps its markers rather than adding the results' markers; never here. */
    protected boolean hasSelectedMarkerCheck() {
        return false;
    }

    /** Opens the criteria screen to refine the search. */
    protected void refineSearch() {
        // No data is passed and this screen is not finished, so Back returns to these results.
        AppUtils.openScreen(this, "AdvancedSearch", null, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Group 0; only the contact item is added here.
        menu.add(0, ACTION_CONTACT, ACTION_CONTACT, R.string.contact_agent_str);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids the base does not handle go to the platform's default handling.
        return handleMenuItem(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    /** Runs an options menu item; true when it was one of the base's. */
    protected boolean handleMenuItem(int id) {
        if (id == ACTION_CONTACT) {
            handleAction(ACTION_CONTACT);
            return true;
        }
        return false;
    }

    /** Acts on the selected listing: ACTION_CONTACT or ACTION_DETAILS. */
    public void handleAction(int action) {
        if (action == ACTION_CONTACT) {
            // The index is passed as it is, including -1; onContactAgent falls back to the brand
            // theme when getListing returns null.
            onContactAgent(selectedIndex);
        } else {
            showSelectedDetails();
        }
    }

    /** The navigation button acts on the selected listing; the sort button orders the search anew. */
    @Override
    public void onClick(View v) {
        if (v.getId() == AppResources.Id.navigationButton) {
            handleAction(ACTION_DETAILS);
        } else if (v.getId() == AppResources.Id.sortButton) {
            // Until an order is chosen the server lists the nearest first (2).
            String sort = searchEngine.getCriteria("sort");
            new AlertDialog.Builder(this).setSingleChoiceItems(AppResources.ArrayRes.sortOrderLabels,
                    sort != null ? Integer.parseInt(sort) : 2, (dialog, which) -> {
                dialog.dismiss();
                searchEngine.setCriteria("sort", String.valueOf(which));
                // Reruns with the current results' type. Because rows are shown, a non-empty reply
                // goes to refreshResults with selectedIndex reset to 0.
                search(searchResults.getSearchType());
            }).show();
        }
    }

    protected void showSelectedDetails() {
        // showDetails is the ResultsListener method, implemented by the list or map subclass.
        Listing listing = searchResults.getListing(selectedIndex);
        if (listing != null) {
            showDetails(selectedIndex, listing);
        } else {
            AppUtils.showMessage(getString(AppResources.StringRes.select_property_first), this, false);
        }
    }

    /** Contact options for the listing at that index (its agent's theme), or for the brand. */
    protected void onContactAgent(int selectedIndex) {
        Listing listing = searchResults.getListing(selectedIndex);
        ThemeConfig theme = listing != null ? listing.getTheme() : null;
        // The listing's own theme is preferred, then ApiClient's default theme; a null listing
        // still opens the form.
        AppUtils.openContactForm(this, theme != null ? theme : ApiClient.getDefaultTheme(), listing, null, "SR");
    }

    /** Shows the last error, or no_results_error, when results are missing, failed or empty; true then. */
    public static boolean showNoResults(Activity a, ListingResults results) {
        // All three cases fail this test: null results, results with an error, and results with
        // zero rows.
        if (results != null && !results.hasError() && !results.isEmpty()) {
            return false;
        }
        String error = AppConfig.getErrorMessage();
        // An empty stored error falls back to the no_results_error string.
        AppUtils.showMessage(error.length() > 0 ? error : a.getString(AppResources.StringRes.no_results_error), a, false);
        return true;
    }

    /** Opens the results list on the results of a search, or tells that there are none. */
    public static void openResults(Activity a, ListingResults results) {
        if (showNoResults(a, results)) {
            return;
        }
        // Fixed key, so each call replaces the previously cached results; the opened screen reads
        // them back through the chacheParam extra.
        CacheManager.getInstance().put("searchresults", results);
        Map<String, Object> data = new HashMap<String, Object>();
        // 0 selects the list in createScreenIntent; 2 would select the map.
        data.put("defaultView", 0);
        data.put("searchtype", results.getSearchType());
        data.put("chacheParam", "searchresults");
        AppUtils.openScreen(a, "CombinedResultScreen", data, false);
    }
}
