/*
 * Checks how AppUtils turns screen names into activities, and how the result, detail and save
 * screens start from intent extras and from objects in CacheManager. Setup restores the config
 * settings and runs one search near fixed coordinates into austin. Tests put that search's
 * listings into CacheManager under short keys, which the chacheParam extra then names. home()
 * builds HomeScreen8 and waits for its searchTask. Errors, location fixes and broadcasts are
 * checked through the dialogs or fields they leave on the screen.
 */
package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorranix.android.data.ApiClient;
import com.lorranix.android.data.AppConfig;
import com.lorranix.android.fav.SavePropertyActivity;
import com.lorranix.android.fav.SaveSearchActivity;
import com.lorranix.android.model.ListingResults;
import com.lorranix.android.res.R;
import com.lorranix.android.results.ListingDetailsActivity;
import com.lorranix.android.results.activities.SearchResultListV2;
import com.lorranix.android.results.activities.SearchResultUnitListV2;
import com.lorranix.android.results.enhancedui.EnhancedResultListActivity;
import com.lorranix.android.results.map.SearchResultsMapNew;
import com.lorranix.android.search.AdvancedSearch;
import com.lorranix.android.util.AppUtils;
import com.lorranix.android.util.CacheManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Screens opened by name, the bases' start-up, location fixes and in-app notifications. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private ListingResults austin;

    @Before
    public void start() throws Exception {
        StandIn.server();
        AppUtils.settings = ApiClient.getInstance().getConfigResponse().getSettings();
        austin = new ListingResults();
        Location near = new Location("test");
        near.setLatitude(30.27);
        near.setLongitude(-97.74);
        // Tests later read listings 0, 1, 3 and 6, so this search must return at least seven.
        ApiClient.getInstance().search(16, 0, austin, () -> near);
    }

    private HomeScreen8 home() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeScreen8 home = Robolectric.buildActivity(HomeScreen8.class).setup().get();
        // The screen runs its search in the background, and waiting here keeps later steps from
        // overlapping with it.
        StandIn.await(() -> !home.searchTask.isRunning());
        return home;
    }

    private static Intent next(Activity a, Class<?> screen) {
        // getNextStartedActivity consumes the intent, so each open call is matched in order
        // against exactly one started screen.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    private static Map<String, Object> data(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void screenNamesOpenTheirActivitiesWithTheirExtras() {
        HomeScreen8 a = home();
        CacheManager.getInstance().put("r", austin);
        CacheManager.getInstance().put("g", austin.getListing(0));
        CacheManager.getInstance().put("p", austin.getListing(6));
        // CombinedResultScreen chooses by defaultView, with 0 for the list and 2 for the map.
        // AdvancedUIPropertyList chooses by the cached object: listing 0 under "g" opens the unit
        // list, and listing 6 under "p" opens the enhanced list.
        AppUtils.openScreen(a, "CombinedResultScreen", data("defaultView", 0, "chacheParam", "r"), false);
        assertEquals("r", next(a, SearchResultListV2.class).getStringExtra("chacheParam"));
        AppUtils.openScreen(a, "CombinedResultScreen", data("defaultView", 2), false);
        next(a, SearchResultsMapNew.class);
        AppUtils.openScreen(a, "AdvancedUIPropertyList", data("chacheParam", "g"), false);
        next(a, SearchResultUnitListV2.class);
        AppUtils.openScreen(a, "AdvancedUIPropertyList", data("chacheParam", "p"), false);
        next(a, EnhancedResultListActivity.class);
        AppUtils.openScreen(a, "AdvancedSearch", null, null, Arrays.asList("0"), false);
        assertEquals(Arrays.asList("0"), next(a, AdvancedSearch.class).getStringArrayListExtra("params"));
        AppUtils.openScreen(a, "EditSaveSearch", null, false);
        next(a, SaveSearchActivity.class);
        AppUtils.openScreen(a, "EditSaveProperty", data("listingIndex", 1), false);
        assertEquals(1, next(a, SavePropertyActivity.class).getIntExtra("listingIndex", -1));
        AppUtils.openScreen(a, "HomeScreen9", null, false);
        next(a, HomeScreen9.class);
        // With "map", the map opens and carries 7 as searchtype. With null, the list opens
        // instead.
        AppUtils.openScreenForResult(a, 7, "map");
        assertEquals(7, next(a, SearchResultsMapNew.class).getIntExtra("searchtype", 0));
        AppUtils.openScreenForResult(a, 7, null);
        next(a, SearchResultListV2.class);
        AppUtils.openDetails(a, austin, null, 3);
        assertEquals(3, next(a, ListingDetailsActivity.class).getIntExtra("position", 0));
        ((ViewGroup) a.findViewById(R.id.menuItems)).getChildAt(1).performClick();
        // The click on child 1 of the menu items above starts the login screen.
        next(a, LoginActivity.class);
    }

    private static <T extends Activity> T open(Class<T> screen, String name, Object... kv) {
        // Resolves the name through createScreenIntent, checks which class it chose, then builds
        // that class from the same intent.
        Intent i = AppUtils.createScreenIntent(RuntimeEnvironment.getApplication(), name, data(kv));
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(screen, i).setup().get();
    }

    private static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void basesReadExtrasAndCachedObjectBeforeTheScreenBuildsItsViews() {
        CacheManager.getInstance().put("r", austin);
        SearchResultListV2 list = open(SearchResultListV2.class, "CombinedResultScreen", "defaultView", 0, "chacheParam", "r");
        // The list holds one row more than there are results.
        assertEquals(austin.getCount() + 1, ((ListView) list.findViewById(R.id.searchList)).getCount());
        assertEquals(austin.getSummary(), ((TextView) list.findViewById(R.id.searchSummary)).getText().toString());

        CacheManager.getInstance().put("p", austin.getListing(6));
        EnhancedResultListActivity place = open(EnhancedResultListActivity.class, "AdvancedUIPropertyList", "chacheParam", "p");
        StandIn.await(() -> place.findViewById(R.id.ResultList) != null);
        // The first page of the place's homes, the courtesy row and the "More Results" row.
        assertEquals(12, ((ListView) place.findViewById(R.id.ResultList)).getCount());

        SavePropertyActivity save = open(SavePropertyActivity.class, "EditSaveProperty", "chacheParam", "r", "listingIndex", 1);
        // The default save name is the listing's display name with its line breaks turned into
        // spaces.
        assertEquals(austin.getListing(1).getDisplayName().replace('\n', ' '),
                ((TextView) save.findViewById(R.id.saveName)).getText().toString());
    }

    @Test
    public void basesShowWhyTheyHaveNothingToShowWhenTheServerIsDown() {
        // The base URL points where no server answers, so the screens' requests fail.
        AppConfig.baseUrl = "http://127.0.0.1:1/";
        CacheManager.getInstance().put("p", austin.getListing(6));
        EnhancedResultListActivity place = open(EnhancedResultListActivity.class, "AdvancedUIPropertyList", "chacheParam", "p");
        StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(place.getString(R.string.proplist_error), alert());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Dismissing the error closes the place screen.
        StandIn.await(place::isFinishing);

        SearchResultListV2 list = open(SearchResultListV2.class, "CombinedResultScreen", "searchtype", 7);
        StandIn.await(() -> list.findViewById(R.id.searchList) != null);
        assertTrue(alert().length() > 0);
        // The list screen shows AppConfig.getErrorMessage(), and the assertion above checks that
        // this message is not empty.
        assertEquals(AppConfig.getErrorMessage(), alert());
    }

    @Test
    public void aLocationFixReachesTheHomeScreenOnTheUiThread() {
        HomeScreen8 home = home();
        assertNull(home.listings);
        StandIn.giveLocation(25.76, -80.19);
        // The fix is not applied during giveLocation, so the location is still null right after
        // it. Once applied, it sets location and starts a new search, which returns listings in
        // Miami.
        assertNull(home.location);
        StandIn.await(() -> home.listings != null && !home.searchTask.isRunning());
        assertEquals(25.76, home.location.getLatitude(), 0);
        assertEquals("MIAMI", home.listings.getListing(0).getCity());
    }

    @Test
    public void aNotificationBroadcastShowsItsMessage() {
        HomeScreen8 home = home();
        // setPackage limits the broadcast to this app. The screen shows the message extra in a
        // dialog.
        home.sendOrderedBroadcast(new Intent(AppUtils.NOTIFICATION_ACTION).setPackage(home.getPackageName())
                .putExtra("message", "Price drop on 1500 Bay Rd"), null);
        StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Price drop on 1500 Bay Rd", alert());
    }
}
