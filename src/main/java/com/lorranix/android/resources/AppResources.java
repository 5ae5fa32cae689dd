/*
 * Gathers the app's R ids into nested holder classes by resource kind, so screens can write
 * AppResources.Id.list or AppResources.StringRes.loading instead of reaching into R. Each holder
 * only declares static final int fields set from R when the class is first used; nothing here
 * looks up or loads a resource. The lower-case classes at the end declare nothing themselves. They
 * inherit the holders' static fields, so a name read through an alias gives the very same value as
 * through the holder it extends.
 */
package com.lorranix.android.resources;

import com.lorranix.android.res.R;

/**
 * The app's resource ids by kind, as the screens name them. Each field is the same-named id in R.
 */
public final class AppResources {

    /** View ids. */
    public static class Id {
        /**
         * View ids for findViewById. Java names are case-sensitive, so pairs such as headerImage
         * and headerimage, newListing and newlisting, or openHouseLayout and openHouselayout are
         * separate fields, each set from its own same-named id in R. The name icon appears both
         * here and in Drawables, but these are different kinds of resource.
         */
        public static final int acerage = R.id.acerage, addressField = R.id.addressField,
            agentName = R.id.agentName, agentPhoto = R.id.agentPhoto,
            agentPhotoLayout = R.id.agentPhotoLayout,
            background_image_view = R.id.background_image_view,
            basicInfoLayout = R.id.basicInfoLayout, baths = R.id.baths, beds = R.id.beds,
            bottomLine = R.id.bottomLine, brandingHeaderLayout = R.id.brandingHeaderLayout,
            bubbleLayout = R.id.bubbleLayout, citySpinner = R.id.citySpinner,
            cityState = R.id.cityState, cityZip = R.id.cityZip, ClearAddr = R.id.ClearAddr,
            closestPropertyLabel = R.id.closestPropertyLabel, commandBar = R.id.commandBar,
            contact = R.id.contact, contactLayout = R.id.contactLayout,
            coordinatorLayout = R.id.coordinatorLayout, count = R.id.count,
            countrySelect = R.id.countrySelect, countText = R.id.countText,
            courtesyLayout = R.id.courtesyLayout, courtesyText = R.id.courtesyText,
            dailyCheckBox = R.id.dailyCheckBox, disclimerLogo = R.id.disclimerLogo,
            distance = R.id.distance, distanceLayout = R.id.distanceLayout,
            drawButton = R.id.drawButton, drawer_layout = R.id.drawer_layout,
            drawView = R.id.drawView, email = R.id.email, emailCheckBox = R.id.emailCheckBox,
            emailLayout = R.id.emailLayout, GPSLocator = R.id.GPSLocator,
            headerAction = R.id.headerAction, HeaderBar = R.id.HeaderBar,
            headerImage = R.id.headerImage, headerimage = R.id.headerimage,
            home_left_drawer_header = R.id.home_left_drawer_header, homeHeader = R.id.homeHeader,
            homeHeaderLayout = R.id.homeHeaderLayout, homeSize = R.id.homeSize, icon = R.id.icon,
            instantCheckBox = R.id.instantCheckBox, itemLayout = R.id.itemLayout,
            label = R.id.label, leftDrawerScreen = R.id.leftDrawerScreen, line1 = R.id.line1,
            line2 = R.id.line2, line3 = R.id.line3, line4 = R.id.line4, line5 = R.id.line5,
            line6 = R.id.line6, line7 = R.id.line7, line8 = R.id.line8,
            lineSeparator = R.id.lineSeparator, list = R.id.list, listingId = R.id.listingId,
            listinginfoLayout = R.id.listinginfoLayout,
            listingProviderIndicator = R.id.listingProviderIndicator,
            locationListLayout = R.id.locationListLayout, lotSize = R.id.lotSize,
            lotSizeLayout = R.id.lotSizeLayout, map = R.id.map, mapLayers = R.id.mapLayers,
            mapView = R.id.mapView, menu_close = R.id.menu_close, menu_open = R.id.menu_open,
            menuIcon = R.id.menuIcon, menuImage = R.id.menuImage, menuItem = R.id.menuItem,
            menuItems = R.id.menuItems, menuItemsLayout = R.id.menuItemsLayout,
            menuList = R.id.menuList, multiListing = R.id.multiListing,
            navigateBtn = R.id.navigateBtn, navigationButton = R.id.navigationButton,
            newListing = R.id.newListing, newlisting = R.id.newlisting,
            newListingText = R.id.newListingText, nextPage = R.id.nextPage,
            nextPageButton = R.id.nextPageButton, notification_on_off = R.id.notification_on_off,
            notificationConfigLayout = R.id.notificationConfigLayout,
            notificationLayout = R.id.notificationLayout,
            offMarketCheckBox = R.id.offMarketCheckBox, openHouse = R.id.openHouse,
            openHouseCheckBox = R.id.openHouseCheckBox, openHouseLayout = R.id.openHouseLayout,
            openHouselayout = R.id.openHouselayout, openhouseMessage = R.id.openhouseMessage,
            openHouseText = R.id.openHouseText, placeHolder = R.id.placeHolder,
            pointerLayout = R.id.pointerLayout, price = R.id.price,
            priceChangeCheckBox = R.id.priceChangeCheckBox,
            priceChangeIndicatorImage = R.id.priceChangeIndicatorImage,
            pricePercentage = R.id.pricePercentage,
            pricePercentageLayout = R.id.pricePercentageLayout, priceReduced = R.id.priceReduced,
            progressBar = R.id.progressBar, progressBarLayout = R.id.progressBarLayout,
            progressLayout = R.id.progressLayout, propertyStatus = R.id.propertyStatus,
            propGallery = R.id.propGallery, propGalleryLayout = R.id.propGalleryLayout,
            pushCheckBox = R.id.pushCheckBox, r1c1 = R.id.r1c1, r1c2 = R.id.r1c2, r1c3 = R.id.r1c3,
            r2c1 = R.id.r2c1, r2c2 = R.id.r2c2, r2c3 = R.id.r2c3, refineButton = R.id.refineButton,
            research = R.id.research, ResultBody = R.id.ResultBody,
            ResultBRLogo = R.id.ResultBRLogo, ResultDescription = R.id.ResultDescription,
            ResultDistance = R.id.ResultDistance, ResultList = R.id.ResultList,
            ResultLister = R.id.ResultLister, ResultThumbnail = R.id.ResultThumbnail,
            saveName = R.id.saveName, screenArea = R.id.screenArea, search = R.id.search,
            searchBarLayout = R.id.searchBarLayout, searchBarLayout_ref = R.id.searchBarLayout_ref,
            searchBox = R.id.searchBox, searchIcon = R.id.searchIcon, searchList = R.id.searchList,
            searchProgress = R.id.searchProgress, searchSummary = R.id.searchSummary,
            searchSummaryLayout = R.id.searchSummaryLayout, showInList = R.id.showInList,
            showInMap = R.id.showInMap, sortButton = R.id.sortButton, sqft = R.id.sqft,
            status = R.id.status, street = R.id.street, streetView = R.id.streetView,
            streetViewMap = R.id.streetViewMap, streetViewMapLayout = R.id.streetViewMapLayout,
            text = R.id.text, textCheckBox = R.id.textCheckBox, textLayout = R.id.textLayout,
            thumb = R.id.thumb, title = R.id.title, titleLayout = R.id.titleLayout,
            topAngleImage = R.id.topAngleImage, TopBarCall = R.id.TopBarCall, value = R.id.value,
            voiceReco = R.id.voiceReco, weeklyCheckBox = R.id.weeklyCheckBox, zip = R.id.zip;
    }

    /** Layouts. */
    public static class Layout {
        /**
         * Layout ids, as passed to a content-view setter or an inflater; SaveSearchActivity uses
         * R.layout.save_search_screen directly, which has no field here.
         */
        public static final int addreess_selection = R.layout.addreess_selection,
            advanced_ui_property_list = R.layout.advanced_ui_property_list,
            advanced_ui_search_list_footer = R.layout.advanced_ui_search_list_footer,
            city_list_dialague = R.layout.city_list_dialague,
            header_bar_no_back = R.layout.header_bar_no_back,
            home_layout_10 = R.layout.home_layout_10,
            home_layout_5_new = R.layout.home_layout_5_new, home_layout_7 = R.layout.home_layout_7,
            home_layout_8 = R.layout.home_layout_8,
            home_location_item_v2 = R.layout.home_location_item_v2,
            home_location_item_v3 = R.layout.home_location_item_v3,
            home_location_item_v4 = R.layout.home_location_item_v4,
            home_location_item_v6 = R.layout.home_location_item_v6,
            home_menu_item_v2 = R.layout.home_menu_item_v2,
            home_menu_item_v3 = R.layout.home_menu_item_v3,
            home_menu_list_item = R.layout.home_menu_list_item,
            individual_result = R.layout.individual_result, location_item = R.layout.location_item,
            location_item_v2 = R.layout.location_item_v2, map_marker = R.layout.map_marker,
            map_prop_bubble_new_v2 = R.layout.map_prop_bubble_new_v2,
            new_search_list_v2 = R.layout.new_search_list_v2,
            new_search_map = R.layout.new_search_map,
            property_display_block_v1 = R.layout.property_display_block_v1,
            save_property_screen = R.layout.save_property_screen,
            simple_text_item = R.layout.simple_text_item;
    }

    /** Strings. */
    public static class StringRes {
        /**
         * String resource ids, to be turned into text with getString as SaveSearchActivity and
         * BaseResultActivity do. saving_search_str and save_search_str have no field here, which
         * is why those screens take them straight from R.
         */
        public static final int acerage_symb = R.string.acerage_symb,
            add_to_cal = R.string.add_to_cal, app_id = R.string.app_id,
            available_str = R.string.available_str, baths_str = R.string.baths_str,
            beds_str = R.string.beds_str, broker_open_str = R.string.broker_open_str,
            cancel_str = R.string.cancel_str, draw_closed = R.string.draw_closed,
            drawer_hint = R.string.drawer_hint, gps_off = R.string.gps_off,
            fetch_info = R.string.fetch_info, fetch_property = R.string.fetch_property,
            google_play_service = R.string.google_play_service, layers_str = R.string.layers_str,
            load_str = R.string.load_str, loading = R.string.loading,
            loading_countries = R.string.loading_countries,
            loading_more_listings = R.string.loading_more_listings,
            login_to_view_listing = R.string.login_to_view_listing,
            message_str = R.string.message_str, more_properties = R.string.more_properties,
            more_str = R.string.more_str, no_results_error = R.string.no_results_error,
            no_savename_error = R.string.no_savename_error, of_str = R.string.of_str,
            problem_saving_prop = R.string.problem_saving_prop,
            properties_str = R.string.properties_str, proplist_error = R.string.proplist_error,
            sa_api_key = R.string.sa_api_key, saving_fav_prop = R.string.saving_fav_prop,
            select_city = R.string.select_city, select_city_str = R.string.select_city_str,
            select_notif_trigger = R.string.select_notif_trigger,
            select_property_first = R.string.select_property_first,
            select_province = R.string.select_province, select_str = R.string.select_str,
            showing_str = R.string.showing_str, sqft = R.string.sqft,
            status_str = R.string.status_str,
            tap_select_province_city = R.string.tap_select_province_city,
            units_str = R.string.units_str, viewing_str = R.string.viewing_str;
    }

    /** Drawables. */
    public static class Drawables {
        /**
         * Drawable ids; each names an image resource, not a loaded Drawable object.
         */
        public static final int black_box = R.drawable.black_box,
            close_draw_indicator = R.drawable.close_draw_indicator,
            close_draw_indicator_dark = R.drawable.close_draw_indicator_dark,
            downloading_new = R.drawable.downloading_new,
            draw_indicator_v2_dark = R.drawable.draw_indicator_v2_dark,
            draw_indicator_v2_light = R.drawable.draw_indicator_v2_light,
            home_dyn_show_in_list = R.drawable.home_dyn_show_in_list,
            home_dyn_show_in_list_dark = R.drawable.home_dyn_show_in_list_dark,
            home_dyn_show_in_map = R.drawable.home_dyn_show_in_map,
            home_dyn_show_in_map_dark = R.drawable.home_dyn_show_in_map_dark,
            home_listings_placeholder = R.drawable.home_listings_placeholder,
            icon = R.drawable.icon, list = R.drawable.list, list_dark = R.drawable.list_dark,
            login_header = R.drawable.login_header, map = R.drawable.map,
            map_dark = R.drawable.map_dark, mark_red = R.drawable.mark_red,
            menu_layers = R.drawable.menu_layers, no_agent_photo = R.drawable.no_agent_photo,
            no_photo = R.drawable.no_photo, oh_diagnal = R.drawable.oh_diagnal,
            price_down = R.drawable.price_down, price_up = R.drawable.price_up,
            search_mirror = R.drawable.search_mirror,
            search_mirror_white = R.drawable.search_mirror_white, white_box = R.drawable.white_box,
            wll_diagnal = R.drawable.wll_diagnal;
    }

    /** Dimensions. */
    public static class DimenIds {
        /**
         * Dimension resource ids; they hold ids, not sizes, so a screen must still resolve them
         * through its Resources to get a pixel or dp value.
         */
        public static final int
            flyout_home_screen_menu_item_image_height = R.dimen.flyout_home_screen_menu_item_image_height,
            flyout_home_screen_menu_item_image_width = R.dimen.flyout_home_screen_menu_item_image_width,
            home_scr_flyout_header_height = R.dimen.home_scr_flyout_header_height,
            home_scr_flyout_header_width = R.dimen.home_scr_flyout_header_width,
            home_search_list_thumb_height = R.dimen.home_search_list_thumb_height;
    }

    /** Colours. */
    public static class ColorRes {
        /**
         * Colour resource ids; like the dimensions, they must be resolved to get the colour value
         * itself.
         */
        public static final int app_background = R.color.app_background,
            app_header_background = R.color.app_header_background,
            app_text_color = R.color.app_text_color;
    }

    /** String arrays. */
    public static class ArrayRes {
        /**
         * String-array resource ids, for lists of labels.
         */
        public static final int mapModeLabels = R.array.mapModeLabels,
            sortOrderLabels = R.array.sortOrderLabels;
    }

    /** The lower-case names HomeScreen8 uses and HomeScreen10's Drawable: the same ids. */
    public static class id extends Id {}

    /**
     * An alias whose fields are Layout's own, reached under the lower-case name.
     */
    public static class layout extends Layout {}

    /**
     * Another name for Drawables; it declares no fields, so every value is Drawables' own.
     */
    public static class drawable extends Drawables {}

    /**
     * Another name for StringRes; string.x and StringRes.x are the same field.
     */
    public static class string extends StringRes {}

    /**
     * A second alias of Drawables beside drawable, so both spellings resolve to the same ids.
     */
    public static class Drawable extends Drawables {}
}
