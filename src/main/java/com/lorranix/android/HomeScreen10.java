/*
 * Shows the home screen: a themed header, a grid of menu icons and a side drawer built from the
 * config response, and a gallery of nearby listings. initScreen loads the default theme, then
 * setupScreen sets the layout, header, drawer and grid. Listings come from a background search
 * that runs once a location is known. New pages are appended to the shared listings field and
 * shown in a ViewPager that a Timer advances until the user touches it or the screen pauses.
 * Tapping a listing opens its details, loading them in the background first when needed.
 */
package com.lorranix.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.RequestListener;
import com.lorranix.android.data.ApiClient;
import com.lorranix.android.data.ThemeConfig;
import com.lorranix.android.model.FeaturedListing;
import com.lorranix.android.model.Listing;
import com.lorranix.android.model.ListingResults;
import com.lorranix.android.menu.HomeDrawer;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.resources.AppResources.Id;
import com.lorranix.android.resources.AppResources.Layout;
import com.lorranix.android.search.AdvancedSearch;
import com.lorranix.android.search.SearchTask;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.AppUtils;
import com.lorranix.android.util.CacheManager;
import com.lorranix.android.util.ImageCacheKey;
import com.lorranix.android.xml.BrandInfoImage;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.IconImage;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class HomeScreen10 extends BaseActivity2 {

    /**
     * Result set shared by every search on this screen. It is null until the first search with a
     * location runs, and later searches append to it. onResume and onLocationChanged start a
     * search only while it is null.
     */
    ListingResults listings = null;
    /**
     * Created once and reused; startSearch starts it only when it isn't already running.
     */
    SearchTask searchTask = null;
    /**
     * Non-null only while rotation is scheduled. startImageRotation does nothing when it is set,
     * and stopImageRotation cancels and clears it so a later start creates a fresh Timer.
     */
    Timer scrollTimer = null;
    private ApiClient settings = null;
    /**
     * Looked up in onResume and, if still null, in showListings.
     */
    private ViewPager galleryPager = null;
    HomeDrawer menuController = null;
    /**
     * Replaced by a new adapter on each showListings call; the rotation task reads its page count
     * on every tick.
     */
    protected PagerAdapter pagerAdapter;

    /**
     * Wires one inflated grid cell to a menu item: a click tracks the event and opens the item,
     * and the icon is sized and loaded by URL. A null item, or one with no icon URL, leaves the
     * cell INVISIBLE, so it still holds its slot in the grid.
     */
    private void bindMenuItem(final View view, final MenuItem item) {

        if (item != null) {

            view.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    String itemTitle = item.getName();
                    Analytics.trackEvent("01-Grid Menu", "Menu Items", itemTitle);
                    AppLog.log("Menu Icon:" + itemTitle + " pressed.");
                    openMenuItem(item, itemTitle);
                }
            });

            ImageView img = (ImageView) view.findViewById(Id.menuImage);
            // The icon side is a quarter of screen width, e.g. 270 px on a 1080 px screen, and the
            // same number is sent as both height and width in the URL.
            int size = AppUtils.screenWidth / 4;
            img.getLayoutParams().width = size;
            img.getLayoutParams().height = size;
            int pad = AppUtils.dpToPx(10.0f);
            view.findViewById(Id.menuImage).setPadding(pad, pad, pad, pad);
            img.setContentDescription(item.getName());
            IconImage icon = item.getIcon();
            String imgUrl = null;

            if (icon != null)
                imgUrl = icon.getImageURL();

            // The last-modified value changes the URL whenever the icon changes, so Glide doesn't
            // reuse a cached copy of an older icon.
            if (imgUrl != null)
                imgUrl += "&height=" + size + "&width=" + size + "&t=" + icon.getLastModifed();

            Log.i("Image Download", "" + imgUrl);

            if (imgUrl != null) {

                // Both callbacks hide the cell's progress overlay, whether the load succeeds or
                // fails; returning false lets Glide still put the result on the view.
                requestManager.load(imgUrl)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                view.findViewById(Id.progressBarLayout).setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                view.findViewById(Id.progressBarLayout).setVisibility(View.GONE);
                                return false;
                            }

                        })
                        .into(img);

                view.setVisibility(View.VISIBLE);
            } else
                view.setVisibility(View.INVISIBLE);

        } else
            view.setVisibility(View.INVISIBLE);

    }

    /**
     * Installs a fresh adapter on the gallery, keeps the page that was showing, hides the spinner
     * and placeholder, re-themes the header and starts auto-rotation.
     */
    private void showListings(ListingResults lr) {
        if (galleryPager == null)
            galleryPager = (ViewPager) findViewById(Id.propGallery);

        // Read before setAdapter so a refresh keeps the user's page; page 0 needs no restore.
        int lastSelectedItem = galleryPager.getCurrentItem();
        pagerAdapter = new ListingPagerAdapter(this, lr);
        findViewById(Id.progressBar).setVisibility(View.GONE);
        galleryPager.setVisibility(View.VISIBLE);
        findViewById(Id.propGalleryLayout)
                .setBackgroundResource(android.R.color.transparent);
        findViewById(Id.background_image_view).setVisibility(View.GONE);
        galleryPager.setAdapter(pagerAdapter);
        galleryPager.invalidate();

        if (lastSelectedItem > 0) {
            galleryPager.setCurrentItem(lastSelectedItem);
        }

        setupHeader();
        // The first advance comes after 5000 ms, then one every 3000 ms. The call does nothing if
        // a timer already exists.
        startImageRotation(5000);
        // A touch stops rotation until the next showListings call, e.g. from onResume. Returning
        // false leaves the event to the pager, so swiping still works.
        galleryPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                stopImageRotation();
                return false;
            }
        });
    }

    /**
     * Rebuilds the grid from scratch: old cells are removed first, so a null list leaves an empty
     * grid that still gets the theme color.
     */
    private void showMenuItems(List<MenuItem> menuItems) {
        ViewGroup menuItemsView = (ViewGroup) findViewById(Id.menuItems);
        findViewById(Id.menuItemsLayout).setBackgroundColor(themeConfig.getMenuBackgroundColor());
        menuItemsView.removeAllViews();

        if (menuItems == null)
            return;

        for (MenuItem item : menuItems) {
            View view = View.inflate(this, Layout.home_menu_item_v3, null);
            bindMenuItem(view, item);
            menuItemsView.addView(view);
        }
    }

    /**
     * Each tick runs on the timer thread, which can't touch views, so it posts to the UI thread.
     * There it moves to the next page and wraps from the last page to 0; e.g. with 4 pages, index
     * 3 goes to 0.
     */
    private void startImageRotation(int delay) {
        AppLog.log("Start scrolling images:");
        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int count = pagerAdapter.getCount();
                        int index = galleryPager.getCurrentItem();
                        galleryPager.setCurrentItem(index + 1 >= count ? 0 : index + 1);
                    }
                });
            }
        };

        // Only one timer runs at a time: a call while rotating drops the new task and keeps the
        // original timing.
        if (scrollTimer == null) {
            scrollTimer = new Timer();
            scrollTimer.scheduleAtFixedRate(timerTask, delay, 3000);
        }

    }

    private void initMenuController() {
        // Built with the current location, which may still be null; later fixes reach it through
        // onLocationReceived.
        menuController = new HomeDrawer(this, remoteService, location);
    }

    private void stopImageRotation() {

        if (scrollTimer != null) {
            scrollTimer.cancel();
            scrollTimer = null;
        }
    }

    /**
     * Fetches the next batch of listings in the background, then refreshes the drawer header and
     * shows either the gallery or the placeholder.
     */
    private void startSearch() {

        if (searchTask == null) {

            searchTask = new SearchTask(this, 2, "", false) {

                @Override
                protected void onFinished() {
                    if (menuController != null)
                        menuController.updateHeader();

                    // A missing, failed or empty result shows the background image. The
                    // gallery is made INVISIBLE rather than GONE, so it keeps its space in the
                    // layout.
                    if (listings == null || listings.hasError()
                            || listings.getCount() < 1) {
                        findViewById(Id.progressBar).setVisibility(View.GONE);
                        findViewById(Id.background_image_view)
                                .setVisibility(View.VISIBLE);
                        findViewById(Id.propGallery).setVisibility(View.INVISIBLE);
                    } else
                        showListings(listings);

                }

                @Override
                protected void runInBackground() {
                    // Falls back to the helper's last known location when no update has arrived
                    // yet.
                    if (location == null && locationHelper != null)
                        location = locationHelper.getLastLocation();

                    // With no location yet, no search is sent and onFinished shows the
                    // placeholder. onLocationChanged starts the search again once a fix arrives.
                    if (location != null) {
                        // The first search starts at index 0 in a new result set. Later ones
                        // continue after the last index already held; e.g. with a last index of
                        // 15, fromIndex is 16.
                        int fromIndex = 0;

                        if (listings == null)
                            listings = new ListingResults();
                        else
                            fromIndex = listings.getLastIndex() + 1;

                        remoteService.search(16, fromIndex, listings, searchListener);
                    }
                }
            };
        }

        // Skips the start while a run is in progress, so calls from onResume and onLocationChanged
        // don't overlap.
        if (searchTask != null && !searchTask.isRunning())
            searchTask.start();
    }

    @Override
    protected void initScreen() {
        // The screen always starts from the default theme. In layout mode 1, a theme carried by
        // the listings is applied to the header only.
        themeConfig = ApiClient.getDefaultTheme();
        setupScreen();
    }

    /**
     * Opens the listing at a gallery position. When the listing reports that it needs details,
     * they are loaded on a background task first. An index at or past the count is ignored.
     */
    protected void showListing(final int index) {

        if (index < listings.getCount()) {
            final Listing listing = listings.getListing(index);
            AppLog.log("Details : Selected Listing:" + listing.getListingId());

            if (listing != null && listing.needsDetails()) {
                SearchTask task = new SearchTask(this, 1, "Retrieving information...") {

                    @Override
                    protected void onFinished() {
                        // Runs after loadDetails, so showDetails receives the filled-in listing.
                        showDetails(index, listing);
                    }

                    @Override
                    protected void runInBackground() {
                        listing.loadDetails();
                    }
                };

                task.start();
            } else if (listing != null)
                showDetails(index, listing);
        }
    }

    /**
     * Stores the fix and forwards it to the drawer. A search starts only while listings is still
     * null, e.g. when the earlier search had no location, so later fixes don't trigger new
     * searches.
     */
    @Override
    public void onLocationChanged(Location location) {
        this.location = location;

        if (menuController != null)
            menuController.onLocationReceived(location);

        if (listings == null)
            startSearch();
    }

    /**
     * Colors the header, picks dark or light menu and search icons by how light the header color
     * is, and loads the header image.
     */
    protected void applyHeaderTheme(ViewGroup headerView) {

        if (headerView != null) {
            ThemeConfig theme = null;

            // In layout mode 1, the theme sent with the listings takes precedence. Otherwise, or
            // when it is absent, the screen theme is used.
            if (AppUtils.getLayoutMode(null) == 1 && listings != null)
                theme = listings.getTheme();

            if (theme == null)
                theme = themeConfig;

            if (theme != null) {
                headerView.setBackgroundColor(theme.getHeaderColor());

                // Update Hamburger and search icons.
                if (AppUtils.isLightColor(theme.getHeaderColor())) {
                    ((ImageView) findViewById(Id.menu_open)).setImageResource(AppResources.Drawable.draw_indicator_v2_dark);
                    ((ImageView) findViewById(Id.searchIcon)).setImageResource(AppResources.Drawable.search_mirror);
                } else {
                    ((ImageView) findViewById(Id.menu_open)).setImageResource(AppResources.Drawable.draw_indicator_v2_light);
                    ((ImageView) findViewById(Id.searchIcon)).setImageResource(AppResources.Drawable.search_mirror_white);
                }

                // The image choice falls through in order: branding master image, then branding
                // image, then the theme's own header URL. With none of these, the image view keeps
                // whatever it showed before.
                BrandInfoImage headerImage = null;

                BrandingInfo brandInfo = theme.getBrandingInfo();

                if (brandInfo != null)
                    headerImage = brandInfo.getMasterImage();

                if (headerImage == null && brandInfo != null)
                    headerImage = brandInfo.getImage();

                ImageView headerImageView = (ImageView) findViewById(Id.headerimage);
                String headerUrl = null;

                // The appended timestamp gives a changed image a new URL, so an old cached copy
                // isn't shown.
                if (headerImage != null)
                    headerUrl = headerImage.getImageURLWithHeightAndWidth() + "&timestamp=" + headerImage.getLastModifed();

                if (headerUrl == null && theme.getHeaderImageUrl() != null)
                    headerUrl = theme.getHeaderImageUrl() + "&timestamp=" + theme.getHeaderTimestamp();

                if (headerUrl != null) {
                    if (AppUtils.debugLogging)
                        Log.i("URL", headerUrl);
                    // The login header drawable shows until the download finishes.
                    requestManager.load(headerUrl).placeholder(AppResources.Drawable.login_header).into(headerImageView);
                }
            }
        }
    }

    /**
     * Uses the public (View) signature that android:onClick in layouts requires, and does nothing
     * before the drawer exists.
     */
    public void closeMenu(View view) {

        if (menuController != null)
            menuController.closeMenu(view);
    }

    @Override
    protected void setupHeader() {
        ViewGroup headerView = (ViewGroup) findViewById(Id.homeHeader);
        applyHeaderTheme(headerView);
        headerView.findViewById(Id.searchIcon).setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View v) {
                        // Clears earlier advanced-search state before opening that screen.
                        AdvancedSearch.reset();
                        List<String> params = new ArrayList<String>();
                        params.add(getPackageName());
                        // The template falls back to "0" when unset. The parameters are passed in
                        // order: the package name, then the template.
                        String screen = AppUtils.settings.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");

                        if (screen == null)
                            screen = "0";

                        params.add(screen);

                        AppUtils.openScreen(HomeScreen10.this,
                                "AdvancedSearch", null, null, params, false);
                    }
                });

        // A tap elsewhere on the header goes to the drawer controller's contact action.
        headerView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onContact(v);
            }
        });
    }

    public void setupScreen() {
        // The layout must be set before any findViewById call below. initScreen loads themeConfig
        // before this runs, because it is read right away.
        setContentView(Layout.home_layout_10);
        int screenColor = AppUtils.applyAlpha(themeConfig.getBackgroundColor(), 34.0f);
        AppUtils.applyAlpha(themeConfig.getHeaderTextColor(), 221.0f);
        // The same translucent color is used for the main area and the drawer screen.
        findViewById(Id.screenArea).setBackgroundColor(screenColor);
        findViewById(Id.leftDrawerScreen).setBackgroundColor(screenColor);

        setupHeader();
        // Must run before setupDrawer below, which calls menuController without a null check.
        initMenuController();

        Response res = remoteService.getConfigResponse();
        Menu mainMenu = null;

        // Segment "2" items go to the side drawer and segment "1" items to the home grid. With no
        // config response, both lists stay null.
        if (res != null)
            mainMenu = res.getMainMenu().getMenu();

        List<MenuItem> sideMenuItems = null;
        List<MenuItem> menuItems = null;

        if (mainMenu != null)
            sideMenuItems = mainMenu.getMenuItemsBySegment("2");

        if (mainMenu != null)
            menuItems = mainMenu.getMenuItemsBySegment("1");

        menuController.setupDrawer(sideMenuItems);
        showMenuItems(menuItems);
    }

    @Override
    public void onBackPressed() {
        // The drawer controller gets the first chance at the back press; the activity handles it
        // only when the controller returns false.
        if (!menuController.onBackPressed())
            super.onBackPressed();
    }

    public void onContact(View view) {
        if (menuController != null)
            menuController.onContact(view);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // No page changes are posted while the screen is hidden; onResume restarts rotation
        // through showListings.
        stopImageRotation();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Looked up on every resume, so the null check below reflects the current layout.
        galleryPager = (ViewPager) findViewById(Id.propGallery);

        if (listings == null)
            startSearch();
        else {

            // A finished search with zero results shows the placeholder drawable instead of
            // searching again.
            if (listings.getCount() < 1) {
                findViewById(Id.background_image_view).setVisibility(View.VISIBLE);
                findViewById(Id.background_image_view).setBackgroundResource(AppResources.Drawable.home_listings_placeholder);
                findViewById(Id.progressBar).setVisibility(View.GONE);
            } else if(galleryPager != null)
                showListings(listings);
        }
    }

    public void openMenu(View view) {

        if (menuController != null)
            menuController.openMenu(view);
    }

    /**
     * Featured listings open with the whole result set and the index. Other listings are handed to
     * the next screen through the cache under "locationlist", and the index and that key are
     * passed as parameters.
     */
    public void showDetails(int index, Listing listing) {
        Analytics.trackEvent("01- Dynamic Interactive Window", "Selected", "Details");

        if (listing instanceof FeaturedListing)
            AppUtils.openFeaturedListing(this, listings, index);
        else {
            // Now open Details.
            CacheManager.getInstance().put("locationlist",
                    (listing));

            Map<String, Object> param = new HashMap<String, Object>();
            param.put("searchpos", index);
            param.put("chacheParam", "locationlist");

            AppUtils.openScreen(HomeScreen10.this,
                    "AdvancedUIPropertyList", param, false);
        }
    }

    /**
     * Stops rotation so the page can't change underneath, then opens the page showing now.
     */
    public void showDetails(View v) {

        if (galleryPager != null) {
            stopImageRotation();
            showListing(galleryPager.getCurrentItem());
        }
    }

    /**
     * Adapter over one result set, with one page per listing; each page's view is also its key
     * object.
     */
    class ListingPagerAdapter extends PagerAdapter {

        private ListingResults listings;
        private Activity activity;
        private LayoutInflater inflater;

        public ListingPagerAdapter(Activity activity, ListingResults listings) {
            this.activity = activity;
            this.listings = listings;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast expects the item layout's root to be a RelativeLayout.
            container.removeView((RelativeLayout) object);
        }

        @Override
        public int getCount() {
            // A null result set gives zero pages.
            return listings != null ? listings.getCount() : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View itemView = inflater.inflate(Layout.home_location_item_v6, container,
                    false);
            final Listing listing = listings.getListing(position);
            // Asks for the image at half screen width, e.g. 540 px on a 1080 px screen, with a
            // quality parameter of 0.5.
            String imgUrl = listing.getImageUrl() + "&width=" + (AppUtils.screenWidth / 2) + "&quality=0.5";
            Log.i("Image Download", imgUrl.toString());
            TextView address = (TextView) itemView.findViewById(Id.street);
            TextView city = (TextView) itemView.findViewById(Id.cityState);
            TextView price = (TextView) itemView.findViewById(Id.price);
            ImageView image = (ImageView) itemView.findViewById(Id.ResultThumbnail);
            TextView wll = (TextView) itemView.findViewById(Id.listingProviderIndicator);

            // The provider label starts hidden and is shown only for a "WLL" indicator. If several
            // are present, the last one's message is the one left shown.
            if (wll != null)
                wll.setVisibility(View.GONE);

            Indicators indicators = listing.getIndicators();
            // This local holds the listing's indicators.
            Collection<Indicator> indicatorList = null;

            if (indicators != null)
                indicatorList = indicators.getIndicators();

            if (indicatorList != null && indicatorList.size() > 0) {

                for (Indicator indicator : indicatorList) {

                    if ("WLL".equalsIgnoreCase(indicator.getType()) && wll != null) {
                        wll.setText(indicator.getMessage());
                        wll.setVisibility(View.VISIBLE);
                    }
                }
            }

            address.setText(listing.getStreet());
            city.setText(listing.getCity() + ", " + listing.getState());
            price.setText(listing.getPrice());
            // The key built from the image id is passed to Glide as a signature, so cached copies
            // are told apart by it as well as by URL.
            ImageCacheKey cacheKey = AppUtils.getImageCacheKey(activity, listing.getImageId());
            Glide.with(activity)
                    .load(imgUrl).placeholder(AppResources.Drawable.no_photo).signature(cacheKey)
                    .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    itemView.findViewById(Id.progressBarLayout).setVisibility(View.GONE);
                                    return false;
                                }

                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    itemView.findViewById(Id.progressBarLayout).setVisibility(View.GONE);
                                    return false;
                                }

                            })
                    .into(image);

            // The same view is added and returned, so isViewFromObject can match pages by
            // identity.
            container.addView(itemView);
            return itemView;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }
}
