/*
 * Drives a themed home screen: a navigation drawer with a menu list and an agent or branding
 * header, a two-by-three grid of icon menu items, a search bar that can switch to country,
 * province and city pickers, and a gallery of nearby listings that advances on a timer. initScreen
 * loads the default theme, then setupLayout builds the header, menus, search bar and show buttons
 * in that order. The nearby search runs from onResume or onLocationChanged while results is null.
 * Its outcome fills the gallery and starts the timer. Picker choices go into selectedFilters, and
 * spinner tags decide which picker a touch reopens.
 */
package com.lorranix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lorranix.android.data.AppConfig;
import com.lorranix.android.data.ApiClient;
import com.lorranix.android.data.ThemeConfig;
import com.lorranix.android.model.FeaturedListing;
import com.lorranix.android.model.Listing;
import com.lorranix.android.model.ListingResults;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.results.adapter.ListingAdapter;
import com.lorranix.android.search.SearchTask;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.AppUtils;
import com.lorranix.android.util.CacheManager;
import com.lorranix.android.util.FilterableAdapter;
import com.lorranix.android.xml.BrandInfoImage;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.ContactInfo;
import com.lorranix.android.xml.Country;
import com.lorranix.android.xml.CountryList;
import com.lorranix.android.xml.IconImage;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.MainMenu;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.ProvienceState;
import com.lorranix.android.xml.ProvinceStateList;
import com.lorranix.android.xml.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.simpleframework.xml.core.Persister;

/**
 * Fields such as themeConfig, location, requestManager, remoteService, refineSettings, countryCode
 * and selectedFilters are not declared here, so they come from BaseActivity2 and are shared with
 * it.
 */
public class HomeScreen5 extends BaseActivity2 {

    /**
     * Null means no search has run yet. onResume and onLocationChanged both treat null as the
     * trigger to search. Later runs append to the same object, starting after its last index.
     */
    ListingResults results = null;
    /**
     * Built once by loadSearch and restarted only while idle, so repeated triggers from onResume
     * and onLocationChanged do not start a second run of the same task.
     */
    SearchTask searchTask = null;
    /**
     * Created in loadMenus before setupMenuList attaches it to the drawer list; if it were still
     * null at that point, the drawer rows would not respond to taps.
     */
    MenuItemClickListener menuItemClickListener = null;
    /**
     * Set when brand type 1 needs a location to fetch the lead but none has arrived yet.
     * onLocationChanged then re-runs updateDrawerHeader and clears the flag.
     */
    private boolean pendingAgentUpdate = false;

    /**
     * Binds one grid cell: a tap opens the item, and the icon is requested square at a fifth of
     * the screen width. A null item or an icon without a URL leaves the cell INVISIBLE, which
     * keeps its space so the other cells do not shift.
     */
    private void bindMenuItem(final View container, final MenuItem menuItem){

        if( menuItem != null){
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final String actionName = menuItem.getName();

                    Analytics.trackEvent("01-Grid Menu", "Menu Items", actionName);
                    AppLog.log("Menu Icon:" + actionName + " pressed.");
                    openMenuItem(menuItem, actionName);
                }
            });

            ImageView menuImg = (ImageView) container.findViewById(AppResources.Id.menuImage);

            // For example, a 1080 px wide screen gives 216 px icons; setupLayout sizes three
            // divider lines to the same width.
            final int imageSize = AppUtils.screenWidth / 5;

            menuImg.getLayoutParams().width = imageSize ;
            menuImg.getLayoutParams().height = imageSize;
            menuImg.setContentDescription(menuItem.getName());

            final IconImage iconImage = menuItem.getIcon();

            String imgURL= iconImage != null ? iconImage.getImageURL(): null;

            if( imgURL != null ){

                // The size goes in as query parameters and t carries the icon's last-modified
                // value, so a changed icon produces a new URL rather than matching an earlier one.
                // The text is appended with '&', so the icon URL must already hold a query.
                imgURL += "&height=" + imageSize + "&width=" + imageSize + "&t=" + iconImage.getLastModifed();
            }

            Log.i("Image Download", "" + imgURL);

            if( imgURL != null ){

                // Both callbacks hide the cell's progress overlay so it does not stay up after a
                // failure; returning false lets Glide still put the loaded image or error state
                // into the view.
                requestManager.load(imgURL).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        container.findViewById(AppResources.Id.progressBarLayout).setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException gse, Object model, Target<Drawable> target, boolean isFirstResource) {
                        container.findViewById(AppResources.Id.progressBarLayout).setVisibility(View.GONE);
                        return false;
                    }
                }).into(menuImg);

                container.setVisibility(View.VISIBLE);
            }else{

                container.setVisibility(View.INVISIBLE);
            }

        }
        else {
            container.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Rebinds the drawer header from a lead-info XML reply, which updateDrawerHeader requests for
     * brand type 1. The reply's branding builds a fresh ThemeConfig held only in a local, and it
     * is stored as the header's tag at the end so onContact uses the lead's details rather than
     * the activity theme. Any exception while parsing or binding falls back to the branding layout
     * with the theme's header image, and the contact buttons are then styled from whichever theme
     * the local holds.
     */
    private void bindAgentHeader(String responseXML, final View headerContainerView){

        BrandingInfo brinfo = null;
        // Starts as the activity theme and is replaced once the reply parses, so the catch block
        // and the code after it use the new theme if the failure came after that replacement.
        ThemeConfig themeConfig = this.themeConfig;
        View contactBar;

        String agentPhone = null;
        String agentEmail = null;

        try{

            // Simple XML maps the reply onto Response; malformed XML throws here and lands in the
            // catch block.
            Response leadInfo =  new Persister().read(Response.class, responseXML);

            brinfo = leadInfo.getBrinfo();

            ImageView agentPhoto = (ImageView)findViewById(AppResources.Id.agentPhoto);
            themeConfig = new ThemeConfig(brinfo);

            final ContactInfo contactInfo =  themeConfig.getContactInfo();

            agentPhone = contactInfo != null ? contactInfo.getPhone() : null;
            agentEmail = contactInfo != null ? contactInfo.getEmail() : null;

            headerContainerView.setBackgroundColor(themeConfig.getHeaderColor());

            // Only numbers longer than nine characters replace the theme phone: a ten-digit number
            // is kept, while a seven-digit one leaves the theme's number in place.
            if( agentPhone != null && agentPhone.length() > 9){

                themeConfig.setPhone(agentPhone);
            }

            if( agentEmail != null && agentEmail.length() > 0){

                themeConfig.setEmail(agentEmail);
            }

            final String agentName = contactInfo != null ? contactInfo.getName() : null;

            if ( agentName != null && agentName.length() > 0 ) {

                themeConfig.setName(agentName);

                TextView agentNameView = (TextView) headerContainerView.findViewById(AppResources.Id.agentName);
                agentNameView.setText(agentName);
                agentNameView.setTextColor(themeConfig.getTextColor());

            }

            // Both layouts are hidden first so that exactly one of them is made visible by the
            // branch below.
            findViewById(AppResources.Id.agentPhotoLayout).setVisibility( View.GONE);
            findViewById(AppResources.Id.brandingHeaderLayout).setVisibility(View.GONE);

            // The close icon variant is chosen by header brightness so it contrasts with the
            // header behind it.
            if(AppUtils.isLightColor(themeConfig.getHeaderColor())){

                ((ImageView)findViewById(AppResources.Id.menu_close)).setImageResource(AppResources.Drawables.close_draw_indicator);
            }
            else {

                ((ImageView)findViewById(AppResources.Id.menu_close)).setImageResource(AppResources.Drawables.close_draw_indicator_dark);
            }

            // Brand type 4 shows the agent layout with the contact's photo requested at 180 dp
            // square; any other type shows the branding layout with a logo requested at twice the
            // header's dimension size.
            if(themeConfig.getBrandType() == 4){

                contactBar = findViewById(AppResources.Id.agentPhotoLayout);
                contactBar.setVisibility( View.VISIBLE);

                final Image agentPhotoImage = contactInfo != null ? contactInfo.getAgentPhoto() : null;

                if(agentPhotoImage != null){

                    String imgURL = agentPhotoImage.getImageURL();

                    if(imgURL != null){

                        imgURL += "&height=" + AppUtils.dpToPx(180) + "&width=" + AppUtils.dpToPx(180);

                        Log.i("Image Download", imgURL);
                        requestManager.load(imgURL).into(agentPhoto);
                    }
                    else{

                        agentPhoto.setImageResource(AppResources.Drawables.icon);
                    }
                }


            }else{

                contactBar = findViewById(AppResources.Id.brandingHeaderLayout);
                contactBar.setVisibility(View.VISIBLE);

                int headerImageHeight = getResources().getDimensionPixelSize(AppResources.DimenIds.home_scr_flyout_header_height);
                int headerImageWidth = getResources().getDimensionPixelSize(AppResources.DimenIds.home_scr_flyout_header_width);

                Image image = brinfo != null ? brinfo.getMasterImage() : null;
                String masterImgURL = image != null ? image.getImageURL() : null;
                ImageView headerImg = (ImageView) contactBar.findViewById(AppResources.Id.headerImage);

                // The request doubles both dimensions: header dimensions of 300 by 100 px ask the
                // server for a 600 by 200 image.
                String logoImgURL = masterImgURL != null ? masterImgURL + "&width=" + headerImageWidth * 2 + "&height=" + headerImageHeight * 2 : null;

                // Without a master image in the reply, the default branding's master image is
                // used; with neither, an empty string is loaded.
                if( logoImgURL == null ){

                    BrandingInfo brandingInfo = themeConfig.getBrandingInfo();
                    Image fallbackImage = brandingInfo != null ? brandingInfo.getMasterImage() : null;
                    logoImgURL = fallbackImage != null ? fallbackImage.getImageURL() + "&width=" + headerImageWidth * 2 + "&height=" + headerImageHeight * 2 : "";
                }

                requestManager.load(logoImgURL).into(headerImg);

            }
        }catch (Exception e){

            Log.i(logTag, e.toString());

            // Fallback when the reply cannot be used: the branding layout sized exactly to the
            // header dimensions, loading the theme's header image with the login_header drawable
            // shown while it loads.
            findViewById(AppResources.Id.agentPhotoLayout).setVisibility( View.GONE);
            contactBar = findViewById(AppResources.Id.brandingHeaderLayout);
            contactBar.setVisibility(View.VISIBLE);

            int headerImageHeight = getResources().getDimensionPixelSize(AppResources.DimenIds.home_scr_flyout_header_height);
            int headerImageWidth = getResources().getDimensionPixelSize(AppResources.DimenIds.home_scr_flyout_header_width);

            ImageView headerImg = (ImageView) contactBar.findViewById(AppResources.Id.headerImage);
            headerImg.getLayoutParams().width = headerImageWidth;
            headerImg.getLayoutParams().height = headerImageHeight;

            final String url = themeConfig.getHeaderImageUrl();

            if (url != null) {

                if (AppUtils.debugLogging)  Log.i("URL", url);

                requestManager.load(url).placeholder(AppResources.Drawables.login_header).into(headerImg);
            }
        }

        // contactBar is whichever layout the branch above made visible. Both layouts must contain
        // the contact, email and text ids.
        Button contactBtn =  (Button)contactBar.findViewById(AppResources.Id.contact);
        Button mailBtn =  (Button)contactBar.findViewById(AppResources.Id.email);
        Button textBtn =  (Button)contactBar.findViewById(AppResources.Id.text);

        contactBtn.setTextColor(themeConfig.getTextColor());
        mailBtn.setTextColor(themeConfig.getTextColor());
        textBtn.setTextColor(themeConfig.getTextColor());

        if(AppUtils.isLightColor(themeConfig.getMenuBackgroundColor())){

            contactBar.findViewById(AppResources.Id.contactLayout).setBackgroundResource(AppResources.Drawables.white_box);
            contactBar.findViewById(AppResources.Id.emailLayout).setBackgroundResource(AppResources.Drawables.white_box);
            contactBar.findViewById(AppResources.Id.textLayout).setBackgroundResource(AppResources.Drawables.white_box);

        }
        else{

            contactBar.findViewById(AppResources.Id.contactLayout).setBackgroundResource( AppResources.Drawables.black_box);
            contactBar.findViewById(AppResources.Id.emailLayout).setBackgroundResource( AppResources.Drawables.black_box);
            contactBar.findViewById(AppResources.Id.textLayout).setBackgroundResource( AppResources.Drawables.black_box);
        }

        // Without a phone from the reply, the theme phone is used; the call button shows only for
        // a non-empty number.
        if(agentPhone == null){

            agentPhone = themeConfig.getPhone();
        }


        contactBar.findViewById(AppResources.Id.contactLayout).setVisibility(agentPhone != null && agentPhone.length() > 0 ? View.VISIBLE : View.GONE);

        // The text button needs brand type 4, the AGENT_CONTACT_SMS setting equal to true in any
        // letter case, and a non-empty phone; otherwise it is hidden.
        if(themeConfig.getBrandType() == 4 && "true".equalsIgnoreCase(AppUtils.settings.getValue("AGENT_CONTACT_SMS")) && (agentPhone != null) && (agentPhone.length() > 0)){

            contactBar.findViewById(AppResources.Id.textLayout).setVisibility(View.VISIBLE);

        }else{

            contactBar.findViewById(AppResources.Id.textLayout).setVisibility(View.GONE);
        }

        // onContact reads this tag to choose which theme's phone and email to use.
        headerContainerView.setTag(themeConfig);
    }


    /**
     * Wires the address box so the GPS button shows while it is empty and the clear button once
     * text is typed. In an international build it then loads refine settings in the background
     * and, for a market other than the US, swaps the address box for a province spinner.
     */
    private void setupAddressField(ViewGroup searchEditBoxLayout){

        final EditText addressTxt = (EditText)searchEditBoxLayout.findViewById(AppResources.Id.addressField);
        final View gpsLocator = searchEditBoxLayout.findViewById(AppResources.Id.GPSLocator);
        final View clearAddr = searchEditBoxLayout.findViewById(AppResources.Id.ClearAddr);
        final View countrySelect = searchEditBoxLayout.findViewById(AppResources.Id.countrySelect);
        addressTxt.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                Log.d(logTag, "afterTextChanged: ");

                if(s.length() > 0){

                    gpsLocator.setVisibility(View.GONE);
                    clearAddr.setVisibility(View.VISIBLE);
                }
                else{

                    gpsLocator.setVisibility(View.VISIBLE);
                    clearAddr.setVisibility(View.GONE);
                }
            }
        });

        // Boolean.parseBoolean yields false for a missing value or anything but true in any letter
        // case, so the country controls stay hidden unless the setting is explicitly true.
        final boolean showCountry = Boolean.parseBoolean(AppUtils.settings.getValue("INTERNATIONAL_APP"));

        AppUtils.initCountrySettings(this);

        countrySelect.setVisibility(showCountry ? View.VISIBLE: View.GONE);

        if (showCountry) {

            new SearchTask(this, 2,  "", false) {

                @Override
                protected void runInBackground() {

                    location = locationHelper.getLastLocation();

                    countryCode = AppUtils.getCountryCode(HomeScreen5.this, location);

                    countryCode = null;
                    // refineSettings is fetched at most once while the field is null and is then
                    // reused by onCountryClick and showCountryList.
                    if(refineSettings == null){

                        refineSettings = remoteService.fetchRefineSettings(AppUtils.getAppSignature(HomeScreen5.this)).getRefineSettings();
                    }
                }

                @Override
                protected void onFinished() {

                    // Runs after the background step; without refine settings the plain address
                    // search is left as it is.
                    if(refineSettings == null) return;

                    final List<CountryList> countryListOptions = refineSettings.getCountryList();
                    // The first country list is the default choice; a list whose application type
                    // is FOR_SALE in any letter case overrides it.
                    CountryList countryList = countryListOptions != null && (countryListOptions.size() > 0) ? countryListOptions.get(0) : null;

                    for(CountryList option : countryListOptions){
                        if("FOR_SALE".equalsIgnoreCase(option.getApplicationType())){
                            countryList = option;
                            break;
                        }
                    }

                    // The market falls back from a lookup by country code, to the list's default
                    // country, to its first country, and stays null if the list has none.
                    Country currentMarket = (countryList != null && countryCode != null) ? countryList.getCountryByCode(countryCode) : null;

                    if(currentMarket == null && countryList != null){

                        currentMarket = countryList.getDefaultCountry();
                    }

                    if(currentMarket == null){

                        final List<Country> countries = countryList != null ? countryList.getCountryList() : null;
                        currentMarket = countries != null && countries.size() > 0 ? countries.get(0) : null;
                    }

                    // A US market, or none, keeps the address field; any other market's code is
                    // recorded in selectedFilters under the list's name and the bar switches to
                    // province selection.
                    if( ( currentMarket != null) && !"US".equalsIgnoreCase( currentMarket.getCode() ) ){

                        countryCode = currentMarket.getCode();

                        selectedFilters.put(countryList.getName(), countryCode);
                        ImageView countrySelectImg = (ImageView)findViewById(AppResources.Id.countrySelect);
                        final String countryImgName = countryCode + ".png";

                        // Flags are looked up by lower-cased code, for example CA becomes
                        // flags/ca.png, and scaled to 60 dp square; a missing flag leaves the
                        // image INVISIBLE but keeps its space.
                        Bitmap bitmap = loadFlagBitmap(countryImgName.toLowerCase());

                        if(bitmap != null){

                            bitmap = Bitmap.createScaledBitmap(bitmap, AppUtils.dpToPx(60), AppUtils.dpToPx(60), true);

                            countrySelectImg.setImageBitmap(bitmap);
                            countrySelectImg.setVisibility(View.VISIBLE);
                        }
                        else{

                            countrySelectImg.setVisibility(View.INVISIBLE);
                        }

                        findViewById(AppResources.Id.addressField).setVisibility(View.GONE);

                        Spinner spinner = (Spinner) findViewById(AppResources.Id.citySpinner);
                        // The spinner holds a single prompt entry; the actual choices come from
                        // the dialogs opened by ProvinceTouchListener.
                        spinner.setAdapter(new ArrayAdapter<String>(HomeScreen5.this, AppResources.Layout.simple_text_item, new String[]{ getString(AppResources.StringRes.tap_select_province_city)}));
                        spinner.setVisibility( View.VISIBLE);

                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                                       int arg2, long arg3) {

                                // Child 0 is the view that shows the current selection; it is
                                // restyled to 15 sp black ellipsized text on each selection.
                                TextView tv = (TextView)arg0.getChildAt(0);
                                if(tv != null) {
                                    tv.setEllipsize(TextUtils.TruncateAt.END);
                                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                                    tv.setTextColor(Color.BLACK);
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {

                            }

                        });

                        spinner.setSelection(0);

                        // provinceName and the ProvinceStateList tag let a later touch on the
                        // spinner reopen the province dialog for this market.
                        provinceName = currentMarket.getProvinceStateList().getName();

                        spinner.setOnTouchListener(new ProvinceTouchListener());

                        spinner.setTag(currentMarket.getProvinceStateList());

                        // voiceReco is hidden along with the address field it sits beside.
                        findViewById(AppResources.Id.voiceReco).setVisibility( View.GONE);

                    }
                }

            }.start();
        }
    }


    /**
     * Fills the six grid cells in row-major order from the segment 1 menu items. With four items,
     * the first row and the first cell of the second row are bound and the last two cells are
     * hidden; items after the sixth are ignored, and a null list hides every cell.
     */
    private void bindMenuGrid(final List<MenuItem> menuItemList){

        final View gridR1C1 = findViewById(AppResources.Id.r1c1);
        final View gridR1C2 = findViewById(AppResources.Id.r1c2);
        final View gridR1C3 = findViewById(AppResources.Id.r1c3);
        final View gridR2C1 = findViewById(AppResources.Id.r2c1);
        final View gridR2C2 = findViewById(AppResources.Id.r2c2);
        final View gridR2C3 = findViewById(AppResources.Id.r2c3);

        int itemIndex = 0;
        final int listSize = menuItemList != null ? menuItemList.size() : 0;

        final MenuItem r1c1Item = listSize > itemIndex ? menuItemList.get(itemIndex++) : null;
        final MenuItem r1c2Item = listSize > itemIndex ? menuItemList.get(itemIndex++) : null;
        final MenuItem r1c3Item = listSize > itemIndex ? menuItemList.get(itemIndex++) : null;
        final MenuItem r2c1Item = listSize > itemIndex ? menuItemList.get(itemIndex++) : null;
        final MenuItem r2c2Item = listSize > itemIndex ? menuItemList.get(itemIndex++) : null;
        final MenuItem r2c3Item = listSize > itemIndex ? menuItemList.get(itemIndex++) : null;

        bindMenuItem(gridR1C1, r1c1Item);
        bindMenuItem(gridR1C2, r1c2Item);
        bindMenuItem(gridR1C3, r1c3Item);
        bindMenuItem(gridR2C1, r2c1Item);
        bindMenuItem(gridR2C2, r2c2Item);
        bindMenuItem(gridR2C3, r2c3Item);
    }

    /**
     * Loads a flag from assets/flags; returns null when the asset is missing (the IOException is
     * printed) or when BitmapFactory cannot decode it, and every caller treats null as no flag.
     */
    private Bitmap loadFlagBitmap(String file) {

        final AssetManager am = getAssets();
        Bitmap bmp = null;
        InputStream ims;

        try {
            ims = am.open( "flags/" + file);
            bmp = BitmapFactory.decodeStream(ims);
            ims.close();

        } catch (IOException e) {

            e.printStackTrace();
        }

        return bmp;
    }

    /**
     * Fills the drawer list with the segment 2 menu items, each row tagged with its MenuItem. A
     * branding image view is added as a footer, and the drawer header is bound last through
     * updateDrawerHeader.
     */
    private void setupMenuList(final List<MenuItem> menuItemList){

        final ListView menuListView = (ListView) findViewById(AppResources.Id.menuList);

        ItemArrayAdapter menuListViewAdapter = new ItemArrayAdapter( menuItemList, HomeScreen5.this, AppResources.Layout.home_menu_list_item){

            @Override
            protected View bindItem(int position, View convertView, ViewGroup parent) {

                final MenuItem menuItem = (MenuItem)getItem(position);

                TextView menuTxt =  (TextView) convertView.findViewById( AppResources.Id.menuItem);
                final ImageView menuImg =  (ImageView) convertView.findViewById( AppResources.Id.menuIcon);
                final View progressLayout =  convertView.findViewById(AppResources.Id.progressLayout);

                menuTxt.setText(menuItem.getName());
                menuTxt.setTextColor(themeConfig.getTextColor());

                final Image image = menuItem != null ? menuItem.getImage() : null;

                // MenuItemClickListener casts this tag back to MenuItem, so every bound row must
                // carry it.
                convertView.setTag(menuItem);

                // The icon stays invisible under the progress overlay until Glide reports success
                // or failure; rows without an image hide both the icon and the overlay.
                menuImg.setVisibility(View.INVISIBLE);

                if(image != null){

                    menuImg.getLayoutParams().width = getResources().getDimensionPixelSize(AppResources.DimenIds.flyout_home_screen_menu_item_image_width);
                    menuImg.getLayoutParams().height = getResources().getDimensionPixelSize(AppResources.DimenIds.flyout_home_screen_menu_item_image_height);

                    // The timestamp parameter changes when the image is modified, so an updated
                    // icon gets a new URL.
                    final String imgURL = image.getImageURLWithHeightAndWidth() + "&timeStamp=" +image.getLastModifed();

                    if (AppUtils.debugLogging)  Log.i("URL", imgURL);

                    RequestBuilder<Drawable> req = Glide.with(HomeScreen5.this)
                            .load(imgURL).placeholder(AppResources.Drawables.no_photo);

                    req.listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                            progressLayout.setVisibility(View.GONE);
                            menuImg.setVisibility(View.VISIBLE);
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException gse, Object model, Target<Drawable> target, boolean isFirstResource) {

                            progressLayout.setVisibility(View.GONE);
                            menuImg.setVisibility(View.VISIBLE);
                            return false;
                        }
                    });

                    req.into(menuImg);
                }
                else{
                    progressLayout.setVisibility(View.GONE);
                    menuImg.setVisibility(View.GONE);
                }

                // Each row gets its own StateListDrawable so a pressed row shows the theme's
                // header colour.
                final int _press_color = themeConfig.getHeaderColor();
                final int _normal_color =  0xeeeeee;
                StateListDrawable selector_background = new StateListDrawable();
                selector_background.addState(new int[] { android.R.attr.stateNotNeeded }, new ColorDrawable(_normal_color));
                selector_background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(_press_color));

                convertView.setBackgroundDrawable(selector_background);

                return convertView;
            }

        };


        menuListView.setAdapter(menuListViewAdapter);
        // menuItemClickListener must already exist here; loadMenus creates it before calling this
        // method.
        menuListView.setOnItemClickListener(menuItemClickListener);
        menuListView.setBackgroundColor(themeConfig.getMenuBackgroundColor());

        themeConfig.getContactInfo();

        int bottomImgHeight = getResources().getDimensionPixelSize(AppResources.DimenIds.home_scr_flyout_header_height);
        int bottomImgWidth = getResources().getDimensionPixelSize(AppResources.DimenIds.home_scr_flyout_header_width);

        View headerView = View.inflate(this, AppResources.Layout.header_bar_no_back, null);
        headerView.setBackgroundColor(themeConfig.getHeaderColor());

        BrandingInfo brandingInfo = themeConfig != null ? themeConfig.getBrandingInfo() : null;

        Image image = brandingInfo != null ? brandingInfo.getMasterImage() : null;
        String imageURL =  image != null ? image.getImageURL() + "&width=" + bottomImgWidth+ "&height=" + bottomImgHeight : "";
        ImageView headerAgentImg = (ImageView) headerView.findViewById(AppResources.Id.headerimage);


        headerAgentImg.setOnTouchListener(headerTouchListener);

        if( imageURL != null ){

            Log.i("Image Download",imageURL);

            requestManager.load(imageURL).into(headerAgentImg);
        }

        headerAgentImg.getLayoutParams().width = bottomImgWidth;
        headerAgentImg.getLayoutParams().height = bottomImgHeight;

        // Passing false as the selectable flag keeps the footer out of item clicks, so
        // MenuItemClickListener only receives real menu rows.
        menuListView.addFooterView(headerView, null, false);

        // The drawer header depends on themeConfig and the current location; without a location,
        // brand type 1 defers through pendingAgentUpdate.
        updateDrawerHeader();

    }
    /**
     * Non-null only while the gallery auto-advance is scheduled; startGalleryTimer ignores calls
     * while it is set, and stopGalleryTimer cancels and clears it.
     */
    Timer timer = null;
    /**
     * Advances the gallery first after delay ms and then every 3 seconds. Timer threads cannot
     * touch views, so each tick posts its work to the UI thread. With 5 results, count becomes 4,
     * so at position 4 the gallery is set back to 0 before the right-key step moves it on.
     */
    private void startGalleryTimer(int delay){

        TimerTask task = new TimerTask() {

            @Override
            public void run() {

                HomeScreen5.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        Gallery g = (Gallery) findViewById(AppResources.Id.propGallery);

                        int pos = g.getSelectedItemPosition();


                        int count = results != null ? results.getCount() : 0;

                        --count;

                        if( pos >= count){

                            g.setSelection(0);

                        }

                        // Sending DPAD_RIGHT makes the gallery step to the next item as if the key
                        // had been pressed.
                        g.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
                    }
                });

            }
        };

        // A cancelled java.util.Timer cannot be scheduled again, which is why stopGalleryTimer
        // drops the reference and a fresh Timer is created here.
        if(timer == null){

            timer = new Timer();
            timer.scheduleAtFixedRate(task, delay, 3 * 1000);

        }
    }


    /**
     * Both show buttons start hidden and appear only when the search returns listings. Each opens
     * the combined results screen at the gallery's selected listing, in map or list view, and does
     * nothing while no item is selected.
     */
    private void setupShowButtons(){

        ((TextView)findViewById(AppResources.Id.closestPropertyLabel)).setTextColor(themeConfig.getTextColor());
        findViewById(AppResources.Id.showInMap).setVisibility(View.GONE);
        findViewById(AppResources.Id.showInList).setVisibility(View.GONE);

        findViewById(AppResources.Id.showInMap).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Gallery g = (Gallery) findViewById(AppResources.Id.propGallery);
                int pos = g != null ? g.getSelectedItemPosition() : AdapterView.INVALID_POSITION;

                if(pos != AdapterView.INVALID_POSITION){

                    openMap(pos);
                }

            }
        });


        findViewById(AppResources.Id.showInList).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Gallery g = (Gallery) findViewById(AppResources.Id.propGallery);

                int pos = g != null ? g.getSelectedItemPosition() : AdapterView.INVALID_POSITION;

                if(pos != AdapterView.INVALID_POSITION){

                    openList(pos);
                }
            }
        });
    }

    private void setupSearchBar(){

        Button searchBtn = (Button)findViewById(AppResources.Id.search);
        EditText addressTxt = (EditText)findViewById(AppResources.Id.addressField);

        // The search bar background follows header brightness: white_box on a light header,
        // black_box otherwise.
        int searchLayoutBackground = AppUtils.isLightColor(themeConfig.getHeaderColor()) ? AppResources.Drawables.white_box : AppResources.Drawables.black_box;

        findViewById(AppResources.Id.searchBarLayout).setBackgroundResource(searchLayoutBackground);

        searchBtn.setBackgroundColor(themeConfig.getButtonColor());
        searchBtn.setTextColor(themeConfig.getButtonTextColor());

        addressTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                // Enter (once, on key down) or the IME search action runs onSearch. Returning false
                // leaves the event unconsumed.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) && event.getAction() == KeyEvent.ACTION_DOWN)
                        || actionId == EditorInfo.IME_ACTION_SEARCH ) {

                    onSearch(null);
                }

                return false;
            }
        });

        final boolean intMarket = Boolean.parseBoolean(AppUtils.settings.getValue("INTERNATIONAL_APP"));

        findViewById(AppResources.Id.countrySelect).setVisibility( intMarket ? View.VISIBLE : View.GONE);

        // setupAddressField is handed the search bar layout so it finds the address field and its
        // buttons inside it.
        setupAddressField((ViewGroup)findViewById(AppResources.Id.searchBarLayout));

    }

    /**
     * Reads the main menu from the config response: segment 1 items fill the home grid and segment
     * 2 items the drawer list. A missing response, menu or segment gives null, and a null grid
     * list hides every grid cell.
     */
    private void loadMenus(){

        final Response menuResponse = remoteService.getConfigResponse();
        final MainMenu mainMenu = menuResponse != null ? menuResponse.getMainMenu() : null;
        final Menu menu = mainMenu != null ? mainMenu.getMenu() : null;

        final List<MenuItem> menuItemsHome = menu != null ? menu.getMenuItemsBySegment("1") : null;
        final List<MenuItem> menuItems = menu != null ? menu.getMenuItemsBySegment("2") : null;

        // Created before setupMenuList, which attaches it to the drawer list.
        menuItemClickListener = new MenuItemClickListener();

        setupMenuList(menuItems);
        bindMenuGrid( menuItemsHome);
    }

    /**
     * Binds the drawer header by brand type. Type 4 shows the agent from the theme's contact info,
     * type 1 requests lead info for the current location and rebinds through bindAgentHeader when
     * the reply arrives, and other types show the branding image. The contact buttons are then
     * styled from the activity theme, so for type 1 they reflect that theme until the reply
     * rebinds them.
     */
    private void updateDrawerHeader(){

        int bottomImgHeight = getResources().getDimensionPixelSize(AppResources.DimenIds.home_scr_flyout_header_height);
        int bottomImgWidth = getResources().getDimensionPixelSize(AppResources.DimenIds.home_scr_flyout_header_width);

        final BrandingInfo brandingInfo = themeConfig != null ? themeConfig.getBrandingInfo() : null;
        final ContactInfo contactInfo =  themeConfig.getContactInfo();

        Image image = brandingInfo != null ? brandingInfo.getMasterImage() : null;
        String imageURL =  image != null ? image.getImageURL() + "&width=" + bottomImgWidth+ "&height=" + bottomImgHeight : "";

        final View headerView = findViewById( AppResources.Id.home_left_drawer_header);
        headerView.setBackgroundColor(themeConfig.getHeaderColor());

        TextView agentNameView = ((TextView)headerView.findViewById(AppResources.Id.agentName));
        ImageView agentPhotoView = (ImageView)headerView.findViewById(AppResources.Id.agentPhoto);
        ImageView brandHeaderImg = ((ImageView)headerView.findViewById(AppResources.Id.headerImage));

        // Both layouts are hidden so only the branch below decides which one is shown.
        findViewById(AppResources.Id.agentPhotoLayout).setVisibility( View.GONE);
        findViewById(AppResources.Id.brandingHeaderLayout).setVisibility(View.GONE);

        if(AppUtils.isLightColor(themeConfig.getHeaderColor())){

            ((ImageView)findViewById(AppResources.Id.menu_close)).setImageResource(AppResources.Drawables.close_draw_indicator);
        }
        else {

            ((ImageView)findViewById(AppResources.Id.menu_close)).setImageResource(AppResources.Drawables.close_draw_indicator_dark);
        }

        View contactBar;

        if( themeConfig.getBrandType() == 4){

            contactBar = findViewById(AppResources.Id.agentPhotoLayout);
            contactBar.setVisibility(View.VISIBLE);

            // Without contact info the header falls back to the branding name and the
            // no_agent_photo drawable.
            if(contactInfo != null){


                agentNameView.setText( contactInfo.getName() );

                final String agentPhotoURL = contactInfo.getAgentPhoto() != null ? contactInfo.getAgentPhoto().getImageURL() : null;

                if(agentPhotoURL != null && agentPhotoURL.length() > 0 ){


                    String photoURL = agentPhotoURL + "&height=" + AppUtils.dpToPx(180) + "&width=" + AppUtils.dpToPx(180);

                    Log.i("Image Download", photoURL);
                    requestManager.load(photoURL).into(agentPhotoView);

                    // The photo is requested at 180 dp square but displayed at 90 dp square.
                    agentPhotoView.getLayoutParams().width = AppUtils.dpToPx(90);
                    agentPhotoView.getLayoutParams().height = AppUtils.dpToPx(90);

                }else{

                    agentPhotoView.setImageResource(AppResources.Drawables.no_agent_photo);
                }

            }
            else{

                agentNameView.setText(brandingInfo.getName());
                agentPhotoView.setImageResource(AppResources.Drawables.no_agent_photo);
            }

        }else if(themeConfig.getBrandType() == 1){

            contactBar = findViewById(AppResources.Id.agentPhotoLayout);
            contactBar.setVisibility(View.VISIBLE);

            // Clears any previous name and photo so stale agent details do not show while the lead
            // request is pending.
            agentPhotoView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
            agentNameView.setText("");

            if(location != null){

                // The lead request carries the user guid, app signature and the location's
                // latitude and longitude; showJSON=false asks for the XML that bindAgentHeader
                // parses.
                final StringBuilder url = new StringBuilder(AppConfig.baseUrl)
                        .append("GetLeadInfo.action?outputType=LESS")
                        .append("&guid=").append(AppUtils.getUserGuid(this))
                        .append("&sigapp=").append(AppUtils.getAppSignature(this))
                        .append("&origin=MAIN&showJSON=false")
                        .append("&latitude=").append(location.getLatitude())
                        .append("&longitude=").append(location.getLongitude());

                okhttp3.Callback respHandler = new okhttp3.Callback() {

                    @Override
                    public void onFailure(okhttp3.Call call, IOException exception) {

                        // A failed request only prints the trace, and the header keeps the cleared
                        // name and photo.
                        exception.printStackTrace();
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {

                        // OkHttp calls onResponse on a background thread, so the body is read here
                        // and only the view work is posted to the UI thread.
                        final String responseXml = response.body().string();


                        HomeScreen5.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                bindAgentHeader(responseXml, headerView);
                            }
                        });
                    }
                };

                remoteService.requestAsync(this, url, respHandler);
            }
            else{

                // No location yet; the header is refreshed once one arrives
                pendingAgentUpdate = true;
            }

        }else{

            contactBar = findViewById(AppResources.Id.brandingHeaderLayout);
            contactBar.setVisibility(View.VISIBLE);

            requestManager.load(imageURL).into(brandHeaderImg);
        }

        Button contactBtn =  (Button)contactBar.findViewById(AppResources.Id.contact);
        Button mailBtn =  (Button)contactBar.findViewById(AppResources.Id.email);
        Button textBtn =  (Button)contactBar.findViewById(AppResources.Id.text);

        contactBtn.setTextColor(themeConfig.getHeaderTextColor());
        mailBtn.setTextColor(themeConfig.getHeaderTextColor());
        textBtn.setTextColor(themeConfig.getHeaderTextColor());

        agentNameView.setTextColor(themeConfig.getHeaderTextColor());

        if(AppUtils.isLightColor(themeConfig.getHeaderColor())){

            contactBar.findViewById(AppResources.Id.contactLayout).setBackgroundResource(AppResources.Drawables.white_box);
            contactBar.findViewById(AppResources.Id.emailLayout).setBackgroundResource(AppResources.Drawables.white_box);
            contactBar.findViewById(AppResources.Id.textLayout).setBackgroundResource(AppResources.Drawables.white_box);

        }
        else{

            contactBar.findViewById(AppResources.Id.contactLayout).setBackgroundResource( AppResources.Drawables.black_box);
            contactBar.findViewById(AppResources.Id.emailLayout).setBackgroundResource( AppResources.Drawables.black_box);
            contactBar.findViewById(AppResources.Id.textLayout).setBackgroundResource( AppResources.Drawables.black_box);
        }

        // The phone comes from the contact info and falls back to the theme phone; an empty result
        // hides the call button.
        String agentPhone = (themeConfig != null ? themeConfig.getContactInfo() : null) != null ? themeConfig.getContactInfo().getPhone() : null;


        if(agentPhone == null){

            agentPhone = themeConfig.getPhone();
        }

        contactBar.findViewById(AppResources.Id.contactLayout).setVisibility( agentPhone != null && agentPhone.length() > 0 ? View.VISIBLE : View.GONE);


        if( themeConfig.getBrandType() == 4 && "true".equalsIgnoreCase(AppUtils.settings.getValue("AGENT_CONTACT_SMS")) && (agentPhone != null) && (agentPhone.length() > 0)){

            contactBar.findViewById(AppResources.Id.textLayout).setVisibility(View.VISIBLE);

        }else{

            contactBar.findViewById(AppResources.Id.textLayout).setVisibility(View.GONE);
        }

    }

    /**
     * Calling this with no timer scheduled does nothing.
     */
    private void stopGalleryTimer(){

        if(timer != null){

            timer.cancel();
            timer = null;
        }
    }

    /**
     * Runs the nearby-listings search once a location is known and shows the results in the
     * gallery. The task is built on the first call and restarted on later calls only while it is
     * not running.
     */
    private void loadSearch(){

        if( searchTask == null){

            searchTask = new SearchTask(this, 2,  "", false) {

                @Override
                protected void runInBackground() {

                    // The helper's last known location is used when no update has arrived; with
                    // neither, nothing is searched and results stays null, so onFinished shows the
                    // placeholder and a later onLocationChanged tries again.
                    if (location == null && locationHelper != null) {

                        location = locationHelper.getLastLocation();
                    }

                    if (location != null) {

                        int sIndex = 0;

                        // The first search creates results; later runs append after the last
                        // loaded index, for example from index 10 when the last index is 9.
                        if (results == null) {

                            results = new ListingResults();
                        } else {

                            sIndex = results.getLastIndex() + 1;
                        }

                        // Search type 16: the listings near the current location.
                        remoteService.search(16, sIndex, results, searchListener);
                    }
                }

                @Override
                protected void onFinished() {

                    // No results, an error or an empty set hide the show buttons and progress bar
                    // and show the placeholder, leaving the gallery invisible.
                    if(results == null || results.hasError() || results.getCount() <= 0){

                        findViewById(AppResources.Id.showInMap).setVisibility(View.GONE);
                        findViewById(AppResources.Id.showInList).setVisibility(View.GONE);
                        findViewById(AppResources.Id.progressBar).setVisibility( View.GONE);
                        findViewById(AppResources.Id.placeHolder).setVisibility(View.VISIBLE);
                        findViewById(AppResources.Id.propGallery).setVisibility(View.INVISIBLE);
                        return;
                    }

                    // Stops here when the current layout has no placeholder view.
                    if(findViewById(AppResources.Id.placeHolder) == null) return;

                    findViewById(AppResources.Id.placeHolder).setVisibility(View.GONE);

                    Gallery g = (Gallery) findViewById(AppResources.Id.propGallery);

                    // The selection is read before the adapter is replaced so the user's place can
                    // be restored afterwards.
                    int pos = g.getSelectedItemPosition();

                    findViewById(AppResources.Id.showInMap).setVisibility(View.VISIBLE);
                    findViewById(AppResources.Id.showInList).setVisibility(View.VISIBLE);

                    // The adapter subclass hides the open-house and courtesy rows and fixes the
                    // thumbnail height for the home gallery; onResume builds the same adapter.
                    listingAdapter = new ListingAdapter(results, themeConfig, HomeScreen5.this, AppResources.Layout.home_location_item_v2, requestManager){
                        @Override
                        protected void bindListing(int position, View convertView) {

                            super.bindListing( position,  convertView);

                            final View openHouseLayout = convertView.findViewById(AppResources.Id.openHouseLayout);
                            final View courtesyLayout = convertView.findViewById(AppResources.Id.courtesyLayout);

                            convertView.findViewById(AppResources.Id.ResultThumbnail).getLayoutParams().height = (int)getResources().getDimension(AppResources.DimenIds.home_search_list_thumb_height);

                            openHouseLayout.setVisibility(View.GONE);
                            courtesyLayout.setVisibility(View.GONE);
                        }
                    };

                    g.setAdapter(listingAdapter);


                    g.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> p, View v, int position,
                                                long arg3) {

                            onListingClick(position);
                        }
                    });

                    findViewById(AppResources.Id.progressBar).setVisibility( View.GONE);

                    g.setVisibility(View.VISIBLE);

                    findViewById(AppResources.Id.propGalleryLayout).setBackgroundResource(android.R.color.transparent);

                    if(pos > 0){

                        g.setSelection(pos);
                    }

                    // Auto-advance starts 5 seconds after results appear; any touch on the gallery
                    // stops it, and the listener returns false so the gallery still handles the
                    // gesture.
                    startGalleryTimer( 5 * 1000);

                    g.setOnTouchListener(new View.OnTouchListener() {


                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            stopGalleryTimer();
                            return false;
                        }
                    });
                }

            };

        }

        if(searchTask != null && !searchTask.isRunning()){

            searchTask.start();
        }
    }


    /**
     * Loads the branding image into the home header and makes a tap on the header open the contact
     * form.
     */
    @Override
    protected void setupHeader() {

        ViewGroup header = (ViewGroup) findViewById(AppResources.Id.homeHeader);
        setHeaderImage( header);

        header.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AppUtils.openContactForm(HomeScreen5.this, themeConfig, null, "etype=I", "M");

            }
        });
    }

    private DrawerLayout drawerLayout = null;

    /**
     * The theme must be loaded before setupLayout, because every layout step reads themeConfig.
     */
    @Override
    protected void initScreen() {

        themeConfig = ApiClient.getDefaultTheme();
        setupLayout();
    }

    /**
     * Opens a listing by gallery index. Indexes at or past the result count are ignored; a listing
     * that needs details has them loaded in a background task with a progress message before
     * showDetails runs, and any other listing goes to showDetails at once.
     */
    protected void onListingClick(final int index){

        if(index < results.getCount()){

            final Listing listing = results.getListing(index);

            AppLog.log("Details : Selected Listing:" + listing.getListingId());

            if(listing != null && listing.needsDetails()){

                new SearchTask(this, 1, getString(AppResources.StringRes.fetch_info), false) {

                    @Override
                    protected void onFinished() {

                        showDetails(index, listing);
                    }

                    @Override
                    protected void runInBackground() {

                        listing.loadDetails();
                    }

                }.start();

            }else if(listing != null){

                showDetails(index, listing);
            }
        }
    }

    /**
     * Uses the branding master image, or the plain image when there is no master, and adds a
     * timestamp parameter so a modified image gets a new URL. Nothing happens without a header or
     * theme; login_header shows while the image loads.
     */
    protected void setHeaderImage(ViewGroup header){

        if(header != null && themeConfig != null){

            BrandingInfo brandingInfo = themeConfig.getBrandingInfo();
            String imageURL = null;

            BrandInfoImage masterImage = brandingInfo != null ? brandingInfo.getMasterImage() : null;

            if(masterImage == null && brandingInfo != null){

                masterImage = brandingInfo.getImage();
            }

            if(masterImage != null){

                imageURL = masterImage.getImageURLWithHeightAndWidth() + "&timestamp=" + masterImage.getLastModifed();
            }

            ImageView headerImg = (ImageView) findViewById(AppResources.Id.headerimage);

            if (AppUtils.debugLogging)  Log.i("URL", imageURL);

            requestManager.load(imageURL).placeholder(AppResources.Drawables.login_header).into(headerImg);
        }
    }

    /**
     * Inflates the home layout and applies theme colours, then builds header, menus, search bar
     * and show buttons in that order.
     */
    public void setupLayout() {

        setContentView(AppResources.Layout.home_layout_5_new);

        drawerLayout = (DrawerLayout)findViewById(AppResources.Id.drawer_layout);

        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

            // firstOpen belongs to this listener, so the hint is offered at most once per layout
            // setup and only while AppUtils reports it has not been shown.
            boolean firstOpen = true;
            @Override
            public void onDrawerStateChanged(int state) {

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

                if(firstOpen && !AppUtils.isDrawerHintShown(HomeScreen5.this)){
                    AppUtils.showDrawerHint(HomeScreen5.this);
                    firstOpen = false;
                }

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }
        });
        // A dark header swaps the open-menu icon for its _dark variant; a light one keeps the icon
        // from the layout.
        if( themeConfig != null && !AppUtils.isLightColor( themeConfig.getHeaderColor())){

            ((ImageView)findViewById(AppResources.Id.menu_open)).setImageResource(AppResources.Drawables.draw_indicator_v2_dark);

        }

        // The screen and drawer backgrounds take the menu background colour passed through
        // AppUtils.applyAlpha with 34, and the divider lines the text colour passed through it
        // with 17.
        int screenBg = AppUtils.applyAlpha(themeConfig.getMenuBackgroundColor(), 34);
        int lineColor = AppUtils.applyAlpha( themeConfig.getTextColor(), 17);

        findViewById(AppResources.Id.screenArea).setBackgroundColor(screenBg);
        findViewById(AppResources.Id.search).setBackgroundColor(themeConfig.getButtonColor());

        findViewById(AppResources.Id.homeHeaderLayout).setBackgroundColor(themeConfig.getHeaderColor());
        findViewById(AppResources.Id.searchBarLayout_ref).setBackgroundColor(themeConfig.getHeaderColor());

        // The show-in-list and show-in-map button art follows the brightness of the screen
        // background.
        if(AppUtils.isLightColor(screenBg)){

            findViewById(AppResources.Id.showInList).setBackgroundResource(AppResources.Drawables.home_dyn_show_in_list);
            findViewById(AppResources.Id.showInMap).setBackgroundResource(AppResources.Drawables.home_dyn_show_in_map);
        }
        else{

            findViewById(AppResources.Id.showInList).setBackgroundResource(AppResources.Drawables.home_dyn_show_in_list_dark);
            findViewById(AppResources.Id.showInMap).setBackgroundResource(AppResources.Drawables.home_dyn_show_in_map_dark);

        }

        findViewById(AppResources.Id.leftDrawerScreen).setBackgroundColor(screenBg);

        findViewById(AppResources.Id.line1).setBackgroundColor(lineColor);
        findViewById(AppResources.Id.line2).setBackgroundColor(lineColor);
        findViewById(AppResources.Id.line3).setBackgroundColor(lineColor);
        findViewById(AppResources.Id.line4).setBackgroundColor(lineColor);
        findViewById(AppResources.Id.line5).setBackgroundColor(lineColor);
        findViewById(AppResources.Id.line6).setBackgroundColor(lineColor);
        findViewById(AppResources.Id.line7).setBackgroundColor(lineColor);
        findViewById(AppResources.Id.line8).setBackgroundColor(lineColor);
        findViewById(AppResources.Id.bottomLine).setBackgroundColor(lineColor);

        // These three lines match the grid icon width of a fifth of the screen width used in
        // bindMenuItem.
        findViewById(AppResources.Id.line4).getLayoutParams().width = AppUtils.screenWidth / 5;
        findViewById(AppResources.Id.line5).getLayoutParams().width = AppUtils.screenWidth / 5;
        findViewById(AppResources.Id.line6).getLayoutParams().width = AppUtils.screenWidth / 5;

        // loadMenus runs before setupSearchBar and setupShowButtons; its drawer header step sets
        // pendingAgentUpdate when brand type 1 has no location yet.
        setupHeader();

        loadMenus();
        setupSearchBar();
        setupShowButtons();

    }

    /**
     * Stores each new location. The first fix starts the nearby search while results is still
     * null, and a header deferred for lack of a location is rebuilt once, then the flag is
     * cleared.
     */
    @Override
    public void onLocationChanged(Location location) {

        this.location = location;

        if(results == null) {

            loadSearch();
        }

        if(pendingAgentUpdate){

            updateDrawerHeader();
            pendingAgentUpdate = false;
        }
    }

    /**
     * Shows the country picker from refine settings that onCountryClick loaded. It takes the
     * FOR_SALE country list, or else the first list, and returns without a dialog when settings or
     * countries are missing.
     */
    protected void showCountryList(){

        // res must be set before showCountryDialog, whose rows use it to compute the flag padding.
        res = this.getResources();
        if(refineSettings == null) return;

        final List<CountryList> countryListOptions = refineSettings.getCountryList();
        CountryList countryList = countryListOptions != null && (countryListOptions.size() > 0) ? countryListOptions.get(0) : null;

        for(CountryList option : countryListOptions){
            if("FOR_SALE".equalsIgnoreCase(option.getApplicationType())){
                countryList = option;
                break;
            }
        }
        final List<Country> listCountries = countryList != null ? countryList.getCountryList() : null;


        if(listCountries == null)return;

        // The spinner is rewired so later touches open the pickers and its selected text is styled
        // as in setupAddressField.
        findViewById(AppResources.Id.citySpinner).setOnTouchListener(new ProvinceTouchListener());
        ((Spinner) findViewById(AppResources.Id.citySpinner)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {

                TextView tv = (TextView)arg0.getChildAt(0);
                if(tv != null){
                    tv.setEllipsize(TextUtils.TruncateAt.END);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    tv.setTextColor(Color.BLACK);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });

        showCountryDialog(getString(AppResources.StringRes.select_str) + " " + countryList.getLabel(), countryList);
    }

    public void closeMenu(View v){

        if(drawerLayout != null){

            drawerLayout.closeDrawers();
        }
    }

    /**
     * Back first closes an open drawer; only with the drawer closed does it leave the screen.
     */
    @Override
    public void onBackPressed() {

        if(drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)){

            drawerLayout.closeDrawers();

        }else{

            super.onBackPressed();
        }
    }

    public void openMenu(View v){

        if(drawerLayout != null){

            drawerLayout.openDrawer(Gravity.LEFT);
        }
    }



    /**
     * Handles the drawer's contact buttons by view id: call, email, text, or the contact form for
     * any other or a null view. It prefers the ThemeConfig that bindAgentHeader stored on the
     * drawer header, so a brand type 1 lead's details win over the activity theme.
     */
    public void onContact(View v){

        int contentId = v != null ? v.getId() : View.NO_ID;

        final Object tag = findViewById(AppResources.Id.home_left_drawer_header).getTag();

        ThemeConfig contactTheme = (tag != null && (tag instanceof ThemeConfig)) ? (ThemeConfig)tag : themeConfig;

        ContactInfo localContactInfo = contactTheme != null ? contactTheme.getContactInfo() : null;

        String phoneNo = (localContactInfo != null) ? localContactInfo.getPhone() : null;

        // The contact-info phone falls back to the theme phone; only the call branch uses it.
        if(phoneNo == null){

            phoneNo = contactTheme.getPhone();
        }

        if(contentId == AppResources.Id.contact){

            AppUtils.callAgent(phoneNo, null, this, contactTheme, "F");

        }else if(contentId == AppResources.Id.email){

            AppUtils.emailAgent(HomeScreen5.this, null, "etype=I", contactTheme.getEmail(), "0", contactTheme, "F");

        }else if(contentId == AppResources.Id.text){

            AppUtils.textAgent(HomeScreen5.this, null, contactTheme, "F");

        }else{

            AppUtils.openContactForm(this, contactTheme, null, "etype=I", "F");
        }

    }

    /**
     * Loads refine settings in the background if the field is still null, then opens the country
     * picker; ProvinceTouchListener also calls this when the spinner has no tag.
     */
    public void onCountryClick(View v){

        new SearchTask(HomeScreen5.this, 1, "Loading Countries...", false) {


            @Override
            protected void onFinished() {

                showCountryList();
            }

            @Override
            protected void runInBackground() {

                if(refineSettings == null){

                    refineSettings = remoteService.fetchRefineSettings(AppUtils.getAppSignature(HomeScreen5.this)).getRefineSettings();
                }
            }

        }.start();

    }

    /**
     * Caches the whole result set under searchresults and opens the combined results screen in
     * list view, defaultView 0, at the chosen position; the key is passed as chacheParam.
     * FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing instance of that screen.
     */
    protected void openList(int pos){

        if(results != null){

            AppLog.log("Map : Selected Listing:" + results.getListing(pos).getListingId());

            CacheManager.getInstance().put("searchresults", results );

            Map<String, Object> data = new HashMap<String, Object>();
            data.put("defaultView", 0);
            data.put("searchtype", 0);
            data.put("position", pos);
            data.put("chacheParam", "searchresults");

            Intent intent = AppUtils.createScreenIntent(HomeScreen5.this, "CombinedResultScreen", data);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Same hand-off as openList, with defaultView 2 selecting the map view.
     */
    protected void openMap(int pos){

        if(results != null){

            AppLog.log("Map : Selected Listing:" + results.getListing(pos).getListingId());

            CacheManager.getInstance().put("searchresults", results );

            Map<String, Object> data = new HashMap<String, Object>();
            data.put("defaultView", 2);
            data.put("searchtype", 0);
            data.put("position", pos);
            data.put("chacheParam", "searchresults");
            Intent intent = AppUtils.createScreenIntent(HomeScreen5.this, "CombinedResultScreen", data);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

        }
    }

    /**
     * Featured listings open through openFeaturedListing with the whole result set. Others cache
     * only the chosen listing under "locationlist".
     */
    public void showDetails(int index, final Listing listing) {

        Analytics.trackEvent("01- Dynamic Interactive Window", "Selected", "Details");

        if(listing instanceof FeaturedListing){

            AppUtils.openFeaturedListing(this, results, index);

        }
        else{

            CacheManager.getInstance().put("locationlist", listing );

            Map<String, Object> data = new HashMap<String, Object>();
            data.put("searchpos", index );
            data.put("chacheParam", "locationlist" );

            AppUtils.openScreen(HomeScreen5.this, "AdvancedUIPropertyList", data, false);
        }
    }

    /**
     * Stops auto-advance first so the selection read here cannot move, then opens the selected
     * gallery item.
     */
    public void showDetails(View v){

        stopGalleryTimer();

        Gallery g = (Gallery) findViewById(AppResources.Id.propGallery);
        int pos = g.getSelectedItemPosition();
        onListingClick(pos);
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows a non-cancelable province list. Choosing one records its code in selectedFilters under
     * the list's name and opens the city dialog for it; Cancel re-enables the spinner and resets
     * it to the select-province prompt. A null list clears the spinner adapter instead.
     */
    protected void showProvinceDialog(final ProvinceStateList provinceStateList){

        if(provinceStateList == null){

            ((Spinner) findViewById(AppResources.Id.citySpinner)).setAdapter(null);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCancelable(false);

        builder.setTitle(getString(AppResources.StringRes.select_str) + " "+ provinceStateList.getLabel());

        final Spinner citySpinner = (Spinner) findViewById(AppResources.Id.citySpinner);

        builder.setInverseBackgroundForced(true);

        builder.setNegativeButton(getString(AppResources.StringRes.cancel_str), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                citySpinner.setEnabled(true);
                List<String> objectsList = new ArrayList<String>();
                objectsList.add(getString(AppResources.StringRes.select_province));
                FilterableAdapter listAdapter = new FilterableAdapter(HomeScreen5.this, objectsList);
                citySpinner.setAdapter(listAdapter);
            }
        });

        final List<ProvienceState> provinces = provinceStateList.getProvienceList();

        // getView sets each row's text to the province name; ArrayAdapter would otherwise show
        // toString().
        builder.setAdapter(new ArrayAdapter<ProvienceState>(this, android.R.layout.select_dialog_item, android.R.id.text1, provinces){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);

                tv.setText(provinces.get(position).getName());

                return v;
            }
        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                selectedFilters.put(provinceStateList.getName(), provinces.get(which).getCode());

                dialog.dismiss();

                showCityDialog(provinces.get(which).getCityList());
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shows a non-cancelable country list with a flag beside each name. A non-US choice hides the
     * address field and voiceReco, then opens the province dialog when the country has provinces
     * or else the city dialog, tagging the spinner so a later touch reopens that picker. A US
     * choice restores an empty address field and hides the spinner.
     */
    public void showCountryDialog(String title, final CountryList countryList){

        final List<Country> countries = countryList.getCountryList();

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCancelable(false);

        builder.setTitle(title);
        builder.setInverseBackgroundForced(true);

        builder.setNegativeButton(getString(AppResources.StringRes.cancel_str), null);

        builder.setAdapter(new ArrayAdapter<Country>(this, android.R.layout.select_dialog_item, android.R.id.text1, countries){

            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {
                View v = super.getView(pos, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                tv.setText(countries.get(pos).getName());

                final String countryImgName = countries.get(pos).getCode() + ".png";

                Bitmap bitmap = loadFlagBitmap(countryImgName.toLowerCase());


                if(bitmap != null){

                    Drawable drawable = new BitmapDrawable(getResources(), bitmap);

                    drawable.setBounds( 0, 0, AppUtils.dpToPx(60), AppUtils.dpToPx(60));
                    tv.setCompoundDrawables( drawable, null, null, null);
                }
                else{
                    tv.setCompoundDrawables( null, null, null, null);
                }

                // 25 dp converted to px and rounded by adding 0.5 before truncating: density 2.0
                // gives 50.5, so 50 px; density 3.0 gives 75 px.
                tv.setCompoundDrawablePadding((int) (25 * res.getDisplayMetrics().density + 0.5f));

                return v;
            }

        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The chosen code replaces countryCode and is stored in selectedFilters under the
                // country list's name.
                countryCode = countries.get(which).getCode();

                selectedFilters.put(countryList.getName(), countryCode);

                ImageView countrySelectImg = (ImageView)findViewById(AppResources.Id.countrySelect);
                final String countryImgName = countries.get(which).getCode() + ".png";

                Bitmap bitmap = loadFlagBitmap(countryImgName.toLowerCase());

                if(bitmap != null){

                    bitmap = Bitmap.createScaledBitmap(bitmap, AppUtils.dpToPx(60), AppUtils.dpToPx(60), true);

                    countrySelectImg.setImageBitmap(bitmap);

                    countrySelectImg.setVisibility(View.VISIBLE);

                }
                else{

                    countrySelectImg.setVisibility(View.INVISIBLE);
                }

                dialog.dismiss();



                if( countryCode != null && !"US".equals(countryCode) ){

                    findViewById(AppResources.Id.search).setVisibility( View.VISIBLE);
                    findViewById(AppResources.Id.voiceReco).setVisibility(View.GONE);
                    findViewById(AppResources.Id.addressField).setVisibility(View.GONE);

                    ProvinceStateList provinceStateList = countries.get(which).getProvinceStateList();
                    List<String> cityList = countries.get(which).getCityList();

                    // A province list takes precedence; a plain city list is used only when there
                    // are no provinces, and with neither the spinner is left unchanged.
                    if( provinceStateList != null && provinceStateList.getProvienceList().size() > 0 ){

                        provinceName = provinceStateList.getName();
                        showProvinceDialog( provinceStateList );
                        View citySpinnerLayout = findViewById(AppResources.Id.citySpinner);
                        citySpinnerLayout.setVisibility( View.VISIBLE );
                        citySpinnerLayout.setTag(countries.get(which).getProvinceStateList());
                    }
                    else if( cityList != null && cityList.size() > 0){

                        showCityDialog(cityList);
                        View citySpinnerLayout = findViewById(AppResources.Id.citySpinner);
                        citySpinnerLayout.setVisibility( View.VISIBLE );
                        citySpinnerLayout.setTag(cityList);
                    }

                }else{

                    TextView addressField = (TextView)findViewById(AppResources.Id.addressField);
                    addressField.setText("");
                    addressField.setVisibility( View.VISIBLE);
                    findViewById(AppResources.Id.citySpinner).setVisibility( View.GONE);
                    findViewById(AppResources.Id.voiceReco).setVisibility(View.VISIBLE);
                }

            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shows a filterable city list with a search box. The spinner and the dialog list share one
     * adapter, so a position picked in the filtered list selects the same entry in the spinner.
     * That city goes into selectedFilters under city, or the key is removed when the select-city
     * prompt is picked; a null list shows nothing.
     */
    protected void showCityDialog(final List<String> cityList){

        if(cityList == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCancelable(false);


        final View listContainer = View.inflate(this, AppResources.Layout.city_list_dialague, null);
        final ListView list = ((ListView) listContainer.findViewById(AppResources.Id.list));
        final View listLayout = listContainer.findViewById(AppResources.Id.list);
        listLayout.setBackgroundColor( themeConfig.getBackgroundColor());
        ((TextView)listContainer.findViewById(AppResources.Id.searchBox)).setHintTextColor( themeConfig.getHeaderColor());

        listContainer.findViewById(AppResources.Id.titleLayout).setBackgroundColor( 0xFF9E9E9E);
        ((TextView)listContainer.findViewById(AppResources.Id.title)).setTextColor( themeConfig.getHeaderTextColor());
        ((TextView)listContainer.findViewById(AppResources.Id.title)).setTypeface(null, Typeface.BOLD);

        list.setCacheColorHint(Color.TRANSPARENT);
        list.setBackgroundColor(Color.WHITE);

        // The adapter gets a copy, so filtering never changes the caller's list.
        final List<String> objectsList = new ArrayList<String>(cityList);
        final FilterableAdapter listAdapter = new FilterableAdapter(this, objectsList);

        EditText searchBox = (EditText) listContainer.findViewById(AppResources.Id.searchBox);
        searchBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // Typed text is upper-cased before it reaches the adapter's filter.
                listAdapter.getFilter().filter(s.toString().toUpperCase());
            }
        });

        searchBox.setSingleLine();
        searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        final Spinner citySpinner = (Spinner) findViewById(AppResources.Id.citySpinner);
        builder.setInverseBackgroundForced(true);
        builder.setNegativeButton(getString(AppResources.StringRes.cancel_str), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                citySpinner.setEnabled(true);
            }
        });

        citySpinner.setAdapter(listAdapter);
        // Tagging the spinner with the city list makes ProvinceTouchListener reopen this dialog on
        // the next touch.
        citySpinner.setTag(cityList);

        list.setAdapter(listAdapter);

        builder.setView(listContainer);

        final AlertDialog al = builder.create();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                al.dismiss();
                citySpinner.setSelection(pos);

                String city = citySpinner.getSelectedItem().toString();

                if(!getString(AppResources.StringRes.select_city_str).equals(city)){

                    selectedFilters.put("city", citySpinner.getSelectedItem().toString());

                }else{

                    selectedFilters.remove("city");
                }
            }

        });

        al.show();

        // After show(), the focus flags are cleared and the soft input is asked to be visible so
        // the search box can take focus and bring up the keyboard.
        al.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        al.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);


    }

    /**
     * Auto-advance stops while the screen is paused; onResume restarts it when results exist.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopGalleryTimer();
    }

    /**
     * Rebuilt each time the gallery is refilled, from loadSearch's onFinished or from onResume.
     */
    ListingAdapter listingAdapter = null;

    /**
     * On return, with no search yet it starts one; with an empty result it only hides the progress
     * bar. Otherwise it rebinds the gallery to the existing results at the previous selection and
     * restarts auto-advance after 5 seconds.
     */
    @Override
    public void onResume() {
        super.onResume();

        Gallery g = (Gallery) findViewById(AppResources.Id.propGallery);

        if( results == null){

            loadSearch();
        }
        else if(results.getCount() < 1){

            findViewById(AppResources.Id.progressBar).setVisibility( View.GONE);
        }
        else if(g != null){

            findViewById(AppResources.Id.showInMap).setVisibility( View.VISIBLE);
            findViewById(AppResources.Id.showInList).setVisibility( View.VISIBLE);

            int pos = g.getSelectedItemPosition();

            listingAdapter = new ListingAdapter(results, themeConfig, this, AppResources.Layout.home_location_item_v2, requestManager){
                @Override
                protected void bindListing(int position, View convertView) {

                    super.bindListing( position,  convertView);

                    final View openHouseLayout = convertView.findViewById(AppResources.Id.openHouseLayout);
                    final View courtesyLayout = convertView.findViewById(AppResources.Id.courtesyLayout);

                    convertView.findViewById(AppResources.Id.ResultThumbnail).getLayoutParams().height = (int)getResources().getDimension(AppResources.DimenIds.home_search_list_thumb_height);

                    openHouseLayout.setVisibility(View.GONE);
                    courtesyLayout.setVisibility(View.GONE);

                }
            };

            g.setAdapter(listingAdapter);

            g.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> p, View v, int position,
                                        long arg3) {

                    onListingClick(position);
                }
            });

            // The saved position is applied after the new adapter is set, since a new adapter
            // starts the gallery at its first item.
            g.invalidate();
            g.setSelection(pos);

            findViewById(AppResources.Id.progressBar).setVisibility( View.GONE);
            findViewById(AppResources.Id.propGalleryLayout).setBackgroundResource(android.R.color.transparent);
            g.setVisibility(View.VISIBLE);

            startGalleryTimer( 5 * 1000);

            g.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    stopGalleryTimer();

                    return false;
                }
            });
        }
    }

    /**
     * Opens a drawer menu item from the MenuItem that setupMenuList stored as the row tag, logging
     * it under the hamburger menu category.
     */
    class MenuItemClickListener implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int idx, long id) {


            MenuItem mItem = (MenuItem)view.getTag();

            final String actionName = mItem.getName();

            Analytics.trackEvent("01-Hamburger Menu", "Menu Items", actionName);
            AppLog.log("Menu Icon:" + actionName + " pressed.");

            openMenuItem( mItem, actionName);
        }
    };

    /**
     * Stands in for the spinner's own dropdown. On ACTION_DOWN it picks a dialog from the
     * spinner's tag: a ProvinceStateList opens the province dialog, any List the city dialog, and
     * no tag the country loading. Returning true consumes the touch so the spinner's dropdown does
     * not open; any other tag is logged and the touch passes through.
     */
    public class ProvinceTouchListener implements View.OnTouchListener{

        @Override
        public boolean onTouch(View view, MotionEvent event) {

            int action = event.getAction();

            if(action == MotionEvent.ACTION_DOWN){

                Object tag = view.getTag();

                if (tag instanceof ProvinceStateList) {

                    showProvinceDialog((ProvinceStateList) tag);
                    return true;

                } else if (tag instanceof List) {

                    showCityDialog((List<String>)tag);
                    return true;

                } else if(tag == null){

                    onCountryClick(null);
                    return true;
                }
                else{
                    Log.i(logTag, "Un expected Data " + tag);
                }
            }

            return false;
        }
    }


}
