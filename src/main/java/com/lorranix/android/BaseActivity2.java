/*
 * Shared base of the home screens. It builds the search criteria from the address field or the
 * chosen filters, runs the search on a worker thread and opens the results list. onCreate must run
 * first, because it creates the API client, image loader and location helper that the other
 * methods use, and then hands over to the subclass's initScreen. onResume and onPause start and
 * stop location updates, whose fixes the subclass stores in location, and searches read that field
 * through searchListener. Voice search fills the address field and then reuses onSearch.
 */
package com.lorranix.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.lorranix.android.data.ApiClient;
import com.lorranix.android.data.ThemeConfig;
import com.lorranix.android.model.ListingResults;
import com.lorranix.android.res.R;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.results.BaseResultsActivity;
import com.lorranix.android.search.SearchTask;
import com.lorranix.android.util.AppUtils;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.RefineSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the home screens. onCreate sets up the API client, Glide and the location helper, then
 * calls initScreen; while the screen is resumed, location fixes reach onLocationChanged on the UI
 * thread.
 */
public abstract class BaseActivity2 extends BaseActivity implements LocationListener {
  /**
   * Request code of the speech recognizer; onActivityResult acts only on results that carry it.
   */
  private static final int VOICE_REQUEST = 3;

  protected ThemeConfig themeConfig;
  protected ApiClient remoteService;
  protected RequestManager requestManager;
  /** The latest fix; background searches read it. */
  protected volatile Location location;
  protected LocationHelper locationHelper;
  /** Gives the searches the current location. */
  protected ApiClient.SearchListener searchListener = () -> location;
  /** Country list name to country code, province list name to province code, "city" to the city. */
  protected Map<String, String> selectedFilters = new HashMap<String, String>();
  protected String countryCode;
  /** Name of the province list, the key of the chosen province in selectedFilters. */
  protected String provinceName;
  protected RefineSettings refineSettings;
  protected Resources res;
  protected String logTag = getClass().getName();
  protected View.OnTouchListener headerTouchListener;

  /** Loads themeConfig and builds the screen; called once from onCreate. */
  protected abstract void initScreen();

  /** Themes the header and wires its clicks; the subclass calls it while building the screen. */
  protected abstract void setupHeader();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // When a restart is needed the method returns here, before any field is set and before
    // initScreen runs.
    if (AppUtils.needsRestart(this)) {
      return;
    }
    remoteService = ApiClient.getInstance();
    requestManager = Glide.with(this);
    locationHelper = new LocationHelper(this);
    initScreen();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Updates run only between resume and pause, so a paused screen gets no fixes.
    locationHelper.start(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    locationHelper.stop(this);
  }

  /** Opens the screen the menu item names. */
  public void openMenuItem(MenuItem item, String actionName) {
    AppLog.log("Menu item: " + actionName);
    AppUtils.openScreen(this, item.getScreen(), null, false);
  }

  public void openMenuItem(MenuItem item) {
    openMenuItem(item, item.getName());
  }

  /**
   * Searches the typed address, or the country, province and city of selectedFilters when the
   * address field is hidden, and opens the results list. v may be null.
   */
  public void onSearch(View v) {
    TextView field = (TextView) findViewById(AppResources.Id.addressField);
    // A hidden field means the filters choose the place: its text is then ignored and the address
    // criterion is sent empty.
    final boolean typed = field.getVisibility() == View.VISIBLE;
    // Typed text is trimmed, so "  12 Main St " becomes "12 Main St".
    final String address = typed ? field.getText().toString().trim() : "";
    // Type 0: a search by the criteria alone.
    openSearch(0, () -> {
      remoteService.setCriteria("address", address);
      // Place criteria of an earlier search are removed first, so only this search's filters
      // remain.
      for (String key : new String[] {"country", "state", "city"}) {
        remoteService.removeCriteria(key);
      }
      // Each filter entry becomes a criterion under its own key and value.
      if (!typed) selectedFilters.forEach(remoteService::setCriteria);
    });
  }

  /** ClearAddr: empties the address field, whose listeners then bring the locator back. */
  public void onClearAddress(View v) {
    ((TextView) findViewById(AppResources.Id.addressField)).setText("");
  }

  /** GPSLocator: searches the listings near the device's location and opens the results list. */
  public void onLocate(View v) {
    // Type 16 needs no criteria setup: the client drops the place criteria itself and takes the
    // location from searchListener.
    openSearch(16, () -> { });
  }

  /** voiceReco: starts speech recognition; onActivityResult searches what was said. */
  public void onVoiceSearch(View v) {
    startActivityForResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM), VOICE_REQUEST);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    List<String> said = data != null ? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
    // Only a successful reply to the voice request with at least one phrase starts a search; null
    // data or an empty list is ignored.
    if (requestCode == VOICE_REQUEST && resultCode == RESULT_OK && said != null && !said.isEmpty()) {
      ((TextView) findViewById(AppResources.Id.addressField)).setText(said.get(0));
      // The first phrase is the recognizer's top match; onSearch uses it only while the address
      // field is visible.
      onSearch(null);
    }
  }

  /** Runs the search of that type after setCriteria, on a worker thread, and opens the results list. */
  private void openSearch(final int type, final Runnable setCriteria) {
    new SearchTask(this, 1, getString(R.string.searching_str)) {
      // A fresh result set for each search, filled from row 0 and handed to the results screen
      // once the worker is done.
      final ListingResults results = new ListingResults();

      @Override
      protected void runInBackground() {
        // The criteria are set on the worker thread just before the search reads them, so the two
        // steps always run in this order.
        setCriteria.run();
        remoteService.search(type, 0, results, searchListener);
      }

      @Override
      protected void onFinished() {
        // Runs after runInBackground, so results already holds whatever the search loaded.
        BaseResultsActivity.openResults(BaseActivity2.this, results);
      }
    }.start();
  }

  /** The device location from the platform LocationManager; none without the location permission. */
  public static class LocationHelper implements ApiClient.SearchListener {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private final Context context;
    private final LocationManager manager;

    public LocationHelper(Context context) {
      this.context = context;
      manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known fix of the GPS and network providers, or null; any thread. */
    public Location getLastLocation() {
      // Keeps the fix with the latest getTime: a GPS fix at time 1000 and a network fix at 2000
      // give the network one. A provider with no fix is skipped.
      Location best = null;
      // Without the permission no provider is asked and the result is null.
      if (AppUtils.hasLocationPermission(context)) {
        for (String provider : PROVIDERS) {
          Location l = manager.getLastKnownLocation(provider);
          if (l != null && (best == null || l.getTime() > best.getTime())) {
            best = l;
          }
        }
      }
      return best;
    }

    @Override
    public Location getSearchLocation() {
      return getLastLocation();
    }

    /** Sends the fixes of the enabled providers to the listener on the UI thread. */
    void start(LocationListener listener) {
      if (AppUtils.hasLocationPermission(context)) {
        for (String provider : PROVIDERS) {
          // Only providers enabled at this call are registered; one enabled later sends nothing
          // until the next start.
          if (manager.isProviderEnabled(provider)) {
            // Zero time and zero distance ask for every fix, and the main looper delivers them on
            // the UI thread.
            manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
          }
        }
      }
    }

    void stop(LocationListener listener) {
      // Removes the listener from all providers, without checking the permission.
      manager.removeUpdates(listener);
    }
  }
}
