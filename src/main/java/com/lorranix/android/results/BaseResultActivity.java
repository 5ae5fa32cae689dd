/*
 * Drives a list screen over one ListingGroup. The group comes from the cache, or is built from a
 * cached Listing and loaded in a SearchTask, and subclasses then build their views from it. A
 * PageLoader appends further pages and refreshes the list adapter. listingGroup, themeConfig,
 * resultList and topBarCall are shared with subclasses, which must set the last three before
 * setupTopBar or a PageLoader runs.
 */
package com.lorranix.android.results;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.lorranix.android.BaseActivity;
import com.lorranix.android.data.AppConfig;
import com.lorranix.android.data.ThemeConfig;
import com.lorranix.android.model.Listing;
import com.lorranix.android.model.ListingGroup;
import com.lorranix.android.res.R;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.search.SearchTask;
import com.lorranix.android.util.AppUtils;
import com.lorranix.android.util.CacheManager;

/**
 * Base of a location's property or unit list ("AdvancedUIPropertyList"). onCreate reads the cached
 * listing (extra chacheParam); a listing that is not yet a group has its group's listings loaded
 * from the server first. Then initViews builds the list. Rows open through onItemClick; the top
 * bar call and the options menu's Save Search act on the group.
 */
public abstract class BaseResultActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Used both as the item id and as its place in the menu.
     */
    protected static final int MENU_SAVE_SEARCH = 1;

    protected ListingGroup listingGroup;
    protected ThemeConfig themeConfig;
    protected ListView resultList;
    /** The call button of the top bar; the subclass finds it before setupTopBar. */
    protected View topBarCall;
    /** Pages asked for beyond the first. */
    protected int loadCount;

    /** Builds the list from listingGroup. */
    protected abstract void initViews();

    /** Opens the row at that index. */
    protected abstract void showDetails(int index);

    /** Lets the subclass adjust the screen; its initViews calls it before setupTopBar. */
    protected abstract void setupActivity(Activity a);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Object cached = CacheManager.getInstance().get(getIntent().getStringExtra("chacheParam"));
        // A missing entry still reaches initViews with a null group, so subclasses must handle
        // that case.
        if (cached == null || cached instanceof ListingGroup) {
            listingGroup = (ListingGroup) cached;
            initViews();
            return;
        }
        new SearchTask(this, 1, getString(AppResources.StringRes.fetch_info)) {
            // The group is built when the task is created, on the UI thread; only the network load
            // runs in the background.
            final ListingGroup group = new ListingGroup((Listing) cached);

            @Override
            protected void runInBackground() {
                group.loadDetails();
            }

            @Override
            protected void onFinished() {
                // A failed first page leaves listingGroup null, the same case as a missing cache
                // entry.
                listingGroup = group.hasError() ? null : group;
                initViews();
            }
        }.start();
    }

    /** Makes the top bar's call button dial the group's agent or brand. */
    protected void setupTopBar() {
        // themeConfig is read when the button is tapped, so it must be set by then.
        topBarCall.setOnClickListener(v -> AppUtils.callAgent(themeConfig.getPhone(), listingGroup, this, themeConfig, "SR"));
    }

    /** Shows the message; close finishes the screen when the message is dismissed. */
    protected void showError(String message, boolean close) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null);
        if (close) {
            // The dismiss listener fires however the dialog closes, including through the OK
            // button and Back.
            dialog.setOnDismissListener(d -> finish());
        }
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_SAVE_SEARCH, MENU_SAVE_SEARCH, R.string.save_search_str);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SAVE_SEARCH) {
            onSave();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Save Search: opens the screen that names and saves the current search. */
    protected void onSave() {
        // Opens the screen named EditSaveSearch, which SaveSearchActivity's comment gives as its
        // own, with a null third argument. That screen edits an existing search only when its
        // chacheParam extra names one.
        AppUtils.openScreen(this, "EditSaveSearch", null, false);
    }

    /** Loads the group's next page, then shows it; a failed page is reverted and its error shown. */
    protected class PageLoader extends SearchTask {
        public PageLoader(Activity host) {
            super(host, 1, host.getString(AppResources.StringRes.loading_more_listings));
        }

        @Override
        protected void runInBackground() {
            // Continues from the group's last loaded index; on failure loadNextPage itself reverts
            // the page counter.
            listingGroup.loadNextPage();
        }

        @Override
        protected void onFinished() {
            // Success is judged from the shared error message, not from the group's hasError.
            if (AppConfig.getErrorMessage().length() < 1) {
                Adapter adapter = resultList.getAdapter();
                // A ListView with header or footer views wraps its adapter, so the inner
                // BaseAdapter is the one that must be notified.
                if (adapter instanceof HeaderViewListAdapter) {
                    adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
                }
                ((BaseAdapter) adapter).notifyDataSetChanged();
            } else {
                showError(AppConfig.getErrorMessage(), false);
            }
        }
    }
}
