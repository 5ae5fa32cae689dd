/*
 * Binds search-result listings into list rows and lets the user add an open house to the device
 * calendar. getView reuses or inflates a row, then either shows only a group image through
 * bindThumbnail or fills price, address, display blocks, courtesy details and indicator badges
 * through bindListing. Both binders read the inherited fields results, activity, theme and
 * layoutId. Tapping an open-house badge on a FeaturedListing calls handleAction, which shows a
 * schedule picker. Picking an entry calls addToCalendar, which fetches share data in the
 * background and then calls createCalendarEvent to open the calendar's edit screen.
 */
package com.lorranix.android.results.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lorranix.android.AppLog;
import com.lorranix.android.data.ApiClient;
import com.lorranix.android.data.AppConfig;
import com.lorranix.android.data.ThemeConfig;
import com.lorranix.android.model.FeaturedListing;
import com.lorranix.android.model.Listing;
import com.lorranix.android.model.ListingGroup;
import com.lorranix.android.model.ListingResults;
import com.lorranix.android.resources.AppResources.Drawables;
import com.lorranix.android.resources.AppResources.Id;
import com.lorranix.android.resources.AppResources.Layout;
import com.lorranix.android.resources.AppResources.StringRes;
import com.lorranix.android.search.SearchTask;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.AppUtils;
import com.lorranix.android.util.ImageCacheKey;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.DisplayBlock;
import com.lorranix.android.xml.DisplayBlocks;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.OpenHouseSchedules;
import com.lorranix.android.xml.PriceChange;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.Share;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;

/**
 * The results it holds can be a ListingGroup or a plain Listing, and getView and bindThumbnail
 * branch on which kind it is.
 */
public class ListingAdapter extends ResultsListAdapter
{
    public ListingAdapter(Listing results, ThemeConfig theme, final Activity activity, int layoutId, RequestManager requestManager)
    {
        super(results, theme, activity, layoutId, requestManager);
    }

    /**
     * Runs in two phases. runInBackground fetches the listing's response and keeps its Share.
     * onFinished then calls createCalendarEvent, so the event is built only after the fetch has
     * returned.
     */
    private void addToCalendar(final FeaturedListing listing, final String title, final OpenHouseSchedules schedules)
    {
        SearchTask task = new SearchTask(activity, 1, activity.getString(StringRes.loading))
        {
            // Set by runInBackground and read by the later onFinished. It stays null when the
            // fetch returns no response.
            Share share = null;

            @Override
            protected void onFinished()
            {
                createCalendarEvent(listing, title, schedules, share);
            }

            @Override
            protected void runInBackground()
            {
                ApiClient client = ApiClient.getInstance();
                String listingId = listing.getListingId();
                // The request passes the listing id, the literal "O" and the theme's account id.
                Response response = client.fetchResponse(listingId, "O", theme.getAccountId());
                // A null response leaves share null, and createCalendarEvent then leaves the
                // message and link out of the event description.
                share = response != null ? response.getShare() : null;
            }
        };
        // start returns at once; the calendar screen opens only when the task reaches onFinished.
        task.start();
    }

    /**
     * Builds an ACTION_EDIT intent for a calendar event with begin and end times, title, location
     * and description, then starts it. Any ParseException from the schedule times skips the rest,
     * so no calendar screen opens, although the analytics event was already sent.
     */
    private void createCalendarEvent(FeaturedListing listing, final String title, OpenHouseSchedules schedules, Share share)
    {
        try
        {
            Analytics.trackEvent("01-Open House", "Where", "Property Details");
            // SimpleDateFormat uses the device's default locale and time zone, so "... 13:00"
            // becomes the epoch millis for 13:00 local time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Intent intent = new Intent(Intent.ACTION_EDIT);
            // This is the item MIME type for a single calendar event, so the intent resolves to an
            // app that can edit events.
            intent.setType("vnd.android.cursor.item/event");

            // This parses the start time only to log it. A bad value already throws here, before
            // any extra is set.
            Log.i("Start Date", schedules.getStartTime() + ":" + sdf.parse(schedules.getStartTime()).toString());
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, sdf.parse(schedules.getStartTime()).getTime());
            intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);

            String remarks = schedules.getRemarks();
            if (remarks != null && remarks.length() > 0)
            {
                // Remarks get a blank-line "Note:" prefix only when they are non-empty; an empty
                // string stays empty.
                remarks = "\n\nNote: " + remarks;
            }
            String message = share != null ? share.getMessage() : null;
            String url = share != null ? share.getUrl() : null;
            // The message, link and remarks are joined with nothing between the message and the
            // link. For example, message "M", url "U" and remarks "Bring ID" give "MU\n\nNote:
            // Bring ID".
            intent.putExtra(CalendarContract.Events.DESCRIPTION, (message == null ? "" : message) + "" + (url == null ? "" : url) + (remarks == null ? "" : remarks));
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, listing.getLocation());

            // This logs the start-time string next to the parsed end date.
            Log.i("End Date", schedules.getStartTime() + ":" + sdf.parse(schedules.getEndTime()).toString());

            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, sdf.parse(schedules.getEndTime()).getTime());
            intent.putExtra(CalendarContract.Events.TITLE, title);
            activity.startActivity(intent);
        }
        catch (ParseException x)
        {
            // A parse failure is only written to the app log; the user gets no message.
            AppLog.log(AppLog.getStackTrace(x));
        }
    }

    /**
     * Returns the display text of the first schedule, or "" when the list is null or empty. The
     * loop returns during its first pass.
     */
    protected String getOpenHouseText(Indicator indicator)
    {
        List<OpenHouseSchedules> schedules = indicator.getSchedules();
        int count = schedules != null ? schedules.size() : 0;
        if (count > 0)
        {
            // only the first schedule is shown
            for (OpenHouseSchedules schedule : schedules)
            {
                return schedule.getDisplay();
            }
        }
        return "";
    }

    /**
     * Fills one full listing row. Because rows are recycled, each view is either given new content
     * or hidden, so nothing from a previous listing stays visible.
     */
    protected void bindListing(int position, View view)
    {
        TextView priceText = (TextView) view.findViewById(Id.price);
        TextView pricePercentageText = (TextView) view.findViewById(Id.pricePercentage);
        View pricePercentageLayout = view.findViewById(Id.pricePercentageLayout);
        TextView streetText = (TextView) view.findViewById(Id.street);
        TextView locationText = (TextView) view.findViewById(Id.cityState);
        TextView propertyIdLabelText = (TextView) view.findViewById(Id.listingId);
        TextView bedsText = (TextView) view.findViewById(Id.beds);
        TextView bathsText = (TextView) view.findViewById(Id.baths);
        TextView lotSizeText = (TextView) view.findViewById(Id.lotSize);
        View lotSizeLayout = view.findViewById(Id.lotSizeLayout);
        TextView distanceText = (TextView) view.findViewById(Id.distance);
        TextView propertyStatusText = (TextView) view.findViewById(Id.propertyStatus);
        View distanceLayout = view.findViewById(Id.distanceLayout);
        View openHouseLayout = view.findViewById(Id.openHouseLayout);
        TextView openHouseText = (TextView) view.findViewById(Id.openHouseText);
        TextView newListingText = (TextView) view.findViewById(Id.newListingText);
        TextView providerText = (TextView) view.findViewById(Id.listingProviderIndicator);
        View courtesyLayout = view.findViewById(Id.courtesyLayout);
        TextView listerText = (TextView) view.findViewById(Id.ResultLister);
        ImageView logoImage = (ImageView) view.findViewById(Id.ResultBRLogo);
        ImageView thumbnail = (ImageView) view.findViewById(Id.ResultThumbnail);
        ViewGroup infoLayout = (ViewGroup) view.findViewById(Id.basicInfoLayout);
        // The badges are hidden before the null check, so a recycled row never keeps another
        // listing's badges. The indicator loop below turns them back on.
        newListingText.setVisibility(View.GONE);
        // This layout may have no provider indicator view, so it is the only one that is
        // null-checked.
        if (providerText != null)
        {
            providerText.setVisibility(View.GONE);
        }
        openHouseLayout.setVisibility(View.GONE);
        pricePercentageLayout.setVisibility(View.GONE);

        final Listing listing = results.getListing(position);
        if (listing == null)
        {
            // With no listing, only the badges above have been reset; every other view keeps its
            // previous content.
            return;
        }

        // Requests the image at half the screen width and quality 0.5. For example, screenWidth
        // 1080 appends "&width=540&quality=0.5".
        String imageURL = listing.getImageUrl() + "" + "&width=" + (AppUtils.screenWidth / 2) + "&quality=0.5";
        Log.i("Image Download", imageURL);
        // The cache key built from the image id is used as the Glide signature. A new key
        // therefore bypasses the cached image even when the URL is the same.
        ImageCacheKey cacheKey = AppUtils.getImageCacheKey(activity, listing.getImageId());
        RequestBuilder builder = Glide.with(activity).load(imageURL).diskCacheStrategy(DiskCacheStrategy.DATA);
        builder = (RequestBuilder) builder.signature(cacheKey);
        builder = (RequestBuilder) builder.placeholder(Drawables.no_photo);
        // The listener hides the progress overlay on both success and failure. Returning false
        // lets Glide still put the image or the fallback into the thumbnail.
        builder.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                view.findViewById(Id.progressBarLayout).setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                view.findViewById(Id.progressBarLayout).setVisibility(View.GONE);
                return false;
            }
        }).into(thumbnail);

        // When the display attributes are missing, every value read from them is null, and the
        // matching view below is hidden or blanked.
        DisplayAttributes da = listing.getDisplayAttributes();

        String priceStr = da != null ? da.getDisplayPrice() : null;

        String bedsStr = da != null ? da.getBeds() : null;
        String bathsStr = da != null ? da.getBaths() : null;
        String sqftStr = da != null ? da.getSqft() : null;

        String lotSizeStr = da != null ? da.getAcres() : null;
        String listingStatusStr = da != null ? da.getListingstatus() : null;
        com.lorranix.android.xml.ListingId propertyIdLabelValue = da != null ? da.getListingid() : null;
        String distanceStr = listing.getDistance();

        String streetStr = listing.getStreet();
        // City and state are joined only when the city is present; for example "Town" and "ST"
        // give "Town, ST".
        String cityStr = listing.getCity() != null ? listing.getCity() + ", " + listing.getState() : null;


        String propertyIdStr = null;
        if (propertyIdLabelValue != null)
        {
            // Label, value and a trailing space; for example label "ID" and value "123" give "ID
            // 123 ".
            propertyIdStr = propertyIdLabelValue.getLabel() + " " + propertyIdLabelValue.getValue() + " ";
        }

        if (streetStr != null)
        {
            streetText.setText(streetStr);
            streetText.setVisibility(View.VISIBLE);
        }
        else
        {
            streetText.setVisibility(View.GONE);
        }

        if (cityStr != null)
        {
            locationText.setText(cityStr);
            locationText.setVisibility(View.VISIBLE);
        }
        else
        {
            locationText.setVisibility(View.GONE);
        }
        if (priceStr != null)
        {
            priceText.setText(priceStr);
            priceText.setVisibility(View.VISIBLE);
        }
        else
        {
            priceText.setVisibility(View.GONE);
        }

        if (propertyIdStr != null)
        {
            propertyIdLabelText.setText(propertyIdStr);
            propertyIdLabelText.setVisibility(View.VISIBLE);
        }
        else
        {
            // Without a listing id, a positive unit count is shown instead: 3 gives "3 " plus the
            // units string. A count of zero or less hides the view.
            int unitCount = listing != null ? listing.getUnitCount() : 0;
            if (unitCount <= 0)
            {
                propertyIdLabelText.setVisibility(View.GONE);
            }
            else
            {
                propertyIdLabelText.setText(unitCount + " " + activity.getString(StringRes.units_str));
                propertyIdLabelText.setVisibility(View.VISIBLE);
            }
        }

        // When display blocks are present, one inflated block view is added per block. A block
        // with an icon URL shows the icon in place of its text label.
        DisplayBlocks blocks = listing.getDisplayBlocks();
        if (blocks != null)
        {
            // The container is cleared first, so a recycled row does not keep the previous
            // listing's blocks.
            infoLayout.removeAllViews();
            Collection<DisplayBlock> blockList = blocks.getDisplayBlocks();
            int count = blockList != null ? blockList.size() : 0;
            if (count > 0)
            {
                for (DisplayBlock block : blockList)
                {
                    View blockView = View.inflate(activity, Layout.property_display_block_v1, null);

                    TextView label = (TextView) blockView.findViewById(Id.label);
                    TextView value = (TextView) blockView.findViewById(Id.value);
                    ImageView icon = (ImageView) blockView.findViewById(Id.icon);


                    Image iconImage = block.getIcon();
                    String imageUrl = iconImage != null ? iconImage.getImageURL() : null;
                    if (imageUrl != null && imageUrl.length() > 0)
                    {
                        // The icon is requested square at the pixel size of 25 dp; for example, at
                        // density 2.0 it appends "&width=50&height=50".
                        int iconSize = AppUtils.dpToPx(25.0F);
                        String url = imageUrl + "" + "&width=" + iconSize + "&height=" + iconSize;
                        Glide.with(activity).load(url).into(icon);
                        icon.setVisibility(View.VISIBLE);
                        label.setVisibility(View.GONE);

                    }
                    else
                    {
                        icon.setVisibility(View.GONE);
                        label.setVisibility(View.VISIBLE);
                        label.setText(block.getLabel());
                    }
                    value.setText(block.getValue());
                    infoLayout.addView(blockView);
                }
            }
        }
        else
        {
            // With no display blocks the container is looked up again and emptied when it exists.
            infoLayout = (ViewGroup) view.findViewById(Id.basicInfoLayout);
            if (infoLayout != null)
            {
                infoLayout.removeAllViews();
            }
        }


        if (listingStatusStr != null)
        {
            propertyStatusText.setText(listingStatusStr);
            propertyStatusText.setVisibility(View.VISIBLE);
        }
        else
        {
            propertyStatusText.setVisibility(View.GONE);
        }
        // Beds, baths and lot size are set to "" rather than hidden when missing, so recycled text
        // is always overwritten.
        bedsText.setText(bedsStr != null ? bedsStr + " " + activity.getString(StringRes.beds_str) : "");
        bathsText.setText(bathsStr != null ? bathsStr + " " + activity.getString(StringRes.baths_str) : "");
        lotSizeText.setText(lotSizeStr != null ? lotSizeStr + " " + activity.getString(StringRes.acerage_symb) : "");
        // Only the lot-size row is hidden outright; beds and baths stay visible but empty.
        lotSizeLayout.setVisibility(lotSizeStr != null ? View.VISIBLE : View.GONE);

        if (distanceStr != null && distanceStr.length() > 0)
        {
            distanceText.setText(distanceStr);
            distanceLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            distanceLayout.setVisibility(View.GONE);
        }

        // The courtesy area shows when there is a lister name. The logo branch below runs after it
        // and can show the area again even when the name is empty.
        String lister = listing.getListerName();
        if (lister != null && lister.length() > 0)
        {
            listerText.setText(lister);
            courtesyLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            listerText.setText("");
            courtesyLayout.setVisibility(View.GONE);
        }

        // A logo is shown only when the listing says it has one and the bitmap is actually
        // present.
        if (listing.hasBrokerLogo() && listing.getBrokerLogo() != null)
        {
            logoImage.setImageBitmap(listing.getBrokerLogo());
            logoImage.setVisibility(View.VISIBLE);
            courtesyLayout.setVisibility(View.VISIBLE);

        }
        else
        {
            logoImage.setVisibility(View.GONE);
        }

        // The listing's own indicators win. The fallback set is read only when they are null.
        Indicators ii = listing.getIndicators();
        if (ii == null)
        {
            ii = listing.getFallbackIndicators();
        }
        Collection<Indicator> indicators = ii != null ? ii.getIndicators() : null;
        int iccount = indicators != null ? indicators.size() : 0;
        if (iccount > 0)
        {
            // Each indicator type turns on its own badge, matched without regard to case. Types
            // other than these four are ignored, and when a type repeats, the later entry's text
            // wins.
            for (final Indicator indicator : indicators)
            {
                String type = indicator.getType();

                if ("NL".equalsIgnoreCase(type))
                {
                    newListingText.setText(indicator.getMessage());
                    newListingText.setVisibility(View.VISIBLE);
                }
                else if ("WLL".equalsIgnoreCase(type) && providerText != null)
                {
                    providerText.setText(indicator.getMessage());
                    providerText.setVisibility(View.VISIBLE);
                }
                else if ("PR".equalsIgnoreCase(type))
                {
                    pricePercentageLayout.setVisibility(View.VISIBLE);
                    PriceChange pc = indicator.getPchange();
                    String previousPrice = pc.getPreviousPrice();
                    // The percent is shown as received with "%" appended; for example, "5" becomes
                    // "5%".
                    pricePercentageText.setText(pc.getPercentChange() + "%");
                    ImageView image = (ImageView) pricePercentageLayout.findViewById(Id.priceChangeIndicatorImage);
                    // "D" selects the down arrow; any other direction, including null, selects the
                    // up arrow.
                    image.setImageResource(("D".equalsIgnoreCase(pc.getChangeDirection()) ? Drawables.price_down : Drawables.price_up));
                    pricePercentageLayout.invalidate();
                }
                else if ("OH".equalsIgnoreCase(type))
                {
                    // The badge text is the indicator message plus the first schedule's display;
                    // for example "Open House" and "Sat 1-3" give "Open House: Sat 1-3".
                    String txt = indicator.getMessage() + ": " + getOpenHouseText(indicator);
                    openHouseText.setText(txt);
                    openHouseLayout.setVisibility(View.VISIBLE);
                    openHouseLayout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // The click does something only for a FeaturedListing, because
                            // handleAction and addToCalendar cast the listing to that type.
                            if (listing instanceof FeaturedListing)
                            {
                                handleAction(indicator, listing);
                            }
                        }
                    });
                }
            }
        }

    }

    /**
     * Shows only an image for a grouped row. The image comes from the group's parentListing when
     * results is a ListingGroup, and from results itself otherwise. Both are read as
     * ListingResults.
     */
    protected void bindThumbnail(int position, View view)
    {
        ImageView thumbnail = (ImageView) view.findViewById(Id.ResultThumbnail);

        Listing listing = null;
        Image image = null;
        if (results instanceof ListingGroup)
        {
            listing = results.parentListing;
            image = listing == null ? null : ((ListingResults) listing).getImage();
        }
        else
        {
            listing = results;
            image = ((ListingResults) listing).getImage();
        }

        // A missing image gives an empty URL. Otherwise the width is half the screen and the
        // image's last-modified value is added as a timestamp, so a changed image gets a new URL.
        String imageURL = image == null ? "" : image.getImageURL() + "&width=" + (AppUtils.screenWidth / 2) + "&timestamp=" + image.getLastModifed();
        Log.i("Image Download", imageURL);

        // These sections are hidden for grouped rows. getView's other branch shows listinginfo and
        // notification again when a recycled row is later bound as a full listing.
        view.findViewById(Id.listingProviderIndicator).setVisibility(View.GONE);
        view.findViewById(Id.listinginfoLayout).setVisibility(View.GONE);
        view.findViewById(Id.notificationLayout).setVisibility(View.GONE);
        view.findViewById(Id.courtesyLayout).setVisibility(View.GONE);
        View openHouseLayout = view.findViewById(Id.openHouseLayout);
        openHouseLayout.setVisibility(View.GONE);
        // Unlike bindListing, this load sets no cache signature or placeholder. Its listener only
        // clears the progress overlay.
        Glide.with(activity).load(imageURL).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                view.findViewById(Id.progressBarLayout).setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                view.findViewById(Id.progressBarLayout).setVisibility(View.GONE);
                return false;
            }
        }).into(thumbnail);

    }

    /**
     * Reuses the recycled row when one is given. Otherwise it inflates layoutId without a parent,
     * then picks one of the two binders.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View body;


        if (convertView != null)
        {
            body = convertView;
        }
        else
        {
            body = View.inflate(activity, layoutId, null);
        }

        Listing listing = results.getListing(position);
        if (listing == null)
        {
            // A null listing returns the row unbound.
            return body;
        }

        // A group row is shown as a thumbnail only when the app name and brand name differ,
        // ignoring case. Otherwise a group is bound like any listing.
        if (listing.isGroup() && !AppConfig.appName.equalsIgnoreCase(AppConfig.brandName))
        {
            bindThumbnail(position, body);
        }
        else
        {
            // Shows again the sections that bindThumbnail may have hidden on this recycled row.
            // They are null-checked because the layout may not contain them.
            View view = body.findViewById(Id.listinginfoLayout);
            if (view != null)
            {
                view.setVisibility(View.VISIBLE);
            }
            view = body.findViewById(Id.notificationLayout);
            if (view != null)
            {
                view.setVisibility(View.VISIBLE);
            }
            bindListing(position, body);
        }
        return body;
    }


    /**
     * Shows a dialog that cannot be dismissed by tapping outside, with one button per open-house
     * schedule. Choosing a button adds that schedule to the calendar; Cancel just closes the
     * dialog.
     */
    protected void handleAction(final Indicator indicator, final Listing listing)
    {
        Analytics.trackEvent("01-Property Details", "Selected", "Open House");
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
        dlgAlert.setCancelable(false);
        dlgAlert.setTitle(activity.getString(StringRes.add_to_cal));

        dlgAlert.setInverseBackgroundForced(true);

        dlgAlert.setNegativeButton(activity.getString(StringRes.cancel_str), null);

        final String message = indicator.getMessage();
        int count = 0;
        final List<OpenHouseSchedules> schedules = indicator.getSchedules();
        // The items array has one slot per schedule, filled in list order, so a tapped index
        // matches the same index in schedules.
        String items[] = new String[schedules != null ? schedules.size() : 0];
        // A null schedule list is iterated as empty, which leaves count at 0.
        for (OpenHouseSchedules schedule : schedules != null ? schedules : java.util.Collections.<OpenHouseSchedules>emptyList())
        {
            String time = schedule.getStartTime();
            SimpleDateFormat displaySDF = new SimpleDateFormat("EEE, MMM d 'at' hh:mm aaa");
            SimpleDateFormat sourceSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            try
            {
                // Schedules of type "B" get the broker-open string and " -" in front of the time.
                String brokerTour = "B".equalsIgnoreCase(schedule.getType()) ? activity.getString(StringRes.broker_open_str) + " -" : "";
                // Reformats the source time; for example "... 14:30" is shown as "... at 02:30 PM"
                // in the default locale.
                items[count] = brokerTour + displaySDF.format(sourceSDF.parse(time));
            }
            catch (ParseException x)
            {
                Log.i("SAListingAdapter", "Unable to parse:" + time);
                // An unparsable time is shown as the raw string, so the item stays in the list.
                items[count] = time;
            }
            count++;
        }

        // With no schedules, no dialog is shown at all.
        if (count > 0)
        {
            // Each item is drawn centered on a default button background, not as a plain list row.
            ListAdapter adapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item, items)
            {
                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    if (convertView == null)
                    {
                        convertView = View.inflate(parent.getContext(), android.R.layout.select_dialog_item, null);
                    }
                    TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
                    tv.setGravity(Gravity.CENTER_HORIZONTAL);
                    tv.setBackgroundResource(android.R.drawable.btn_default);
                    tv.setText(getItem(position));
                    return convertView;
                }
            };

            dlgAlert.setAdapter(adapter, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // which is the tapped item's position, which is also the schedule's index in
                    // schedules.
                    OpenHouseSchedules schedule = schedules.get(which);
                    // The cast holds because the only caller, the open-house click in bindListing,
                    // checks for FeaturedListing first.
                    addToCalendar((FeaturedListing) listing, message, schedule);
                }
            });
            dlgAlert.create().show();
        }

    }

}
