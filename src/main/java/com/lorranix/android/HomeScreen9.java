/*
 * Builds a home screen with a themed header, a six-cell grid menu, a side drawer and an address
 * form, plus a three-tab area that shows nearby listings, saved properties and saved searches in
 * swipeable pagers. Nearby listings are fetched by startListingsSearch into the listings field,
 * and bindListings wraps them in a ListingAdapter and starts a timer that advances the pages.
 * Opening a saved tab goes through onSavedTabSelected: non-pro accounts are asked to log in and
 * the tab is stored in pendingAction for onResume to replay, while pro accounts load the saved
 * data. That saved data is fetched once into the shared response field and read by both saved-tab
 * binders. Deleting a saved item clears response so the next load fetches it again, and touches,
 * clicks, tab changes and onPause all stop the timer.
 */
package com.lorranix.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.RequestListener;
import com.lorranix.android.data.AppConfig;
import com.lorranix.android.data.ApiClient;
import com.lorranix.android.model.FeaturedListing;
import com.lorranix.android.model.Listing;
import com.lorranix.android.model.ListingResults;
import com.lorranix.android.menu.AddressFormController;
import com.lorranix.android.menu.HomeDrawer;
import com.lorranix.android.res.R;
import com.lorranix.android.search.SearchTask;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.AppUtils;
import com.lorranix.android.util.CacheManager;
import com.lorranix.android.util.ImageCacheKey;
import com.lorranix.android.xml.Courtesy;
import com.lorranix.android.xml.Disclaimer;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.IconImage;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.ListingId;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.NotificationSettings;
import com.lorranix.android.xml.PriceChange;
import com.lorranix.android.xml.Property;
import com.lorranix.android.xml.PropertyDetail;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.SavedData;
import com.lorranix.android.xml.SavedProperty;
import com.lorranix.android.xml.SavedSearch;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity registers itself as the AddressFormController's search listener when
 * initControllers builds the header controller.
 */
public class HomeScreen9 extends BaseActivity2 implements AddressFormController.SearchListener {

    /**
     * Pages through the nearby search results. Each page is a newly inflated card filled from one
     * Listing. BaseGalleryAdapter.destroyItem removes the card from the pager again.
     */
    class ListingAdapter extends BaseGalleryAdapter {

        private Activity activity;

        private LayoutInflater inflater;

        /**
         * May be null, in which case getCount reports zero pages and the pager shows nothing.
         */
        private ListingResults listings;

        public ListingAdapter(Activity a, ListingResults listings) {
            activity = a;
            this.listings = listings;
        }

        @Override
        public int getCount() {
            return listings != null ? listings.getCount() : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The inflater is looked up again on every call. The two saved-item adapters fetch it
            // only once, on first use.
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.location_item_v2, container,
                                         false);
            // Every card shares one listener, which opens the pager's current item rather than
            // this position. A tap therefore opens whichever card is on screen.
            view.setOnClickListener(listingClickListener);

            Listing listing = listings.getListing(position);

            String url = listing.getImageUrl()
                         + "&width=" + AppUtils.screenWidth/2
                         + "&quality=0.5";

            Log.i("Image Download", url.toString());

            TextView txtPrice = (TextView) view.findViewById(R.id.price);
            TextView txtPricePercentage = (TextView) view.findViewById(R.id.pricePercentage);
            View vPrcPercentageLayout = view.findViewById(R.id.pricePercentageLayout);
            TextView txtStreet = (TextView) view.findViewById(R.id.street);
            TextView txtCityState = (TextView) view.findViewById(R.id.cityState);
            TextView txtListingId = (TextView) view.findViewById(R.id.listingId);
            TextView txtHomeSize = (TextView) view.findViewById(R.id.homeSize);
            TextView txtBeds = (TextView) view.findViewById(R.id.beds); // Beds
            TextView txtBaths = (TextView) view.findViewById(R.id.baths);
            TextView txtLotSize = (TextView) view.findViewById(R.id.lotSize);
            View vLotSizeLayout = view.findViewById(R.id.lotSizeLayout);
            TextView txtDistance = (TextView) view.findViewById(R.id.distance);
            TextView txtPropertyStatus = (TextView) view.findViewById(R.id.propertyStatus);
            View vDistLayout = view.findViewById(R.id.distanceLayout);
            View vOpenHouse = view.findViewById(R.id.openHouseLayout);
            TextView txtOpenHouse = (TextView) view.findViewById(R.id.openHouseText);
            TextView txtNewListing = (TextView) view.findViewById(R.id.newListingText);
            ImageView imgListingIcon = (ImageView) view.findViewById(R.id.ResultThumbnail);
            // Tints the new-listing badge with the header color at alpha 112 of 255, about 44
            // percent opaque. The color's red, green and blue channels are kept unchanged.
            int color = activity.getResources().getColor(R.color.app_header_background);
            txtNewListing.setBackgroundColor(Color.argb(112, Color.red(color), Color.green(color), Color.blue(color)));

            View vLogoLayout = view.findViewById(R.id.courtesyLayout);
            TextView txtBrLister = (TextView) view.findViewById(R.id.ResultLister);
            ImageView imgBrLogo = (ImageView) view.findViewById(R.id.ResultBRLogo);
            // The three optional badges start hidden. The indicator loop at the end of this method
            // reveals only the ones the listing actually carries.
            txtNewListing.setVisibility(View.GONE);
            vOpenHouse.setVisibility(View.GONE);
            vPrcPercentageLayout.setVisibility(View.GONE);

            // Asks the image server for a thumbnail half the screen width at quality 0.5. For
            // example, a 1080-pixel-wide screen appends "&width=540&quality=0.5" to the listing's
            // image URL.
            String imgUrl = listing.getImageUrl()
                            + "&width=" + AppUtils.screenWidth / 2
                            + "&quality=0.5";
            Log.i("Image Download", imgUrl);

            // Glide folds the signature into its cache key. A different key for the same URL
            // therefore gets its own cache entry instead of reusing the old image.
            ImageCacheKey imgCacheKey = AppUtils.getImageCacheKey(activity , listing.getImageId());

            RequestBuilder<Drawable> requestBuilder = Glide.with(activity).load(imgUrl);
            requestBuilder = requestBuilder
                                .signature(imgCacheKey)
                                .placeholder(R.drawable.no_photo);

            // Both callbacks hide the card's progress overlay and return false. Returning false
            // lets Glide go on to place the result, or the failure drawable, into the target as
            // usual.
            requestBuilder.listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Drawable> target, boolean isFirstResource) {
                    view.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
                    return false;
                }
                @Override
                public boolean onResourceReady(Drawable resource, Object o, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    view.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
                    return false;
                }
            }).into(imgListingIcon);


            // Display attributes can be absent. Every value taken from them is then null and falls
            // back below to a hidden view or "--".
            DisplayAttributes attribs = listing.getDisplayAttributes();

            String price = attribs != null ? attribs.getDisplayPrice()
                           : null;
            String beds = attribs != null ? attribs.getBeds()
                          : null;
            String baths = attribs != null ? attribs.getBaths()
                           : null;
            String sqft = attribs != null ? attribs.getSqft()
                          : null;
            String acres = attribs != null ? attribs.getAcres()
                           : null;
            ListingId listingid = attribs != null ? attribs.getListingid()
                                  : null;
            String status = attribs != null ? attribs.getListingstatus()
                        : null;
            String distance = listing.getDistance();

            String street = listing.getStreet();
            String city = listing.getCity();
            String state = listing.getState();
            String cityState = city + ", " + state;
            String listingId = null;
            // Joins the id label and value with spaces and a trailing space. For example, label
            // "ID" and value "42" become "ID 42 ".
            if (listingid != null) {
                listingId = listingid.getLabel() + " "
                            + listingid.getValue() + " ";
            }

            if (street != null) {
                txtStreet.setText(street);
                txtStreet.setVisibility(View.VISIBLE);
            } else
                txtStreet.setVisibility(View.GONE);

            if (cityState != null) {
                txtCityState.setText(cityState);
                txtCityState.setVisibility(View.VISIBLE);
            } else {
                txtCityState.setVisibility(View.GONE);
            }


            if (price != null) {
                txtPrice.setText(price);
                txtPrice.setVisibility(View.VISIBLE);
            } else {
                txtPrice.setVisibility(View.GONE);
            }

            if (listingId != null) {
                txtListingId.setText(listingId);
                txtListingId.setVisibility(View.VISIBLE);
            } else {
                // With no listing id, the same row shows a unit count instead. For example, 3
                // units shows "3 " followed by the units string, while zero or fewer hides the
                // row.
                int units = 0;
                if(listing != null) {
                    units = listing.getUnitCount();
                }
                if(units > 0) {
                    txtListingId.setText(units + " " + getString(R.string.units_str));
                    txtListingId.setVisibility(View.VISIBLE);
                } else {
                    txtListingId.setVisibility(View.GONE);
                }
            }



            // Beds, baths and home size show "--" when missing instead of being hidden, so the
            // stats row keeps its shape.
            if (beds != null) {
                txtBeds.setText(beds);
            } else {
                txtBeds.setText("--");
            }

            if (baths != null) {
                txtBaths.setText(baths);
            } else {
                txtBaths.setText("--");
            }

            if (sqft != null) {
                txtHomeSize.setText(sqft);
            } else {
                txtHomeSize.setText("--");
            }

            if (acres != null) {
                // The lot size gets an " ac" suffix, so "0.25" shows as "0.25 ac". The whole
                // lot-size row is hidden when acres is missing.
                txtLotSize.setText(acres + " ac");
                vLotSizeLayout.setVisibility(View.VISIBLE);
            } else {
                vLotSizeLayout.setVisibility(View.GONE);
            }

            if (status != null) {
                txtPropertyStatus.setText(status);
                txtPropertyStatus.setVisibility(View.VISIBLE);
            } else {
                txtPropertyStatus.setVisibility(View.GONE);
            }


            // An empty distance string is treated like a missing one and hides the distance row.
            if (distance != null
                    && distance.length() > 0) {
                txtDistance.setText(distance);
                vDistLayout.setVisibility(View.VISIBLE);
            } else {
                vDistLayout.setVisibility(View.GONE);
            }

            String lister = listing.getListerName();
            // The courtesy row is shown only for a non-empty lister name. A broker logo below can
            // make the row visible again even when there is no name.
            boolean brVisible = true;

            if (lister != null && lister.length() > 0)
                txtBrLister.setText(lister);
            else {
                brVisible = false;
                txtBrLister.setText("");
            }
            vLogoLayout.setVisibility(brVisible ? View.VISIBLE : View.GONE);

            // A logo is shown only when the listing both says it has one and actually returns a
            // bitmap.
            if (listing.hasBrokerLogo() && listing.getBrokerLogo() != null) {
                imgBrLogo.setImageBitmap(listing.getBrokerLogo());
                imgBrLogo.setVisibility(View.VISIBLE);
                vLogoLayout.setVisibility(View.VISIBLE);
            } else {
                imgBrLogo.setVisibility(View.GONE);
            }

            // Calculate indicators
            Indicators indicators = listing.getIndicators();
            Collection<Indicator> indicatorData = indicators != null ? indicators
                                                  .getIndicators() : null;

            if (indicatorData != null
                    && indicatorData.size() > 0) {
                // Indicator types are matched case-insensitively against NL, PR and OH, and any
                // other type is ignored. If a type appears twice, the later indicator overwrites
                // the earlier text on the same badge.
                for (Indicator indicator : indicatorData) {
                    String indType = indicator.getType();
                    if ("NL".equalsIgnoreCase(indType)) {
                        // New Listing...
                        txtNewListing.setText(indicator.getMessage());
                        txtNewListing.setVisibility(View.VISIBLE);
                    } else if ("PR".equalsIgnoreCase(indType)) {
                        // For a price change, the percent is shown as an integer followed by "%",
                        // so 5 becomes "5%". A direction of "D" picks the down arrow, and any
                        // other value, null included, picks the up arrow.
                        vPrcPercentageLayout.setVisibility(View.VISIBLE);
                        PriceChange priceChange = indicator.getPchange();
                        String prvPrice = priceChange.getPreviousPrice();
                        int percentage = priceChange.getPercentChange();
                        txtPricePercentage.setText(percentage + "%");
                        ImageView imgIndicator = (ImageView) vPrcPercentageLayout.findViewById(R.id.priceChangeIndicatorImage);
                        imgIndicator.setImageResource("D".equalsIgnoreCase(priceChange.getChangeDirection()) ? R.drawable.price_down : R.drawable.price_up);
                        vPrcPercentageLayout.invalidate();
                    } else if ("OH".equalsIgnoreCase(indType)) {
                        txtOpenHouse.setText(indicator.getMessage());
                        vOpenHouse.setVisibility(View.VISIBLE);
                    }
                }
            }

            // PagerAdapter requires instantiateItem to add its view to the container itself. The
            // view is also returned as the page key, which is why isViewFromObject compares by
            // identity.
            container.addView(view);

            return view;
        }
    }


    /**
     * Pages through the saved properties from the saved-data response. Each card is filled by
     * bindPropertyView and tagged with its SavedProperty.
     */
    class SavedPropertyAdapter extends BaseGalleryAdapter {

        private Activity activity;

        private LayoutInflater inflater;

        private List<SavedProperty> properties;



        public SavedPropertyAdapter(Activity a, List<SavedProperty> properties) {
            activity = a;
            this.properties = properties;
        }


        /**
         * Returns null when there is no list. An index outside the list throws from List.get.
         */
        public SavedProperty getItem(int position) {
            return properties != null ? properties.get(position) : null;
        }

        @Override
        public int getCount() {
            return properties != null ? properties.size() : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The inflater is fetched on first use and reused for every later page of this
            // adapter.
            if(inflater == null) {
                inflater = (LayoutInflater) activity
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            View view = inflater.inflate(R.layout.location_item_v2_for_saved_list, container,
                                         false);
            // The shared listener opens the property on the current page of the saved-properties
            // pager, not the one read from this view's tag.
            view.setOnClickListener(savedPropertyClickListener);

            SavedProperty savedProperty = properties.get(position);
            bindPropertyView(view,savedProperty);

            container.addView(view);
            return view;
        }



        /**
         * Tags the card with its SavedProperty. The delete and edit handlers read that tag from
         * the parent of the button that was tapped, so the card root must carry it.
         */
        protected void bindPropertyView(View view, SavedProperty savedProperty) {
            view.setTag(savedProperty);

            TextView txtPrice = (TextView) view.findViewById(R.id.price);
            TextView txtPricePercentage = (TextView) view.findViewById(R.id.pricePercentage);
            View vPrcPercentageLayout = view.findViewById(R.id.pricePercentageLayout);
            TextView txtStreet = (TextView) view.findViewById(R.id.street);
            TextView txtCityState = (TextView) view.findViewById(R.id.cityState);
            TextView txtListingId = (TextView) view.findViewById(R.id.listingId);
            TextView txtHomeSize = (TextView) view.findViewById(R.id.homeSize);
            TextView txtBeds = (TextView) view.findViewById(R.id.beds); // Beds
            TextView txtBaths = (TextView) view.findViewById(R.id.baths);
            TextView txtLotSize = (TextView) view.findViewById(R.id.lotSize);
            TextView txtNotes = (TextView) view.findViewById(R.id.userNotes);
            View vLotSizeLayout = view.findViewById(R.id.lotSizeLayout);
            TextView txtDistance = (TextView) view.findViewById(R.id.distance);
            TextView txtPropertyStatus = (TextView) view.findViewById(R.id.propertyStatus);
            View vDistLayout = view.findViewById(R.id.distanceLayout);
            View vOpenHouse = view.findViewById(R.id.openHouseLayout);
            TextView txtOpenHouse = (TextView) view.findViewById(R.id.openHouseText);
            TextView txtNewListing = (TextView) view.findViewById(R.id.newListingText);

            View vLogoLayout = view.findViewById(R.id.courtesyLayout);
            TextView txtBrLister = (TextView) view.findViewById(R.id.ResultLister);
            ImageView imgBrLogo = (ImageView) view.findViewById(R.id.ResultBRLogo);
            ImageView imgListingIcon = (ImageView) view.findViewById(R.id.ResultThumbnail);
            // The badges are reset before the early return below, so a card with no property still
            // shows none of them.
            txtNewListing.setVisibility(View.GONE);
            vOpenHouse.setVisibility(View.GONE);
            vPrcPercentageLayout.setVisibility(View.GONE);


            // A saved item without its property stops here. The text views then keep whatever the
            // layout defines.
            Property property = savedProperty.getProp();
            if(property == null) {
                return;
            }

            // The saved item's name is what fills the notes text view.
            String notes = savedProperty.getName();
            txtNotes.setText(notes);
            Image propertyImg = savedProperty.getImage();

            // With no image, no Glide request is made, and the thumbnail keeps its layout default.
            if(propertyImg != null) {
                String imageUrl = propertyImg.getImageURL()
                                  + "&width=" + AppUtils.screenWidth / 2
                                  + "&quality=0.5";


                Log.i("Image Download", imageUrl);

                // Here the cache signature comes from the property's watermark setting. The same
                // URL with a different setting is therefore cached separately.
                ImageCacheKey imgCacheKey = AppUtils.getImageCacheKey(activity , savedProperty.getProp().getShowWatermark());

                // DiskCacheStrategy.DATA stores the downloaded source data on disk rather than the
                // decoded, resized result.
                RequestBuilder<Drawable> requestBuilder = Glide.with(activity)
                                            .load(imageUrl)
                                            .placeholder(R.drawable.no_photo)
                                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                                            .signature(imgCacheKey);



                requestBuilder.listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Drawable> target, boolean isFirstResource) {
                                        view.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
                                        return false;
                                    }
                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object o, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        view.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
                                        return false;
                                    }
                                }).into(imgListingIcon);
            }

            DisplayAttributes attribs = property != null ? property.getDisplayAttributes() : null;

            String price = attribs != null ? attribs.getDisplayPrice()
                           : null;
            String beds = attribs != null ? attribs.getBeds()
                          : null;
            String baths = attribs != null ? attribs.getBaths()
                           : null;
            String sqft = attribs != null ? attribs.getSqft()
                          : null;
            String acres = attribs != null ? attribs.getAcres()
                           : null;
            String status = attribs != null ? attribs.getListingstatus()
                            : null;
            ListingId listingid = attribs != null ? attribs.getListingid()
                                  : null;
            String distance = property != null ? property.getDistance() : null;

            String street = property != null ? property.getStreet() : null;
            String city = property != null ? property.getCity() : null;
            String state = property != null ? property.getState() : null;
            String cityState = city + ", " + state;
            String listingId = null;
            if (listingid != null) {
                listingId = listingid.getLabel() + " "
                            + listingid.getValue() + " ";
            }

            if (street != null) {
                txtStreet.setText(street);
                txtStreet.setVisibility(View.VISIBLE);
            } else
                txtStreet.setVisibility(View.GONE);

            if (cityState != null) {
                txtCityState.setText(cityState);
                txtCityState.setVisibility(View.VISIBLE);
            } else {
                txtCityState.setVisibility(View.GONE);
            }


            if (price != null) {
                txtPrice.setText(price);
                txtPrice.setVisibility(View.VISIBLE);
            } else {
                txtPrice.setVisibility(View.GONE);
            }

            if (listingId != null) {
                txtListingId.setText(listingId);
                txtListingId.setVisibility(View.VISIBLE);
            } else {
                txtListingId.setVisibility(View.GONE);
            }



            if (beds != null) {
                txtBeds.setText(beds);
            } else {
                txtBeds.setText("--");
            }

            if (baths != null) {
                txtBaths.setText(baths);
            } else {
                txtBaths.setText("--");
            }

            if (sqft != null) {
                txtHomeSize.setText(sqft);
            } else {
                txtHomeSize.setText("--");
            }

            if (acres != null) {
                txtLotSize.setText(acres + " ac");
                vLotSizeLayout.setVisibility(View.VISIBLE);
            } else {
                vLotSizeLayout.setVisibility(View.GONE);
            }

            if (status != null) {
                txtPropertyStatus.setText(status);
                txtPropertyStatus.setVisibility(View.VISIBLE);
            }

            if (distance != null
                    && distance.length() > 0) {
                txtDistance.setText(distance);
                vDistLayout.setVisibility(View.VISIBLE);
            } else {
                vDistLayout.setVisibility(View.GONE);
            }
            // The distance row is always hidden for saved properties.
            vDistLayout.setVisibility(View.GONE);

            // Builds the courtesy line from its label and value joined by a space, so label
            // "Courtesy" and value "Office" give "Courtesy Office". A line that is blank after
            // trimming hides the whole courtesy row.
            Courtesy courtesy = property != null ? property.getCourtesy() : null;
            String lister = courtesy != null ? courtesy.getLabel() + " "
                                  + courtesy.getValue() : null;

            if (lister != null && lister.trim().length() > 0) {
                txtBrLister.setText(lister);
                vLogoLayout.setVisibility(View.VISIBLE);
            } else {
                vLogoLayout.setVisibility(View.GONE);
            }

            // The broker logo comes from the detail disclaimer. It is shown only when the
            // disclaimer both has a logo and marks it for display in search results.
            PropertyDetail propertyDetail = property.getDetails();
            Disclaimer disclaimer = propertyDetail != null ? propertyDetail.getDisclaimer() : null;

            Image logo = disclaimer != null ? disclaimer.getLogo() : null;
            boolean hasLogo = disclaimer != null && disclaimer.isLogoInSearchResult();


            if (logo != null && hasLogo) {
                // Logo requests append AppUtils.getLogoParams() to the URL and use no placeholder
                // or listener, unlike the thumbnail.
                String logoStr = logo.getImageURL()
                                 + AppUtils.getLogoParams();
                Log.i("Image Download", logoStr);
                Glide.with(activity).load(logoStr).into(imgBrLogo);
                imgBrLogo.setVisibility(View.VISIBLE);
            } else {
                imgBrLogo.setVisibility(View.GONE);
            }



            // Calculate indicators
            Indicators indicators = property.getIndicators();
            Collection<Indicator> indicatorData = indicators != null ? indicators
                                                  .getIndicators() : null;

            if (indicatorData != null
                    && indicatorData.size() > 0) {
                for (Indicator indicator : indicatorData) {
                    String indType = indicator.getType();
                    if ("NL".equalsIgnoreCase(indType)) {
                        // New Listing...
                        txtNewListing.setText(indicator.getMessage());
                        txtNewListing.setVisibility(View.VISIBLE);
                    } else if ("PR".equalsIgnoreCase(indType)) {
                        vPrcPercentageLayout.setVisibility(View.VISIBLE);
                        PriceChange priceChange = indicator.getPchange();
                        String prvPrice = priceChange.getPreviousPrice();
                        int percentage = priceChange.getPercentChange();
                        ImageView imgIndicator = (ImageView) vPrcPercentageLayout.findViewById(R.id.priceChangeIndicatorImage);
                        imgIndicator.setImageResource("D".equalsIgnoreCase(priceChange.getChangeDirection()) ? R.drawable.price_down : R.drawable.price_up);
                        txtPricePercentage.setText(percentage + "%");
                        vPrcPercentageLayout.invalidate();
                    } else if ("OH".equalsIgnoreCase(indType)) {
                        txtOpenHouse.setText(indicator.getMessage());
                        vOpenHouse.setVisibility(View.VISIBLE);
                    }
                }
            }

            // The notification bell appears only when the NOTIFICATIONS_ENABLED setting equals
            // "true", ignoring case. A null or any other value hides it, and when shown the icon
            // reflects whether the item's notification settings are active.
            if (!"true".equalsIgnoreCase(AppUtils.settings.getValue("NOTIFICATIONS_ENABLED"))) {
                view.findViewById(R.id.editNotification).setVisibility(View.GONE);
            } else {
                ImageView imgNotify = (ImageView) view.findViewById(R.id.editNotification);
                NotificationSettings notifySettings = savedProperty.getNotificationSettings();
                boolean notifyOn = notifySettings != null && notifySettings.isActive();
                imgNotify.setImageResource(notifyOn ? R.drawable.notify : R.drawable.notify_off);
                imgNotify.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Pages through the saved searches. Each page shows a search's name, summary and criteria plus
     * an optional notification bell.
     */
    class SavedSearchAdapter extends BaseGalleryAdapter {

        private Activity activity;

        private LayoutInflater inflater;

        private List<SavedSearch> searches;

        public SavedSearchAdapter(Activity a, List<SavedSearch> searches) {
            activity = a;
            this.searches = searches;
        }

        public SavedSearch getItem(int position) {
            return searches != null ? searches.get(position) : null;
        }

        /**
         * Tags the card with its SavedSearch so deleteSearch and editSavedSearch can find it from
         * a child button. The title2 heading is shown or hidden together with the criteria text.
         */
        public void bindSearchView(View view, SavedSearch savedSearch) {
            view.setTag(savedSearch);

            TextView txtName = (TextView) view.findViewById(R.id.searchName);
            TextView txtCriteria = (TextView) view.findViewById(R.id.searchFilters);
            TextView txtSummary = (TextView) view.findViewById(R.id.searchSummary);

            String name = savedSearch.getName();
            String desc = savedSearch.getSummary();
            String criteria = savedSearch.getSearchInfo();

            if (name != null) {
                txtName.setText(name);
                txtName.setVisibility(View.VISIBLE);
            } else {
                txtName.setVisibility(View.GONE);
            }

            if (desc != null) {
                txtSummary.setText(desc);
                txtSummary.setVisibility(View.VISIBLE);
            } else {
                txtSummary.setVisibility(View.GONE);
            }

            if (criteria != null) {
                txtCriteria.setText(criteria);
                txtCriteria.setVisibility(View.VISIBLE);
                view.findViewById(R.id.title2).setVisibility(View.VISIBLE);
            } else {
                txtCriteria.setVisibility(View.GONE);
                view.findViewById(R.id.title2).setVisibility(View.GONE);
            }

            // Uses the same settings gate and active-state icon as the saved-property cards.
            if (!"true".equalsIgnoreCase(AppUtils.settings.getValue("NOTIFICATIONS_ENABLED"))) {
                view.findViewById(R.id.editNotification).setVisibility(View.GONE);
            } else {
                ImageView imgNotify = (ImageView) view.findViewById(R.id.editNotification);
                NotificationSettings notifySettings = savedSearch.getNotificationSettings();
                boolean notifyOn = notifySettings != null && notifySettings.isActive();
                imgNotify.setImageResource(notifyOn ? R.drawable.notify : R.drawable.notify_off);
                imgNotify.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getCount() {
            return searches != null ? searches.size() : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if(inflater == null) {
                inflater = (LayoutInflater) activity
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            View view = inflater.inflate(R.layout.home_saved_searches_item, container,
                                         false);
            // A tap opens the search on the saved-searches pager's current page and runs it.
            view.setOnClickListener(savedSearchClickListener);

            SavedSearch search = searches.get(position);
            bindSearchView(view, search);

            container.addView(view);
            return view;
        }
    }

    /**
     * Shared page handling for the three adapters. destroyItem casts each page to RelativeLayout,
     * so every card layout these adapters inflate must have a RelativeLayout root or removal
     * throws ClassCastException.
     */
    abstract class BaseGalleryAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((RelativeLayout) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Nearby search results, which grow page by page. While this is null no search has been made
     * yet, and both onResume and onLocationChanged start a search only in that case.
     */
    ListingResults listings = null;

    /**
     * Saved data shared by both saved tabs. Null means the next tab load must fetch it, and it is
     * cleared after a delete and when the favourites-updated flag is set.
     */
    Response response = null;

    /**
     * Created on first use and reused afterwards. It is restarted only when not already running.
     */
    SearchTask listingsTask = null;

    /**
     * Non-null exactly while a slideshow is scheduled. startSlideshow schedules only when this is
     * null, so repeated calls never stack timers.
     */
    Timer slideshowTimer = null;

    private ViewPager galleryPager = null;

    HomeDrawer sideMenu = null;

    AddressFormController headerController = null;

    /**
     * Set by bindListings. The slideshow reads its page count to know when to wrap back to the
     * first page.
     */
    protected PagerAdapter pagerAdapter;


    /**
     * Holds the tab tag the user agreed to log in for. onResume replays it once the account type
     * is pro, and either load method clears it.
     */
    private String pendingAction = null;


    /**
     * One fetch task is shared by both saved tabs. The task's onFinished binds only the tab that
     * created it.
     */
    SearchTask savedLoadTask = null;

    /**
     * Stops auto-advance before opening details, so the pager does not move on while the next
     * screen opens.
     */
    View.OnClickListener listingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopSlideshow();
            showDetails(v);
        }
    };


    /**
     * Reads the item from the saved-properties tab's own pager by its current index rather than
     * from the clicked view.
     */
    View.OnClickListener savedPropertyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View propView = findViewById(R.id.savedProperties);
            ViewPager viewPager = (ViewPager) propView.findViewById(R.id.propGallery);
            int currIndex = viewPager.getCurrentItem();
            SavedPropertyAdapter adapter = (SavedPropertyAdapter) viewPager.getAdapter();

            SavedProperty savedProperty = adapter.getItem(currIndex);
            openPropertyDetails(savedProperty);
        }
    };

    View.OnClickListener savedSearchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View propView = findViewById(R.id.savedSearches);
            ViewPager viewPager = (ViewPager) propView.findViewById(R.id.propGallery);
            int currIndex = viewPager.getCurrentItem();
            SavedSearchAdapter adapter = (SavedSearchAdapter) viewPager.getAdapter();

            SavedSearch savedSearch = adapter.getItem(currIndex);

            showSavedSearchResults(savedSearch);

        }
    };


    /**
     * Uses the shared response. With no saved properties, the spinner is hidden and the pager made
     * INVISIBLE so it keeps its space, and an empty-state image is shown instead.
     */
    private void bindSavedProperties(View viewRef) {
        SavedData savedData = response != null ? response.getSaveddata()
                              : null;
        List<SavedProperty> savedProperties = savedData != null ? savedData
                                              .getPropertiesList()
                                              : null;
        if (savedProperties != null
                && savedProperties.size() > 0) {
            setSavedPropertyAdapter(savedProperties);
        } else {
            viewRef.findViewById(R.id.progressBarSpinner).setVisibility(View.GONE);
            viewRef.findViewById(R.id.propGallery).setVisibility(View.INVISIBLE);
            ImageView img = (ImageView) viewRef.findViewById(R.id.background_image_view);
            img.setVisibility(View.VISIBLE);
            img.setImageResource(R.drawable.home_nosave_listings);
        }
    }

    /**
     * Same as bindSavedProperties but for the saved-search list, with its own empty-state image.
     */
    private void bindSavedSearches(View viewRef) {
        SavedData savedData = response != null ? response.getSaveddata()
                              : null;
        List<SavedSearch> savedSearches = savedData != null ? savedData
                                          .getSearchList()
                                          : null;

        if (savedSearches != null
                && savedSearches.size() > 0) {
            setSavedSearchAdapter(savedSearches);
        } else {
            viewRef.findViewById(R.id.progressBarSpinner).setVisibility(View.GONE);
            viewRef.findViewById(R.id.propGallery).setVisibility(View.INVISIBLE);
            ImageView img = (ImageView) viewRef.findViewById(R.id.background_image_view);
            img.setVisibility(View.VISIBLE);
            img.setImageResource(R.drawable.home_nosave_searches);
        }
    }

    /**
     * Every call builds a new ListingAdapter. The current page is read first and restored
     * afterwards when it was past the first, so a rebind in onResume keeps the user's place.
     */
    private void bindListings(ListingResults listings) {
        if (galleryPager == null) {
            galleryPager = (ViewPager) findViewById(R.id.propGallery);
        }

        int pos = galleryPager.getCurrentItem();


        pagerAdapter = new ListingAdapter(this, listings);

        View layout = findViewById(R.id.dynamicListingsLayout);
        View progress = layout.findViewById(R.id.progressBar);
        progress.setVisibility(View.GONE);

        galleryPager.setVisibility(View.VISIBLE);

        View propGalleryLayout = layout.findViewById(R.id.propGalleryLayout);
        propGalleryLayout.setBackgroundResource(android.R.color.transparent);
        galleryPager.setAdapter(pagerAdapter);


        galleryPager.invalidate();

        if(pos > 0) {
            galleryPager.setCurrentItem(pos);
        }

        // The first automatic advance comes after 5000 ms, and each later one every 3000 ms.
        startSlideshow(5 * 1000);

        // Any touch on the pager stops the slideshow. Returning false leaves the event to the
        // pager, so swiping still works.
        galleryPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                stopSlideshow();
                return false;
            }
        });
    }

    /**
     * Fills the 2 by 3 grid in list order: row one left to right, then row two. Items after the
     * sixth are ignored, and missing ones leave cells invisible, so with 4 items r2c2 and r2c3 are
     * hidden.
     */
    private void bindGridMenu(List<MenuItem> items) {
        // Set the background color from App Config.
        int bgColor = themeConfig.getMenuBackgroundColor();
        View divLayout = findViewById(R.id.gridMenuLayout);
        divLayout.setBackgroundColor(bgColor);

        View r1c1 = findViewById(R.id.r1c1);
        View r1c2 = findViewById(R.id.r1c2);
        View r1c3 = findViewById(R.id.r1c3);

        View r2c1 = findViewById(R.id.r2c1);
        View r2c2 = findViewById(R.id.r2c2);
        View r2c3 = findViewById(R.id.r2c3);


        int len = items != null ? items.size() : 0;
        int pos = 0;
        MenuItem item1 = pos < len ? items.get(pos++) : null; // 0
        MenuItem item2 = pos < len ? items.get(pos++) : null; // 1
        MenuItem item3 = pos < len ? items.get(pos++) : null; // 2
        MenuItem item4 = pos < len ? items.get(pos++) : null; // 3
        MenuItem item5 = pos < len ? items.get(pos++) : null; // 4
        MenuItem item6 = pos < len ? items.get(pos++) : null;

        bindMenuItem(r1c1, item1);
        bindMenuItem(r1c2, item2);
        bindMenuItem(r1c3, item3);
        bindMenuItem(r2c1, item4);
        bindMenuItem(r2c2, item5);
        bindMenuItem(r2c3, item6);
    }

    /**
     * A cell is visible only when it has an item whose icon has a URL. INVISIBLE rather than GONE
     * keeps the grid's spacing.
     */
    private void bindMenuItem(final View view, final MenuItem item) {
        if (item != null) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String name = item.getName();
                    Analytics.trackEvent("01-Grid Menu", "Menu Items", name);
                    AppLog.log("Menu Icon:" + name + " pressed.");
                    openMenuItem(item, name);
                }
            });

            ImageView imgview = (ImageView) view.findViewById(R.id.menuImage);
            // Icons are square at a quarter of the screen width, so 1080 pixels gives 270. The
            // size goes into the URL, and the icon's last-modified value is added as "t", so a
            // changed icon yields a new URL and is not served from an older cache entry.
            int width = AppUtils.screenWidth / 4;
            imgview.getLayoutParams().width = width;
            imgview.getLayoutParams().height = width;
            imgview.setContentDescription(item.getName());

            IconImage image = item.getIcon();
            String imgUrl = image != null ? image.getImageURL() : null;
            if (imgUrl != null) {
                imgUrl = imgUrl + "&height=" + width
                         + "&width=" + width + "&t=" + image.getLastModifed();
            }

            Log.i("Image Download", "" + imgUrl);

            if (imgUrl != null) {
                // Uses the base activity's requestManager, and the listener hides the cell's
                // progress overlay whichever way the load ends.
                requestManager.load(imgUrl).listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Drawable> target, boolean isFirstResource) {
                                view.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
                                return false;
                            }
                            @Override
                            public boolean onResourceReady(Drawable resource, Object o, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                view.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
                                return false;
                            }
                        }).into(imgview);
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.INVISIBLE);
            }
        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each tab header is inflated without a parent and gets only its title text here. Colors are
     * applied later by styleTabs.
     */
    private View createTabIndicator(String title) {
        View tabIndicator =
                View.inflate(this, R.layout.home_screen_9_tab_headding, null);
        ((TextView) tabIndicator.findViewById(R.id.title)).setText(title);
        return tabIndicator;
    }

    /**
     * Must run before setupScreen uses sideMenu and headerController. Both are built from the base
     * activity's remoteService, and the drawer also gets the current location.
     */
    private void initControllers() {
        sideMenu = new HomeDrawer(this, remoteService, location);
        headerController = new AddressFormController(this, remoteService, selectedFilters, this);
    }

    /**
     * The tab tags "closest", "savedProp" and "savedSearch" are the strings onSavedTabSelected and
     * loadSavedTab compare against, so renaming one means changing all of them. styleTabs is
     * called directly at the end so the first tab is styled without relying on the change
     * listener.
     */
    private void setupTabs() {
        final TabHost tabs = (TabHost) findViewById(R.id.listingDisplayTabs);
        tabs.setup();



        //Tab 1
        TabHost.TabSpec spec = tabs.newTabSpec("closest");
        spec.setContent(R.id.closest);
        spec.setIndicator(createTabIndicator(getString(R.string.closest_prop_str)));
        tabs.addTab(spec);

        //Tab 2
        spec = tabs.newTabSpec("savedProp");
        spec.setContent(R.id.savedProperties);
        spec.setIndicator(createTabIndicator(getString(R.string.saved_prop_str)));
        tabs.addTab(spec);



        //Tab 3
        spec = tabs.newTabSpec("savedSearch");
        spec.setContent(R.id.savedSearches);
        spec.setIndicator(createTabIndicator(getString(R.string.saved_sear_str)));
        tabs.addTab(spec);

        // Each tab switch stops the slideshow, restyles the headers and, for the two saved tabs,
        // starts the login check or load.
        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String currentTab) {
                stopSlideshow();
                styleTabs(tabs);

                onSavedTabSelected(currentTab);
            }
        });

        tabs.setCurrentTab(0);
        styleTabs(tabs);
    }

    /**
     * Ignores any tag other than the two saved tabs. It copies the API client's session into
     * AppUtils first, then asks any non-pro account to log in before anything is loaded, while pro
     * accounts load straight away.
     */
    private void onSavedTabSelected(String currentTab) {
        if ("savedProp".equalsIgnoreCase(currentTab)
                || "savedSearch".equalsIgnoreCase(currentTab)) {
            AppUtils.setSession(ApiClient.getInstance().getSession());
            if (!AppConfig.accountType.equalsIgnoreCase(AppConfig.proAccountType)) {
                // Accepting opens the authentication screen and records the tab. onResume then
                // loads that tab if the account has become pro.
                DialogInterface.OnClickListener lyes = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Go to authentication screen.
                        AppUtils.openScreen(HomeScreen9.this, "ProAuthenticate", null, false);

                        //Register for callback to execute on success.
                        pendingAction = currentTab;
                    }
                };
                // Declining shows the login-needed image in place of the pager for whichever saved
                // tab was chosen. Only the two saved tags reach this dialog, so saveVw is set.
                DialogInterface.OnClickListener lno = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        View saveVw = null;
                        int drawableId = 0;
                        if ("savedProp".equalsIgnoreCase(currentTab)) {
                            saveVw = findViewById(R.id.savedProperties);
                            drawableId = R.drawable.home_nosave_listings_login;
                        } else if ("savedSearch".equalsIgnoreCase(currentTab)) {
                            saveVw = findViewById(R.id.savedSearches);
                            drawableId = R.drawable.home_nosave_searches_login;
                        }
                        saveVw.findViewById(R.id.progressBarSpinner).setVisibility(View.GONE);
                        saveVw.findViewById(R.id.propGallery).setVisibility(View.INVISIBLE);
                        ImageView img = (ImageView) saveVw.findViewById(R.id.background_image_view);
                        img.setVisibility(View.VISIBLE);
                        img.setImageResource(drawableId);
                    }
                };

                AppUtils.showConfirmDialog(getString(R.string.login_to_view),
                                         getString(R.string.message_str),
                                         HomeScreen9.this, lyes, lno);
            } else {
                loadSavedTab(currentTab);
            }
        }
    }

    /**
     * Routes a saved-tab tag to its loader; any other tag does nothing.
     */
    private void loadSavedTab(String currentTab) {
        if ("savedProp".equalsIgnoreCase(currentTab)) {
            loadSavedProperties();
        } else if ("savedSearch".equalsIgnoreCase(currentTab)) {
            loadSavedSearches();
        }
    }


    /**
     * Synchronized on the activity. A fetch task is created only when there is no response and no
     * task yet. An idle task is then started with the spinner shown; otherwise the tab binds at
     * once.
     */
    private synchronized void loadSavedProperties() {
        pendingAction = null;
        final View savedPropertiesView = findViewById(R.id.savedProperties);

        // Trace: opening saved properties with response null creates and starts the task and shows
        // the spinner. Switching to saved searches while it runs finds a running task, so that tab
        // binds against the null response and shows its empty image until onFinished rebinds both
        // tabs.
        if (response == null && savedLoadTask == null) {
            savedLoadTask = new SearchTask(this, 2, "", false) {
                @Override
                protected void runInBackground() {
                    // Stores the fetched saved data in the shared field, which onFinished and
                    // later tab loads read.
                    response = remoteService.fetchSavedData();
                }

                @Override
                protected void onFinished() {
                    bindSavedProperties(savedPropertiesView);
                    // The other tab, opened while this fetch ran, was bound without the response.
                    bindSavedSearches(findViewById(R.id.savedSearches));
                    // Cleared so a later load after response is reset, for example after a delete,
                    // can build a fresh task.
                    savedLoadTask = null;
                }
            };
        }
        // An idle task is started and the spinner shown. Otherwise the tab is bound from response
        // as it stands, and once more when a running fetch completes.
        if (savedLoadTask != null
                && !savedLoadTask.isRunning()) {
            savedLoadTask.start();
            savedPropertiesView.findViewById(R.id.progressBarSpinner).setVisibility(View.VISIBLE);
            return;
        } else {
            bindSavedProperties(savedPropertiesView);
        }
    }

    /**
     * Same flow as loadSavedProperties; when the shared fetch completes it binds the saved-search
     * tab, then the saved-property tab.
     */
    private synchronized void loadSavedSearches() {
        // Clears any pending login replay, since the tab is now being loaded directly.
        pendingAction = null;
        final View savedSearchesView = findViewById(R.id.savedSearches);

        if (response == null && savedLoadTask == null) {
            savedLoadTask = new SearchTask(this, 2, "", false) {
                @Override
                protected void runInBackground() {
                    response = remoteService.fetchSavedData();
                }

                @Override
                protected void onFinished() {
                    bindSavedSearches(savedSearchesView);
                    bindSavedProperties(findViewById(R.id.savedProperties));
                    savedLoadTask = null;
                }
            };
        }
        // When response is already present no task exists, so this binds straight from the cached
        // data.
        if (savedLoadTask != null
                && !savedLoadTask.isRunning()) {
            savedLoadTask.start();
            savedSearchesView.findViewById(R.id.progressBarSpinner).setVisibility(View.VISIBLE);
            return;
        } else {
            bindSavedSearches(savedSearchesView);
        }
    }

    /**
     * Installs a new adapter over the list, then shows the pager and hides the spinner and the
     * empty-state image.
     */
    private void setSavedPropertyAdapter(List<SavedProperty> savedProperties) {
        View savedPropertiesView = findViewById(R.id.savedProperties);
        ViewPager propGallery = (ViewPager) savedPropertiesView.findViewById(R.id.propGallery);
        propGallery.setAdapter(new SavedPropertyAdapter(this, savedProperties));
        savedPropertiesView.findViewById(R.id.propGallery).setVisibility(View.VISIBLE);
        savedPropertiesView.findViewById(R.id.progressBarSpinner).setVisibility(View.GONE);
        savedPropertiesView.findViewById(R.id.background_image_view).setVisibility(View.GONE);
    }

    /**
     * Counterpart of setSavedPropertyAdapter for the saved-searches tab.
     */
    private void setSavedSearchAdapter(List<SavedSearch> savedSearches) {
        View savedSearchesView = findViewById(R.id.savedSearches);
        ViewPager propGallery = (ViewPager) savedSearchesView.findViewById(R.id.propGallery);
        propGallery.setAdapter(new SavedSearchAdapter(this, savedSearches));

        savedSearchesView.findViewById(R.id.propGallery).setVisibility(View.VISIBLE);
        savedSearchesView.findViewById(R.id.progressBarSpinner).setVisibility(View.GONE);
        savedSearchesView.findViewById(R.id.background_image_view).setVisibility(View.GONE);
    }

    /**
     * Starts fetching nearby listings. Without a location nothing is requested, and onFinished
     * then sees either null or the earlier results.
     */
    private void startListingsSearch() {
        if (listingsTask == null) {
            listingsTask = new SearchTask(HomeScreen9.this, 2, "", false) {
                @Override
                protected void runInBackground() {
                    // Falls back to the last known location when no update has arrived yet.
                    if (location == null
                            && locationHelper != null) {
                        location = locationHelper.getLastLocation();
                    }
                    if (location != null) {
                        // The first call creates the result set and starts at index 0. Later calls
                        // continue after the last index held, so a last index of 15 requests from
                        // 16. Each request asks for 16 results into the same ListingResults.
                        int n = 0;
                        if(listings == null) {
                            listings = new ListingResults();
                        } else {
                            n = listings.getLastIndex() + 1;
                        }
                        remoteService.search(16, n, listings, searchListener);
                    }
                }

                @Override
                protected void onFinished() {
                    // With an error, or with no results, the spinner is hidden and the pager
                    // stays INVISIBLE.
                    if (listings == null
                            || listings.hasError()
                            || listings.getCount() < 1) {
                        View layout = findViewById(R.id.dynamicListingsLayout);
                        View progress = layout.findViewById(R.id.progressBar);
                        progress.setVisibility(View.GONE);

                        layout.findViewById(R.id.propGallery).setVisibility(View.INVISIBLE);
                    } else {
                        bindListings(listings);
                    }
                }
            };
        }
        // A task that is still running is left alone, so repeated calls never overlap searches.
        if (listingsTask != null && !listingsTask.isRunning())
            listingsTask.start();
    }

    /**
     * The timer is nulled after cancelling because a cancelled Timer cannot be rescheduled.
     * startSlideshow needs null to create a new one.
     */
    private void stopSlideshow() {
        if (slideshowTimer != null) {
            slideshowTimer.cancel();
            slideshowTimer = null;
        }
    }

    /**
     * java.util.Timer runs its task on its own thread, so each step is posted to the UI thread
     * before touching the pager. With 5 pages and page 4 showing, the increment gives 5, which is
     * not less than 5, so it wraps to 0.
     */
    private void startSlideshow(int ndelay) {
        AppLog.log("Start scrolling images:");
        TimerTask slideShowTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int nimgs = pagerAdapter.getCount();
                        int nindex = galleryPager.getCurrentItem();
                        galleryPager.setCurrentItem(++nindex >= nimgs ? 0
                                                    : nindex);
                    }
                });
            }
        };

        // The task object is built on every call but scheduled only when no timer is active.
        if (slideshowTimer == null) {
            slideshowTimer = new Timer();
            // schedule the timer to start the slideshow
            slideshowTimer.scheduleAtFixedRate(slideShowTask, ndelay, 3000);
        }
    }


    /**
     * Loads the default theme before setupScreen, which reads themeConfig throughout.
     */
    @Override
    protected void initScreen() {
        themeConfig = ApiClient.getDefaultTheme();
        setupScreen();
    }

    /**
     * Positions at or past the result count are ignored. A listing that still needs details has
     * them loaded by a task before showDetails opens it.
     */
    protected void showListing(final int position) {
        if (position < listings.getCount()) {
            final Listing listing = listings.getListing(position);

            AppLog.log("Details : Selected Listing:" + listing.getListingId());

            if (listing != null
                    && listing.needsDetails()) {
                new SearchTask(HomeScreen9.this, 1, getString(R.string.fetch_info)) {
                    @Override
                    protected void onFinished() {
                        showDetails(position, listing);
                    }

                    @Override
                    protected void runInBackground() {
                        listing.loadDetails();
                    }
                }.start();
            } else if (listing != null) {
                showDetails(position, listing);
            }
        }
    }

    /**
     * Stores the new location and passes it to the drawer. A listings search starts only if none
     * has been made yet.
     */
    @Override
    public void onLocationChanged(Location location) {
        this.location = location;

        if(sideMenu != null){
            sideMenu.onLocationReceived(location);
        }
        if(listings == null)
            startListingsSearch();
    }

    /**
     * Requests the header image at full screen width and height. skipMemoryCache(true) keeps Glide
     * from serving it from the in-memory cache, with login_header shown meanwhile.
     */
    protected void loadHeaderImage(ViewGroup headerView) {
        if(headerView != null && themeConfig != null) {
            // Set the header image.
            ImageView imgv = (ImageView) headerView.findViewById(R.id.headerimage);
            String url = themeConfig.getHeaderImageUrl()
                         + "&width=" + AppUtils.screenWidth
                         + "&height=" + AppUtils.getScreenHeight();
            if (AppUtils.debugLogging)
                Log.i("URL", url);
            requestManager.load(url).placeholder(R.drawable.login_header).skipMemoryCache(true).into(imgv);
        }
    }

    /**
     * The selected tab gets bold black text on white and the theme's highlight color as its
     * indicator. The others get plain 0xFF7F7F7F gray text on light gray, and Color.parseColor
     * throws IllegalArgumentException if the highlight string is not a valid color.
     */
    protected void styleTabs(final TabHost tabs) {
        for (int i = 0; i < tabs.getTabWidget().getChildCount(); i++) {
            View tabView = tabs.getTabWidget().getChildAt(i);
            TextView txtTitle = (TextView) tabView.findViewById(R.id.title);
            View titleLayout = tabView.findViewById(R.id.titleLayout);
            View indicatorView = tabView.findViewById(R.id.colorIndicator);

            if (i == tabs.getCurrentTab()) {
                txtTitle.setTypeface(Typeface.DEFAULT_BOLD);
                titleLayout.setBackgroundColor(Color.WHITE);
                txtTitle.setTextColor(Color.BLACK);
                indicatorView.setBackgroundColor(
                    Color.parseColor(themeConfig.getColorScheme().getHighlightedColor()));
            } else {
                titleLayout.setBackgroundColor(Color.LTGRAY);
                txtTitle.setTypeface(Typeface.DEFAULT);
                txtTitle.setTextColor(0xFF7F7F7F);
                indicatorView.setBackgroundColor(Color.LTGRAY);
            }
        }
    }


    /**
     * Fetches the saved property by id and opens it as a one-result list at position 0. A saved
     * item without its property has nothing to open.
     */
    protected void openPropertyDetails(final SavedProperty savedProperty) {
        if (savedProperty.getProp() == null)
            return;
        FeaturedListing featured = new FeaturedListing(false);
        featured.setPropertyId(savedProperty.getProp().getPropId());

        new SearchTask(this, 1, getString(R.string.fetch_property)) {

            ListingResults results = null;

            @Override
            protected void onFinished() {
                // The list opens only when runInBackground() got as far as building the results.
                if (results != null) {
                    AppUtils.openFeaturedListing(HomeScreen9.this, results, 0);
                }
            }

            @Override
            protected void runInBackground() {
                featured.loadDetails();
                results = new ListingResults();
                results.setSearchParams(1, 1, 7, 1);
                results.setPage(1);
                int count = featured.getCount();
                // Chooses the first fetched listing as the lead, or null when nothing was
                // returned.
                Listing leadListing = (count > 0) ? featured.getListing(0) : null;
                featured.setLeadListing(leadListing);
                results.setListings(featured.getListings());
                results.setFeatured(featured);
            }
        }.start();
    }

    /**
     * Layout click handler that forwards to the side drawer when it exists.
     */
    public void closeMenu(View view) {
        if(sideMenu != null) {
            sideMenu.closeMenu(view);
        }
    }

    /**
     * Layout click handler for a card's delete button. The button's direct parent must carry the
     * SavedProperty tag set by bindPropertyView, otherwise nothing happens or the cast fails.
     */
    public void deleteListing(View v) {
        if(v != null) {
            View parent = (View) v.getParent();
            Object tag = parent.getTag();
            if (tag != null) {
                confirmDeleteListing((SavedProperty) tag);
            }
        }
    }

    /**
     * Same parent-tag lookup as deleteListing, but the tag must be a SavedSearch set by
     * bindSearchView.
     */
    public void deleteSearch(View v) {
        if(v != null) {
            View parent = (View) v.getParent();
            Object tag = parent.getTag();
            if (tag != null) {
                confirmDeleteSearch((SavedSearch) tag);
            }
        }
    }

    /**
     * Colors the header from the theme and loads its image. Tapping the header goes through
     * onContact to the side drawer.
     */
    @Override
    protected void setupHeader() {
        // Set App Color
        ViewGroup headerView = (ViewGroup) findViewById(R.id.homeHeader);
        headerView.setBackgroundColor(themeConfig.getHeaderColor());
        loadHeaderImage(headerView);

        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContact(v);
            }
        });

    }

    /**
     * Opens the editor for the SavedProperty tagged on the tapped button's parent card.
     */
    public void editSaveListing(View v) {
        if(v != null) {
            View parent = (View) v.getParent();
            Object tag = parent.getTag();
            if (tag != null) {
                openSavedPropertyEditor((SavedProperty)tag);
            }
        }
    }

    /**
     * Opens the editor for the SavedSearch tagged on the tapped button's parent card.
     */
    public void editSavedSearch(View v) {
        if(v != null) {
            View parent = (View) v.getParent();
            Object tag = parent.getTag();
            if (tag != null) {
                openSavedSearchEditor((SavedSearch)tag);
            }
        }
    }

    /**
     * Layout button handler that runs the same login check and load as selecting the
     * saved-properties tab.
     */
    public void getSaveListings(View v) {
        onSavedTabSelected("savedProp");
    }

    public void getSaveSearches(View v) {
        onSavedTabSelected("savedSearch");
    }

    /**
     * Order matters here: the content view must be set before any lookup, and controllers must
     * exist before the drawer and address form are set up. Tabs come last because their listener
     * can start saved-data loads.
     */
    public void setupScreen() {
        setContentView(R.layout.home_layout_9);

        int bgcolor = AppUtils.applyAlpha(themeConfig.getBackgroundColor(), 34.0F);
        int titlecolor = themeConfig.getHeaderTextColor();

        titlecolor = AppUtils.applyAlpha(titlecolor, 221.0F);

        View topView = findViewById(R.id.screenArea);

        topView.setBackgroundColor(bgcolor);

        View drawerScreen = findViewById(R.id.leftDrawerScreen);
        drawerScreen.setBackgroundColor(bgcolor);

        setupHeader();

        // The broker bar opens the contact form with fixed "etype=I" and "M" arguments.
        AppUtils.setupBrokerBar(findViewById(R.id.broker_bar_ref), this, ApiClient.getDefaultTheme(),
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openContactForm(HomeScreen9.this, themeConfig, null,
                                              "etype=I", "M");
            }
        });


        initControllers();

        Response configResponse = remoteService.getConfigResponse();
        List<MenuItem> items = null;
        // Menu segment "2" feeds the side drawer and segment "1" feeds the grid. Without a config
        // response both lists are null, leaving every grid cell invisible.
        Menu mainMenu = configResponse != null ? configResponse.getMainMenu().getMenu() : null;

        List<MenuItem> primaryMenuItems = mainMenu != null ? mainMenu.getMenuItemsBySegment("2") : null;

        items = mainMenu != null ? mainMenu.getMenuItemsBySegment("1") : null;

        sideMenu.setupDrawer(primaryMenuItems);
        sideMenu.updateHeader();
        headerController.setupViews();
        bindGridMenu(items);
        setupTabs();
    }


    /**
     * The tapped view's tag must be a MenuItem.
     */
    public void handleAction(View v) {
        Object tag = v.getTag();
        openMenuItem((MenuItem) tag);
    }

    /**
     * The drawer gets first chance to consume Back, and the activity handles it only when the
     * drawer declines.
     */
    @Override
    public void onBackPressed() {
        if (sideMenu == null
                || !sideMenu.onBackPressed())
            super.onBackPressed();
    }


    public void onContact(View v) {
        if (sideMenu != null) {
            sideMenu.onContact(v);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stops the timer while the screen is not visible; onResume rebinds the listings, which
     * restarts it.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopSlideshow();
    }


    /**
     * Three cases: no search yet starts one, an empty result shows the placeholder image, and
     * existing results are rebound, which also restarts the slideshow.
     */
    @Override
    public void onResume() {
        super.onResume();

        galleryPager = (ViewPager) findViewById(R.id.propGallery);

        if (listings == null) {
            startListingsSearch();
        } else if (listings.getCount() < 1) {
            View closestLayout = findViewById(R.id.closest);
            closestLayout.findViewById(R.id.background_image_view)
            .setBackgroundResource(R.drawable.home_listings_placeholder);
            findViewById(R.id.progressBarSpinner).setVisibility(View.GONE);
        } else if (galleryPager != null) {
            bindListings(listings);
        }

        // When the favourites-updated flag is set, cached saved data is dropped so the next
        // saved-tab load fetches it again.
        if (AppUtils.isFlagSet(getApplication(), "fav_updated_flag")) {
            response = null;
        }
        // Replays the saved tab chosen before login only once the account has become pro.
        // Otherwise pendingAction stays set for a later resume.
        if (pendingAction != null
                && AppConfig.accountType.equalsIgnoreCase(AppConfig.proAccountType)) {
            loadSavedTab(pendingAction);
        }
    }

    public void openMenu(View v) {
        if(sideMenu != null)
            sideMenu.openMenu(v);
    }


    /**
     * Featured listings open in a list viewer over the whole result set at this position. Any
     * other listing is put in CacheManager under "locationlist", and that key is passed to the
     * next screen under the parameter "chacheParam", spelled as it stands.
     */
    public void showDetails(final int pos, Listing data) {
        Analytics.trackEvent("01- Dynamic Interactive Window", "Selected", "Details");
        if (data instanceof FeaturedListing) {
            AppUtils.openFeaturedListing(this, listings, pos);
        } else {
            CacheManager.getInstance().put("locationlist", data);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("searchpos", pos);
            params.put("chacheParam", "locationlist");
            AppUtils.openScreen(this, "AdvancedUIPropertyList", params, false);
        }
    }

    /**
     * Opens whichever page is showing, using its index in the pager.
     */
    public void showDetails(View v) {
        if (galleryPager != null) {
            int gpos = galleryPager.getCurrentItem();
            stopSlideshow();
            showListing(gpos);
        }
    }

    /**
     * Sets the search's application type and name on the remote service before opening the results
     * screen for result code 7. The user's "default_view_new" preference picks the view mode.
     */
    private void showSavedSearchResults(SavedSearch search) {
        remoteService.setApplicationType(search.getApplicationType());
        remoteService.setSearchName(search.getName());
        remoteService.setApplicationType(search.getApplicationType());
        String defMode = AppUtils.getPreference(this, "default_view_new");
        AppUtils.openScreenForResult(this, 7, defMode);
    }



    /**
     * Hands the search to the editor screen through CacheManager under "savesearch", passing only
     * the key name.
     */
    private void openSavedSearchEditor(SavedSearch search) {
        String searchName = search.getName();
        remoteService.setApplicationType(search.getApplicationType());

        CacheManager.getInstance().put("savesearch" , search);
        Map<String, Object> params = new HashMap<>();
        params.put("chacheParam", "savesearch");
        AppUtils.openScreen(this, "EditSaveSearch", params, false);
    }

    /**
     * Hands the saved property to the editor through CacheManager under "saveprop".
     */
    private void openSavedPropertyEditor(SavedProperty savedProperty) {
        CacheManager.getInstance().put("saveprop", savedProperty);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("chacheParam", "saveprop");

        AppUtils.openScreen(this, "EditSaveProperty", params, false);
    }

    /**
     * Deletes the search in the background and clears response. When the user dismisses the
     * server's message, the tab shows its spinner and reloads, which builds a new fetch because
     * response is null.
     */
    private void confirmDeleteSearch(final SavedSearch savedSearch) {
        final View savedSearchesView = findViewById(R.id.savedSearches);
        new SearchTask(this, 1, getString(R.string.delete_str)) {
            String message;


            @Override
            protected void runInBackground() {
                message =
                    remoteService.deleteSearch(savedSearch.getName(),
                                               savedSearch.getApplicationType());
                response = null;
            }

            @Override
            protected void onFinished() {
                AppUtils.showConfirmDialog(message, HomeScreen9.this,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        savedSearchesView.findViewById(R.id.background_image_view)
                        .setVisibility(View.VISIBLE);
                        savedSearchesView.findViewById(R.id.propGallery)
                        .setVisibility(View.INVISIBLE);
                        savedSearchesView.findViewById(R.id.progressBarSpinner)
                        .setVisibility(View.VISIBLE);
                        loadSavedSearches();
                    }
                });
            }
        }.start();
    }

    /**
     * Same as confirmDeleteSearch for a saved property: delete, clear response, then reload the
     * saved-properties tab after the dialog is dismissed.
     */
    private void confirmDeleteListing(final SavedProperty savedProperty) {
        final View savedPropertiesView = findViewById(R.id.savedProperties);
        new SearchTask(this, 1, getString(R.string.delete_str)) {
            String message;

            @Override
            protected void runInBackground() {
                message =
                    remoteService.deleteListing(savedProperty.getName(),
                                                savedProperty
                                                .getApplicationType());
                response = null;
            }

            @Override
            protected void onFinished() {
                AppUtils.showConfirmDialog(message, HomeScreen9.this,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        savedPropertiesView.findViewById(R.id.background_image_view)
                        .setVisibility(View.VISIBLE);
                        savedPropertiesView.findViewById(R.id.propGallery)
                        .setVisibility(View.INVISIBLE);
                        savedPropertiesView.findViewById(R.id.progressBarSpinner)
                        .setVisibility(View.VISIBLE);

                        loadSavedProperties();
                    }
                });
            }
        }.start();
    }
}
