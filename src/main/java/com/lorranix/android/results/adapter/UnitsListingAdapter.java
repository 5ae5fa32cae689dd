/*
 * Lists the units of a single ListingGroup. Each row is bound like a normal listing, then its
 * street line is rewritten as the units string, the unit number and the street. setListings swaps
 * in a new group and refreshes the list.
 */
package com.lorranix.android.results.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.lorranix.android.data.ThemeConfig;
import com.lorranix.android.model.Listing;
import com.lorranix.android.model.ListingGroup;
import com.lorranix.android.resources.AppResources.Id;
import com.lorranix.android.resources.AppResources.StringRes;

public class UnitsListingAdapter extends ListingAdapter
{
    public UnitsListingAdapter(ListingGroup listings, ThemeConfig theme, final Activity activity, int layoutId, RequestManager requestManager)
    {
        super(listings, theme, activity, layoutId, requestManager);
    }

    @Override
    protected void bindListing(int position, View view)
    {
        // Full binding runs first, and only the street text is replaced; for example, unit "4B" on
        // "Main St" gives the units string followed by " 4B, Main St".
        super.bindListing(position, view);
        TextView streetText = (TextView) view.findViewById(Id.street);
        final Listing listing = results.getListing(position);
        if (listing == null)
        {
            return;
        }
        String streetStr = listing.getStreet();
        int saVisibility = streetStr != null ? View.VISIBLE : View.GONE;
        if (streetStr != null)
        {

            String unitStr = listing.getUnitNumber();
            streetText.setText(activity.getString(StringRes.units_str) + " " + unitStr + ", " + streetStr);
        }
        streetText.setVisibility(saVisibility);

    }

    public void setListings(ListingGroup listings)
    {
        this.results = listings;
        // notifyDataSetChanged makes the list rebind its rows from the new group.
        notifyDataSetChanged();
    }
}
