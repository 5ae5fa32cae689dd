/*
 * Base activity for a listing results screen. initViews builds a ListView bound to ListingAdapter
 * over the shared listingGroup, then applies theme colors and the header image. Row clicks either
 * open details or load the next page. Saving a search is sent to a login screen on a non-default
 * endpoint that needs authorization. When a row has no thumbnail, the adapter pushes that row's
 * position onto prefetchPositions. A single background thread pops these positions, loads the
 * thumbnails and posts notifyDataSetChanged to the UI thread, so the rows rebind. The UI thread
 * and that worker share prefetchPositions and prefetchThread, and the adapter's monitor guards
 * starting and clearing the thread.
 */
package com.lorranix.android.results.enhancedui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lorranix.android.AppLog;
import com.lorranix.android.data.ApiClient;
import com.lorranix.android.data.AppConfig;
import com.lorranix.android.data.ThemeConfig;
import com.lorranix.android.model.Listing;
import com.lorranix.android.model.ListingGroup;
import com.lorranix.android.model.ListingResults;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.results.BaseResultActivity;
import com.lorranix.android.results.adapter.PropertyResultsAdapter;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.AppUtils;
import com.lorranix.android.widget.CustomTextView;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.ListingId;

import java.util.Collection;
import java.util.Stack;

public class EnhancedResultListActivity extends BaseResultActivity {
    /**
     * The running thumbnail worker, or null when none is running. It is assigned in
     * startPrefetchThread and cleared by the worker itself while holding the adapter's lock.
     */
    protected Thread prefetchThread = null;
    /**
     * Positions waiting for thumbnails. The UI thread pushes them while binding rows, and the
     * worker pops them. A row bound twice before its thumbnail loads is pushed twice.
     */
    public Stack<Integer> prefetchPositions = new Stack<Integer>();
    /**
     * Assigned in initViews before applyHeaderImage, which needs it to load the header image.
     */
    protected RequestManager glideManager;

    /**
     * Follows child links to the last Listing in the chain: for a chain A to B to C it returns C,
     * and for null it returns null.
     */
    private Listing findLeafListing(Listing list) {
        if (list != null) {
            Listing child = list.child;
            if (child == null) return list;
            return findLeafListing(child);
        }
        return null;
    }

    /**
     * Empty hook that initViews calls before setupTopBar.
     */
    @Override
    protected void setupActivity(Activity a) {

    }

    @Override
    protected void initViews() {
        setContentView(AppResources.Layout.advanced_ui_property_list);
        // Returning here leaves resultList unset and no adapter attached.
        if (listingGroup == null) {
            showError(getString(AppResources.StringRes.proplist_error), true);
            return;
        }
        // Falls back to the default theme, so the background color below has a source even when
        // the group has no theme.
        themeConfig = listingGroup != null ? listingGroup.getTheme() : null;
        if (themeConfig == null) themeConfig = ApiClient.getDefaultTheme();

        resultList = (ListView) findViewById(AppResources.Id.ResultList);
        resultList.setAdapter(new ListingAdapter(listingGroup, themeConfig));
        resultList.setOnItemClickListener(this);
        resultList.setVerticalScrollBarEnabled(false);
        resultList.setVerticalFadingEdgeEnabled(false);
        resultList.setCacheColorHint(Color.TRANSPARENT);
        resultList.setBackgroundColor(themeConfig != null ? themeConfig.getBackgroundColor() : Color.BLACK);

        // Must come before applyHeaderImage, which loads the header image through glideManager.
        glideManager = Glide.with(this);
        applyHeaderImage();

        topBarCall = findViewById(AppResources.Id.TopBarCall);
        setupActivity(this);
        setupTopBar();

    }

    /**
     * Does nothing without a header view or a group theme. The image is requested only for a
     * non-empty URL, showing a placeholder while it loads and caching the fetched source data on
     * disk.
     */
    protected void applyHeaderImage() {
        ViewGroup header = (ViewGroup) findViewById(AppResources.Id.HeaderBar);
        if (header != null) {
            ThemeConfig groupTheme = listingGroup != null ? listingGroup.getTheme() : null;
            if (groupTheme != null) {
                header.setBackgroundColor(groupTheme.getHeaderColor());

                String path = groupTheme.getHeaderImageUrl();
                ImageView headerImage = (ImageView) header.findViewById(AppResources.Id.headerimage);
                if (path != null && path.length() > 0) {
                    glideManager.load(path).diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(AppResources.Drawables.login_header).into(headerImage);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // Removes two items by id from the menu the superclass built, and keeps the superclass's
        // return value.
        menu.removeItem(6);
        menu.removeItem(2);

        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        // When more rows exist beyond the loaded ones, one extra row at index loadedCount acts as
        // "More Results". For example, with 25 total and 10 loaded, moreRow is 10, rows 0-9 open
        // details, row 10 loads a page, and higher positions are ignored. With 10 or fewer total,
        // or everything loaded, moreRow stays -1 and no row matches it.
        int moreRow = -1;
        int rowCount = listingGroup.getCount();
        int totalSize = listingGroup.getTotalCount();
        if (totalSize > 10 && rowCount < totalSize) {
            moreRow = rowCount;
            rowCount++;
        }

        if (position < rowCount) {
            if (position == moreRow) {
                // click on More Results button, load next page
                loadCount++;
                // Loading the next page is handed to PageLoader after loadCount is incremented.
                new PageLoader(this).start();
            } else {
                showDetails(position);
            }
        }
    }


    @Override
    protected void onSave() {
        //Check if save search allowed based on endpoint credentials
        AppLog.log("Save Search");

        // A search is saved directly on the default endpoint, or when no authorization is needed
        // for the register id. Otherwise the ProAuthenticate screen opens instead.
        String registerId = ApiClient.getCredentials().getRegisterId();
        boolean authRequired = AppUtils.isAuthRequired(registerId);
        if (!AppConfig.currentEndpoint.equalsIgnoreCase(AppConfig.defaultEndpoint) && authRequired) {
            Analytics.trackEvent("01- Login to User Account", "Where Used", "Save- Search Results");
            AppUtils.openScreen(this, "ProAuthenticate", null, false);
        } else {
            super.onSave();
        }

    }

    @Override
    protected void showDetails(int index) {
        AppLog.log("Selected Listing Index " + index);
        // Passes the last listing in the group's child chain, cast to ListingResults, along with
        // the clicked row index.
        AppUtils.openDetails(this, (ListingResults) findLeafListing(listingGroup), listingGroup.searchContext, index);
    }

    /**
     * Binds each row from listingGroup and fetches missing thumbnails in the background, using the
     * activity's theme and prefetch state.
     */
    protected class ListingAdapter extends PropertyResultsAdapter {

        public ListingAdapter(ListingGroup list, ThemeConfig theme) {
            super(list, theme);
        }


        @Override
        protected View bindResultView(final int position, View convertView, Context context) {
            View itemLayout = convertView;
            // A recycled view is reused only when it contains locationListLayout. Any other view
            // is replaced by a fresh row, so fields are never bound into an unrelated layout.
            if (itemLayout == null || itemLayout.findViewById(AppResources.Id.locationListLayout) == null) {
                itemLayout = View.inflate(EnhancedResultListActivity.this, AppResources.Layout.location_item, null);
            }
            bindListingFields(position, itemLayout);
            return itemLayout;
        }

        /**
         * Background thread that downloads the queued thumbnails.
         */
        protected void startPrefetchThread() {
            // The adapter is captured so the worker can lock it and notify it from inside the
            // anonymous thread.
            final ListingAdapter adapter = this;
            prefetchThread = new Thread() {
                @Override
                public void run() {
                    // The thumbnail is requested at twice the configured size; for example, a size
                    // of 100 loads 200 by 200.
                    int thumbWidth = AppUtils.getThumbnailSize();
                    // Stack order is LIFO, so the newest queued position is loaded first. The
                    // thread exits once the stack is empty or it is interrupted; a position queued
                    // while it was exiting gets a new thread.
                    while (prefetchPositions.size() > 0 && !isInterrupted()) {
                        int idx = prefetchPositions.pop();
                        Listing result = listingGroup.getListing(idx);
                        Bitmap image = result.loadThumbnail(thumbWidth * 2, thumbWidth * 2);
                        // Rows are refreshed only when an image was returned and the thread was
                        // not interrupted. notifyDataSetChanged must run on the UI thread, where
                        // rows rebind through bindListingFields.
                        if (image != null && !isInterrupted()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                    // queuePrefetch is synchronized on this same adapter, so it never sees a
                    // half-finished exit. Either it finds the thread alive and only pushes, and
                    // this block then sees the non-empty stack and starts a new thread, or it
                    // finds null and starts one itself.
                    synchronized (adapter) {
                        prefetchThread = null;
                        if (prefetchPositions.size() > 0 && !isInterrupted()) startPrefetchThread();
                    }
                }
            };
            prefetchThread.start();
        }

        /**
         * Queues a position for thumbnail loading and starts the
         * download thread if it is not running.
         */
        protected synchronized void queuePrefetch(int position) {
            // The position is pushed in both branches; a thread is started only when none is
            // alive.
            if (prefetchThread == null || !prefetchThread.isAlive()) {
                prefetchPositions.push(position);
                startPrefetchThread();
            } else {
                prefetchPositions.push(position);
            }
        }

        protected void bindListingFields(int position, View itemLayout) {

            // A new pressed-state background is built on every bind, and the theme's header color
            // marks the pressed row.
            StateListDrawable sld = new StateListDrawable();
            sld.addState(new int[]{-android.R.attr.state_pressed}, new ColorDrawable(0xeeeeee));
            sld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(themeConfig.getHeaderColor()));
            itemLayout.findViewById(AppResources.Id.itemLayout).setBackgroundDrawable(sld);

            ImageView image = (ImageView) itemLayout.findViewById(AppResources.Id.ResultThumbnail);

            View progressLayout = itemLayout.findViewById(AppResources.Id.progressBarLayout);
            TextView price = (TextView) itemLayout.findViewById(AppResources.Id.price);
            CustomTextView priceReduced = (CustomTextView) itemLayout.findViewById(AppResources.Id.priceReduced);
            TextView street = (TextView) itemLayout.findViewById(AppResources.Id.street);
            TextView cityState = (TextView) itemLayout.findViewById(AppResources.Id.cityState);
            TextView listingId = (TextView) itemLayout.findViewById(AppResources.Id.listingId);
            TextView beds = (TextView) itemLayout.findViewById(AppResources.Id.beds);
            TextView baths = (TextView) itemLayout.findViewById(AppResources.Id.baths);
            TextView sqft = (TextView) itemLayout.findViewById(AppResources.Id.sqft);
            TextView acreage = (TextView) itemLayout.findViewById(AppResources.Id.acerage);
            TextView lister = (TextView) itemLayout.findViewById(AppResources.Id.ResultLister);
            ImageView brLogo = (ImageView) itemLayout.findViewById(AppResources.Id.ResultBRLogo);
            TextView distance = (TextView) itemLayout.findViewById(AppResources.Id.ResultDistance);
            TextView status = (TextView) itemLayout.findViewById(AppResources.Id.status);
            TextView multiListing = (TextView) itemLayout.findViewById(AppResources.Id.multiListing);

            Listing result = listingGroup.getListing(position);

            //set colors
            int color = themeConfig.getTextColor();
            price.setTextColor(color);
            priceReduced.setTextColor(color);
            street.setTextColor(color);
            cityState.setTextColor(color);
            listingId.setTextColor(color);
            beds.setTextColor(color);
            baths.setTextColor(color);
            sqft.setTextColor(color);
            acreage.setTextColor(color);
            lister.setTextColor(color);
            distance.setTextColor(color);
            status.setTextColor(color);
            multiListing.setTextColor(color);

            // The units line shows only for a non-empty unit number.
            String units = result != null ? result.getUnitNumber() : null;
            if (units != null && units.length() > 0) {
                multiListing.setText(getString(AppResources.StringRes.units_str) + " " + units);
            }
            multiListing.setVisibility((units != null && units.length() > 0) ? View.VISIBLE : View.GONE);

            Indicators indicators = result.getIndicators();
            Collection<Indicator> indicatorList = indicators!=null?indicators.getIndicators():null;
            View nlLayout = itemLayout.findViewById(AppResources.Id.newListing);
            TextView openHouseMsg = (TextView) itemLayout.findViewById(AppResources.Id.openhouseMessage);
            // All indicator views are hidden first because a recycled row keeps the state of the
            // listing it showed before. Only the indicators this listing has are turned back on.
            itemLayout.findViewById(AppResources.Id.openHouselayout).setVisibility(View.GONE);
            nlLayout.setVisibility(View.GONE);
            priceReduced.setVisibility(View.GONE);
            if (indicatorList != null && indicatorList.size() > 0) {
                for (Indicator ind : indicatorList) {
                    // Types are compared ignoring case. PR shows the previous price struck
                    // through, NL shows the new-listing badge, and OH shows the first schedule's
                    // display text.
                    if ("PR".equalsIgnoreCase(ind.getType())) {
                        priceReduced.setVisibility(View.VISIBLE);
                        priceReduced.strikeThrough = true;
                        priceReduced.setText(AppUtils.formatPrice(ind.getPchange().getPreviousPrice()));
                        priceReduced.invalidate();
                    } else if ("NL".equalsIgnoreCase(ind.getType())) {
                        nlLayout.setVisibility(View.VISIBLE);
                    } else if ("OH".equalsIgnoreCase(ind.getType())) {
                        itemLayout.findViewById(AppResources.Id.openHouselayout).setVisibility(View.VISIBLE);
                        openHouseMsg.setText(ind.getSchedules().get(0).getDisplay());
                    }
                }

            }

            // With no thumbnail yet, the row shows the placeholder and progress view and queues
            // this position. After the worker loads the image, the rebind takes the else branch
            // and hides the progress view.
            if (result.getThumbnail() == null) {
                image.setImageBitmap(AppUtils.placeholderBitmap);
                if (progressLayout != null) {
                    progressLayout.setVisibility(View.VISIBLE);
                }

                queuePrefetch(position);
            } else {
                image.setImageBitmap(result.getThumbnail());
                if (progressLayout != null) {
                    progressLayout.setVisibility(View.GONE);
                }

            }

            street.setText(result.getStreet() + ", ");
            cityState.setText(result.getCity() + ", " + result.getState());

            // When display attributes are missing, every field read from them is null, and the
            // price shows as empty text.
            DisplayAttributes displayAttributes = result != null ? result.getDisplayAttributes() : null;
            String priceText = displayAttributes != null ? displayAttributes.getDisplayPrice() : null;
            price.setText(priceText == null ? "" : priceText);

            ListingId uniqueId = displayAttributes != null ? displayAttributes.getListingid() : null;
            String bedsText = displayAttributes != null ? displayAttributes.getBeds() : null;
            String bathsText = displayAttributes != null ? displayAttributes.getBaths() : null;
            String sqftText = displayAttributes != null ? displayAttributes.getSqft() : null;
            String address = result != null ? result.getDescription() : null;
            String listingStatus = displayAttributes != null ? displayAttributes.getListingstatus() : null;

            // The status row shows only for a non-empty status; otherwise it is GONE.
            if (listingStatus != null && listingStatus.length() > 0) {
                status.setText(listingStatus);
                status.setVisibility(View.VISIBLE);
            } else {
                status.setVisibility(View.GONE);
            }


            // The description is cut at the first "Listing" and then at the first "MLS #". For
            // example, "12 Oak St Listing 5" becomes "12 Oak St ".
            if (address != null) {
                int idx = address.indexOf("Listing");
                if (idx > -1) {
                    address = address.substring(0, idx);
                }
                idx = address.indexOf("MLS #");
                if (idx > -1) {
                    address = address.substring(0, idx);
                }
            }

            String lotText = displayAttributes != null ? displayAttributes.getAcres() : null;
            // A non-empty label is used as the prefix, otherwise "Listing Id: ". For example,
            // label "ID" and value 123 give "ID 123", and no label gives "Listing Id: 123".
            if (uniqueId != null) {
                String name = uniqueId.getLabel();
                listingId.setText(((name != null && name.length() > 0) ? (name + " ") : "Listing Id: ") + uniqueId.getValue());
            } else {
                listingId.setText("");
            }
            listingId.setVisibility(View.VISIBLE);
            // Output attributes (beds, baths, sqft)
            if (bedsText != null) {
                beds.setText(bedsText != null ? (bedsText + " " + getString(AppResources.StringRes.beds_str)) : "");
                beds.setVisibility(View.VISIBLE);
            } else {
                // Missing attributes use INVISIBLE rather than GONE, so each one keeps its space
                // in the row.
                beds.setVisibility(View.INVISIBLE);
            }
            if (bathsText != null) {
                baths.setText(bathsText + " " + getString(AppResources.StringRes.baths_str));
                baths.setVisibility(View.VISIBLE);
            } else {
                baths.setVisibility(View.INVISIBLE);
            }
            if (sqftText != null) {
                sqft.setText(sqftText + " " + getString(AppResources.StringRes.sqft));
                sqft.setVisibility(View.VISIBLE);
            } else {
                sqft.setVisibility(View.INVISIBLE);
            }
            if (lotText != null) {
                acreage.setText(lotText + " " + getString(AppResources.StringRes.acerage_symb));
                acreage.setVisibility(View.VISIBLE);
            } else {
                acreage.setVisibility(View.INVISIBLE);
            }
            // The lister row shows only for a non-empty name.
            String member = result.getListerName();
            if (member != null && member.length() > 0) {
                lister.setText(member);
            }
            lister.setVisibility((member != null && member.length() > 0) ? View.VISIBLE : View.GONE);

            //get brLogo
            boolean showBrLogo = result.hasBrokerLogo() && result.getBrokerLogo() != null;
            if (showBrLogo) {
                brLogo.setImageBitmap(result.getBrokerLogo());
            }
            brLogo.setVisibility(showBrLogo ? View.VISIBLE : View.GONE);

            String currentDistance = result.getDistance();
            if (currentDistance == null) currentDistance = null;
            // A null distance leaves the TextView empty.
            distance.setText(currentDistance);
        }

    }

}
