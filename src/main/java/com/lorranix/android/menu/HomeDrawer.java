/*
 * Builds and runs the home screen's navigation drawer for a BaseActivity2: the menu list with its
 * footer header bar, and a branded drawer header with contact buttons. setupDrawer installs the
 * drawer listener and creates the click listener, then fills the list. updateHeader styles the
 * header from the default theme in config; for brand type 1 it fetches lead info over the network,
 * or waits until onLocationReceived supplies a location. The response body is read on OkHttp's
 * callback thread and handed to applyBranding on the UI thread, which stores the resulting theme
 * as the header view's tag for onContact to use. openMenu, closeMenu and onBackPressed do nothing
 * useful until setupDrawer has set drawerLayout.
 */
package com.lorranix.android.menu;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lorranix.android.AppLog;
import com.lorranix.android.BaseActivity2;
import com.lorranix.android.ItemArrayAdapter;
import com.lorranix.android.data.AppConfig;
import com.lorranix.android.data.ApiClient;
import com.lorranix.android.data.ThemeConfig;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.AppUtils;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.ContactInfo;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.Response;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;

import org.simpleframework.xml.core.Persister;

public class HomeDrawer {

	
	/**
	 * Host activity; every view lookup, resource read and intent helper goes through it.
	 */
	BaseActivity2 activity;
	/**
	 * Null until setupDrawer creates it. setupMenuList hands the current value to the list, so it
	 * must be created first, which setupDrawer's order ensures.
	 */
	MenuClickListener menuClickListener = null;
	/**
	 * Null until setupDrawer runs; openMenu, closeMenu and onBackPressed check for that.
	 */
	protected DrawerLayout drawerLayout; 
	/**
	 * Default theme used for list colours and updateHeader; applyBranding builds its own theme and
	 * never replaces this one.
	 */
	ThemeConfig config = null;
	ApiClient apiClient = null;
	/**
	 * May start null; onLocationReceived fills it only while it is still null, so the first
	 * location received wins.
	 */
	Location location = null;
	/**
	 * Set when updateHeader needs lead info but has no location yet; cleared once
	 * onLocationReceived sends the deferred request.
	 */
	private boolean locationPending = false;
	RequestManager imageLoader = null;
	/**
	 * Used as the log tag when branding fails.
	 */
	private final String activityName;
	/**
	 * The location may be null; the lead info request is then deferred through locationPending.
	 */
	public HomeDrawer(BaseActivity2 activity, ApiClient apiClient,
			Location location) {
		this.config = ApiClient.getDefaultTheme();
		this.activity = activity;
		this.apiClient = apiClient;
		this.activityName = activity.getClass().getName();
		this.location = location;
		this.imageLoader = Glide.with(activity);

	}

	/**
	 * Looks up ids in the activity's content hierarchy, so the drawer header, layouts and list
	 * must all be part of the activity layout.
	 */
	private View findView(int id) {
		return activity.findViewById(id);
	}

	// Applies the branding from a lead info response to the drawer header;
	// any failure falls back to the default header image.
	private void applyBranding(String brandingXml, View targetView) {
		// Starts as the default theme, so the catch block and the styling after it still have a
		// theme when parsing fails before the new ThemeConfig is built.
		ThemeConfig tempConfig = config;
		String phone = null;
		String email = null;
		View v;
		try {
			Persister p = new Persister();
			// Simple XML parses the body into Response; a parse error, or a null anywhere in the
			// chain below, lands in the catch block.
			Response response = p.read(Response.class, brandingXml);
			BrandingInfo brInfo = response.getBrinfo();
			tempConfig = new ThemeConfig(brInfo);
			ContactInfo agentInfo = tempConfig.getContactInfo();
			phone = agentInfo != null ? agentInfo.getPhone() : null;
			email = agentInfo != null ? agentInfo.getEmail() : null;
			// The phone is stored only when it has more than nine characters. For example,
			// "555-1234" (8 characters) is not stored, but it stays in the local phone and still
			// makes the call button visible further down.
			if (phone != null && phone.length() > 9)
				tempConfig.setPhone(phone);
			if (email != null && email.length() > 0)
				tempConfig.setEmail(email);
			String name = agentInfo != null ? agentInfo.getName() : null;
			if (name != null && name.length() > 0) {
				tempConfig.setName(name);
				// A missing agentName view throws here and sends control to the fallback header in
				// the catch block.
				TextView tv = (TextView) targetView
						.findViewById(AppResources.Id.agentName);
				tv.setText(name);
				tv.setTextColor(tempConfig.getTextColor());
			}
			// Both header layouts are hidden first, so only the one chosen below is shown.
			findView(AppResources.Id.agentPhotoLayout).setVisibility(
					View.GONE);
			findView(AppResources.Id.brandingHeaderLayout).setVisibility(
					View.GONE);
			// Brand type 4 shows the agent photo layout; every other type shows the master header
			// image.
			if (tempConfig.getBrandType() == 4) {
				v = findView(AppResources.Id.agentPhotoLayout);
				v.setVisibility(View.VISIBLE);
				Image agentPhoto = agentInfo != null ? agentInfo
						.getAgentPhoto() : null;
				ImageView imageView = (ImageView) v
						.findViewById(AppResources.Id.agentPhoto);
				// With no photo in the contact info, the image view keeps whatever it showed
				// before.
				if (agentPhoto != null) {
					String downloadUrl = agentPhoto.getImageURL();
					if (downloadUrl != null) {
						// The photo is requested at dpToPx(180) pixels on each side.
						downloadUrl = downloadUrl
								+ "&height="
								+ AppUtils.dpToPx(180.0F)
								+ "&width="
								+ AppUtils.dpToPx(180.0F);
						Log.i("Image Download", downloadUrl);
						imageLoader.load(downloadUrl).into(imageView);
					} else
						imageView
								.setImageResource(AppResources.Drawables.icon);
				}
			} else {
				v = findView(AppResources.Id.brandingHeaderLayout);
				v.setVisibility(View.VISIBLE);
				int imgHeight = getResources().getDimensionPixelSize(
						AppResources.DimenIds.home_scr_flyout_header_height);
				int imgWidth = getResources().getDimensionPixelSize(
						AppResources.DimenIds.home_scr_flyout_header_width);
				Image masterImage = brInfo!=null? brInfo.getMasterImage():null;
				String headerUrl = masterImage!= null? masterImage.getImageURL():null;
				// The master image from this response is tried first, then the one in the theme's
				// branding info. Both ask for twice the header size, e.g. a 200x100 px header
				// gives "&width=400&height=200". With neither, an empty URL is passed to Glide.
				if(headerUrl!=null){
					headerUrl = headerUrl + "&width=" + imgWidth
							* 2 + "&height=" + imgHeight * 2;
				}
				if(headerUrl==null){
					BrandingInfo info = tempConfig.getBrandingInfo();
					masterImage = info!=null? info.getMasterImage():null;
					headerUrl = masterImage!=null? masterImage.getImageURL() + "&width=" + imgWidth
							* 2 + "&height=" + imgHeight * 2 : "";
				}
				ImageView imageView = (ImageView) v
						.findViewById(AppResources.Id.headerImage);
				imageLoader.load(headerUrl).into(imageView);
			}

		} catch (Exception ex) {
			// Every failure in the try block ends here, including view lookups. v is assigned
			// again so the styling below has a layout to work on.
			Log.i(activityName, ex.toString());
			findView(AppResources.Id.agentPhotoLayout).setVisibility(
					View.GONE);
			v = findView(AppResources.Id.brandingHeaderLayout);
			v.setVisibility(View.VISIBLE);
			int imgHeight = getResources()
					.getDimensionPixelSize(
							AppResources.DimenIds.home_scr_flyout_header_height);
			int imgWidth = getResources()
					.getDimensionPixelSize(
							AppResources.DimenIds.home_scr_flyout_header_width);
			ImageView imageView = (ImageView) v.findViewById(AppResources.Id.headerImage);
			// The header image is fixed at the nominal dimension size, while the URL asks for
			// screen width and height.
			imageView.getLayoutParams().width = imgWidth;
			imageView.getLayoutParams().height = imgHeight;
			String url = tempConfig.getHeaderImageUrl() + "&width="
					+ AppUtils.screenWidth + "&height="
					+ AppUtils.getScreenHeight();
			if (AppUtils.debugLogging)
				Log.i("URL", url);
			// The memory cache is skipped, and the login header drawable shows until the load
			// finishes.
			imageLoader.load(url)
					.placeholder(AppResources.Drawables.login_header)
					.skipMemoryCache(true).into(imageView);

		}
		// This styling runs whether or not parsing succeeded. A dark header colour gets the dark
		// close icon, and a light one gets the normal icon.
		targetView.setBackgroundColor(tempConfig.getHeaderColor());
		ImageView menuCloseIcon = null;
		if (!AppUtils.isLightColor(tempConfig.getHeaderColor())) {
			menuCloseIcon = (ImageView) targetView
					.findViewById(AppResources.Id.menu_close);
			menuCloseIcon
					.setImageResource(AppResources.Drawables.close_draw_indicator_dark);
		} else {
			menuCloseIcon = (ImageView) targetView
					.findViewById(AppResources.Id.menu_close);
			menuCloseIcon.setImageResource(AppResources.Drawables.close_draw_indicator);
		}
		// Buttons are found inside whichever header layout was made visible, so both layouts must
		// contain these ids.
		Button b_contact = (Button) v.findViewById(AppResources.Id.contact);
		Button b_email = (Button) v.findViewById(AppResources.Id.email);
		Button b_sms = (Button) v.findViewById(AppResources.Id.text);
		b_contact.setTextColor(tempConfig.getHeaderTextColor());
		b_email.setTextColor(tempConfig.getHeaderTextColor());
		b_sms.setTextColor(tempConfig.getHeaderTextColor());

		if (AppUtils.isLightColor(tempConfig.getHeaderColor())) {
			v.findViewById(AppResources.Id.contactLayout).setBackgroundResource(
					AppResources.Drawables.white_box);
			v.findViewById(AppResources.Id.emailLayout).setBackgroundResource(
					AppResources.Drawables.white_box);
			v.findViewById(AppResources.Id.textLayout).setBackgroundResource(
					AppResources.Drawables.white_box);
		} else {
			v.findViewById(AppResources.Id.contactLayout).setBackgroundResource(
					AppResources.Drawables.black_box);
			v.findViewById(AppResources.Id.emailLayout).setBackgroundResource(
					AppResources.Drawables.black_box);
			v.findViewById(AppResources.Id.textLayout).setBackgroundResource(
					AppResources.Drawables.black_box);
		}
		// The phone from the response wins; otherwise the theme's phone is used, and with neither
		// the call button is hidden.
		phone = phone != null ? phone : tempConfig.getPhone();

		v.findViewById(AppResources.Id.contactLayout).setVisibility(
				phone != null && phone.length() > 0 ? View.VISIBLE
						: View.GONE);
		// SMS is offered only for brand type 4, with the AGENT_CONTACT_SMS setting equal to "true"
		// in any case, and a non-empty phone.
		if (tempConfig.getBrandType() == 4
				&& "true".equalsIgnoreCase(AppUtils.settings
						.getValue("AGENT_CONTACT_SMS")) && phone != null
				&& phone.length() > 0)
			v.findViewById(AppResources.Id.textLayout).setVisibility(View.VISIBLE);
		else
			v.findViewById(AppResources.Id.textLayout).setVisibility(View.GONE);
		// onContact reads this tag, so later contact actions use the branded theme rather than
		// config.
		targetView.setTag(tempConfig);
	}

	private Resources getResources() {
		return activity.getResources();
	}

	/**
	 * Builds the lead info URL from the base URL, session id, user guid, app signature and the
	 * location's latitude and longitude, then sends it through apiClient.
	 */
	private void requestLeadInfo(Location location) {
		// The header view is found here on the calling thread and captured for the callback.
		final View headerView = findView(AppResources.Id.home_left_drawer_header);
		StringBuilder urlBuilder = new StringBuilder(AppConfig.baseUrl);
		urlBuilder.append("GetLeadInfo.action;jsessionid=")
				.append(AppConfig.sessionId)
				.append("?outputType=LESS").append("&guid=")
				.append(AppUtils.getUserGuid(activity)).append("&sigapp=")
				.append(AppUtils.getAppSignature(activity))
				.append("&origin=MAIN&showJSON=false").append("&latitude=")
				.append(location.getLatitude()).append("&longitude=")
				.append(location.getLongitude());
		Callback callback = new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// On failure the header stays as updateHeader left it, with an empty name and a
				// transparent photo.
				e.printStackTrace();
			}

			@Override
			public void onResponse(Call call, okhttp3.Response response)
					throws IOException {
				// The body is read on OkHttp's callback thread; the view changes in applyBranding
				// must run on the UI thread, so they are posted there.
				final String body = response.body().string();
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						applyBranding(body, headerView);
					}
				});
			}
		};
		this.apiClient.requestAsync(activity, urlBuilder, callback);
	}

	/**
	 * Binds each MenuItem to a row, attaches the click listener and list colour, then adds the
	 * branded header bar as a footer.
	 */
	private void setupMenuList(List<MenuItem> menuItems) {
		final ListView menuList = (ListView) findView(AppResources.Id.menuList);
		menuList.setAdapter(new ItemArrayAdapter(menuItems, activity,
				AppResources.Layout.home_menu_list_item) {
			@Override
			protected View bindItem(int position, View view,
					ViewGroup parent) {

				MenuItem _menuItem = (MenuItem) getItem(position);
				TextView _title = (TextView) view
						.findViewById(AppResources.Id.menuItem);
				final ImageView _icon = (ImageView) view
						.findViewById(AppResources.Id.menuIcon);
				final View progressLayout = view.findViewById(AppResources.Id.progressLayout);
				_title.setText(_menuItem.getName());
				_title.setTextColor(config.getTextColor());
				Image image = _menuItem != null ? _menuItem.getImage() : null;

				// MenuClickListener reads the item back from this tag.
				view.setTag(_menuItem);
				// The icon stays invisible while Glide loads, and is shown again whether the load
				// succeeds or fails.
				_icon.setVisibility(View.INVISIBLE);
				if (image != null) {
					_icon.getLayoutParams().width = HomeDrawer.this.getResources()
							.getDimensionPixelSize(
								AppResources.DimenIds.flyout_home_screen_menu_item_image_width);
					_icon.getLayoutParams().height = HomeDrawer.this.getResources()
							.getDimensionPixelSize(
								AppResources.DimenIds.flyout_home_screen_menu_item_image_height);
					String imageUrl = image.getImageURLWithHeightAndWidth()
							+ "&timeStamp=" + image.getLastModifed();
					if (AppUtils.debugLogging)
						Log.i("URL", imageUrl);
					(imageLoader.load(imageUrl).placeholder(AppResources.Drawables.no_photo))
							.listener(new RequestListener<Drawable>() {

								@Override
								public boolean onResourceReady(Drawable resource,
										Object model, Target<Drawable> target, DataSource dataSource,
										boolean isFirstResource) {
									_icon.setVisibility(View.VISIBLE);
									progressLayout.setVisibility(View.GONE);
									// Returning false lets Glide still put the resource into the
									// target.
									return false;
								}

								@Override
								public boolean onLoadFailed(
										@Nullable GlideException e,
										Object model,
										Target<Drawable> target,
										boolean isFirstResource) {
									_icon.setVisibility(View.VISIBLE);
									progressLayout.setVisibility(View.GONE);
									return false;
								}

							}).into(_icon);
				} else {
					// Items without an image drop both the spinner and the icon space.
					progressLayout.setVisibility(View.GONE);
					_icon.setVisibility(View.GONE);
				}
				// A pressed row takes the header colour; a row that isn't pressed is light grey
				// (0xffeeeeee).
				StateListDrawable bg = new StateListDrawable();
				bg.addState(new int[] { -android.R.attr.state_pressed },
						new ColorDrawable(0xffeeeeee));
				bg.addState(new int[] { android.R.attr.state_pressed },
						new ColorDrawable(config.getHeaderColor()));

				view.setBackgroundDrawable(bg);
				return view;
			}
		});
		menuList.setOnItemClickListener(menuClickListener);
		menuList.setBackgroundColor(config.getMenuBackgroundColor());

		config.getContactInfo();
		int imgHeight = getResources().getDimensionPixelSize(
				AppResources.DimenIds.home_scr_flyout_header_height);
		int imgWidth = getResources().getDimensionPixelSize(
				AppResources.DimenIds.home_scr_flyout_header_width);
		View v = View.inflate(activity, AppResources.Layout.header_bar_no_back, null);
		v.setBackgroundColor(config.getHeaderColor());
		// The footer asks for twice the header size, like applyBranding. Without a master image,
		// downloadUrl is the empty string rather than null, so Glide is still called.
		BrandingInfo info = config!=null? config.getBrandingInfo():null;
		Image image = info != null ? info.getMasterImage() : null;
		String downloadUrl = image != null ? (image.getImageURL() + "&width="
				+ imgWidth * 2 + "&height=" + imgHeight * 2) : "";
		ImageView imageView = (ImageView) v.findViewById(AppResources.Id.headerimage);
		if (downloadUrl != null) {
			Log.i("Image Download", downloadUrl);
			imageLoader.load(downloadUrl).into(imageView);
		}
		imageView.getLayoutParams().width = imgWidth;
		imageView.getLayoutParams().height = imgHeight;
		// The footer is added with no data and as not selectable.
		menuList.addFooterView(v, null, false);

	}

	/**
	 * Rebuilds the drawer header from config. Unlike the footer, the master image is requested at
	 * the nominal header size, not doubled.
	 */
	public void updateHeader() {
		int imgHeight = getResources().getDimensionPixelSize(
				AppResources.DimenIds.home_scr_flyout_header_height);
		int imgWidth = getResources().getDimensionPixelSize(
				AppResources.DimenIds.home_scr_flyout_header_width);

		BrandingInfo info = config!=null? config.getBrandingInfo():null;

		ContactInfo contactInfo = config.getContactInfo();

		Image image = info != null ? info.getMasterImage() : null;
		String downloadUrl = image != null ? (image.getImageURL() + "&width="
				+ imgWidth + "&height=" + imgHeight) : "";

		View v = findView(AppResources.Id.home_left_drawer_header);
		v.setBackgroundColor(config.getHeaderColor());
		TextView tv = (TextView) v.findViewById(AppResources.Id.agentName);
		ImageView agentPhoto = (ImageView) v.findViewById(AppResources.Id.agentPhoto);
		// Both layouts are hidden, and the branch below shows exactly one of them and points v at
		// it for the button styling.
		findView(AppResources.Id.agentPhotoLayout).setVisibility(View.GONE);
		findView(AppResources.Id.brandingHeaderLayout).setVisibility(View.GONE);

		ImageView menuCloseIcon = null;
		// A dark header gets the dark close icon, and a light one gets the normal icon.
		if (!AppUtils.isLightColor(config.getHeaderColor())) {
			menuCloseIcon = (ImageView) v
					.findViewById(AppResources.Id.menu_close);
			menuCloseIcon
					.setImageResource(AppResources.Drawables.close_draw_indicator_dark);
		} else {
			menuCloseIcon = (ImageView) v
					.findViewById(AppResources.Id.menu_close);
			menuCloseIcon.setImageResource(AppResources.Drawables.close_draw_indicator);
		}

		// Brand type 4 fills the name and photo from the theme's contact info. Without contact
		// info, the name comes from the branding info.
		if (config.getBrandType() == 4) {
			v = findView(AppResources.Id.agentPhotoLayout);
			v.setVisibility(View.VISIBLE);
			if (contactInfo != null) {
				tv.setText(contactInfo.getName());
				String imageUrl = contactInfo.getAgentPhoto() != null ? contactInfo
						.getAgentPhoto().getImageURL() : null;
				if (imageUrl != null && imageUrl.length() > 0) {
					// The photo is requested at dpToPx(180) square but laid out at dpToPx(90) square.
					imageUrl = imageUrl + "&height=" + AppUtils.dpToPx(180.0F)
							+ "&width=" + AppUtils.dpToPx(180.0F);
					Log.i("Image Download", imageUrl);
					imageLoader.load(imageUrl).into(agentPhoto);
					agentPhoto.getLayoutParams().width = AppUtils.dpToPx(90.0F);
					agentPhoto.getLayoutParams().height = AppUtils.dpToPx(90.0F);
				} else {
					agentPhoto
							.setImageResource(AppResources.Drawables.no_agent_photo);
				}
			} else {
				tv.setText(info.getName());
				agentPhoto.setImageResource(AppResources.Drawables.no_agent_photo);
			}
		} else if (config.getBrandType() == 1) {
			v = findView(AppResources.Id.agentPhotoLayout);
			v.setVisibility(View.VISIBLE);
			agentPhoto.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
			tv.setText("");
			// The lead info request needs a location; defer it until one arrives.
			if (location != null)
				requestLeadInfo(location);
			else
				locationPending = true;

		} else {
			// Any other brand type shows the master header image, or an empty URL when the theme
			// has none.
			v = findView(AppResources.Id.brandingHeaderLayout);
			v.setVisibility(View.VISIBLE);
			ImageView imageView = (ImageView) findView(AppResources.Id.headerImage);
			imageLoader.load(downloadUrl).into(imageView);
		}
		// v is the layout made visible above, so these buttons come from that layout.
		Button b_contact = (Button) v.findViewById(AppResources.Id.contact);
		Button b_email = (Button) v.findViewById(AppResources.Id.email);
		Button b_sms = (Button) v.findViewById(AppResources.Id.text);

		b_contact.setTextColor(config.getHeaderTextColor());
		b_email.setTextColor(config.getHeaderTextColor());
		b_sms.setTextColor(config.getHeaderTextColor());
		tv.setTextColor(config.getHeaderTextColor());

		if (AppUtils.isLightColor(config.getHeaderColor())) {
			v.findViewById(AppResources.Id.contactLayout).setBackgroundResource(
					AppResources.Drawables.white_box);
			v.findViewById(AppResources.Id.emailLayout).setBackgroundResource(
					AppResources.Drawables.white_box);
			v.findViewById(AppResources.Id.textLayout).setBackgroundResource(
					AppResources.Drawables.white_box);
		} else {
			v.findViewById(AppResources.Id.contactLayout).setBackgroundResource(
					AppResources.Drawables.black_box);
			v.findViewById(AppResources.Id.emailLayout).setBackgroundResource(
					AppResources.Drawables.black_box);
			v.findViewById(AppResources.Id.textLayout).setBackgroundResource(
					AppResources.Drawables.black_box);
		}

		// The contact info phone wins; otherwise the theme's phone is used, and with neither the
		// call and SMS buttons are hidden.
		ContactInfo agentContact = config != null ? config.getContactInfo() : null;
		String phone = agentContact != null ? agentContact.getPhone() : null;
		if (phone == null)
			phone = config.getPhone();

		v.findViewById(AppResources.Id.contactLayout).setVisibility(
				phone != null && phone.length() > 0 ? View.VISIBLE : View.GONE);
		if (config.getBrandType() == 4
				&& "true".equalsIgnoreCase(AppUtils.settings
						.getValue("AGENT_CONTACT_SMS")) && phone != null
				&& phone.length() > 0)
			v.findViewById(AppResources.Id.textLayout).setVisibility(View.VISIBLE);
		else
			v.findViewById(AppResources.Id.textLayout).setVisibility(View.GONE);

	}

	/**
	 * Keeps only the first location received; later ones are ignored. A deferred lead info request
	 * is sent once, and then the pending flag is cleared.
	 */
	public void onLocationReceived(Location location) {
		if (this.location == null) {
			this.location = location;
			if (locationPending) {
				requestLeadInfo(location);
				locationPending = false;
			}
		}
	}

	/**
	 * Must run before the other drawer methods: it sets drawerLayout and menuClickListener, then
	 * builds the list.
	 */
	public void setupDrawer(List<MenuItem> menuItems) {
		drawerLayout = (DrawerLayout) findView(AppResources.Id.drawer_layout);
		drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			boolean firstOpen = true;

			@Override
			public void onDrawerStateChanged(int newState) {
			}

			@Override
			public void onDrawerSlide(View arg0, float slideOff) {

			}

			@Override
			public void onDrawerOpened(View arg0) {
				// The location permission is requested at most once per listener. If it is already
				// granted, firstOpen stays true and the check repeats on later opens.
				if (firstOpen && !AppUtils.hasLocationPermission(activity)) {
					AppUtils.requestLocationPermission(activity);
					firstOpen = false;
				}

			}

			@Override
			public void onDrawerClosed(View arg0) {
			}
		});
		menuClickListener = new MenuClickListener();
		setupMenuList(menuItems);

	}

	public void closeMenu(View view) {
		if (drawerLayout != null) {
			drawerLayout.closeDrawers();
		}
	}

	/**
	 * Returns true when a drawer open at the start edge was closed, which consumes the back press;
	 * false leaves it to the caller.
	 */
	public boolean onBackPressed() {
		if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawers();
			return true;
		} else {
			return false;
		}
	}

	public void onContact(View v) {

		// A null view gives id -1, which falls through to the contact form.
		int id = v != null ? (v.getId()) : -1;
		Object tag = findView(AppResources.Id.home_left_drawer_header).getTag();
		// Uses the branded theme that applyBranding stored as the header tag, if there is one;
		// otherwise the default theme.
		ThemeConfig config = tag != null && tag instanceof ThemeConfig ? (ThemeConfig) tag
				: this.config;
		ContactInfo agentContact = config != null ? config.getContactInfo() : null;
		String phone = agentContact != null ? agentContact.getPhone() : null;
		// The phone from the contact info wins; otherwise the theme's phone is used. Only the call
		// action uses it.
		if (phone == null)
			phone = config.getPhone();
		if (id == AppResources.Id.contact) {
			AppUtils.callAgent(phone, null, activity, config, "F");
		} else if (id == AppResources.Id.email) {
			AppUtils.emailAgent(activity, null, "etype=I",
					config.getEmail(), "0", config, "F");
		} else if (id == AppResources.Id.text) {
			AppUtils.textAgent(activity, null, config, "F");
		} else {
			AppUtils.openContactForm(activity, config, null, "etype=I", "F");
		}

	}

	/**
	 * Opens the tapped menu item through the activity after logging it and recording an analytics
	 * event.
	 */
	class MenuClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
			// Relies on the MenuItem tag that bindItem put on the row.
			MenuItem menuItem = (MenuItem) v.getTag();
			String menuText = menuItem.getName();
			Analytics.trackEvent("01-Hamburger Menu", "Menu Items", menuText);
			AppLog.log("Menu Icon:" + menuText + " pressed.");
			activity.openMenuItem(menuItem, menuText);

		}

	}
	public void openMenu(View view) {
		if (drawerLayout != null) {
			drawerLayout.openDrawer(Gravity.LEFT);
		}
	}
}
