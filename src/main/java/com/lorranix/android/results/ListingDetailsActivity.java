/*
 * Shows one listing in full. The results cached under the chacheParam key go into a ListingAdapter
 * with their theme, or the default theme, and the adapter's row for the position extra is added to
 * the detailsRow container. onSave hands the same key and index to the save screen.
 */
package com.lorranix.android.results;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.lorranix.android.BaseActivity;
import com.lorranix.android.data.ApiClient;
import com.lorranix.android.model.ListingResults;
import com.lorranix.android.res.R;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.results.adapter.ListingAdapter;
import com.lorranix.android.util.AppUtils;
import com.lorranix.android.util.CacheManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Details of the listing at an index (extra position) of cached results (extra chacheParam),
 * bound as ListingAdapter's full row. Save opens the save screen on that listing.
 */
public class ListingDetailsActivity extends BaseActivity {
    private int index;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listing_details);
        ListingResults results = (ListingResults) CacheManager.getInstance().get(getIntent().getStringExtra("chacheParam"));
        // A missing extra shows the first listing.
        index = getIntent().getIntExtra("position", 0);
        ViewGroup row = (ViewGroup) findViewById(R.id.detailsRow);
        // Falls back to ApiClient's default theme when the results carry none.
        ListingAdapter adapter = new ListingAdapter(results, results.getTheme() != null ? results.getTheme() : ApiClient.getDefaultTheme(),
                this, AppResources.Layout.location_item_v2, Glide.with(this));
        // A null convertView makes the adapter build a new row, which is then placed in the
        // container.
        row.addView(adapter.getView(index, null, row));
    }

    /** The save button. */
    public void onSave(View v) {
        Map<String, Object> data = new HashMap<String, Object>();
        // The cache key is passed rather than the results, so the save screen reads the same
        // cached object.
        data.put("chacheParam", getIntent().getStringExtra("chacheParam"));
        data.put("listingIndex", index);
        AppUtils.openScreen(this, "EditSaveProperty", data, false);
    }
}
