/*
 * Lets the user save one listing under a name, either as a plain favorite or with a notification
 * subscription. onCreate picks the listing from the inherited listings collection using
 * listingIndex and groupItemIndex, then calls the base initScreen. Each onResume runs
 * refreshProperty, which binds the listing's fields into the layout. Every on/off option is read
 * from AppUtils.settings as a string that counts as on only when it equals "true", ignoring case.
 * saveProperty takes one of two paths, chosen by NOTIFICATIONS_ENABLED: a SearchTask calling
 * favoritesService.saveFavorite, or a JSON POST through OkHttp whose parsed reply goes to
 * handleSubscriptionResponse on the UI thread.
 */
package com.lorranix.android.fav;

import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lorranix.android.data.AppConfig;
import com.lorranix.android.model.FeaturedListing;
import com.lorranix.android.model.Listing;
import com.lorranix.android.model.ListingGroup;
import com.lorranix.android.data.ApiClient;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.search.SearchTask;
import com.lorranix.android.util.ImageCacheKey;
import com.lorranix.android.util.AppUtils;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.DisplayBlock;
import com.lorranix.android.xml.DisplayBlocks;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.ListingId;

import java.io.IOException;
import java.util.Collection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on state held by BaseSaveActivity: listings, listingIndex, groupItemIndex,
 * saveNameOverride, saveParams, favoritesService, checkedBackgroundColor and checkedTextColor. It
 * overrides initViews, saveProperty, updateCheckboxColors and onCheckboxClicked to add the
 * property-specific controls.
 */
public class SavePropertyActivity extends BaseSaveActivity
{         
	/**
	 * Log tag built from the fully qualified class name, used for the response body and JSON build
	 * errors.
	 */
	private final static String TAG = SavePropertyActivity.class.getName();
	
  /**
   * Listing being saved, chosen in onCreate. It stays null when listings is null, when both
   * indexes are negative, or when onCreate returns early for a restart.
   */
  protected Listing property;
    /**
     * Hands the property layout id to the base class, which uses it to build the screen.
     */
    public SavePropertyActivity() 
	{
		super(AppResources.Layout.save_property_screen);
	}
    
    @Override
    protected void initViews() 
    {
	    ToggleButton onOffbutton = (ToggleButton)findViewById(AppResources.Id.notification_on_off);
	    // A missing setting gives false, because equalsIgnoreCase returns false for a null
	    // argument; the same holds for every flag read below.
	    boolean defaultValue = "true".equalsIgnoreCase(AppUtils.settings.getValue("NOTIFICATIONS_DEFAULT_PROPERTY"));
	    onOffbutton.setChecked(defaultValue);
	    
	    CheckBox instant = (CheckBox) findViewById(AppResources.Id.instantCheckBox);
	    CheckBox daily = (CheckBox) findViewById(AppResources.Id.dailyCheckBox);
	    CheckBox weekly = (CheckBox) findViewById(AppResources.Id.weeklyCheckBox);
	    
        boolean allowInstant = "true".equalsIgnoreCase(AppUtils.settings.getValue("NOTIFICATION_ALLOW_FREQUENCY_INSTANT_PROPERTY"));
        boolean allowDaily = "true".equalsIgnoreCase(AppUtils.settings.getValue("NOTIFICATION_ALLOW_FREQUENCY_DAILY_PROPERTY"));
        boolean allowWeekly = "true".equalsIgnoreCase(AppUtils.settings.getValue("NOTIFICATION_ALLOW_FREQUENCY_WEEKLY_PROPERTY"));
        
        // The ALLOW keys decide whether an option exists at all; GONE also removes the space it
        // would take. The keys without ALLOW give only the starting checked state.
        instant.setVisibility(allowInstant ? View.VISIBLE : View.GONE);
        daily.setVisibility(allowDaily ? View.VISIBLE : View.GONE);
        weekly.setVisibility(allowWeekly ? View.VISIBLE : View.GONE);
        
        boolean instantFlag = "true".equalsIgnoreCase(AppUtils.settings.getValue("NOTIFICATION_FREQUENCY_INSTANT_PROPERTY"));
        boolean dailyFlag = "true".equalsIgnoreCase(AppUtils.settings.getValue("NOTIFICATION_FREQUENCY_DAILY_PROPERTY"));
        boolean weeklyFlag = "true".equalsIgnoreCase(AppUtils.settings.getValue("NOTIFICATION_FREQUENCY_WEEKLY_PROPERTY"));
        
        instant.setChecked(instantFlag);
        daily.setChecked(dailyFlag);
        weekly.setChecked(weeklyFlag);
        
        
	    CheckBox email = (CheckBox) findViewById(AppResources.Id.emailCheckBox);
	    CheckBox push = (CheckBox) findViewById(AppResources.Id.pushCheckBox);
	    CheckBox text = (CheckBox) findViewById(AppResources.Id.textCheckBox);
	    
	    boolean allowEmail = "true".equalsIgnoreCase(AppUtils.settings.getValue("NOTIFICATION_ALLOW_DELIVERY_EMAIL_PROPERTY"));
	    email.setVisibility(allowEmail ? View.VISIBLE : View.GONE);
	    boolean allowPush = "true".equalsIgnoreCase(AppUtils.settings.getValue("NOTIFICATION_ALLOW_DELIVERY_PUSH_PROPERTY"));
	    push.setVisibility(allowPush ? View.VISIBLE : View.GONE);
	    boolean allowText = "true".equalsIgnoreCase(AppUtils.settings.getValue("NOTIFICATION_ALLOW_DELIVERY_TEXT_PROPERTY"));
	    text.setVisibility(allowText ? View.VISIBLE : View.GONE);
	    
	    
	    boolean defaultEmail = "true".equalsIgnoreCase(AppUtils.settings.getValue("NOTIFICATION_DELIVERY_EMAIL_PROPERTY"));
	    boolean defaultPush = "true".equalsIgnoreCase(AppUtils.settings.getValue("NOTIFICATION_DELIVERY_PUSH_PROPERTY"));
	    boolean defaultText = "true".equalsIgnoreCase(AppUtils.settings.getValue("NOTIFICATION_DELIVERY_TEXT_PROPERTY"));
	    
	    email.setChecked(defaultEmail);
	    push.setChecked(defaultPush);
	    text.setChecked(defaultText);
	    
	    CheckBox priceChange = (CheckBox) findViewById(AppResources.Id.priceChangeCheckBox);
	    CheckBox openHouse = (CheckBox) findViewById(AppResources.Id.openHouseCheckBox);
	    CheckBox offMarket = (CheckBox) findViewById(AppResources.Id.offMarketCheckBox);
	    
	    boolean defaultPriceChange = "true".equalsIgnoreCase(AppUtils.settings.getValue("NOTIFICATION_ALERT_PRICE_PROPERTY"));
	    boolean defaultOpenHouse = "true".equalsIgnoreCase(AppUtils.settings.getValue("NOTIFICATION_ALERT_OPENHOUSE_PROPERTY"));
	    boolean defaultOffMarket = "true".equalsIgnoreCase(AppUtils.settings.getValue("NOTIFICATION_ALERT_OFFMARKET_PROPERTY"));
		
	    priceChange.setChecked(defaultPriceChange);
	    openHouse.setChecked(defaultOpenHouse);
	    offMarket.setChecked(defaultOffMarket);
	    
	    
	    // Trigger colors depend on the checked state, so they are applied only after the defaults
	    // above have been set.
	    updateCheckboxColors();
    }

    /**
     * Fills the summary views from the listing and hides every optional row whose value is
     * missing. It runs on every onResume, so each step sets visibility in both directions rather
     * than assuming a fresh layout.
     */
    protected void bindProperty(Listing prop)
    {
        TextView price = (TextView)findViewById(AppResources.Id.price);
        TextView pricePercentage = (TextView)findViewById(AppResources.Id.pricePercentage);
        View pricePercentageLayout = findViewById(AppResources.Id.pricePercentageLayout);
        TextView street = (TextView)findViewById(AppResources.Id.street);
        TextView cityState = (TextView)findViewById(AppResources.Id.cityState);
        TextView listingId = (TextView)findViewById(AppResources.Id.listingId);
        TextView homeSize = (TextView)findViewById(AppResources.Id.homeSize);
        TextView beds = (TextView)findViewById(AppResources.Id.beds);
        TextView baths = (TextView)findViewById(AppResources.Id.baths);
        TextView lotSize = (TextView)findViewById(AppResources.Id.lotSize);
        TextView saveName = (TextView)findViewById(AppResources.Id.saveName);
        View lotSizeLayout = findViewById(AppResources.Id.lotSizeLayout);
        
        
        // Line breaks in the display name become spaces, so "12 Oak St\nSpringfield" is shown as
        // "12 Oak St Springfield". A non-null saveNameOverride is shown instead of the listing's
        // name.
        String saveNameChars = prop != null ? prop.getDisplayName() : null;
        String formattedSaveNameChars = null;
        if(saveNameChars != null)
        {
        	formattedSaveNameChars = saveNameChars.replaceAll("\\n", " ");
        }
        saveName.setText(saveNameOverride != null ? saveNameOverride : formattedSaveNameChars);
        
        TextView distance = (TextView)findViewById(AppResources.Id.distance);
        TextView propertyStatus = (TextView)findViewById(AppResources.Id.propertyStatus);
        View distanceLayout = findViewById(AppResources.Id.distanceLayout);
        View openHouseLayout = findViewById(AppResources.Id.openHouseLayout);
        TextView newListingText = (TextView)findViewById(AppResources.Id.newListingText);
        TextView listingProviderIndicator = (TextView)findViewById(AppResources.Id.listingProviderIndicator);
        
        
        View courtesyLayout = findViewById(AppResources.Id.courtesyLayout);
        TextView resultLister = (TextView) findViewById(AppResources.Id.ResultLister);
        ImageView resultBRLogo = (ImageView) findViewById(AppResources.Id.ResultBRLogo);
        ImageView resultThumbnail = (ImageView) findViewById(AppResources.Id.ResultThumbnail);
        
        String thumbnailUrl;
        
        // These rows are hidden before the null check and nothing later in this method shows them
        // again, so they stay hidden for every listing.
        newListingText.setVisibility(View.GONE);
        // findViewById returns null when the current layout has no view with this id, so this view
        // is optional.
        if(listingProviderIndicator != null)
        {
        	listingProviderIndicator.setVisibility(View.GONE);
        }
        openHouseLayout.setVisibility(View.GONE);
        pricePercentageLayout.setVisibility(View.GONE);
        // With no listing, only the name field and the hidden rows above are updated; all other
        // views keep their previous content.
        if(prop == null) 
        	return;
        
        thumbnailUrl = prop.getImageUrl();
        // Asks for an image half the screen width at reduced quality; with screenWidth 1080 the
        // suffix is "&width=540&quality=0.5".
        thumbnailUrl = thumbnailUrl + "&width=" + (AppUtils.screenWidth / 2) + "&quality=0.5";
        Log.i("Image Download", thumbnailUrl);
        
        ImageCacheKey cacheKey = AppUtils.getImageCacheKey(this, property.getImageId());
        // DiskCacheStrategy.DATA keeps the downloaded source data on disk, and the signature adds
        // the cache key to Glide's lookup, so a different key forces a fresh download. The
        // no_photo drawable shows while loading.
        Glide.with(this).load(thumbnailUrl)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .signature(cacheKey)
                .placeholder(AppResources.Drawables.no_photo)
                .listener(new RequestListener<Drawable>()
                {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // The progress overlay is hidden whether the load fails or succeeds.
                        // Returning false lets Glide still put the result or failure drawable into
                        // the ImageView itself.
                        findViewById(AppResources.Id.progressBarLayout).setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        findViewById(AppResources.Id.progressBarLayout).setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(resultThumbnail);
        // When attributes is null, every value read from them is null and the matching views are
        // hidden below.
        DisplayAttributes attributes = prop.getDisplayAttributes();
        String priceVal =  attributes != null ? attributes.getDisplayPrice() : null;
        String bedsVal = attributes != null ? attributes.getBeds() : null;
        String bathVal = attributes != null ? attributes.getBaths() : null;
        String squareFtVal =  attributes != null ? attributes.getSqft() : null;
        String lotSizeVal =  attributes != null ? attributes.getAcres() : null;
        
        String listingStatus =  attributes != null ? attributes.getListingstatus() : null;
        ListingId listingIdObj =  attributes != null ? attributes.getListingid() : null;
        
        String distanceDisplay = prop.getDistance();
        String streetVal = prop.getStreet();
        // Only the city decides whether this row appears; city and state are joined as "City,
        // State".
        String cityStateVal = prop.getCity() != null ? prop.getCity() + ", " + prop.getState() : null;
        // Label, value and a trailing space; a label "ID" with value 12345 gives "ID 12345 ".
        String listingIdentifier =  listingIdObj != null ? listingIdObj.getLabel() + " " +  listingIdObj.getValue() + " " : null;
        if(streetVal != null)
        {
        	street.setText(streetVal);
        	street.setVisibility(View.VISIBLE);
        }
        else
        {
        	street.setVisibility(View.GONE);
        }
        if(cityStateVal != null)
        {
        	cityState.setText(cityStateVal);
        	cityState.setVisibility(View.VISIBLE);
        }
        else
        {
        	cityState.setVisibility(View.GONE);
        }
        
        if(priceVal != null)
        {
        	price.setText(priceVal);
        	price.setVisibility(View.VISIBLE);
        } 
        else
        {
        	price.setVisibility(View.GONE);
        }
        
        if(listingIdentifier != null)
        {
        	listingId.setText(listingIdentifier);
        	listingId.setVisibility(View.VISIBLE);
        }
        else 
        {
        	// Without an identifier, the unit count is shown instead; 4 units gives "4" followed
        	// by the units_str text, and a count of zero or less hides the row.
        	Integer units = prop != null ? prop.getUnitCount() : null;
        	if(units <= 0)
        	{
        		listingId.setVisibility(View.GONE);
        	}
        	else
        	{
        		listingId.setText(units + getString(AppResources.StringRes.units_str));
        		listingId.setVisibility(View.VISIBLE);
        	}
        }

        
        // Display blocks are rebuilt from scratch on every bind, and clearing the container first
        // stops repeated onResume calls from stacking duplicate rows.
        DisplayBlocks displayBlocks = prop.getDisplayBlocks(); 
        if(displayBlocks != null)
        {
        	ViewGroup basicInfoLayout = (ViewGroup)findViewById(AppResources.Id.basicInfoLayout);
        	basicInfoLayout.removeAllViews(); // Remove if any existing views
        	
        	Collection<DisplayBlock> blocks = displayBlocks.getDisplayBlocks();
        	int size = blocks != null ? blocks.size() : 0;
        	if(size > 0)
        	{
	        	for(DisplayBlock block : blocks)
	        	{
	        		// Inflated with a null parent; addView below attaches it to the container.
	        		View v = View.inflate(this, AppResources.Layout.property_display_block_v1, null);
	        		
	        		TextView label = (TextView)v.findViewById(AppResources.Id.label);
	        		TextView value = (TextView)v.findViewById(AppResources.Id.value);
	        		ImageView icon = (ImageView)v.findViewById(AppResources.Id.icon);
	        		Image image = block.getIcon();
	        		String imageUrl = image != null ? image.getImageURL() : null;
	        		// Blocks with an icon show the icon instead of the text label
	        		if((imageUrl != null) && (imageUrl.length() > 0))
	        		{
	        			// The size returned by AppUtils.dpToPx for 25dp is used as both width and
	        			// height. If that size were 50, the URL gains "&width=50&height=50".
	        			int iconSize = AppUtils.dpToPx(25.0f);
	        			imageUrl = imageUrl + "&width=" + iconSize + "&height=" + iconSize ;
	        			Glide.with(this).load(imageUrl).into(icon); 
	        			icon.setVisibility(View.VISIBLE);
	        			label.setVisibility(View.GONE);
	        		}
	        		else
	        		{
	        			icon.setVisibility(View.GONE);
	        			label.setVisibility(View.VISIBLE);
	        			label.setText(block.getLabel());
	        		}
	        		// The value is set in both branches; only the label or the icon is swapped.
	        		value.setText(block.getValue());
	        		basicInfoLayout.addView(v);
	        	}
        	}
        	
        }
        
        
        
        

        // The acreage symbol string is appended directly to the lot size value.
        if(lotSizeVal != null)
        {
        	lotSize.setText(lotSizeVal + getString(AppResources.StringRes.acerage_symb));
        	lotSizeLayout.setVisibility(View.VISIBLE);
        }
        else 
        {
        	lotSizeLayout.setVisibility(View.GONE);
        }
        
        if(listingStatus != null)
        {
        	propertyStatus.setText(listingStatus);
        	propertyStatus.setVisibility(View.VISIBLE);
        }
        else
        {
        	propertyStatus.setVisibility(View.GONE);
        }
        
        // An empty distance string is treated the same as null and hides the row.
        if((distanceDisplay != null) && distanceDisplay.length() > 0)
        {
        	distance.setText(distanceDisplay);
        	distanceLayout.setVisibility(View.VISIBLE);
        }
        else
        {
        	distanceLayout.setVisibility(View.GONE);
        }
        courtesyLayout.setVisibility(View.GONE);
        
        
        // Reset to the configured default on each bind, so each onResume puts the toggle back to
        // that value.
        ToggleButton onOffbutton = (ToggleButton)findViewById(AppResources.Id.notification_on_off);
	    boolean defaultValue = "true".equalsIgnoreCase(AppUtils.settings.getValue("NOTIFICATIONS_DEFAULT_PROPERTY"));
	    
	    onOffbutton.setChecked(defaultValue);
	    
	    // Uses the same setting that makes saveProperty choose between the favorite-only and
	    // subscription paths, so the config section is visible only when it will be used.
	    boolean notificationsEnabled = "true".equalsIgnoreCase(AppUtils.settings.getValue("NOTIFICATIONS_ENABLED"));
	    if(!notificationsEnabled)
	    {
	    	findViewById(AppResources.Id.notificationConfigLayout).setVisibility(View.GONE);
	    }else
	    {
	    	findViewById(AppResources.Id.notificationConfigLayout).setVisibility(View.VISIBLE);
	    }
    }	
    
    /**
     * Rebinds the listing, then lets the base class refresh its subscription controls; null is
     * passed as that method's argument.
     */
    protected void refreshProperty()
    {
    	bindProperty(property);
    	updateNotificationSubscriptionUI(null);
    }

    /**
     * Validates the name, then saves on one of two paths. Both report their outcome through
     * AppUtils.showMessage or handleSubscriptionResponse rather than returning a value.
     */
    @Override
    protected void saveProperty()
    {
        TextView saveName = (TextView)findViewById(AppResources.Id.saveName);
        ToggleButton onOffbutton = (ToggleButton)findViewById(AppResources.Id.notification_on_off);
	    boolean notificationOn = onOffbutton.isChecked();
	    
	    boolean notificationsEnabled = "true".equalsIgnoreCase(AppUtils.settings.getValue("NOTIFICATIONS_ENABLED"));
	    
	    // Concatenating with "" turns the TextView's CharSequence into a String.
	    String saveNameText = saveName.getText() + "";
	    
	    if(saveNameText == null || saveNameText.length() < 1)
	    {
	    	AppUtils.showMessage(this.getString(AppResources.StringRes.no_savename_error), this, false);
	    	return;
	    }
	    
	    // Without notifications the property is only saved as a favorite
	    if(!notificationsEnabled)
	    {
	    	// runInBackground stores the service result in the task's field and onFinished reads
	    	// it, so the field carries the result between the two callbacks.
	    	SearchTask task = new SearchTask(this, 1, getString(AppResources.StringRes.saving_fav_prop), false)
	    	{
	    		String result = null;
	    		@Override
	    		protected void runInBackground()
	    		{
	    			result = favoritesService.saveFavorite(((FeaturedListing)property).getPropertyId(), saveNameText, saveParams);
	    		}
	    		 
	    		@Override
	    		protected void onFinished()
	    		{
	    			String message = null;
	    			boolean showDark = false;
	    			// A non-empty result is itself the message shown, with showDark true.
	    			// Otherwise the message comes from AppConfig.getErrorMessage, or from
	    			// problem_saving_prop when that is empty.
	    			if(result != null && (result.length() > 0))
	    			{
	    				message = result;
	    				showDark = true;
	    			}
	    			else 
	    			{
	    				message = AppConfig.getErrorMessage();
	    				if(message == null || (message.length() <= 0))
	    				{
	    					message = getString(AppResources.StringRes.problem_saving_prop);
	    				}
	    			}	
	    			AppUtils.showMessage(message, SavePropertyActivity.this, showDark);
	    		}
	    	};
	    	task.start();
	    }
	    else
	    {	
		    String userGuid = AppUtils.getUserGuid(this);
		    
		    // All flags start false and change only when the toggle is on. With it off, the
		    // request is still sent, with every frequency and channel false and an empty
		    // notification_method array.
		    boolean instantFlag = false;
		    boolean dailyFlag = false;
		    boolean weeklyFlag = false;
		    
		    boolean emailFlag = false;
		    boolean pushFlag = false;
		    boolean textFlag = false;
		    
		    boolean priceFlag = false;
		    boolean openFlag = false;
		    boolean offFlag = false;
		    
		    if(notificationOn)
		    {
			    CheckBox priceChange = (CheckBox) findViewById(AppResources.Id.priceChangeCheckBox);
			    CheckBox openHouse = (CheckBox) findViewById(AppResources.Id.openHouseCheckBox);
			    CheckBox offMarket = (CheckBox) findViewById(AppResources.Id.offMarketCheckBox);
		    	
		    	priceFlag = priceChange.isChecked();
			    openFlag = openHouse.isChecked();
			    offFlag = offMarket.isChecked();
		    	
			    CheckBox instantCB = (CheckBox) findViewById(AppResources.Id.instantCheckBox);
		    	CheckBox dailyCB = (CheckBox) findViewById(AppResources.Id.dailyCheckBox);
		    	CheckBox weeklyCB = (CheckBox) findViewById(AppResources.Id.weeklyCheckBox);
		    	
		    	instantFlag = instantCB.isChecked();
		    	dailyFlag = dailyCB.isChecked();
		    	weeklyFlag = weeklyCB.isChecked();
		    	
		    	
		    	CheckBox emailCB = (CheckBox) findViewById(AppResources.Id.emailCheckBox);
		    	CheckBox pushCB = (CheckBox) findViewById(AppResources.Id.pushCheckBox);
		    	CheckBox textCB = (CheckBox) findViewById(AppResources.Id.textCheckBox);
		    	
		    	emailFlag = emailCB.isChecked();
		    	pushFlag = pushCB.isChecked();
		    	textFlag = textCB.isChecked();
		    }
		    
		    JSONObject postBody = new JSONObject();
		    try
			{
		    	// putOpt skips the entry when the value is null, so a null user GUID or
		    	// application type leaves that key out of the body.
		    	postBody.putOpt("application_snowflake", getString(AppResources.StringRes.app_id));
		    	postBody.putOpt("user_guid", userGuid);
		    	postBody.putOpt("frequency_instant", instantFlag);
		    	postBody.putOpt("frequency_daily", dailyFlag);
		    	postBody.putOpt("frequency_weekly", weeklyFlag);
		    	
		    	postBody.putOpt("email", emailFlag);
		    	postBody.putOpt("push", pushFlag);
		    	postBody.putOpt("sms", textFlag);
		    	
		    	postBody.putOpt("subscription_name", saveNameText);
		    	
		    	// Triggers are added in a fixed order; with price change and off market checked,
		    	// the array is ["price_change","off_market"].
		    	JSONArray notifMethods = new JSONArray();
		    	if(priceFlag)
		    	{
		    		notifMethods.put("price_change");
		    	}
		    	if(openFlag)
		    	{
		    		notifMethods.put("open_house");
		    	}
		    	if(offFlag)
		    	{
		    		notifMethods.put("off_market");
		    	}
		    	
		    	postBody.put("notification_method", notifMethods);
		    	
		    	postBody.put("leadBrand", property.getBrand().getLeadBrand());
		    	postBody.put("notification_type", "saved_property");
		    	postBody.put("subscribe_for_id", ((FeaturedListing)property).getPropertyId());
		    	
		    	postBody.putOpt("applicationType", ((FeaturedListing)property).getApplicationType());
		    	
		    	// Not cancelable and not closed by outside touches, so it stays up until one of
		    	// the callbacks below dismisses it.
		    	final ProgressDialog progressDialog = new ProgressDialog(this);
	        	progressDialog.setIndeterminate(true);
	        	progressDialog.setCancelable(false);
	        	progressDialog.setInverseBackgroundForced(false);
	        	progressDialog.setCanceledOnTouchOutside(false);
	        	
	    		String url = AppUtils.getBaseUrl(this) + "notification/subscription";
	
	    		// The URL and body are logged only when traceLogs is set.
	    		if(AppUtils.traceLogs)
	    		{
	    			Log.i("URL", url);
	    			Log.i("URL parameters", postBody.toString());
	    		}
	
	
		    	// Kept as a named reference because the callbacks run on an OkHttp worker thread.
		    	// All UI work from them goes through runOnUiThread on this activity.
		    	final SavePropertyActivity saveNotificationActivity = this;
				Callback callback = new Callback()
				{
				    @Override 
				    public void onFailure(Call call, IOException e)
				    {
				        // On a network failure the dialog is closed and problem_saving_prop is shown.
				        progressDialog.dismiss();
				        e.printStackTrace();
				        saveNotificationActivity.runOnUiThread(() -> AppUtils.showMessage(getString(AppResources.StringRes.problem_saving_prop), saveNotificationActivity, false));
				    }
	
				    @Override 
				    public void onResponse(Call call, final Response response) throws IOException 
				    {
				    	// An OkHttp response body can be read only once, so it is read into a
				    	// string and that string is used for both logging and parsing.
				    	String responseStr = response.body().string();
						Log.e(TAG, "okhttp:" + responseStr);
						try
						{
							// The dialog is dismissed before parsing, so it closes even when the
							// body is not valid JSON; in that case problem_saving_prop is shown.
							progressDialog.dismiss();
							final JSONObject reply = new JSONObject(responseStr);
							saveNotificationActivity.runOnUiThread(new Runnable()  
							{
					            @Override 
					            public void run() 
					            {
					            	// Gets both the parsed JSON and the raw Response, so the
					            	// handler can use details such as the status as well as the
					            	// body.
					            	saveNotificationActivity.handleSubscriptionResponse(reply, response);
					            }
					        });
						} catch (JSONException e)
						{
							e.printStackTrace();
							saveNotificationActivity.runOnUiThread(() -> AppUtils.showMessage(getString(AppResources.StringRes.problem_saving_prop), saveNotificationActivity, false));
						}
				    }
				};
	
				// Posts the body as application/json with the API key string, the stored "tgt"
				// preference and the app's Accept-Language value as headers.
				Request request = new Request.Builder()
			    .url(url)
			    .post(RequestBody.create(MediaType.parse("application/json"), postBody.toString()))
			    .header("X-LORRANIX-API-KEY", getString(AppResources.StringRes.sa_api_key))
			    .header("X-LORRANIX-TGT", AppUtils.getPreference(AppUtils.preferences, "tgt"))
			    .header("Accept-Language", AppUtils.getAcceptLanguage())
			    .build();
		    	// Shown only after the request is fully built, so a JSONException while building
		    	// the body never leaves the dialog on screen.
		    	progressDialog.show();
			    ApiClient.getClient().newCall(request).enqueue(callback);
			}
			catch (JSONException e)
			{
				// A failure while building the body is only logged; no request is sent and no
				// message is shown to the user.
				Log.i(TAG, " JSON Exception ", e);
			} 
	    }
    }
    
    
    
    /**
     * Checked trigger boxes use the inherited checked colors, and unchecked ones use fixed ARGB
     * constants. The base method then colors the remaining boxes.
     */
    @Override
    protected void updateCheckboxColors()
    {
    	CheckBox priceChange = (CheckBox) findViewById(AppResources.Id.priceChangeCheckBox);
    	CheckBox openHouse = (CheckBox) findViewById(AppResources.Id.openHouseCheckBox);
    	CheckBox offMarket = (CheckBox) findViewById(AppResources.Id.offMarketCheckBox);
    	
    	priceChange.setBackgroundColor(priceChange.isChecked() ? checkedBackgroundColor : 0xFF888888);
    	openHouse.setBackgroundColor(openHouse.isChecked() ? checkedBackgroundColor : 0xFF888888);
    	offMarket.setBackgroundColor(offMarket.isChecked() ? checkedBackgroundColor : 0xFF888888);
    	
    	priceChange.setTextColor(priceChange.isChecked() ? checkedTextColor : 0xFFFFFFFF);
    	openHouse.setTextColor(openHouse.isChecked() ? checkedTextColor : 0xFFFFFFFF);
    	offMarket.setTextColor(offMarket.isChecked() ? checkedTextColor : 0xFFFFFFFF);
    	super.updateCheckboxColors(); 
    }
    
    
    
    /**
     * The three trigger boxes are handled here, and any other checkbox goes to the base handler.
     * Colors are refreshed after either path.
     */
    @Override
    public void onCheckboxClicked(View view) 
    {
    	int viewId = view.getId();
    	if(viewId == AppResources.Id.priceChangeCheckBox ||
    			viewId == AppResources.Id.openHouseCheckBox ||
    			viewId == AppResources.Id.offMarketCheckBox)
    	{

    	    CheckBox priceChange = (CheckBox) findViewById(AppResources.Id.priceChangeCheckBox);
    	    CheckBox openHouse = (CheckBox) findViewById(AppResources.Id.openHouseCheckBox);
    	    CheckBox offMarket = (CheckBox) findViewById(AppResources.Id.offMarketCheckBox);
    	    
    	    boolean priceChangeChecked = priceChange.isChecked();
    	    boolean openHouseChecked = openHouse.isChecked();
    	    boolean offMarketChecked = offMarket.isChecked();
    	    // At least one notification trigger has to stay selected
    		if((!priceChangeChecked) && (!openHouseChecked) && (!offMarketChecked))
    		{
    			AppUtils.showMessage(getString(AppResources.StringRes.select_notif_trigger), this, false);
    			((CheckBox) view).setChecked(true);
    		}
    	}else
    	{
    		super.onCheckboxClicked(view);
    	}
    	
    	updateCheckboxColors();
    }
    

	/**
	 * When AppUtils.needsRestart is true, it returns before choosing a listing or calling
	 * initScreen.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(AppUtils.needsRestart(this))
        {
        	return;
        }
        if(listings != null)
        {
        	// A non-negative item index selects a listing inside a group
        	if(groupItemIndex >= 0)
        	{
        		// The entry at listingIndex is replaced by its item at groupItemIndex only when it
        		// is a ListingGroup; otherwise the entry itself is used. With listingIndex 3 and
        		// groupItemIndex 1, the second item of the group at position 3 is chosen.
        		property = listings.getListing(listingIndex);
        		if(property instanceof ListingGroup)
        		{
        			property = property.getListing(groupItemIndex);
        		}
        	}
        	else if(listingIndex >= 0)
        	{
        		property = listings.getListing(listingIndex);
        	}
        }
    	
        initScreen();
    }
    
    
    
    /**
     * Rebinds each time the screen returns to the foreground, so the summary and the subscription
     * controls are refreshed.
     */
    @Override
    public void onResume()
    {
    	super.onResume();
    	refreshProperty();
    }
}
