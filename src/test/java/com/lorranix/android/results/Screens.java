/*
 * Opens the app's results screens the way the app itself does, for tests running under
 * Robolectric. near() puts the process in a guest session with location permission and a device
 * position. It then clears saved search criteria and runs ApiClient.search into a new
 * ListingResults. open() caches those results and launches the combined result screen through the
 * app's own intent builder, and show() builds whatever activity an intent names. The other helpers
 * read back what a screen did (the next started intent, the showing dialog or message, the texts
 * of views) and click views by their text.
 */
package com.lorranix.android.results;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lorranix.android.BaseActivity2;
import com.lorranix.android.StandIn;
import com.lorranix.android.data.ApiClient;
import com.lorranix.android.data.AppConfig;
import com.lorranix.android.model.ListingResults;
import com.lorranix.android.util.AppUtils;
import com.lorranix.android.util.CacheManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: the results screens opened as the app opens them, on a search near downtown Austin. */
public final class Screens {
    /** Starts the stand-in as the launcher would leave the app (settings loaded, a guest, a GPS fix, a touch screen) and searches near Austin. */
    public static ListingResults austin() throws Exception {
        return near(30.27, -97.74);
    }

    /** The same, with the device at that place. */
    public static ListingResults near(double lat, double lon) throws Exception {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        StandIn.server();
        AppUtils.settings = ApiClient.getInstance().getConfigResponse().getSettings();
        // A null session id with account type GUEST puts every test that starts from near() in a
        // guest session, whatever an earlier test logged in as.
        AppConfig.sessionId = null;
        AppConfig.accountType = "GUEST";
        // Grants the permissions on the Robolectric application itself, so permission checks made
        // by the screens pass without any request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        StandIn.giveLocation(lat, lon);
        // Removes these keys from the shared ApiClient instance, so filters set by an earlier
        // search do not carry into this one.
        for (String k : new String[] {"address", "city", "state", "zip", "country", "minPrice", "maxPrice", "beds", "baths", "searchName"}) ApiClient.getInstance().removeCriteria(k);
        ListingResults r = new ListingResults();
        // r is handed in to be filled and then returned to the caller. The location helper is
        // built on the application because no activity exists yet.
        ApiClient.getInstance().search(16, 0, r, new BaseActivity2.LocationHelper(RuntimeEnvironment.getApplication()));
        return r;
    }

    /** "CombinedResultScreen" on the cached results: the list (view 0) or the map (view 2), at that position. */
    public static <T extends Activity> T open(ListingResults r, int view, int position) {
        // Only the cache key travels in the intent, so the results reach the screen through
        // CacheManager under "searchresults", the same value given as chacheParam below. A later
        // open() overwrites the entry.
        CacheManager.getInstance().put("searchresults", r);
        Map<String, Object> data = new HashMap<>();
        data.put("defaultView", view);
        data.put("searchtype", r.getSearchType());
        data.put("position", position);
        data.put("chacheParam", "searchresults");
        // show() reads the activity class from the intent's component, so this intent must name
        // one.
        return show(AppUtils.createScreenIntent(RuntimeEnvironment.getApplication(), "CombinedResultScreen", data));
    }

    /** Creates and shows the activity of the intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T show(Intent i) {
        try {
            // setup() takes the activity through create, start and resume. Because the cast is
            // unchecked, a wrong T only shows up as a ClassCastException where the caller assigns
            // the result.
            return Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().visible().get();
        } catch (ClassNotFoundException e) {
            // Turning the checked exception into an assertion keeps callers from having to declare
            // it and fails the test directly.
            throw new AssertionError(e);
        }
    }

    /** The next intent the activity started, waiting for it. */
    public static Intent started(Activity a) throws Exception {
        Intent[] i = new Intent[1];
        // The lambda stores each intent it reads in the one-slot array, so when the wait returns
        // the array holds the intent that made the condition true.
        StandIn.await(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
        return i[0];
    }

    /** The next screen the activity started, which must be of that class. */
    public static Intent started(Activity a, Class<?> screen) throws Exception {
        Intent i = started(a);
        // Compares fully qualified names, so an intent for a subclass of the expected screen
        // fails.
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    /** The results the screen shows. */
    public static ListingResults results(BaseResultsActivity a) {
        // Reads the screen's field directly, and ResultsMapTest compares it by identity: a new
        // search shows up as a different object.
        return a.searchResults;
    }

    /** The index of the row with that listing id. */
    public static int indexOf(ListingResults r, String id) {
        // Scans rows 0 to getCount()-1 and returns the first match. An id not on the loaded page
        // fails the test instead of returning -1.
        for (int i = 0; i < r.getCount(); i++) if (id.equals(r.getListing(i).getListingId())) return i;
        throw new AssertionError("no row " + id);
    }

    /** Waits for a dialog other than a progress dialog. */
    public static AlertDialog dialog() throws Exception {
        AlertDialog[] d = new AlertDialog[1];
        // The latest alert dialog may be a progress dialog shown while loading, and ProgressDialog
        // extends AlertDialog, so the wait also requires a showing dialog that is not a
        // ProgressDialog.
        StandIn.await(() -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && d[0].isShowing() && !(d[0] instanceof ProgressDialog));
        return d[0];
    }

    /** Waits for a message, closes it and returns its text. */
    public static String message() throws Exception {
        AlertDialog d = dialog();
        // Dismissed first, so the next dialog() call does not see this one still showing and
        // return it again.
        d.dismiss();
        // String.valueOf gives "null" for a dialog without a message instead of throwing.
        return String.valueOf(shadowOf(d).getMessage());
    }

    /** The text of the view with that id under root. */
    public static String text(View root, int id) {
        // Throws NullPointerException when no view under root has the id, and ClassCastException
        // when the view found is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Whether a view under root shows text containing that. */
    public static boolean hasText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches text views whose text contains the string, ignoring case.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** Clicks the first view showing that text. */
    public static void click(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // found.get(0) throws when nothing shows the text. The assertion fails when the view has
        // no click listener, because performClick then returns false.
        assertTrue(found.get(0).performClick());
    }
}
