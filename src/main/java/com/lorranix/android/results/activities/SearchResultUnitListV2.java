/*
 * Shows one page of listings at a time, with a footer that reports how many are loaded and offers
 * to load the next page. It reuses the parent's list setup but binds rows through
 * UnitsListingAdapter and a row layout of its own. The footer button calls nextPage, which runs a
 * SearchTask that loads the next page through the shared listingGroup. On success the task sets
 * pendingSelection and calls updateListAndSelection, which gives the adapter the new listings,
 * rebuilds the footer and scrolls to the first new row. On a search error the group reverts its
 * page.
 */
package com.lorranix.android.results.activities;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lorranix.android.AppLog;
import com.lorranix.android.data.ApiClient;
import com.lorranix.android.data.AppConfig;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.results.adapter.UnitsListingAdapter;
import com.lorranix.android.results.enhancedui.EnhancedResultListActivity;
import com.lorranix.android.search.SearchTask;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.AppUtils;

public class SearchResultUnitListV2 extends EnhancedResultListActivity {
    /**
     * Created once in initViews and kept across calls. updateListAndSelection casts it to
     * UnitsListingAdapter, so it must stay that type.
     */
    ListAdapter listAdapter = null;
    /**
     * Only caps the count printed on the footer button; the page itself is loaded by
     * listingGroup.loadNextPage.
     */
    protected int pageSize = 10;
    private View footerView;
    /**
     * Row to scroll to after a page arrives, set in nextPage's onFinished just before
     * updateListAndSelection reads it.
     */
    private int pendingSelection=0;
    private final int  locationItemLayout= AppResources.Layout.location_item_v2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppUtils.checkNetwork(this)) ;
    }

    /**
     * Order matters: the adapter gets the data first, then the footer counts are rebuilt, and only
     * then is the selection set, so the target row exists.
     */
    private void updateListAndSelection() {
        ((UnitsListingAdapter) listAdapter).setListings(listingGroup);
        updateFooter();
        resultList.setSelection(pendingSelection);
    }

    @Override
    protected void initViews() {
        setContentView(AppResources.Layout.advanced_ui_property_list);
        if (listingGroup == null) {
            showError(getString(AppResources.StringRes.proplist_error), true);
            return;
        }
        themeConfig = listingGroup != null ? listingGroup.getTheme() : null;
        if (themeConfig == null) themeConfig = ApiClient.getDefaultTheme();

        resultList = (ListView) findViewById(AppResources.Id.ResultList);
        glideManager = Glide.with(this);
        // The null check keeps the adapter from an earlier call instead of replacing it.
        if (listAdapter == null) {
            listAdapter = new UnitsListingAdapter(listingGroup, listingGroup.getTheme(), this,locationItemLayout,glideManager);
        }
        resultList.setAdapter(listAdapter);
        resultList.setOnItemClickListener(this);
        resultList.setVerticalScrollBarEnabled(false);
        resultList.setVerticalFadingEdgeEnabled(false);
        resultList.setCacheColorHint(Color.TRANSPARENT);
        resultList.setBackgroundColor(themeConfig != null ? themeConfig.getBackgroundColor() : Color.BLACK);

        applyHeaderImage();
        topBarCall = findViewById(AppResources.Id.TopBarCall);
        setupTopBar();
        updateFooter();

    }

    /**
     * The footer is removed before it is added, so the list holds one footer even though
     * createFooterView returns the same view object each time.
     */
    protected void updateFooter() {
        resultList.removeFooterView(footerView);
        footerView = createFooterView();
        resultList.addFooterView(footerView);
    }


    /**
     * Inflates the footer on the first call, then refreshes that same view on each later call.
     */
    public View createFooterView() {
        if (footerView == null) {
            footerView = View.inflate(this, AppResources.Layout.advanced_ui_search_list_footer, null);
        }
        footerView.setFocusable(false);
        footerView.setClickable(false);

        // The load button shows only while fewer listings are loaded than the total.
        if (listingGroup != null && listingGroup.getCount() < listingGroup.getTotalCount()) {
            Button btn = (Button) footerView.findViewById(AppResources.Id.nextPageButton);
            btn.setVisibility(View.VISIBLE);
            // For example, with 25 in total and 20 loaded, remainingCount is 5, so the button
            // offers 5 rather than pageSize 10.
            int remainingCount = listingGroup.getTotalCount() - listingGroup.getCount();
            btn.setText(getString(AppResources.StringRes.load_str) + " " +
                    (remainingCount > pageSize ? pageSize : remainingCount) +
                    " " + getString(AppResources.StringRes.more_str));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextPage();
                }
            });
        } else {
            Button btn = (Button) footerView.findViewById(AppResources.Id.nextPageButton);
            btn.setVisibility(View.GONE);
        }

        if (listingGroup != null) {
            TextView courtesy = (TextView) footerView.findViewById(AppResources.Id.courtesyText);
            ImageView logo = (ImageView) footerView.findViewById(AppResources.Id.disclimerLogo);
            // Courtesy text and broker logo are taken from the first listing in the group.
            String text = listingGroup.getListing(0).getCourtesyText();
            Bitmap image = listingGroup.getListing(0).getBrokerLogo();
            logo.setImageBitmap(image);


            // For example, 20 loaded of 25 reads as viewing 20 of 25.
            TextView countText = (TextView) footerView.findViewById(AppResources.Id.countText);
            countText.setText(getString(AppResources.StringRes.viewing_str) + " " + (listingGroup.getCount()) + " " +
                    getString(AppResources.StringRes.of_str) + " " + listingGroup.getTotalCount());
            if (text != null) {
                AppUtils.setLinkedText(courtesy, text, this);
            }
        }
        return footerView;
    }

    protected void nextPage() {
        Analytics.trackEvent("01-Search Results List View", "Selected", "More Results");
        AppLog.log("Next Page");
        // loadNextPage runs in runInBackground, and the outcome is handled in onFinished.
        // onSearchError calls revertPage, so the group's page state matches what was actually
        // loaded.
        SearchTask paging = new SearchTask(this, 1, getString(AppResources.StringRes.loading_more_listings)) {
            @Override
            protected void runInBackground() {
                listingGroup.loadNextPage();
            }

            @Override
            protected void onFinished() {
                // An empty error message means the page loaded. Any other text is passed to
                // showMessage instead of refreshing the list.
                if (AppConfig.getErrorMessage().length() < 1) {
                    // The selection moves to the first row of the page that arrived. For example,
                    // going from 10 to 20 rows (page 1, page size 10) selects position 10.
                    pendingSelection = listingGroup.getCurrentPage() * listingGroup.getPageSize();
                    updateListAndSelection();
                } else {
                    AppUtils.showMessage(AppConfig.getErrorMessage(), SearchResultUnitListV2.this, false) ;
                }
            }

            @Override
            protected void onSearchError() {
                listingGroup.revertPage();
            }
        };
        paging.setShowProgress(false);
        paging.start();
    }

}
