/*
 * Runs the home screen: a left drawer whose header shows agent or branding details above a menu
 * from the remote config, a gallery of listings near the device location that advances itself, and
 * an address search bar with optional country, province and city pickers. initScreen sets the
 * default theme and calls setupScreen, which builds the header, the menu (ending in
 * updateDrawerHeader) and the search box. onResume and onLocationChanged call startPropertySearch,
 * whose task fills the shared listings field and then binds a ListingAdapter to the gallery and
 * starts galleryTimer; a touch, onPause or showDetails stops it. For brand type 1 the drawer
 * header waits for a location, then requests lead info whose XML loadAgentHeader parses and stores
 * as the header's tag, which onContact prefers. onCountryClick fetches refine settings, and
 * loadCountries then chains the country, province and city dialogs, each writing its choice into
 * selectedFilters.
 */
package com.lorranix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.annotation.Nullable;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.drawerlayout.widget.DrawerLayout.DrawerListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lorranix.android.data.ApiClient;
import com.lorranix.android.data.AppConfig;
import com.lorranix.android.data.ThemeConfig;
import com.lorranix.android.model.FeaturedListing;
import com.lorranix.android.model.Listing;
import com.lorranix.android.model.ListingResults;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.resources.AppResources.DimenIds;
import com.lorranix.android.resources.AppResources.Drawables;
import com.lorranix.android.resources.AppResources.Id;
import com.lorranix.android.resources.AppResources.Layout;
import com.lorranix.android.resources.AppResources.StringRes;
import com.lorranix.android.results.adapter.ListingAdapter;
import com.lorranix.android.search.SearchTask;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.AppUtils;
import com.lorranix.android.util.CacheManager;
import com.lorranix.android.util.FilterableAdapter;
import com.lorranix.android.util.ImageCacheKey;
import com.lorranix.android.xml.BrandInfoImage;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.ContactInfo;
import com.lorranix.android.xml.Country;
import com.lorranix.android.xml.CountryList;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Image;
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

import okhttp3.Call;
import okhttp3.Callback;

import org.simpleframework.xml.core.Persister;

/**
 * Fields used here but not declared here, such as themeConfig, location, remoteService,
 * requestManager, selectedFilters, refineSettings, res, countryCode and provinceName, come from
 * the superclass chain.
 */
public class HomeScreen7 extends BaseActivity2 {

	/**
	 * Shared search results; null means no search has run yet, which is what onResume and
	 * onLocationChanged test before starting one. Later runs of the search task page onward from
	 * this object's last index.
	 */
	ListingResults listings = null;
	/**
	 * Created on the first startPropertySearch call and then reused, so repeat searches share one
	 * task and its onFinished binding.
	 */
	SearchTask searchTask = null;
	/**
	 * Non-null exactly while an auto-advance timer is scheduled; startGalleryTimer creates one
	 * only when this is null, and stopGalleryTimer cancels it and resets it to null.
	 */
	Timer galleryTimer = null;
	/**
	 * Set in setupScreen; closeMenu, openMenu and onBackPressed check for null before using it.
	 */
	private DrawerLayout drawerLayout;
	
	private ApiClient dataHelper = null;
	
	
	/**
	 * Parses a lead-info XML reply with the Simple XML Persister into a Response, builds a fresh
	 * ThemeConfig from its branding info and fills the drawer header from it. It runs on the UI
	 * thread, posted from the okhttp callback in updateDrawerHeader. At the end it stores the
	 * theme it used as the header's tag, so onContact acts on this reply's contact data instead of
	 * the activity theme.
	 */
	private void loadAgentHeader(String rsp,final View header ){
		Response response =null;
		ThemeConfig themeConfig=this.themeConfig;
		BrandingInfo info=null;
		ContactInfo contactInfo = null;
		String phoneNumber=null,email=null;
		View agentPhotoLayout =null;
		try{
			
			Persister persister = new Persister();
				response = persister.read(Response.class, rsp);
				info = response.getBrinfo();
				themeConfig = new ThemeConfig(info);
				contactInfo = themeConfig.getContactInfo();
				if(contactInfo!=null){
					phoneNumber = contactInfo.getPhone();
				}
				if(contactInfo!=null){
					email = contactInfo.getEmail();
				}
				
				if(phoneNumber!=null &&phoneNumber.length()>9){
					themeConfig.setPhone(phoneNumber);
				}
				if(email!=null && email.length()>0){
					themeConfig.setEmail(email);
				}
				String name=null;
				if(contactInfo!=null){
					name = contactInfo.getName();
				}
				if(name!=null && name.length()>0){
					themeConfig.setName(name);
					TextView agentName =(TextView) header.findViewById(Id.agentName);
					agentName.setText(name);
					agentName.setTextColor(themeConfig.getTextColor());
				}
				// Both header variants are hidden first, so that only the one chosen by the brand
				// type below ends up visible.
				findViewById(Id.agentPhotoLayout).setVisibility(View.GONE);
				findViewById(Id.brandingHeaderLayout).setVisibility(View.GONE);
				// Brand type 4 shows the agent photo block; every other brand type shows the
				// branding banner instead.
				if(themeConfig.getBrandType()==4){
					agentPhotoLayout =findViewById(Id.agentPhotoLayout);
					agentPhotoLayout.setVisibility(View.VISIBLE);
					Image agentImage = null;
					if(contactInfo!=null)
						agentImage = contactInfo.getAgentPhoto();
					
					final ImageView agentPhoto =(ImageView) agentPhotoLayout.findViewById(Id.agentPhoto);
					// Without any agent image the photo view is left as it was; the icon fallback
					// applies only when an image object exists but has no URL.
					if(agentImage !=null){
						String contactImageURL = null;
						if(agentImage!=null)
							contactImageURL = agentImage.getImageURL();
						if(contactImageURL!=null){
							// The photo is requested at 180 dp square, converted to pixels, so on
							// a density of 2.0 the URL ends in &height=360&width=360.
							String imageURLWithHeightAndWidth = contactImageURL+"&height="+AppUtils.dpToPx(180.0F)+"&width="+AppUtils.dpToPx(180.0F);
							Log.i("Image Download", imageURLWithHeightAndWidth);
							requestManager.load(imageURLWithHeightAndWidth).into(agentPhoto);
						}else{
							agentPhoto.setImageResource(Drawables.icon);
						}
					}
				}else{
					
					agentPhotoLayout =findViewById(Id.brandingHeaderLayout);
					agentPhotoLayout.setVisibility(View.VISIBLE);
					
					int headerHeight = this.getResources().getDimensionPixelSize(DimenIds.home_scr_flyout_header_height);
					int headerWidth = this.getResources().getDimensionPixelSize(DimenIds.home_scr_flyout_header_width);
					ImageView headerimage =(ImageView) agentPhotoLayout.findViewById(Id.headerImage);
					
					Image masterImage = null;
					String masterImageURL =null;
					if(info!=null)
						masterImage = info.getMasterImage();
					if(masterImage!=null)
						masterImageURL = masterImage.getImageURL();
					
					String imageURLWithHeightAndWidth  =null ;
					if(masterImageURL!=null)
						imageURLWithHeightAndWidth = masterImageURL+"&width="+(2*headerWidth) +"&height="+(2*headerHeight);
					// Without a master image in the reply, the theme's branding master image is
					// tried next; failing that an empty URL is loaded.
					if(imageURLWithHeightAndWidth==null ){
						Image brandingImage = null;
						BrandingInfo brandingInfo = themeConfig.getBrandingInfo();
						if(brandingInfo!=null)
							brandingImage = brandingInfo.getMasterImage();
						if(brandingImage!=null){
							imageURLWithHeightAndWidth = brandingImage.getImageURL()+"&width="+(2*headerWidth) +"&height="+(2*headerHeight);
						}else{
							imageURLWithHeightAndWidth="";
						}
					}
					requestManager.load(imageURLWithHeightAndWidth).into(headerimage);
				}
				
		}catch(Exception e){
			Log.i(this.logTag, e.toString());
			
			findViewById(Id.agentPhotoLayout).setVisibility(View.GONE);

			agentPhotoLayout =findViewById(Id.brandingHeaderLayout);
			agentPhotoLayout.setVisibility(View.VISIBLE);
			
			int headerHeight = this.getResources().getDimensionPixelSize(DimenIds.home_scr_flyout_header_height);
			int headerWidth = this.getResources().getDimensionPixelSize(DimenIds.home_scr_flyout_header_width);
			ImageView headerimage =(ImageView) agentPhotoLayout.findViewById(Id.headerImage);

			// The banner is sized to exactly the header dimension resources, without the doubling
			// used for the requested image.
			headerimage.getLayoutParams().width=headerWidth;
			headerimage.getLayoutParams().height=headerHeight;

			String logoUrl = themeConfig.getHeaderImageUrl();
			if(logoUrl!=null){
				if(AppUtils.debugLogging)
					Log.i("URL",logoUrl);
				requestManager.load(logoUrl).placeholder(Drawables.login_header).into(headerimage);
			}
		}
		// The buttons are looked up inside whichever block was made visible, so both the agent and
		// the branding layouts must contain contact, email and text buttons and their
		// contactLayout, emailLayout and textLayout containers.
		Button contact =(Button) agentPhotoLayout.findViewById(Id.contact);
		Button emailButton =(Button) agentPhotoLayout.findViewById(Id.email);
		Button text =(Button) agentPhotoLayout.findViewById(Id.text);

		contact.setTextColor(themeConfig.getTextColor());
		emailButton.setTextColor(themeConfig.getTextColor());
		text.setTextColor(themeConfig.getTextColor());
		
		// The button boxes are chosen for contrast with the menu background: white_box on a light
		// colour, black_box on a dark one.
		if(AppUtils.isLightColor(themeConfig.getMenuBackgroundColor())){
			agentPhotoLayout.findViewById(Id.contactLayout).setBackgroundResource(Drawables.white_box);
			agentPhotoLayout.findViewById(Id.emailLayout).setBackgroundResource(Drawables.white_box);
			agentPhotoLayout.findViewById(Id.textLayout).setBackgroundResource(Drawables.white_box);
		}else{
			agentPhotoLayout.findViewById(Id.contactLayout).setBackgroundResource(Drawables.black_box);
			agentPhotoLayout.findViewById(Id.emailLayout).setBackgroundResource(Drawables.black_box);
			agentPhotoLayout.findViewById(Id.textLayout).setBackgroundResource(Drawables.black_box);
		}

		// The phone parsed from the reply takes precedence; the theme's phone is used only when
		// the reply had none.
		String  phone= phoneNumber;
		if(phoneNumber==null)
			phone = themeConfig.getPhone();		
		agentPhotoLayout.findViewById(Id.contactLayout).setVisibility((phone!=null && phone.length()>0)? View.VISIBLE: View.GONE);
		// The SMS row needs all three: the agent brand type 4, an AGENT_CONTACT_SMS setting equal
		// to "true" in any case, and a non-empty phone.
		if(themeConfig.getBrandType()==4 && "true".equalsIgnoreCase(AppUtils.settings.getValue("AGENT_CONTACT_SMS")) && phone!=null && phone.length()>0){
			agentPhotoLayout.findViewById(Id.textLayout).setVisibility(View.VISIBLE);
		}else{
			agentPhotoLayout.findViewById(Id.textLayout).setVisibility(View.GONE);
		}
		header.setTag(themeConfig);
	}
	
	/**
	 * Created in loadMenu just before setupMenuList attaches it to the drawer list.
	 */
	MenuItemClickListener menuClickListener =null;
	/**
	 * Schedules a task on a java.util.Timer thread that waits delay ms, then repeats every 3000
	 * ms; each tick posts its view work to the UI thread. With delay 5000 the gallery advances at
	 * 5 s, 8 s, 11 s and so on. When a timer already exists the new task is never scheduled, so at
	 * most one timer runs.
	 */
	private void startGalleryTimer(int delay){
		TimerTask timerTask = new TimerTask() {
			
			@Override
			public void run() {
				HomeScreen7.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						final Gallery gallery = (Gallery) HomeScreen7.this.findViewById(Id.propGallery);
						int pos = gallery.getSelectedItemPosition();
						// With listings null the size is 0, so pos >= -1 always holds and the
						// selection is reset on every tick.
						int size = listings!=null?listings.getCount():0;
						// Wrap-around: with 4 listings, a selection at position 3 meets 3 >= 3 and
						// is reset to 0 before the right-key press is sent.
						if(pos>=size-1)
							gallery.setSelection(0);
						// The gallery is advanced by feeding it a D-pad right key press rather
						// than by setting the next index directly.
						gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,null);
					}
				});
			}
		};
		if(galleryTimer ==null){
			galleryTimer = new Timer();
			galleryTimer.scheduleAtFixedRate(timerTask, delay, 3000);
		}
		
	}
	/**
	 * Fills the drawer menu from the given items through an anonymous ItemArrayAdapter, attaches
	 * menuClickListener, adds a branded footer that cannot be selected, and finally refreshes the
	 * drawer header. loadMenu must create the listener before this runs.
	 */
	private void setupMenuList(List<MenuItem> items){
		final ListView menuList = (ListView) findViewById(Id.menuList);
		menuList.setAdapter(new ItemArrayAdapter(items, this,Layout.home_menu_list_item) {
			
			@Override
			protected View bindItem(int position, View view, ViewGroup parent) {
				MenuItem item = (MenuItem) getItem(position);
				TextView menuText =(TextView) view.findViewById(Id.menuItem);
				final ImageView menuIcon=(ImageView) view.findViewById(Id.menuIcon);
				final View progressBarLayout =view.findViewById(Id.progressLayout);
				menuText.setText(item.getName());
				menuText.setTextColor(HomeScreen7.this.themeConfig.getTextColor());
				Image image =null;
				if(item!=null)
					image = item.getImage();
				// MenuItemClickListener reads the MenuItem back from this tag, not from the
				// adapter position.
				view.setTag(item);
				// The icon stays invisible while Glide loads; both the success and the failure
				// callback hide the progress layout and reveal the icon.
				menuIcon.setVisibility(View.INVISIBLE);
				if(image!=null){
					menuIcon.getLayoutParams().width=HomeScreen7.this.getResources().getDimensionPixelSize(DimenIds.flyout_home_screen_menu_item_image_width);
					menuIcon.getLayoutParams().height=HomeScreen7.this.getResources().getDimensionPixelSize(DimenIds.flyout_home_screen_menu_item_image_height);
					// Appending the last-modified value changes the URL whenever the image changes
					// on the server, so a cached copy of an older image is not matched.
					String image_url = image.getImageURLWithHeightAndWidth()+"&timeStamp="+image.getLastModifed();
					if(AppUtils.debugLogging)
						Log.i("URL", image_url);
					// Loading through the application context ties the request to the application
					// rather than to this activity.
					Glide.with(HomeScreen7.this.getApplicationContext()).load(image_url).listener(new RequestListener<Drawable>() {
						@Override
						public boolean onResourceReady(Drawable arg0, Object arg1, Target<Drawable> arg2, DataSource arg3,
								boolean arg4) {
							progressBarLayout.setVisibility(View.GONE);
							if(menuIcon!=null){
								menuIcon.setVisibility(View.VISIBLE);
							}
							// Returning false lets Glide go on and set the image or error drawable
							// on the target itself.
							return false;
						}
						
						@Override
						public boolean onLoadFailed(@Nullable GlideException arg0, Object arg1, Target<Drawable> arg2, boolean arg3) {
							progressBarLayout.setVisibility(View.GONE);
							if(menuIcon!=null){
								menuIcon.setVisibility(View.VISIBLE);
							}
							return false;
						}
					}).into( menuIcon);
				}else{
					// With no image both the spinner and the icon are GONE, so the text takes the
					// row's full width.
					progressBarLayout.setVisibility(View.GONE);
					menuIcon.setVisibility(View.GONE);
				}
				StateListDrawable background = new StateListDrawable();
				background.addState(new int[]{android.R.attr.stateNotNeeded }, new ColorDrawable(0xEEEEEE));
				// Pressed rows show the theme's header colour.
				background.addState(new int[]{android.R.attr.state_pressed }, new ColorDrawable(HomeScreen7.this.themeConfig.getHeaderColor()));
				view.setBackgroundDrawable(background);
				return view;
			}
		});
		menuList.setOnItemClickListener(menuClickListener);
		menuList.setBackgroundColor(themeConfig.getMenuBackgroundColor());
		
		int headerHeight = this.getResources().getDimensionPixelSize(DimenIds.home_scr_flyout_header_height);
		int headerWidth = this.getResources().getDimensionPixelSize(DimenIds.home_scr_flyout_header_width);
		
		// The footer reuses the header bar layout, coloured with the header colour and holding the
		// branding master image at the header's plain pixel size.
		View footer = View.inflate(this, Layout.header_bar_no_back, null);
		footer.setBackgroundColor(themeConfig.getHeaderColor());
		BrandingInfo brandingInfo =null;
		if(themeConfig!=null)
			brandingInfo = themeConfig.getBrandingInfo();
		Image masterImageObj =null;
		if(brandingInfo !=null)
			masterImageObj = brandingInfo.getMasterImage();
		String masterImage ="";
		if(masterImageObj!=null)
			masterImage =  masterImageObj.getImageURL()+"&width="+headerWidth+"&height="+headerHeight;
		
		ImageView headerimage =(ImageView) footer.findViewById(Id.headerimage);
		if(masterImage!=null){
			Log.i("Image Download", masterImage);
			// DiskCacheStrategy.NONE keeps this image out of Glide's disk cache, so it is fetched
			// again whenever it is not held in memory.
			requestManager.load(masterImage).diskCacheStrategy(DiskCacheStrategy.NONE).into(headerimage);
		}
		
		headerimage.getLayoutParams().width=headerWidth;
		headerimage.getLayoutParams().height=headerHeight;
		
		// Added with isSelectable false, so the footer produces no item clicks and never reaches
		// MenuItemClickListener.
		menuList.addFooterView(footer, null, false);
		updateDrawerHeader();
	}
	
	
	/**
	 * Opens assets/flags/<fileName> and decodes it; returns null when the asset cannot be opened
	 * or the stream does not decode to a bitmap.
	 */
	private Bitmap loadFlagBitmap(String fileName){
		Bitmap bmp = null;
		AssetManager am = getAssets();
		InputStream is = null;
		try {
			is = am.open("flags/"+fileName);
			bmp = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmp;
	}
	
	/**
	 * Styles the search bar and wires the address field so that typing swaps the voice button for
	 * the search button and the GPS locator for the clear button, and Enter or the keyboard search
	 * action runs onSearch.
	 */
	private void setupSearchBox(){
		Button search =(Button) findViewById(Id.search);
		final EditText addressField=(EditText) findViewById(Id.addressField);
		search.setTextColor(Color.WHITE);
		findViewById(Id.searchBarLayout).setBackgroundResource(Drawables.black_box);
		addressField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Non-empty text always shows the search button; for empty text the voice button
				// comes back only while the address field is shown, since for non-US countries the
				// field is hidden and the city spinner needs the search button.
				if(s!=null && s.length()>0){
					HomeScreen7.this.findViewById(Id.search).setVisibility(View.VISIBLE);
					HomeScreen7.this.findViewById(Id.voiceReco).setVisibility(View.GONE);
				}else{
					
					if(addressField.getVisibility()!=View.GONE){
						HomeScreen7.this.findViewById(Id.search).setVisibility(View.GONE);
						HomeScreen7.this.findViewById(Id.voiceReco).setVisibility(View.VISIBLE);
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// GPS locator and clear-address buttons swap on whether any text is present.
				if(s.length()>0){
					findViewById(Id.GPSLocator).setVisibility(View.GONE);
					findViewById(Id.ClearAddr).setVisibility(View.VISIBLE);
				}else{
					findViewById(Id.GPSLocator).setVisibility(View.VISIBLE);
					findViewById(Id.ClearAddr).setVisibility(View.GONE);
				}
			}
		});
		// Boolean.parseBoolean gives false for null or any value other than "true" in any case, so
		// the country picker shows only when INTERNATIONAL_APP is set to true.
		boolean showingCountry = Boolean.parseBoolean(AppUtils.settings.getValue("INTERNATIONAL_APP"));
		findViewById(Id.countrySelect).setVisibility(showingCountry ?View.VISIBLE:View.GONE);
		addressField.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Both a hardware Enter key (once, on key down) and the keyboard's search action
				// start a search; returning false keeps the default editor handling too.
				if((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) || actionId == EditorInfo.IME_ACTION_SEARCH){
					onSearch(null);
				}
				return false;
			}
		});
		
	}
	
	/**
	 * Takes the menu items for segment "2" from the cached config response and builds the drawer
	 * list from them.
	 */
	private void loadMenu(){
		
		Response response = remoteService.getConfigResponse();
		Menu mainMenu =null;
		if(response !=null )
			mainMenu = response.getMainMenu().getMenu();
		
		List<MenuItem> menuItems =null;
		if(mainMenu!=null)
			menuItems= mainMenu.getMenuItemsBySegment("2");
		
		menuClickListener = new MenuItemClickListener();
		
		menuClickListener = new MenuItemClickListener();
		setupMenuList(menuItems);
	}
	
	
	/**
	 * Fills the drawer header by brand type: type 4 shows the agent from the theme's contact info,
	 * type 1 requests lead info for the current location and hands the reply to loadAgentHeader,
	 * and every other type shows the branding banner. It then colours the buttons with the header
	 * text colour and applies the same call and SMS visibility rules as loadAgentHeader.
	 */
	private void updateDrawerHeader(){
		
		// headerHeight holds the header height dimension and headerWidth the width dimension; the
		// URL below puts each in the matching query parameter.
		int headerHeight = this.getResources().getDimensionPixelSize(DimenIds.home_scr_flyout_header_height);
		int headerWidth = this.getResources().getDimensionPixelSize(DimenIds.home_scr_flyout_header_width);
		
		BrandingInfo brandingInfo =null;
		if(themeConfig!=null)
			brandingInfo = themeConfig.getBrandingInfo();
		
		ContactInfo contactInfo = themeConfig.getContactInfo();
		Image masterImageObj =null;
		if(brandingInfo!=null)
			masterImageObj = brandingInfo.getMasterImage();
		
		String masterImage ="";
		if(masterImageObj!=null)
			masterImage =  masterImageObj.getImageURL()+"&width="+headerWidth+"&height="+headerHeight;
		
		View drawerHeaderLayout =findViewById(Id.home_left_drawer_header);
		drawerHeaderLayout.setBackgroundColor(themeConfig.getMenuBackgroundColor());
		TextView agentName = (TextView) drawerHeaderLayout.findViewById(Id.agentName);
		ImageView agentPhoto =(ImageView) drawerHeaderLayout.findViewById(Id.agentPhoto);
		
		// Both variants are hidden so the branch below shows only one.
		findViewById(Id.agentPhotoLayout).setVisibility(View.GONE);
		findViewById(Id.brandingHeaderLayout).setVisibility(View.GONE);
		
		
		View agentPhotoLayout =null;
		
			
			if(themeConfig.getBrandType()==4){
				agentPhotoLayout =findViewById(Id.agentPhotoLayout);
				agentPhotoLayout.setVisibility(View.VISIBLE);
				// The photo is fetched at 180 dp but displayed at 90 dp; on a density of 2.0 that
				// is a 360 px image in a 180 px view.
				if(contactInfo!=null){
					agentName.setText(contactInfo.getName());
					String contactImageURL = null;
					Image img =null;
					if(contactInfo!=null){
						img =contactInfo.getAgentPhoto();
						if(img!=null)
							contactImageURL = img.getImageURL();
					}
					
					if(contactImageURL!=null&&contactImageURL.length()>0){
						String imageURLWithHeightAndWidth = contactImageURL+"&height="+AppUtils.dpToPx(180.0F)+"&width="+AppUtils.dpToPx(180.0F);
						Log.i("Image Download", imageURLWithHeightAndWidth);
						requestManager.load(imageURLWithHeightAndWidth).into(agentPhoto);
						ViewGroup.LayoutParams params = agentPhoto.getLayoutParams();
						params.width = AppUtils.dpToPx(90.0F);
						params.height = AppUtils.dpToPx(90.0F);
					}else{
						agentPhoto.setImageResource(Drawables.no_agent_photo);
					}
					
					
				}else{
					// Without contact info the branding name and the no_agent_photo drawable stand
					// in.
					agentName.setText(brandingInfo.getName());
					agentPhoto.setImageResource(Drawables.no_agent_photo);
				}
			}else if(themeConfig.getBrandType()==1){
				agentPhotoLayout =findViewById(Id.agentPhotoLayout);
				agentPhotoLayout.setVisibility(View.VISIBLE);
				// Brand type 1 starts with an empty photo and name, which stay empty until the
				// lead-info reply is shown.
				agentPhoto.setImageDrawable( new ColorDrawable(Color.TRANSPARENT));
				agentName.setText("");
			if(location!=null ){
				// The lead-info request carries the user guid, the app signature and the current
				// latitude and longitude.
				StringBuilder url =new StringBuilder(AppConfig.baseUrl);
				url.append("GetLeadInfo.action?").append("outputType=LESS")
				.append("&guid=").append(AppUtils.getUserGuid(this))
				.append("&sigapp=").append(AppUtils.getAppSignature(this))
				.append("&origin=MAIN").append("&showJSON=false")
				.append("&latitude=").append(location.getLatitude())
				.append("&longitude=").append(location.getLongitude());
				
			final View header = drawerHeaderLayout;
				// okhttp calls back off the UI thread; the body is read there and only the view
				// work is posted through runOnUiThread.
				Callback cb = new Callback() {
					
					@Override
					public void onFailure(Call call, final IOException e) {
						// A failed request is only logged, leaving the type 1 header blank.
						e.printStackTrace();
					}
					
					@Override
					public void onResponse(Call call, final okhttp3.Response rsp) throws IOException {
						Log.d(HomeScreen7.this.logTag, "onResponse: okhttp response received");
						final String xml = rsp.body().string();
						HomeScreen7.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								loadAgentHeader(xml, header);
							}
						});
					}
				};
				remoteService.requestAsync(this, url, cb);
				} else {
					// With no location yet the request is deferred; onLocationChanged sees this
					// flag and calls this method again once a fix arrives.
					pendingLocationUpdate = true;
				}
			}else{
				// Any other brand type loads the branding master image URL, which is the empty
				// string when the branding has no master image.
				agentPhotoLayout =findViewById(Id.brandingHeaderLayout);
				agentPhotoLayout.setVisibility(View.VISIBLE);
				ImageView headerimage =(ImageView) agentPhotoLayout.findViewById(Id.headerImage);
				requestManager.load(masterImage).into(headerimage);
			}
		
		Button contact =(Button) agentPhotoLayout.findViewById(Id.contact);
		Button email =(Button) agentPhotoLayout.findViewById(Id.email);
		Button text =(Button) agentPhotoLayout.findViewById(Id.text);
		
		// This header uses the header text colour, while loadAgentHeader colours the same buttons
		// with the theme's text colour.
		contact.setTextColor(themeConfig.getHeaderTextColor());
		email.setTextColor(themeConfig.getHeaderTextColor());
		text.setTextColor(themeConfig.getHeaderTextColor());
		agentName.setTextColor(themeConfig.getHeaderTextColor());

		// Box backgrounds are chosen for contrast with the header colour here, not the menu
		// background colour.
		if(AppUtils.isLightColor(themeConfig.getHeaderColor())){
			agentPhotoLayout.findViewById(Id.contactLayout).setBackgroundResource(Drawables.white_box);
			agentPhotoLayout.findViewById(Id.emailLayout).setBackgroundResource(Drawables.white_box);
			agentPhotoLayout.findViewById(Id.textLayout).setBackgroundResource(Drawables.white_box);
		}else{
			agentPhotoLayout.findViewById(Id.contactLayout).setBackgroundResource(Drawables.black_box);
			agentPhotoLayout.findViewById(Id.emailLayout).setBackgroundResource(Drawables.black_box);
			agentPhotoLayout.findViewById(Id.textLayout).setBackgroundResource(Drawables.black_box);
		}
		
		// The phone comes from the theme's contact info first and from the theme's own phone only
		// when that is null.
		ContactInfo ci =null; 
		if(themeConfig !=null)
			ci = themeConfig.getContactInfo();
		String  phone=null;
		if(ci!=null)
			phone = ci.getPhone();
		
		if(phone==null)
			phone = themeConfig.getPhone();
		
		agentPhotoLayout.findViewById(Id.contactLayout).setVisibility(phone!=null&& phone.length()>0? View.VISIBLE: View.GONE);
		if(themeConfig.getBrandType()==4 && "true".equalsIgnoreCase(AppUtils.settings.getValue("AGENT_CONTACT_SMS")) && phone!=null && phone.length()>0){
			agentPhotoLayout.findViewById(Id.textLayout).setVisibility(View.VISIBLE);
		}else{
			agentPhotoLayout.findViewById(Id.textLayout).setVisibility(View.GONE);
		}
	}


	/**
	 * Set by updateDrawerHeader when brand type 1 has no location; cleared by onLocationChanged
	 * after it retries.
	 */
	private boolean pendingLocationUpdate = false;
	/**
	 * Cancels the timer and resets the field, which is what allows a later startGalleryTimer call
	 * to schedule a new one.
	 */
	private void stopGalleryTimer(){
		if(galleryTimer!=null){
			galleryTimer.cancel();
			galleryTimer=null;
		}
	}
	/**
	 * Rebuilt each time a search finishes with results and on each onResume that finds listings.
	 */
	ListingAdapter propertyAdapter = null;
	/**
	 * Creates the listing search once and reruns it only when it is not already running. Each run
	 * fetches the listings near the current location (search type 16) into listings.
	 */
	private void startPropertySearch(){
		if(searchTask ==null){
			searchTask = new SearchTask(this,2,"",false) {
				@Override
				protected void onFinished() {
					// The gallery is bound only for results with no error and at least one
					// listing; otherwise the progress bar is hidden and the gallery made
					// INVISIBLE, keeping its space in the layout.
					if(listings!=null && !listings.hasError() && listings.getCount()>0){
						final Gallery gallery =(Gallery) HomeScreen7.this.findViewById(Id.propGallery);
						// The old selection is kept so a rebind after a repeat search does not
						// jump back to the first item; it is restored only when greater than 0.
						int previousSelection = gallery.getSelectedItemPosition();
						propertyAdapter = new ListingAdapter(listings,themeConfig,HomeScreen7.this,Layout.home_location_item_v3,requestManager){
							
							@Override
							protected void bindListing(int position,final View itemView) {
								Listing item =null;
								if(results!=null){
									item =results.getListing(position);
								}
								if(results!=null && item!=null){
									
									DisplayAttributes attributes = item.getDisplayAttributes();
									String displayPrice =null;
									if(attributes!=null)
										displayPrice=attributes.getDisplayPrice();
									TextView streetView = (TextView) itemView.findViewById(Id.street);
									TextView cityStateView = (TextView) itemView.findViewById(Id.cityState);
									TextView zipView = (TextView) itemView.findViewById(Id.zip);
									TextView priceTextView = (TextView) itemView.findViewById(Id.price);
									ImageView imageView = (ImageView) itemView.findViewById(Id.ResultThumbnail);
									String street = item.getStreet();
									String cityState = item.getCity()+", "+item.getState();
									String zipCode = item.getZip();
									if(street!=null){
										streetView.setText(street);
										streetView.setVisibility(View.VISIBLE);
									}else{
										streetView.setVisibility(View.GONE);
									}
									if(cityState!=null){
										cityStateView.setText(cityState);
										cityStateView.setVisibility(View.VISIBLE);
									}else{
										cityStateView.setVisibility(View.GONE);
									}
									if(displayPrice!=null){
										priceTextView.setText(displayPrice);
										priceTextView.setVisibility(View.VISIBLE);
									}else{
										priceTextView.setVisibility(View.GONE);
									}
									if(zipCode!=null){
										zipView.setText(zipCode);
										zipView.setVisibility(View.VISIBLE);
									}else{
										zipView.setVisibility(View.GONE);
									}
									// Thumbnails ask for the full screen size at quality 0.5; the
									// onResume adapter asks for half the screen width.
									String imgUrl = item.getImageUrl()+"&width="+AppUtils.screenWidth
											+"&height="+AppUtils.screenHeight+"&quality=0.5";
									Log.i("Image Download", imgUrl);
									// The signature key from the image id is part of Glide's cache
									// key, so with DiskCacheStrategy.DATA the downloaded data is
									// reused only while that key stays the same.
									ImageCacheKey signature = AppUtils.getImageCacheKey(activity,item.getImageId());
									Glide.with(activity)
										.load(imgUrl).diskCacheStrategy(DiskCacheStrategy.DATA).signature(signature).placeholder(Drawables.no_photo)
										.listener(new RequestListener<Drawable>() {
									        @Override
									        public boolean onResourceReady(Drawable arg0, Object arg1, Target<Drawable> arg2, DataSource arg3, boolean arg4) {
									        	// The item's progress overlay is hidden on both
									        	// success and failure; returning false lets Glide
									        	// still set the image or placeholder.
									        	itemView.findViewById(Id.progressBarLayout).setVisibility(View.GONE);
									            return false;
									        }

									        @Override
									        public boolean onLoadFailed(@Nullable GlideException arg0, Object arg1, Target<Drawable> arg2, boolean arg3) {
									        	itemView.findViewById(Id.progressBarLayout).setVisibility(View.GONE);
									        	return false;
									        }
									    })
										.into(imageView);
								}
							}
						
						};
						gallery.setAdapter(propertyAdapter);
						gallery.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1,int position, long id) {
								HomeScreen7.this.openListing(position);
							}
						});
						HomeScreen7.this.findViewById(Id.progressBar).setVisibility(View.GONE);
						gallery.setVisibility(View.VISIBLE);
						HomeScreen7.this.findViewById(Id.propGalleryLayout).setBackgroundResource(android.R.color.transparent);
						HomeScreen7.this.findViewById(Id.background_image_view).setVisibility(View.GONE);
						if(previousSelection>0)
							gallery.setSelection(previousSelection);
						// Auto-advance begins 5 s after binding. Any touch on the gallery stops it
						// until the next search or onResume, and the listener returns false so the
						// gallery still scrolls and clicks.
						startGalleryTimer(5000);
						gallery.setOnTouchListener(new OnTouchListener() {
							
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								stopGalleryTimer();
								return false;
							}
						});
					}else{
						HomeScreen7.this.findViewById(Id.progressBar).setVisibility(View.GONE);
						HomeScreen7.this.findViewById(Id.propGallery).setVisibility(View.INVISIBLE);
					}
				}
				@Override
				protected void runInBackground() {
					// With no location yet, the helper's last known location is used if a helper
					// exists.
					if(HomeScreen7.this.location==null && locationHelper!=null){
						HomeScreen7.this.location = locationHelper.getLastLocation();
					}
					if(HomeScreen7.this.location!=null){
						// The first run creates the results and starts at 0; later runs pass the
						// same object and start after its last index, so after items 0 to 9 the
						// next request starts at 10.
						int start =0;
						if(listings==null)
							listings = new ListingResults();
						else
							start = listings.getLastIndex()+1;
						// When there is still no location nothing is requested, and onFinished
						// then shows the empty state.
						remoteService.search(16, start, listings, HomeScreen7.this.searchListener);
					}
				};
			};
		}
		if(searchTask !=null && !searchTask.isRunning())
			searchTask.start();
	}
	@Override
	protected void initScreen() {
		themeConfig = ApiClient.getDefaultTheme();
		setupScreen();
	}
	
	
	/**
	 * Opens the listing at a gallery position: when it needs details they are loaded in a
	 * SearchTask showing the fetch_property message, then showDetails runs; otherwise showDetails
	 * runs at once. Positions at or past the result count are ignored.
	 */
	protected void openListing(final int position) {
		if(position<listings.getCount()){
			
			final Listing listing = listings.getListing(position);
			AppLog.log("Details : Selected Listing:"+listing.getListingId());
			if(listing!=null && listing.needsDetails()){
				SearchTask task = new SearchTask(this,1,getString(StringRes.fetch_property)) {
					@Override
					protected void onFinished() {
						showDetails(position, listing);
					}
					
					@Override
					protected void runInBackground() {
						listing.loadDetails();
					};
				};
				task.start();
			}else if(listing!=null){
				showDetails(position, listing);
			}
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
		if(listings==null){
			startPropertySearch();
		}
		if(pendingLocationUpdate) {
			updateDrawerHeader();
			pendingLocationUpdate = false;
		}
	}
	
	/**
	 * Loads the branding master image, or the plain branding image when there is no master, into
	 * the header's image view. With neither, the URL stays null, which Glide treats as a missing
	 * model, so the login_header placeholder is what shows.
	 */
	protected void loadHeaderImage(ViewGroup headerContainer) {
		if(headerContainer==null || themeConfig==null)
			return;
		BrandingInfo brandingInfo = themeConfig.getBrandingInfo();
		BrandInfoImage masterImage = null;
		if(brandingInfo!=null)
			masterImage = brandingInfo.getMasterImage();
		if(masterImage == null && brandingInfo!=null){
			masterImage = brandingInfo.getImage();
		}
		ImageView imageView =(ImageView) headerContainer.findViewById(Id.headerimage);
		String imgUrl =null;
		if(masterImage!=null)
			imgUrl = masterImage.getImageURLWithHeightAndWidth()+"&timestamp="+masterImage.getLastModifed();
		if(AppUtils.debugLogging)
			Log.i("URL", imgUrl);
		requestManager.load(imgUrl).placeholder(Drawables.login_header).into(imageView);
	}
	
	/**
	 * Lets the user pick a province or state. A null list clears the city spinner. Cancelling
	 * re-enables the spinner with an empty list; a pick stores the province code under the list's
	 * name in selectedFilters and goes on to that province's cities.
	 */
	protected void showProvinceDialog(final ProvinceStateList provStateList){
		if(provStateList==null){
			final Spinner citySpinner = (Spinner) this.findViewById(Id.citySpinner);
			citySpinner.setAdapter(null);
			return;
		}
		// Not cancelable, so the dialog closes only through the cancel button or a pick.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		builder.setTitle(getString(StringRes.select_str)+" "+provStateList.getLabel());
		final Spinner citySpinner = (Spinner) this.findViewById(Id.citySpinner);
		
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(getString(StringRes.cancel_str), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				citySpinner.setEnabled(true);
				ArrayList<String> list = new ArrayList<String>();
				FilterableAdapter adapter = new FilterableAdapter(HomeScreen7.this, list);
				citySpinner.setAdapter(adapter);
		    }
		});
		final List<ProvienceState> provinces = provStateList.getProvienceList();
		// getView is overridden so each row shows the province name from getName, not the item's
		// toString.
		ArrayAdapter<ProvienceState> arrayAdapter = new ArrayAdapter<ProvienceState>(this, android.R.layout.select_dialog_item,android.R.id.text1,provinces) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView text =(TextView)  v.findViewById(android.R.id.text1);
				text.setText(provinces.get(position).getName());
				return v;
			}
		};
		
		builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	// After storing the code the city dialog follows; showCityDialog returns without a
		    	// dialog when the province has no city list.
		    	selectedFilters.put(provStateList.getName(), provinces.get(which).getCode());
				dialog.dismiss();
				showCityDialog(provinces.get(which).getCityList());
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Shows a non-cancelable country picker whose rows carry flags loaded from assets by
	 * lower-cased country code, so code "CA" reads flags/ca.png. A pick stores the code in
	 * countryCode and selectedFilters and shows the flag. US or no code brings back the free-text
	 * address field; any other code hides it and moves on to provinces or cities, tagging the city
	 * spinner so CityTouchListener can reopen the right dialog.
	 */
	public void showCountryDialog(String title,CountryList countryList){
		final List<Country> countries = countryList.getCountryList();
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		builder.setTitle(title);
		
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(getString(StringRes.cancel_str), null);
		
		ArrayAdapter<Country> arrayAdapter = new ArrayAdapter<Country>(this,android.R.layout.select_dialog_item,android.R.id.text1,countries){
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView textView = (TextView) view.findViewById(android.R.id.text1);
				textView.setText(countries.get(position).getName());
				String flagImage =null;
				flagImage =countries.get(position).getCode() + ".png";
				Bitmap bitmap = loadFlagBitmap(flagImage.toLowerCase());
				if(bitmap!=null){
					Drawable flagDrawable = new BitmapDrawable(HomeScreen7.this.getResources(),bitmap);
					// setCompoundDrawables draws with the drawable's own bounds, so a 60 dp square
					// must be set first.
					flagDrawable.setBounds(0,0,AppUtils.dpToPx(60.0F),AppUtils.dpToPx(60.0F));
					textView.setCompoundDrawables(flagDrawable, null, null, null);
				}else{
					// Rows are recycled through convertView, so a row whose country has no flag
					// must drop the flag from its previous use.
					textView.setCompoundDrawables(null, null, null, null);
				}
				// 25 dp to pixels with rounding: at a density of 2.0, 50.5 truncates to 50.
				textView.setCompoundDrawablePadding((int)(res.getDisplayMetrics().density*25+0.5f));
				
				return view;
			};
		};
		builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	countryCode = countries.get(which).getCode();
		    	selectedFilters.put(countryList.getName(), countryCode);
		    	final ImageView countryImage = (ImageView) findViewById(Id.countrySelect);
		    	String flagImage =null;
				flagImage =countries.get(which).getCode() + ".png";
		    	Bitmap bitmap = loadFlagBitmap(flagImage.toLowerCase());
				
				
		    	if(bitmap!=null){
					countryImage.setImageBitmap(Bitmap.createScaledBitmap(bitmap,AppUtils.dpToPx(60.0F),AppUtils.dpToPx(60.0F),true));
					countryImage.setVisibility(View.VISIBLE);
				}else{
					// INVISIBLE rather than GONE keeps the flag's space in the search bar.
					countryImage.setVisibility(View.INVISIBLE);
				}
		    	dialog.dismiss();
		    	// The US and no-country case uses the free-text address field, cleared and shown
		    	// with the voice button.
		    	if(countryCode==null || "US".equals(countryCode)){
					TextView addressField = (TextView) findViewById(Id.addressField);
					addressField.setText("");
					addressField.setVisibility(View.VISIBLE);
					findViewById(Id.citySpinner).setVisibility(View.GONE);
					findViewById(Id.search).setVisibility(View.GONE);
					findViewById(Id.voiceReco).setVisibility(View.VISIBLE);
				}else{
					findViewById(Id.search).setVisibility(View.VISIBLE);
					findViewById(Id.voiceReco).setVisibility(View.GONE);
					findViewById(Id.addressField).setVisibility(View.GONE);
					ProvinceStateList provStateList = countries.get(which).getProvinceStateList();
					List<String> cityList = countries.get(which).getCityList();
					// A non-empty province list takes precedence over a plain city list; with
					// neither, no further dialog opens.
					if(provStateList!=null && provStateList.getProvienceList().size()>0){
						provinceName = provStateList.getName();
						showProvinceDialog(provStateList);
						View citySpinner = findViewById(Id.citySpinner);
						citySpinner.setVisibility(View.VISIBLE);
						citySpinner.setTag(countries.get(which).getProvinceStateList());
					}else if(cityList!=null && cityList.size()>0){
						showCityDialog(cityList);
						View citySpinner = findViewById(Id.citySpinner);
						citySpinner.setVisibility(View.VISIBLE);
						citySpinner.setTag(cityList);
					}
				}
		    }
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	/**
	 * Decides which picker a press on the city spinner opens from the spinner's tag: a
	 * ProvinceStateList reopens provinces, a List reopens cities, and no tag starts country
	 * loading. Returning true for these keeps the spinner from handling the touch itself.
	 */
	public class CityTouchListener implements OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				Object tag = v.getTag();
				if(tag instanceof ProvinceStateList){
					showProvinceDialog((ProvinceStateList)tag);
					return true;
				}else if(tag instanceof List){
					showCityDialog((List<String>)tag);
					return true;
				}else if (tag == null){
					onCountryClick(null);
					return true;
				}else{
					Log.i(HomeScreen7.this.logTag, "Un expected Data "+tag);
				}
			}
			return false;
		}
		
	}
	
	/**
	 * Shows a searchable, non-cancelable city list. Typing upper-cases the text and filters the
	 * adapter; a click dismisses the dialog, selects the same position in the city spinner and
	 * stores that city in selectedFilters under "city". Null input shows nothing.
	 */
	protected void showCityDialog(List<String> cityListStr){
		if(cityListStr==null)
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		View dialogView = View.inflate(this,Layout.city_list_dialague,null);
		final ListView list =(ListView) dialogView.findViewById(Id.list);
		
		dialogView.findViewById(Id.list).setBackgroundColor(themeConfig.getBackgroundColor());
		TextView searchBox = (TextView) dialogView.findViewById(Id.searchBox);
		searchBox.setHintTextColor(themeConfig.getHeaderColor());
		dialogView.findViewById(Id.titleLayout).setBackgroundColor(0xFF9E9E9E);
		TextView titleText = (TextView) dialogView.findViewById(Id.title);
		titleText.setTextColor(themeConfig.getHeaderTextColor());
		titleText.setTypeface(null, Typeface.BOLD);
		
		list.setCacheColorHint(Color.TRANSPARENT);
		list.setBackgroundColor(Color.WHITE);
		// The adapter gets its own copy of the cities, while the spinner's tag keeps the list
		// passed in.
		ArrayList<String> newList = new ArrayList<String>(cityListStr);
		final FilterableAdapter adapter = new FilterableAdapter(this,newList);
		EditText searchCity =(EditText) dialogView.findViewById(Id.searchBox);
		searchCity.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				adapter.getFilter().filter(s.toString().toUpperCase());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		searchCity.setSingleLine();
		searchCity.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		
		final Spinner citySpinner = (Spinner) this.findViewById(Id.citySpinner);
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(getString(StringRes.cancel_str), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				citySpinner.setEnabled(true);
		    }
		});
	
		// The spinner and the dialog list share one adapter, so the position clicked in the
		// dialog, even after filtering, is the same position in the spinner.
		citySpinner.setAdapter(adapter);
		citySpinner.setTag(cityListStr);
		list.setAdapter(adapter);
		builder.setView(dialogView);
		AlertDialog dialog = builder.create();
		
		
		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				dialog.dismiss();
				citySpinner.setSelection(position);
				TextView selectedText = (TextView) citySpinner.getSelectedView();
				selectedText.setTextColor(Color.WHITE);
				String selectedItem =citySpinner.getSelectedItem().toString();
				// The placeholder entry matching the select_city string is never stored as a
				// filter.
				if(!getString(StringRes.select_city).equals(selectedItem))
					selectedFilters.put("city", citySpinner.getSelectedItem().toString());
			}
		});
		dialog.show();
		// After show, clearing these window flags lets the search box in this custom dialog view
		// take focus and the soft keyboard, and the soft input mode asks for the keyboard to open.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
	public void closeMenu(View view){
		if(drawerLayout!=null){
			drawerLayout.closeDrawers();
		}
	}
	@Override
	protected void setupHeader(){
		ViewGroup headerContainer = (ViewGroup) findViewById(Id.homeHeader);
		loadHeaderImage(headerContainer);
		headerContainer.setOnClickListener(new OnClickListener(){public void onClick(View v){onContact(v);}});
	}
	
	/**
	 * setContentView must run before any lookup below; the header, the menu (which fills the
	 * drawer header) and the search box are then set up in that order.
	 */
	public void setupScreen(){
		setContentView(Layout.home_layout_7);
		drawerLayout = (DrawerLayout) findViewById(Id.drawer_layout);
		
		drawerLayout.setDrawerListener(new DrawerListener() {
			// firstOpen is cleared only when the prompt is shown, so if GPS is on at the first
			// opening, a later opening with GPS off still prompts once.
			boolean firstOpen = true;
			public void onDrawerStateChanged(int newState) {
			}
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}
			public void onDrawerOpened(View drawerView) {
				if(firstOpen && !AppUtils.isGpsEnabled(HomeScreen7.this)){
					AppUtils.showGpsPrompt(HomeScreen7.this);
					firstOpen = false;
				}
			}
			public void onDrawerClosed(View drawerView) {
			}
		});
		float backgroundAlpha = 34.0F;
		float headerTextAlpha = 221.0F;
		int drawerColor = AppUtils.applyAlpha(themeConfig.getBackgroundColor(),backgroundAlpha);
		int headerTextColor = AppUtils.applyAlpha(themeConfig.getHeaderTextColor(),headerTextAlpha);
		findViewById(Id.screenArea).setBackgroundColor(drawerColor);
		findViewById(Id.leftDrawerScreen).setBackgroundColor(drawerColor);
		setupHeader();
		loadMenu();
		setupSearchBox();
	}
	
	/**
	 * Keeps the resources in res for the country dialog's padding, picks the first country list
	 * unless a FOR_SALE list exists, wires the city spinner's touch and selection listeners, and
	 * opens the country dialog. Without refineSettings or without countries it does nothing.
	 */
	protected void loadCountries(){
		this.res = getResources();
		if(refineSettings!=null ){
			CountryList countryList =null;
			List<CountryList> countryLists = refineSettings.getCountryList();
			if(countryLists!=null && countryLists.size()>0)
				countryList = countryLists.get(0);
			for(CountryList list : countryLists ){
				if("FOR_SALE".equalsIgnoreCase(list.getApplicationType())){
					countryList = list;
					break;
				}
			}
			List<Country> countries =null;
			if(countryList!=null)
				countries = countryList.getCountryList();
			if(countries==null)
				return;
			findViewById(Id.citySpinner).setOnTouchListener(new CityTouchListener());
			Spinner citySpinner = (Spinner) findViewById(Id.citySpinner);
			citySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
					// The spinner's first child is the view showing the selection; it is turned
					// white, and the search button replaces the voice button.
					TextView childAt = (TextView) arg0.getChildAt(0);
					if (childAt != null) {
						childAt.setTextColor(Color.WHITE);
						findViewById(Id.search).setVisibility(View.VISIBLE);
						findViewById(Id.voiceReco).setVisibility(View.GONE);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					
				}
			});
			showCountryDialog(getString(StringRes.select_str)+" "+countryList.getLabel(),countryList);
		}
	}

	@Override
	public void onBackPressed() {
		if(drawerLayout!=null && drawerLayout.isDrawerOpen(GravityCompat.START)){
			drawerLayout.closeDrawers();
		}else{
			super.onBackPressed();
		}
	}
	/**
	 * Chooses the contact action from the view's id: call, email, text, or the contact form for
	 * any other id or a null view. The theme comes from the drawer header's tag set by
	 * loadAgentHeader, or the activity theme when no tag is set.
	 */
	public void onContact(View butt){
		int id =-1;
		if(butt!=null)
			id =butt.getId();
		View headerView = findViewById(Id.home_left_drawer_header);
		Object tag = headerView.getTag();
		ThemeConfig tc =null;
		if(tag!=null && tag instanceof ThemeConfig){
			tc = (ThemeConfig) tag;
		}else{
			tc = themeConfig;
		}
		ContactInfo contactInfo =null;
		if(tc!=null)
			contactInfo = tc.getContactInfo();
		String  phone=null;
		if(contactInfo!=null)
			phone =contactInfo.getPhone(); 
		
		if(phone==null)
			phone = tc.getPhone();
		
		if(id == AppResources.Id.contact){
			AppUtils.callAgent(phone, null,this,tc,"F");
		}else if(id == AppResources.Id.email){
			AppUtils.emailAgent(this, null, "etype=I", tc.getEmail(), "0",tc,"F");
		}else if(id == AppResources.Id.text){
			AppUtils.textAgent(this, null, tc,"F");
		}else{
			AppUtils.openContactForm(this, tc,null,"etype=I","F");
		}
	}
	
	/**
	 * Refine settings are fetched in the background only the first time; each later call just
	 * reruns loadCountries.
	 */
	public void onCountryClick(View view){
		new SearchTask(this,1,getString(StringRes.loading_countries)){
			@Override
			protected void onFinished() {
				
				loadCountries();
			}
			
			@Override
			protected void runInBackground() {
				if(refineSettings==null){
					refineSettings = remoteService.fetchRefineSettings(AppUtils.getAppSignature(HomeScreen7.this)).getRefineSettings();
				}
			}
		}.start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onPause() {
		// Stopping the timer here keeps it from posting gallery moves while the screen is paused;
		// onResume starts a new one.
		super.onPause();
		stopGalleryTimer();
	}
	@Override
	public void onResume(){
		super.onResume();
		
		final Gallery gallery = (Gallery)findViewById(Id.propGallery);
		if(listings ==null){
			startPropertySearch();
		}else if(listings.getCount()<1){
			this.findViewById(Id.progressBar).setVisibility(View.GONE);
		}else if(gallery!=null){
			findViewById(Id.background_image_view).setVisibility(View.GONE);
			int previousSelection = gallery.getSelectedItemPosition();
			
			propertyAdapter = new ListingAdapter(listings,themeConfig,HomeScreen7.this,Layout.home_location_item_v3,requestManager){
				
				@Override
				protected void bindListing(int position,final View itemView) {
					final ImageView imageView = (ImageView) itemView.findViewById(Id.ResultThumbnail);
					Listing item =null;
					if(results!=null){
						item =results.getListing(position);
					}
					if(results!=null && item!=null){
						
						DisplayAttributes attributes = item.getDisplayAttributes();
						String price= null;
						if(attributes!=null)
							price = attributes.getDisplayPrice();
						TextView streetView = (TextView) itemView.findViewById(Id.street);
						TextView cityStateView = (TextView) itemView.findViewById(Id.cityState);
						TextView zipView = (TextView) itemView.findViewById(Id.zip);
						TextView priceTextView = (TextView) itemView.findViewById(Id.price);
						String street = item.getStreet();
						String cityState = item.getCity()+", "+item.getState();
						String zipCode = item.getZip();
						if(street!=null){
							streetView.setText(street);
							streetView.setVisibility(View.VISIBLE);
						}else{
							streetView.setVisibility(View.GONE);
						}
						if(cityState!=null){
							cityStateView.setText(cityState);
							cityStateView.setVisibility(View.VISIBLE);
						}else{
							cityStateView.setVisibility(View.GONE);
						}
						if(price!=null){
							priceTextView.setText(price);
							priceTextView.setVisibility(View.VISIBLE);
						}else{
							priceTextView.setVisibility(View.GONE);
						}
						if(zipCode!=null){
							zipView.setText(zipCode);
							zipView.setVisibility(View.VISIBLE);
						}else{
							zipView.setVisibility(View.GONE);
						}
						// Here thumbnails ask for half the screen width at full screen height and
						// quality 0.5.
						String imgUrl = item.getImageUrl()+"&width="+(AppUtils.screenWidth/2)+"&height="+AppUtils.screenHeight+"&quality=0.5";
						Log.i("Image Download", imgUrl);
						ImageCacheKey signature = AppUtils.getImageCacheKey(HomeScreen7.this.getApplicationContext(), item.getImageId());
						Glide.with(HomeScreen7.this.getApplicationContext()).load(imgUrl).diskCacheStrategy(DiskCacheStrategy.DATA).signature(signature).placeholder(Drawables.no_photo)
							.listener(new RequestListener<Drawable>() {
						        @Override
						        public boolean onResourceReady(Drawable arg0, Object arg1, Target<Drawable> arg2, DataSource arg3, boolean arg4) {
									itemView.findViewById(Id.progressBarLayout).setVisibility(View.GONE);
						            return false;
						        }

						        @Override
						        public boolean onLoadFailed(@Nullable GlideException arg0, Object arg1, Target<Drawable> arg2, boolean arg3) {
						        	itemView.findViewById(Id.progressBarLayout).setVisibility(View.GONE);
						        	return false;
						        }
						    }).into(imageView);
					}
				}
			
			};
			gallery.setAdapter(propertyAdapter);
			
			
			HomeScreen7.this.findViewById(Id.progressBar).setVisibility(View.GONE);
			gallery.setVisibility(View.VISIBLE);
			HomeScreen7.this.findViewById(Id.propGalleryLayout).setBackgroundResource(android.R.color.transparent);
			startGalleryTimer(5000);
			gallery.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					stopGalleryTimer();
					return false;
				}
			});
			
			gallery.setAdapter(propertyAdapter);
			gallery.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,int position, long id) {
					HomeScreen7.this.openListing(position);
				}
			});
			
			gallery.invalidate();
			// The earlier selection is restored only when it was past the first item.
			if(previousSelection>0)
				gallery.setSelection(previousSelection);
			this.findViewById(Id.progressBar).setVisibility(View.GONE);
			HomeScreen7.this.findViewById(Id.propGalleryLayout).setBackgroundResource(android.R.color.transparent);
			gallery.setVisibility(View.VISIBLE);
			// A timer was already started above, so this call finds galleryTimer set and schedules
			// nothing.
			startGalleryTimer(5000);
			gallery.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					stopGalleryTimer();
					return false;
				}
			});
		}
	}
	
	public void openMenu(View view) {
		if(drawerLayout!=null){
			drawerLayout.openDrawer(Gravity.LEFT);
		}
	}
	
	/**
	 * Featured listings open through AppUtils with the whole result set; any other listing is put
	 * in CacheManager under "locationlist", and the AdvancedUIPropertyList screen is opened with
	 * the position and that cache key name.
	 */
	public void showDetails(int position,Listing item){
		Analytics.trackEvent("01- Dynamic Interactive Window","Selected","Details");
		if(item instanceof FeaturedListing){
			AppUtils.openFeaturedListing(this, listings, position);
		}else{
			CacheManager.getInstance().put("locationlist", item);
			Map<String, Object> data = new HashMap<String,Object>();
			data.put("searchpos", position);
			data.put("chacheParam", "locationlist");
			AppUtils.openScreen(HomeScreen7.this, "AdvancedUIPropertyList", data,false);
		}
	}
	
	/**
	 * Stops auto-advance first so the gallery cannot move away from the item being opened.
	 */
	public void showDetails(View view) {
		stopGalleryTimer();
		Gallery gallery  = (Gallery) findViewById(Id.propGallery);
		int pos = gallery.getSelectedItemPosition();
		openListing(pos);
	}
	/**
	 * Reads the MenuItem from the row's tag set in bindItem, logs the click under its name and
	 * opens it through openMenuItem.
	 */
	class MenuItemClickListener implements OnItemClickListener{

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MenuItem menuItem = (MenuItem) view.getTag();
			String label = menuItem.getName();
			Analytics.trackEvent("01-Hamburger Menu","Menu Items",label);
			AppLog.log("Menu Icon:"+label+" pressed.");
			HomeScreen7.this.openMenuItem(menuItem,label);
		}
	}
}
