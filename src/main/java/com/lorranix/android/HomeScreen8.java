/*
 * Home screen that starts in initScreen, which loads the default theme and calls setupScreen to
 * build the header, drawer and menu grid from the config menu. Listings arrive through
 * startSearch, run from onResume and from the first location fix, whose background step fills the
 * shared listings object and whose finish step shows the gallery or an empty state. showGallery
 * rebuilds the pager adapter, re-themes the header and starts a Timer that advances the pager;
 * onPause, onDestroy and any touch on the pager cancel that timer. Tapping a page opens details,
 * loading missing detail data in a SearchTask first.
 */
package com.lorranix.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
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
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.RequestListener;
import com.lorranix.android.data.ApiClient;
import com.lorranix.android.data.AppConfig;
import com.lorranix.android.data.ThemeConfig;
import com.lorranix.android.model.FeaturedListing;
import com.lorranix.android.model.Listing;
import com.lorranix.android.model.ListingResults;
import com.lorranix.android.menu.HomeDrawer;
import com.lorranix.android.resources.AppResources;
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

/**
 * Home screen: a header themed from the listing results or from themeConfig, an auto-scrolling
 * gallery of nearby listings, and a grid of main menu items. drawerController exists only after
 * initDrawer, so every method that hands work to it checks it for null first.
 */
public class HomeScreen8 extends BaseActivity2 {

    @Override
    public void onBackPressed() {
        // When the drawer returns false the default back handling runs; when there is no drawer,
        // or it returns true, the activity finishes.
        if (drawerController != null && !drawerController.onBackPressed()) {
            super.onBackPressed();
        } else {
            finish();
        }
    }

    public void onContact(View view) {
        if (drawerController != null) {
            drawerController.onContact(view);
        }
    }

    public void openMenu(View view) {
        if (drawerController != null) {
            drawerController.openMenu(view);
        }
    }

    public void closeMenu(View view) {
        if (drawerController != null) {
            drawerController.closeMenu(view);
        }
    }

    /**
     * Filled by the search task's background step and read on the UI thread; null means no search
     * has produced results yet, which makes onResume and onLocationChanged start one.
     */
    ListingResults listings = null;
    /**
     * Created once by startSearch and reused; later calls only restart it when it is not running.
     */
    SearchTask searchTask = null;
    /**
     * Null means no auto-scroll is active; startAutoScroll relies on this to avoid creating a
     * second timer.
     */
    Timer scrollTimer = null;
    private ApiClient listingService = null;

    private ViewPager galleryPager = null;
    protected PagerAdapter pagerAdapter;
    HomeDrawer drawerController = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopAutoScroll();
    }

    @Override
    public void onLocationChanged(final Location location) {
        // Stored first so runInBackground uses this fix instead of falling back to the last
        // known location.
        this.location = location;
        if (drawerController != null) {
            drawerController.onLocationReceived(location);
        }
        // Only the first fix starts a search; once listings exist, later fixes just reach the
        // drawer.
        if (listings == null) {
            startSearch();
        }
    }

    private void stopAutoScroll() {
        if (scrollTimer != null) {
            scrollTimer.cancel();
            // Cleared because a cancelled Timer cannot schedule new tasks, so the next
            // startAutoScroll must create a fresh one.
            scrollTimer = null;
        }
    }

    private void startAutoScroll(final int initialDelay) {
        AppLog.log("Start scrolling images:");
        // The Timer thread cannot touch views, so each tick posts the page change to the UI
        // thread.
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int numPages = pagerAdapter.getCount();
                        int currentIndex = galleryPager.getCurrentItem();
                        // Wraps to the first page after the last: with 5 pages, index 4 goes to 0.
                        galleryPager.setCurrentItem(currentIndex + 1 >= numPages ? 0 : currentIndex + 1);
                    }
                });
            }
        };

        // If a timer is already running the new task is dropped, so repeated showGallery calls do
        // not stack timers.
        if (scrollTimer == null) {
            scrollTimer = new Timer();
            // First advance after initialDelay ms, then one page every 3000 ms.
            scrollTimer.scheduleAtFixedRate(task, initialDelay, 3000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopped here and restarted by onResume through showGallery when listings exist.
        stopAutoScroll();
    }

    @Override
    public void onResume() {
        super.onResume();
        galleryPager = (ViewPager) findViewById(AppResources.id.propGallery);

        if (listings == null) {
            startSearch();
        } else if (listings.getCount() < 1) {
            findViewById(AppResources.id.background_image_view)
                    .setBackgroundResource(AppResources.drawable.home_listings_placeholder);
            findViewById(AppResources.id.progressBar).setVisibility(View.GONE);
        } else if (galleryPager != null) {
            showGallery(listings);
        }
    }

    /**
     * In layout mode 1, the theme carried by the listing results is used. In any other case, or
     * when that theme is null, themeConfig is used. Nothing changes when header is null or both
     * themes are null.
     */
    protected void applyTheme(final ViewGroup header) {
        if (header != null) {
            ThemeConfig theme = null;
            if (AppUtils.getLayoutMode(null) == 1) {
                if (listings != null) {
                    theme = listings.getTheme();
                }
            }
            if (theme == null) {
                theme = themeConfig;
            }
            if (theme != null) {
                header.setBackgroundColor(theme.getHeaderColor());
                // A light header color gets the dark menu and search icons and a dark one gets the
                // light icons, keeping them visible against it.
                if (AppUtils.isLightColor(theme.getHeaderColor())) {
                    ((ImageView) findViewById(AppResources.id.menu_open))
                            .setImageResource(AppResources.drawable.draw_indicator_v2_dark);
                    ((ImageView) findViewById(AppResources.id.searchIcon))
                            .setImageResource(AppResources.drawable.search_mirror);
                } else {
                    ((ImageView) findViewById(AppResources.id.menu_open))
                            .setImageResource(AppResources.drawable.draw_indicator_v2_light);
                    ((ImageView) findViewById(AppResources.id.searchIcon))
                            .setImageResource(AppResources.drawable.search_mirror_white);
                }
                // The master image wins; the plain branding image is used only when there is no
                // master image.
                BrandInfoImage img = null;
                BrandingInfo brandInfo = theme.getBrandingInfo();
                if (brandInfo != null) {
                    img = brandInfo.getMasterImage();
                }
                if (img == null && brandInfo != null) {
                    img = brandInfo.getImage();
                }

                final ImageView headerImg = (ImageView) findViewById(AppResources.id.headerimage);

                String imageURL = null;

                if (img != null) {
                    // Appending the modification value changes the URL whenever the image changes,
                    // so an image loaded under the old URL is not reused.
                    imageURL = img.getImageURLWithHeightAndWidth() + "&timestamp=" + img.getLastModifed();
                }
                // Without any branding image the theme's own header image URL is loaded instead.
                if (imageURL == null) {
                    imageURL = theme.getHeaderImageUrl();
                }
                if (AppUtils.debugLogging) {
                    Log.i("URL", imageURL);
                }
                // The login_header drawable shows until the image arrives.
                requestManager.load(imageURL).placeholder(AppResources.drawable.login_header).into(headerImg);
            }
        }
    }

    @Override
    protected void setupHeader() {
        // applyTheme tolerates a null header, but the listener setup below does not, so the layout
        // must contain homeHeader.
        ViewGroup header = (ViewGroup) findViewById(AppResources.id.homeHeader);
        applyTheme(header);

        View imgSearch = header.findViewById(AppResources.id.searchIcon);
        imgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View args0) {
                // Search state is reset before each opening; the screen gets the package name and
                // the template id, "0" when the setting is missing.
                AdvancedSearch.reset();
                List<String> list = new ArrayList<String>();
                list.add(getPackageName());
                String searchScreen = AppUtils.settings.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
                if (searchScreen == null) {
                    searchScreen = "0";
                }
                list.add(searchScreen);
                AppUtils.openScreen(HomeScreen8.this, "AdvancedSearch", null, null, list, false);
            }
        });

        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View args0) {
                onContact(args0);
            }
        });
        // Runs on each setupHeader call, so in layout mode 1 the wedge can switch to the listings'
        // theme once results arrive.
        loadTopAngle();
    }

    /**
     * Clears the container before adding items, so calling this again replaces the grid instead of
     * doubling it. Without items (null) the grid stays empty.
     */
    private void showMenuItems(List<MenuItem> menuItems) {
        ViewGroup menuContainer = (ViewGroup) findViewById(AppResources.id.menuItems);
        findViewById(AppResources.id.menuItemsLayout).setBackgroundColor(Color.WHITE);
        menuContainer.removeAllViews();
        if (menuItems == null) {
            return;
        }
        for (final MenuItem item : menuItems) {
            View view = View.inflate(this, AppResources.layout.home_menu_item_v2, null);
            view.findViewById(AppResources.id.lineSeparator).setBackgroundColor(0x22000000);
            bindMenuItem(view, item);
            menuContainer.addView(view);
        }
    }

    /**
     * Builds the top wedge image URL from the brand id, the screen width and 10% of the screen
     * height. Theme selection is the same as in applyTheme, but here the theme must be non-null
     * because getBrandId is called unconditionally. initScreen sets themeConfig before the first
     * call.
     */
    private void loadTopAngle() {
        ThemeConfig theme = null;
        if (AppUtils.getLayoutMode(null) == 1) {

            if (listings != null) {
                theme = listings.getTheme();
            }
        }
        if (theme == null) {
            theme = themeConfig;
        }

        StringBuilder url = new StringBuilder(AppConfig.baseUrl);
        url.append("Wedge?b=");
        url.append(theme.getBrandId());
        url.append("&width=");
        url.append(AppUtils.screenWidth);
        url.append("&height=");
        // Truncated to int: a 1920 px high screen gives height=192, and with a 1080 px width the
        // URL ends "&width=1080&height=192".
        url.append((int) (AppUtils.getScreenHeight() * 0.1));

        ImageView topAngleImage = (ImageView) findViewById(AppResources.id.topAngleImage);
        requestManager.load(url.toString()).into(topAngleImage);
        if (AppUtils.debugLogging) {
            Log.i("URL", url.toString());
        }
    }

    /**
     * Only an index past the end is rejected. Listings needing details load them in a SearchTask
     * whose onFinished opens them; the rest open at once.
     */
    protected void showListingDetails(final int index) {
        if (index < listings.getCount()) {
            final Listing listing = listings.getListing(index);
            AppLog.log("Details : Selected Listing:" + listing.getListingId());
            if (listing != null && listing.needsDetails()) {
                new SearchTask(this, 1, getString(AppResources.string.fetch_info)) {
                    @Override
                    protected void onFinished() {
                        showDetails(index, listing);
                    }

                    @Override
                    protected void runInBackground() {
                        listing.loadDetails();
                    }
                }.start();
            } else if (listing != null) {
                showDetails(index, listing);
            }
        }
    }

    public void showDetails(final View holder) {
        // Auto-scroll is stopped first so the page being opened is the one under the user's tap.
        if (galleryPager != null) {
            stopAutoScroll();
            showListingDetails(galleryPager.getCurrentItem());
        }
    }

    /**
     * Featured listings open through openFeaturedListing with the whole result set and index. Any
     * other listing is put in CacheManager under "locationlist", and that same string is passed as
     * "chacheParam", with the position as "searchpos".
     */
    public void showDetails(final int index, final Listing listing) {
        Analytics.trackEvent("01- Dynamic Interactive Window", "Selected", "Details");
        if (listing instanceof FeaturedListing) {
            AppUtils.openFeaturedListing(this, listings, index);
        } else {
            // The listing is passed through the cache rather than the map; the map carries only
            // the key and position.
            CacheManager.getInstance().put("locationlist", listing);
            Map<String, Object> dataMap = new HashMap<String, Object>();
            dataMap.put("searchpos", index);
            dataMap.put("chacheParam", "locationlist");
            AppUtils.openScreen(this, "AdvancedUIPropertyList", dataMap, false);
        }
    }

    /**
     * One page per loaded listing. getCount uses the results' getCount, and
     * returns 0 when no results are attached.
     */
    class LocationPagerAdapter extends PagerAdapter {

        private Activity activity;
        /**
         * Holds the results given at construction; showGallery builds a new adapter each time
         * rather than updating this one.
         */
        private ListingResults listings;
        private LayoutInflater inflater;

        public LocationPagerAdapter(Activity activity, ListingResults listings) {
            this.activity = activity;
            this.listings = listings;
        }

        @Override
        public int getCount() {
            return listings != null ? listings.getCount() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so view and key are the same object.
            return view == object;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, int position) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View itemLayout = inflater.inflate(AppResources.layout.home_location_item_v4, container, false);
            Listing listing = listings.getListing(position);
            String imageUrl = listing.getImageUrl();
            // Asks for an image half the screen width at quality 0.5; 1080 px gives width=540.
            // Parameters start with "&", so getImageUrl is expected to already contain a query
            // string.
            imageUrl += ("&width=" + AppUtils.screenWidth / 2 + "&quality=0.5");
            Log.i("Image Download", imageUrl.toString());

            TextView address = (TextView) itemLayout.findViewById(AppResources.id.street);
            TextView cityState = (TextView) itemLayout.findViewById(AppResources.id.cityState);
            TextView price = (TextView) itemLayout.findViewById(AppResources.id.price);
            ImageView photo = (ImageView) itemLayout.findViewById(AppResources.id.ResultThumbnail);

            TextView providerIndicator = (TextView) itemLayout.findViewById(AppResources.id.listingProviderIndicator);
            // Hidden by default and shown only for a "WLL" indicator; with several such indicators
            // the last one's message is shown.
            if (providerIndicator != null) {
                providerIndicator.setVisibility(View.GONE);
            }
            Indicators indicators = listing.getIndicators();
            Collection<Indicator> iList = null;
            if (indicators != null) {
                iList = indicators.getIndicators();
            }
            if(iList!=null && iList.size()>0){
                for(Indicator indicator: iList){
                    if("WLL".equalsIgnoreCase(indicator.getType()) && providerIndicator!=null){
                        providerIndicator.setText(indicator.getMessage());
                        providerIndicator.setVisibility(View.VISIBLE);
                    }
                }
            }

            address.setText(listing.getStreet());
            cityState.setText(listing.getCity() + ", " + listing.getState());
            price.setText(listing.getPrice());

            // The key from the image id is used as the Glide signature, so a new key loads the
            // image again even when the URL is unchanged.
            ImageCacheKey cacheKey = AppUtils.getImageCacheKey(activity, listing.getImageId());
            requestManager.load(imageUrl).placeholder(AppResources.drawable.no_photo).signature(cacheKey).listener(
                    new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                DataSource dataSource, boolean isFirstResource) {
                            // The spinner is hidden on success and on failure; returning false
                            // lets Glide still put the drawable or placeholder into the view.
                            itemLayout.findViewById(AppResources.id.progressBarLayout).setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            itemLayout.findViewById(AppResources.id.progressBarLayout).setVisibility(View.GONE);
                            return false;
                        }
                    }).into(photo);

            ((ViewPager) container).addView(itemLayout);
            return itemLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((RelativeLayout) object);
        }
    }

    private void showGallery(ListingResults listings) {
        if (galleryPager == null) galleryPager = (ViewPager) findViewById(AppResources.id.propGallery);

        // The current page is kept across rebuilds; 0 needs no call because a new adapter starts
        // at the first page.
        int galleryPosition = 0;
        if (galleryPager != null) {
            galleryPosition = galleryPager.getCurrentItem();
        }

        pagerAdapter = new LocationPagerAdapter(this, listings);
        findViewById(AppResources.id.progressBar).setVisibility(View.GONE);

        galleryPager.setVisibility(View.VISIBLE);
        findViewById(AppResources.id.propGalleryLayout).setBackgroundResource(android.R.color.transparent);
        galleryPager.setAdapter(pagerAdapter);
        galleryPager.invalidate();
        if (galleryPosition > 0) {
            galleryPager.setCurrentItem(galleryPosition);
        }
        // Re-run so the header and wedge can take the theme carried by the listings.
        setupHeader();

        // The first automatic advance comes 5 seconds after the gallery appears.
        startAutoScroll(5000);

        // Any touch stops auto-scroll until the next showGallery; returning false leaves the swipe
        // to the pager.
        galleryPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                stopAutoScroll();
                return false;
            }
        });
    }

    private void bindMenuItem(final View itemView, final MenuItem item) {
        if (item != null) {

            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String name = item.getName();
                    Analytics.trackEvent("01-Grid Menu", "Menu Items", name);
                    AppLog.log("Menu Icon:" + name + " pressed.");
                    openMenuItem(item, name);
                }
            });

            ImageView menuImage = (ImageView) itemView.findViewById(AppResources.id.menuImage);
            // Icons are square at a quarter of the screen width: 1080 px gives 270 by 270.
            int iconSize = AppUtils.screenWidth / 4;
            menuImage.getLayoutParams().width = iconSize;
            menuImage.getLayoutParams().height = iconSize;
            menuImage.setContentDescription(item.getName());
            itemView.findViewById(AppResources.id.progressBarLayout).setVisibility(View.VISIBLE);

            IconImage iconImg = item.getIcon();
            String iconUrl = null;
            if (iconImg != null) {
                iconUrl = iconImg.getImageURL();
            }
            if (iconUrl != null) {
                // The icon URL is expected to contain a query string already, as the parameters
                // start with "&"; the t value changes the URL when the icon changes.
                iconUrl = iconUrl + "&height=" + iconSize + "&width=" + iconSize +
                        "&t=" + iconImg.getLastModifed();
            }
            Log.i("Image Download", "" + iconUrl);

            if (iconUrl != null) {
                requestManager.load(iconUrl).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                            DataSource dataSource, boolean isFirstResource) {
                        itemView.findViewById(AppResources.id.progressBarLayout).setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        itemView.findViewById(AppResources.id.progressBarLayout).setVisibility(View.GONE);
                        return false;
                    }
                }).into(menuImage);
                itemView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the item's space in the grid when there is no
                // icon.
                itemView.setVisibility(View.INVISIBLE);
            }
        } else {
            itemView.setVisibility(View.INVISIBLE);
        }
    }

    private void startSearch() {
        if (searchTask == null) {
            searchTask = new SearchTask(HomeScreen8.this, 2, "", false) {

                @Override
                protected void onFinished() {
                    if (drawerController != null) {
                        drawerController.updateHeader();
                    }
                    // An error result or an empty result hides both the spinner and the gallery
                    // instead of showing it.
                    if (listings != null && listings.hasError() == false && listings.getCount() > 0) {
                        showGallery(listings);
                    } else {
                        findViewById(AppResources.id.progressBar).setVisibility(View.GONE);
                        findViewById(AppResources.id.propGallery).setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                protected void runInBackground() {
                    // Without a fix from onLocationChanged the last known location is used; with
                    // neither, no search runs and onFinished shows the empty state.
                    if (location == null && locationHelper != null) {
                        location = locationHelper.getLastLocation();
                    }
                    if (location != null) {
                        // The first search starts at index 0 with a new results object; later ones
                        // continue after getLastIndex in the same object.
                        int startIndex = 0;
                        if (listings == null) {
                            listings = new ListingResults();
                        } else {
                            startIndex = listings.getLastIndex() + 1;
                        }
                        remoteService.search(16, startIndex, listings, searchListener);
                    }
                }
            };
        }
        // onResume and onLocationChanged can both call this; a running task is not started again.
        if (searchTask != null && !searchTask.isRunning()) searchTask.start();
    }

    private void initDrawer() {
        // Receives the location known now, possibly null; later fixes reach it through
        // onLocationReceived.
        drawerController = new HomeDrawer(this, remoteService, location);
    }

    public void setupScreen() {
        setContentView(AppResources.layout.home_layout_8);
        View screenArea = findViewById(AppResources.id.screenArea);
        // The screen area and the left drawer share one color derived from the theme background.
        int screenColor = AppUtils.applyAlpha(themeConfig.getBackgroundColor(), 34.0F);
        AppUtils.applyAlpha(themeConfig.getHeaderTextColor(), 221.0F);
        screenArea.setBackgroundColor(screenColor);
        findViewById(AppResources.id.leftDrawerScreen).setBackgroundColor(screenColor);

        // setupHeader runs before initDrawer; the header's click path checks for a null drawer,
        // while setupDrawer below needs it created.
        setupHeader();
        initDrawer();

        Response config = remoteService.getConfigResponse();
        Menu menu = null;
        if (config != null) {
            // Segment "2" feeds the drawer and "1" the grid; without a config both lists are null,
            // so the grid stays empty.
            menu = config.getMainMenu().getMenu();
        }
        List<MenuItem> drawerMenuItems = null;
        if (menu != null) {
            drawerMenuItems = menu.getMenuItemsBySegment("2");
        }
        List<MenuItem> mainMenuItems = null;
        if (menu != null) {
            mainMenuItems = menu.getMenuItemsBySegment("1");
        }
        drawerController.setupDrawer(drawerMenuItems);
        showMenuItems(mainMenuItems);
    }

    @Override
    protected void initScreen() {
        // Must come before setupScreen, because setupHeader and loadTopAngle read themeConfig.
        themeConfig = ApiClient.getDefaultTheme();
        setupScreen();
    }
}
