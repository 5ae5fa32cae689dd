/*
 * Stateless helpers plus process-wide static state that activities set at start and other helpers
 * read: screen size, settings, preferences, locale and fallback country. createScreenIntent maps
 * screen names to activity classes and turns a data map into extras, and openScreen and
 * openScreenForResult build their intents through it. The cache keys callers pass must match what
 * the target screen reads. Contact actions log an event through Analytics and then start platform
 * intents. All preferences live in one private file, and every access refreshes the static
 * preferences field.
 */
package com.lorranix.android.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.lorranix.android.AppLog;
import com.lorranix.android.LauncherActivity;
import com.lorranix.android.LoginActivity;
import com.lorranix.android.data.AppConfig;
import com.lorranix.android.data.ThemeConfig;
import com.lorranix.android.fav.SavePropertyActivity;
import com.lorranix.android.fav.SaveSearchActivity;
import com.lorranix.android.model.Listing;
import com.lorranix.android.model.ListingGroup;
import com.lorranix.android.model.ListingResults;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.results.ListingDetailsActivity;
import com.lorranix.android.results.activities.SearchResultListV2;
import com.lorranix.android.results.activities.SearchResultUnitListV2;
import com.lorranix.android.results.enhancedui.EnhancedResultListActivity;
import com.lorranix.android.results.map.SearchResultsMapNew;
import com.lorranix.android.search.AdvancedSearch;
import com.lorranix.android.xml.ContactInfo;
import com.lorranix.android.xml.Settings;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * App-wide helpers: screen sizes, colours, settings and preferences, identity values, screens
 * opened by name, messages, contact and navigation intents, locale, font and notification setup.
 */
public final class AppUtils {
  /** Action of the in-app notification broadcast; its "message" extra is shown as an alert. */
  public static final String NOTIFICATION_ACTION = "com.lorranix.android.NOTIFICATION";

  /** Display size in pixels; setScreenMetrics refreshes it from the first screen. */
  public static int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
  /**
   * Starts from the system display metrics when the class loads.
   */
  public static int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

  /** Plain grey image shown until a listing's thumbnail has loaded. */
  public static Bitmap defaultThumbnail = Bitmap.createBitmap(new int[] {Color.LTGRAY}, 1, 1, Bitmap.Config.ARGB_8888);
  /**
   * Starts as the same grey bitmap object as defaultThumbnail.
   */
  public static Bitmap placeholderBitmap = defaultThumbnail;
  /** Map bubble loading image, decoded once by the map screen. */
  public static Bitmap downloadingBitmap;

  /** Settings of the config reply, set at start. */
  public static Settings settings;
  public static boolean debugLogging;
  public static boolean traceLogs;
  /**
   * The last SharedPreferences opened by prefs(); null until a preference helper has run.
   */
  public static SharedPreferences preferences;
  /**
   * The default locale at class load, until setLocale replaces it.
   */
  public static Locale locale = Locale.getDefault();
  /**
   * Null until initCountrySettings runs, and stays null when the network reports no country.
   */
  private static String defaultCountry;

  public static void setScreenMetrics(Activity a) {
    // The activity's metrics reflect its current configuration, so calling this again after a
    // rotation swaps width and height.
    DisplayMetrics m = a.getResources().getDisplayMetrics();
    screenWidth = m.widthPixels;
    screenHeight = m.heightPixels;
  }

  public static int getScreenHeight() {
    return screenHeight;
  }

  public static int getDisplayWidth() {
    return screenWidth;
  }

  public static int dpToPx(float dp) {
    // At density 2.75, 16 dp gives 44 px.
    return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
  }

  /** Side of a square list thumbnail in pixels. */
  public static int getThumbnailSize() {
    // A 1080 px wide screen gives 270 px.
    return screenWidth / 4;
  }

  /** Width of the map bubble's picture in pixels. */
  public static double getBubbleSize() {
    // A 1080 px wide screen gives 270.0.
    return screenWidth * 0.25;
  }

  /** Text size (sp) of result rows. */
  public static int getBaseFontSize() {
    return 14;
  }

  /** 1 on a tablet (smallest width 600dp or more), 0 on a phone. */
  public static int getLayoutMode(Context ctx) {
    // Reads the system configuration: a 411 dp wide phone gives 0, and an 800 dp tablet gives 1.
    return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600 ? 1 : 0;
  }

  /** Size parameters for a broker logo URL. */
  public static String getLogoParams() {
    // On a 1080 px wide screen this gives "&width=270&height=135".
    return "&width=" + screenWidth / 4 + "&height=" + screenWidth / 8;
  }

  /** The colour with its alpha replaced by alpha (0 transparent to 255 opaque). */
  public static int applyAlpha(int color, float alpha) {
    // Keeps the RGB bits and puts the rounded alpha in the top byte: applyAlpha(0xFF336699, 128f)
    // gives 0x80336699.
    return (color & 0xFFFFFF) | (Math.round(alpha) << 24);
  }

  /** True when the colour's perceived brightness is above half. */
  public static boolean isLightColor(int color) {
    // The weights sum to 1000, so 127500 is half of 255 scaled: grey 128 gives 128000 (light) and
    // grey 127 gives 127000 (dark).
    return Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 > 127500;
  }

  private static SharedPreferences prefs(Context ctx) {
    // Uses the application context, so no activity is held, and stores the result in the static
    // field on every call.
    return preferences = ctx.getApplicationContext().getSharedPreferences("lorranix", Context.MODE_PRIVATE);
  }

  /** The stored string, or null. */
  public static String getPreference(Context ctx, String key) {
    // A null default lets getUserGuid tell that nothing is stored yet.
    return prefs(ctx).getString(key, null);
  }

  /** The stored string, or "" (a header value). */
  public static String getPreference(SharedPreferences p, String key) {
    return p.getString(key, "");
  }

  public static void setPreference(Context ctx, String key, String value) {
    // apply() writes to disk in the background, but later reads in this process already see the
    // value.
    prefs(ctx).edit().putString(key, value).apply();
  }

  public static int getIntPreference(Context ctx, String key, int def) {
    return prefs(ctx).getInt(key, def);
  }

  public static void setIntPreference(Context ctx, String key, int value) {
    prefs(ctx).edit().putInt(key, value).apply();
  }

  /** Raises a one-shot flag that isFlagSet reads. */
  public static void setFlag(Context ctx, String key) {
    prefs(ctx).edit().putBoolean(key, true).apply();
  }

  /** Whether the flag was raised since the last read; reading clears it. */
  public static boolean isFlagSet(Context ctx, String key) {
    boolean set = prefs(ctx).getBoolean(key, false);
    if (set) {
      // The flag is removed once read as true, so a second isFlagSet after one setFlag returns
      // false.
      prefs(ctx).edit().remove(key).apply();
    }
    return set;
  }

  /**
   * True when the process lost the state loaded at start (the settings): the app is started
   * again from the launcher and the activity finishes.
   */
  public static boolean needsRestart(Activity a) {
    // Null settings mean the static state from the launcher is gone.
    if (settings != null) {
      return false;
    }
    // CLEAR_TASK with NEW_TASK drops the whole back stack, so the launcher starts on an empty
    // task.
    a.startActivity(new Intent(a, LauncherActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    // The caller should stop its own setup when this returns true.
    a.finish();
    return true;
  }

  /** Whether a network is connected; tells the user when none is. */
  public static boolean checkNetwork(Activity a) {
    // getActiveNetworkInfo gives null when no network is active.
    NetworkInfo info = ((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    boolean connected = info != null && info.isConnected();
    if (!connected) {
      showMessage("No network connection", a, false);
    }
    return connected;
  }

  /** The app's id, sent as sigapp. */
  public static String getAppSignature(Context ctx) {
    return ctx.getString(AppResources.StringRes.app_id);
  }

  /** This install's user id, made once and kept in the preferences. */
  public static String getUserGuid(Context ctx) {
    String guid = getPreference(ctx, "user_guid");
    // Null means no id was ever stored.
    if (guid == null) {
      guid = UUID.randomUUID().toString();
      // Stored so every later call returns this same id.
      prefs(ctx).edit().putString("user_guid", guid).apply();
    }
    return guid;
  }

  public static String getBaseUrl(Context ctx) {
    return AppConfig.baseUrl;
  }

  public static void setSession(String session) {
    AppConfig.sessionId = session;
  }

  /** A register id needs a login while the account is not pro. */
  public static boolean isAuthRequired(String registerId) {
    // True only for a non-empty register id while the account type differs, ignoring case, from
    // the pro type.
    return registerId != null && !registerId.isEmpty()
        && !AppConfig.accountType.equalsIgnoreCase(AppConfig.proAccountType);
  }

  public static ImageCacheKey getImageCacheKey(Context ctx, Object key) {
    // String.valueOf turns a null key into "null".
    return new ImageCacheKey(String.valueOf(key));
  }

  /** "$" and thousands separators for a bare number; other text is returned as it is. */
  public static String formatPrice(String price) {
    // "1250000" becomes "$1,250,000", and "2500.75" rounds to "$2,501"; text such as "Call" is
    // returned unchanged. Separators follow the default locale that setLocale sets.
    return price.matches("\\d+(\\.\\d+)?") ? "$" + new DecimalFormat("#,##0").format(Double.parseDouble(price)) : price;
  }

  /**
   * Thins a drawn path: drops each point within epsilon x screen width of the last kept one; when
   * that drops none, every second point goes, so repeated calls always shorten a long path.
   */
  public static List<Point> reducePoints(List<Point> points, double epsilon) {
    // With epsilon 0.01 on a 1080 px screen, the minimum distance is 10.8 px.
    double min = epsilon * screenWidth;
    List<Point> kept = new ArrayList<>();
    for (Point p : points) {
      // Distance is measured from the last kept point, not the last seen one: points at 0, 6, 12
      // and 18 px keep 0 and 12.
      Point last = kept.isEmpty() ? null : kept.get(kept.size() - 1);
      if (last == null || Math.hypot(p.x - last.x, p.y - last.y) > min) {
        kept.add(p);
      }
    }
    // Nothing was dropped, so indices 0, 2, 4 and so on are kept: 5 points become 3. An empty or
    // single-point list comes back the same size.
    if (kept.size() == points.size()) {
      kept.clear();
      for (int i = 0; i < points.size(); i += 2) {
        kept.add(points.get(i));
      }
    }
    return kept;
  }

  /** Takes the mobile network's country as the fallback of getCountryCode. */
  public static void initCountrySettings(Activity a) {
    String iso = ((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
    // The network reports a lowercase code, so "us" is stored as "US".
    defaultCountry = iso == null || iso.isEmpty() ? null : iso.toUpperCase(Locale.ROOT);
  }

  /** Country code at the location (geocoder), else the network's; blocks, so off the UI thread. */
  public static String getCountryCode(Activity a, Location location) {
    try {
      // A null location skips the geocoder, and at most one address is asked for.
      List<Address> found = location == null ? null
          : new Geocoder(a).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
      if (found != null && !found.isEmpty()) {
        return found.get(0).getCountryCode();
      }
    } catch (IOException e) {
      // A geocoder IOException is only logged, and the network country is returned instead.
      AppLog.log(AppLog.getStackTrace(e));
    }
    return defaultCountry;
  }

  /**
   * Intent for a screen name (see the switch); data becomes extras. "CombinedResultScreen" is the
   * map for defaultView 2, else the list; "AdvancedUIPropertyList" is the unit list when the
   * cached listing (key chacheParam) is a group, else the property list. Other names are classes
   * of the app package, e.g. HomeScreen9.
   */
  public static Intent createScreenIntent(Context ctx, String screen, Map<String, Object> data) {
    // With null data there are no extras, and the screen-name tests below read an empty map.
    Map<String, Object> d = data == null ? Collections.emptyMap() : data;
    Class<?> target;
    switch (screen) {
      case "CombinedResultScreen":
        // The value must be the Integer 2: a Long 2 or the String "2" opens the list.
        target = Objects.equals(d.get("defaultView"), 2) ? SearchResultsMapNew.class : SearchResultListV2.class;
        break;
      case "AdvancedUIPropertyList":
        // Any cached object that is not a ListingGroup leads to the property list.
        target = CacheManager.getInstance().get((String) d.get("chacheParam")) instanceof ListingGroup
            ? SearchResultUnitListV2.class : EnhancedResultListActivity.class;
        break;
      case "ProAuthenticate":
        target = LoginActivity.class;
        break;
      case "AdvancedSearch":
        target = AdvancedSearch.class;
        break;
      case "EditSaveSearch":
        target = SaveSearchActivity.class;
        break;
      case "EditSaveProperty":
        target = SavePropertyActivity.class;
        break;
      default:
        try {
          // The name is resolved inside the app package: "HomeScreen9" becomes
          // com.lorranix.android.HomeScreen9.
          target = Class.forName("com.lorranix.android." + screen);
        } catch (ClassNotFoundException e) {
          // Unchecked, so callers need not declare it.
          throw new IllegalArgumentException("Unknown screen " + screen, e);
        }
    }
    Intent intent = new Intent(ctx, target);
    for (Map.Entry<String, Object> e : d.entrySet()) {
      // Every value must be Serializable, such as Integer or String; any other value throws
      // ClassCastException here.
      intent.putExtra(e.getKey(), (Serializable) e.getValue());
    }
    return intent;
  }

  public static void openScreen(Context ctx, String screen, Map<String, Object> data, boolean finishCaller) {
    openScreen(ctx, screen, data, null, null, finishCaller);
  }

  /** flags: Intent flags to add, or null; params: the "params" string-list extra, or null. */
  public static void openScreen(Context ctx, String screen, Map<String, Object> data, Integer flags,
      List<String> params, boolean finishCaller) {
    Intent intent = createScreenIntent(ctx, screen, data);
    if (flags != null) {
      // addFlags adds these to the flags already set rather than replacing them.
      intent.addFlags(flags);
    }
    if (params != null) {
      // Copied because the extra needs an ArrayList.
      intent.putStringArrayListExtra("params", new ArrayList<>(params));
    }
    // The new screen is started before the caller finishes; finishCaller requires ctx to be an
    // Activity.
    ctx.startActivity(intent);
    if (finishCaller) {
      ((Activity) ctx).finish();
    }
  }

  /** Results of a search of the given type (7: the saved search named on ApiClient), as a map when mode is "map". */
  public static void openScreenForResult(Activity a, int searchType, String mode) {
    Map<String, Object> data = new HashMap<>();
    // 2 is the value createScreenIntent tests to choose the map.
    data.put("defaultView", "map".equalsIgnoreCase(mode) ? 2 : 0);
    data.put("searchtype", searchType);
    // The search type doubles as the request code, so onActivityResult can tell which search
    // returned; a negative code would return no result.
    a.startActivityForResult(createScreenIntent(a, "CombinedResultScreen", data), searchType);
  }

  /** The details screen on the listing at index of results (cached under "listingdetails"). */
  public static void openFeaturedListing(Activity a, ListingResults results, int index) {
    // Fixed key, so each call replaces the previously cached results before ListingDetailsActivity
    // reads them.
    CacheManager.getInstance().put("listingdetails", results);
    a.startActivity(new Intent(a, ListingDetailsActivity.class)
        .putExtra("chacheParam", "listingdetails").putExtra("position", index));
  }

  public static void openDetails(Activity a, ListingResults results, Object searchContext, int index) {
    openFeaturedListing(a, results, index);
  }

  /** An OK message; dark selects the dark dialog theme. */
  public static void showMessage(String msg, Activity a, boolean dark) {
    showMessage(msg, null, a, dark);
  }

  public static void showMessage(String msg, String title, Activity a, boolean dark) {
    // dark chooses between the platform's dark and light alert themes; a null title shows none.
    new AlertDialog.Builder(a, dark ? android.R.style.Theme_DeviceDefault_Dialog_Alert
        : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
        .setTitle(title).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
  }

  public static void showConfirmDialog(String msg, String title, Activity a,
      DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
    new AlertDialog.Builder(a).setTitle(title).setMessage(msg)
        .setPositiveButton(android.R.string.ok, yes).setNegativeButton(android.R.string.cancel, no).show();
  }

  /** A message whose OK button runs ok. */
  public static void showConfirmDialog(String msg, Activity a, DialogInterface.OnClickListener ok) {
    new AlertDialog.Builder(a).setMessage(msg).setPositiveButton(android.R.string.ok, ok).show();
  }

  /** Shows HTML text with working links. */
  public static void setLinkedText(TextView view, String text, Context ctx) {
    // Converts the HTML to styled text with link spans.
    view.setText(Html.fromHtml(text));
    // Without this movement method, the link spans would not respond to taps.
    view.setMovementMethod(LinkMovementMethod.getInstance());
  }

  /** Themes the broker bar, puts the brand's name on it and makes it clickable. */
  public static void setupBrokerBar(TextView bar, Activity a, ThemeConfig theme, View.OnClickListener listener) {
    // theme must be non-null.
    bar.setBackgroundColor(theme.getHeaderColor());
    bar.setText(AppConfig.brandName);
    bar.setTextColor(theme.getHeaderTextColor());
    bar.setOnClickListener(listener);
  }

  private static String phoneOf(ThemeConfig theme) {
    ContactInfo info = theme.getContactInfo();
    // The contact info's phone wins, and the theme's own phone is used only when that is missing.
    return info != null && info.getPhone() != null ? info.getPhone() : theme.getPhone();
  }

  private static String subject(Listing listing) {
    // "Inquiry" alone when there is no listing, otherwise "Inquiry: " followed by its street.
    return listing == null ? "Inquiry" : "Inquiry: " + listing.getStreet();
  }

  /** Dials phone. origin tags where the contact started (e.g. "F" drawer, "M" home, "SR" results). */
  public static void callAgent(String phone, Listing listing, Activity a, ThemeConfig theme, String origin) {
    Analytics.trackEvent("01-Contact", "Call", origin);
    // ACTION_DIAL only fills in the dialer, so no call permission is needed.
    a.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
  }

  public static void emailAgent(Activity a, Listing listing, String params, String email, String type,
      ThemeConfig theme, String origin) {
    Analytics.trackEvent("01-Contact", "Email", origin);
    // A mailto SENDTO intent resolves only to email apps; the subject comes from subject().
    a.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email))
        .putExtra(Intent.EXTRA_SUBJECT, subject(listing)));
  }

  public static void textAgent(Activity a, Listing listing, ThemeConfig theme, String origin) {
    Analytics.trackEvent("01-Contact", "Text", origin);
    // sms_body pre-fills the message text with the same subject line.
    a.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneOf(theme)))
        .putExtra("sms_body", subject(listing)));
  }

  /** A list of the ways to reach the theme's contact: call, email, and text when AGENT_CONTACT_SMS. */
  public static void openContactForm(final Activity a, final ThemeConfig theme, final Listing listing,
      final String params, final String origin) {
    // Computed once and captured by the click handler below.
    final String phone = phoneOf(theme);
    final List<String> options = new ArrayList<>();
    // The order of the added labels must match the dialog items, because which is used as an index
    // into this list.
    if (phone != null) {
      options.add("Call");
    }
    if (theme.getEmail() != null) {
      options.add("Email");
    }
    // settings is read only when a phone exists, and must be set by then.
    if (phone != null && "true".equalsIgnoreCase(settings.getValue("AGENT_CONTACT_SMS"))) {
      options.add("Text");
    }
    // With no phone and no email, the dialog's list is empty.
    new AlertDialog.Builder(a).setTitle("Contact").setItems(options.toArray(new String[0]), (d, which) -> {
      String option = options.get(which);
      if (option.equals("Call")) {
        callAgent(phone, listing, a, theme, origin);
      } else if (option.equals("Email")) {
        // The "0" type and the params are passed through to emailAgent unchanged.
        emailAgent(a, listing, params, theme.getEmail(), "0", theme, origin);
      } else {
        textAgent(a, listing, theme, origin);
      }
    }).show();
  }

  private static Intent navigationIntent(double lat, double lon) {
    // Latitude 45.5 and longitude -73.6 give "google.navigation:q=45.5,-73.6".
    return new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + lat + "," + lon));
  }

  /** Whether an installed app can navigate. */
  public static boolean canNavigate(Activity a) {
    // Resolution depends only on the action and scheme, so placeholder coordinates are enough.
    return navigationIntent(0, 0).resolveActivity(a.getPackageManager()) != null;
  }

  /** Turn-by-turn navigation to the listing. */
  public static void startNavigation(Activity a, Listing listing) {
    a.startActivity(navigationIntent(listing.getLatitude(), listing.getLongitude()));
  }

  public static boolean hasLocationPermission(Context ctx) {
    return PermissionUtils.hasPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION);
  }

  public static void requestLocationPermission(Activity a) {
    // Request code 1; the notification request uses 2, so the activity's permission result can
    // tell them apart.
    ActivityCompat.requestPermissions(a, new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
  }

  /** Whether showDrawerHint has run. */
  public static boolean isDrawerHintShown(Context ctx) {
    return prefs(ctx).getBoolean("drawerHintShown", false);
  }

  /** A short message about the menu; it sets the preference that isDrawerHintShown reads. */
  public static void showDrawerHint(Activity a) {
    // Marked before the message is shown, so the hint counts as shown even if the dialog is
    // dismissed.
    prefs(a).edit().putBoolean("drawerHintShown", true).apply();
    showMessage(a.getString(AppResources.StringRes.drawer_hint), a, false);
  }

  /** Whether the platform's GPS provider is enabled. */
  public static boolean isGpsEnabled(Context ctx) {
    return ((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
  }

  /** Says GPS is off; OK opens the location source settings. */
  public static void showGpsPrompt(Activity a) {
    // No title, and no handler on Cancel.
    showConfirmDialog(a.getString(AppResources.StringRes.gps_off), null, a,
        (d, w) -> a.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)), null);
  }

  public static Locale getSystemLocale() {
    // System resources, so this is unaffected by setLocale.
    return Resources.getSystem().getConfiguration().locale;
  }

  /** Uses the language (e.g. "fr" or "fr-CA") for the app's resources and formats. */
  public static void setLocale(String lang, Context ctx) {
    // An underscore form such as "fr_CA" is turned into "fr-CA", which forLanguageTag parses.
    locale = Locale.forLanguageTag(lang.replace('_', '-'));
    // Sets every default category, so number formats such as formatPrice's separators follow the
    // new language.
    Locale.setDefault(locale);
    Resources res = ctx.getResources();
    Configuration config = res.getConfiguration();
    config.setLocale(locale);
    // Later resource lookups through this context use the new language.
    res.updateConfiguration(config, res.getDisplayMetrics());
  }

  public static String getAcceptLanguage() {
    // A tag such as "fr-CA".
    return locale.toLanguageTag();
  }

  /** Puts the font asset behind the named Typeface static, e.g. "MONOSPACE", for the whole process. */
  public static void setDefaultFont(Context ctx, String typefaceField, String asset) {
    try {
      // Reflection on a static field of Typeface, such as MONOSPACE.
      Field field = Typeface.class.getDeclaredField(typefaceField);
      field.setAccessible(true);
      // The field is static, so the receiver is null; every later use of that typeface in the
      // process gets the asset font.
      field.set(null, Typeface.createFromAsset(ctx.getAssets(), asset));
    } catch (Exception e) {
      // Any failure only logs a warning, and the platform font stays.
      AppLog.logWarning("Default font not set: " + e);
    }
  }

  /** Notifications are on when the setting NOTIFICATIONS_ENABLED is true. */
  public static boolean isNotificationSupported() {
    // False while settings is null, such as before the config reply arrives.
    return settings != null && "true".equalsIgnoreCase(settings.getValue("NOTIFICATIONS_ENABLED"));
  }

  /** Creates the channel the app's notifications use. */
  public static void initNotifications(Context ctx) {
    // Notification channels exist from API 26 on; earlier versions need none.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The id "alerts" is the channel the app's notifications must name.
      ctx.getSystemService(NotificationManager.class).createNotificationChannel(
          new NotificationChannel("alerts", "Alerts", NotificationManager.IMPORTANCE_DEFAULT));
    }
  }

  /** Asks for the notification permission where the system needs it (Android 13 on). */
  public static void registerNotifications(Activity a) {
    // POST_NOTIFICATIONS is a runtime permission from API 33 on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PermissionUtils.hasPermission(a, Manifest.permission.POST_NOTIFICATIONS)) {
      // Request code 2, distinct from the location request's 1.
      ActivityCompat.requestPermissions(a, new String[] {Manifest.permission.POST_NOTIFICATIONS}, 2);
    }
  }
}
