/*
 * Drives the launcher and the five home screen variants under Robolectric against the
 * ListingServer from StandIn, checking what each screen shows and which screen or outside app each
 * control opens. Every screen is built through start, which records its controller so tearDown can
 * end it and then clear the search criteria and base URL that tests change, keeping one test's
 * state out of the next. Tests wait with StandIn.await instead of fixed sleeps and read started
 * intents through next, and the gallery helpers hide whether a screen uses a ViewPager or an
 * AdapterView.
 */
package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.lorranix.android.data.ApiClient;
import com.lorranix.android.data.AppConfig;
import com.lorranix.android.model.Listing;
import com.lorranix.android.model.ListingResults;
import com.lorranix.android.res.R;
import com.lorranix.android.resources.AppResources.Id;
import com.lorranix.android.resources.AppResources.StringRes;
import com.lorranix.android.results.ListingDetailsActivity;
import com.lorranix.android.results.activities.SearchResultListV2;
import com.lorranix.android.results.activities.SearchResultUnitListV2;
import com.lorranix.android.results.map.SearchResultsMapNew;
import com.lorranix.android.search.AdvancedSearch;
import com.lorranix.android.util.AppUtils;
import com.lorranix.android.util.CacheManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import stubserver.ListingServer;

/** The jobs of the start and of the home screens, joined as the app joins them, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {
    /**
     * The home screen names passed to AppUtils.createScreenIntent; tests loop over them to check
     * one behaviour on each layout.
     */
    static final String[] HOMES = {"HomeScreen5", "HomeScreen7", "HomeScreen8", "HomeScreen9", "HomeScreen10"};
    /**
     * Controllers of every activity built by start, in build order, so tearDown can end each one.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    private ListingServer server;

    @Before
    public void setUp() throws Exception {
        // A server per test; its base URL is what tearDown restores after tests that point the app
        // elsewhere.
        server = StandIn.server();
        // Fine location lets the galleries search near the fix; tests that need the no-location
        // path deny it again themselves.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        // Given before any screen starts, so the first location lookup already has a fix.
        StandIn.giveLocation(30.27, -97.74);
    }

    @After
    public void tearDown() {
        // Lifecycle order pause, stop, destroy, so screen timers and listeners of this test do not
        // keep running into the next.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
        // ApiClient is a single instance that outlives each test, so criteria set by the pickers,
        // typed searches or the minPrice test would otherwise narrow later searches.
        for (String k : new String[] {"address", "country", "state", "city", "minPrice"}) ApiClient.getInstance().removeCriteria(k);
        // Restored even when a test that points the app at a failing path ends early on an
        // assertion.
        AppConfig.baseUrl = server.getBaseUrl();
    }

    /** Starts the launcher, then the home screen of that name as the launcher opens it. */
    private Activity home(String name) throws Exception {
        // A plain launch intent, not the MAIN/LAUNCHER one the launcher test uses.
        Activity launcher = start(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
        // Waits until the launcher has started its screen, which shows config has loaded; that
        // intent is consumed and dropped.
        next(launcher);
        // Builds the named screen rather than the one the launcher chose, so any of the five can
        // be tested.
        return start(AppUtils.createScreenIntent(launcher, name, null));
    }

    /** A home screen whose gallery has shown the listings near the location. */
    private Activity loaded(String name) throws Exception {
        Activity a = home(name);
        // A count above 0 means the gallery's adapter has been filled with the nearby listings.
        StandIn.await(() -> count(a) > 0);
        return a;
    }

    /** Sets the screen up with the clock running, as a gallery that scrolls meanwhile needs to end its scroll. */
    private Activity start(Intent i) throws Exception {
        // The class is taken from the intent's component, so any intent returned by next can be
        // built here.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
        // setup never returns null, so the condition is true on its first check; wrapping the call
        // only makes setup run inside await.
        StandIn.await(() -> c.setup() != null);
        // Recorded only after setup returns, so a screen whose setup throws is not torn down.
        started.add(c);
        return c.get();
    }

    /** The next screen or app the activity starts, once it has started one. */
    private static Intent next(Activity a) throws Exception {
        // A one-element array, because the lambda cannot assign to a local variable.
        Intent[] i = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call to next consumes one
        // started intent and two calls in a row return two different ones.
        StandIn.await(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
        return i[0];
    }

    private static void assertOpens(Class<?> screen, Activity a) throws Exception {
        // An intent holds only the component's class name, so names are compared, not classes.
        assertEquals(screen.getName(), next(a).getComponent().getClassName());
    }

    private static View gallery(Activity a) {
        return a.findViewById(Id.propGallery);
    }

    private static int count(Activity a) {
        View g = gallery(a);
        // Before data arrives the adapter is null, which counts as 0 so waits on count simply keep
        // waiting.
        Object adapter = g instanceof ViewPager ? ((ViewPager) g).getAdapter() : ((AdapterView<?>) g).getAdapter();
        return adapter == null ? 0 : g instanceof ViewPager ? ((ViewPager) g).getAdapter().getCount() : ((AdapterView<?>) g).getCount();
    }

    private static int position(Activity a) {
        View g = gallery(a);
        // AdapterView reports -1 when nothing is selected, so a wait on position above 0 needs the
        // gallery to have moved past its first item.
        return g instanceof ViewPager ? ((ViewPager) g).getCurrentItem() : ((AdapterView<?>) g).getSelectedItemPosition();
    }

    /** The screen's auto-advance timer, null when stopped. */
    private static Timer timer(Activity a) throws Exception {
        // Only fields declared on the screen's own class are searched, and the first Timer field
        // found is used; null means the screen has cleared it.
        for (Field f : a.getClass().getDeclaredFields()) {
            if (f.getType() == Timer.class) {
                f.setAccessible(true);
                return (Timer) f.get(a);
            }
        }
        // Fails the test when the screen class declares no Timer field at all.
        throw new AssertionError("no timer");
    }

    /** Taps the gallery item at that position (a Gallery's second one through its Details button). */
    private static void tapItem(Activity a, int pos) {
        View g = gallery(a);
        if (g instanceof ViewPager) {
            ((ViewPager) g).setCurrentItem(pos, false);
            View page = ((ViewPager) g).getChildAt(0);
            // The page itself is tapped when it has a click listener, otherwise its first child.
            tap(page.hasOnClickListeners() ? page : ((ViewGroup) page).getChildAt(0));
        } else {
            AdapterView<?> list = (AdapterView<?>) g;
            list.setSelection(pos);
            // The first view whose text contains Details is tapped; other positions go through the
            // item click of the selected view, with the position reused as the id.
            if (pos == 1) tap(texts(a, "Details").get(0));
            else list.performItemClick(list.getSelectedView(), pos, pos);
        }
    }

    /** Clicks a view the user can see. */
    private static void tap(View v) {
        // isShown is true only when the view and every ancestor are visible and attached, so this
        // catches a tap on a hidden control that performClick alone would still run.
        assertTrue(v + " is not shown", v.isShown());
        v.performClick();
    }

    private static ListingResults cachedResults() {
        // The cache entry the tests read after a search to see which listings came back.
        return (ListingResults) CacheManager.getInstance().get("searchresults");
    }

    private static List<String> streets(ListingResults r) {
        List<String> s = new ArrayList<>();
        for (Listing l : r.getListings()) s.add(l.getStreet());
        return s;
    }

    private static ArrayList<View> texts(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any text view whose text contains the given text, ignoring
        // case, so callers check sizes rather than exact labels.
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    private static AlertDialog dialog() {
        // The last dialog created, which may already be dismissed, hence the isShowing checks at
        // call sites.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void pick(AlertDialog d, int pos) {
        ListView list = d.getListView();
        // A fresh row view is built for the click, since the dialog's list need not be laid out;
        // the position doubles as the id.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
    }

    private static View menuButton(Activity a) {
        View v = a.findViewById(Id.menu_open);
        // Screens without a menu_open view use the header's first child as their menu button.
        return v != null ? v : ((ViewGroup) a.findViewById(Id.homeHeader)).getChildAt(0);
    }

    private static DrawerLayout drawer(Activity a) {
        return (DrawerLayout) a.findViewById(Id.drawer_layout);
    }

    /** Waits for the drawer to settle open or closed, drawing frames as the display would (a drawer slides as it is drawn). */
    private static void awaitDrawer(Activity a, boolean open) throws Exception {
        View window = a.getWindow().getDecorView();
        // A canvas the size of the window; drawing into it on each check advances the drawer's
        // slide, which otherwise never finishes.
        Canvas frame = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        StandIn.await(() -> {
            window.draw(frame);
            return drawer(a).isDrawerOpen(GravityCompat.START) == open;
        });
    }

    @Test
    public void launcherLoadsConfigAndOpensTheHomeScreenTheSettingNames() throws Exception {
        // Reset to 0 so the last assertion shows the launcher set the width itself.
        AppUtils.screenWidth = 0;
        // Launched as the system launches it, with the MAIN action and LAUNCHER category.
        Activity launcher = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class));
        assertOpens(HomeScreen8.class, launcher);
        // The launcher finishes once it opens the home screen, so Back does not return to it.
        assertTrue(launcher.isFinishing());
        assertEquals("HomeScreen8", AppUtils.settings.getValue("HOME_SCREEN"));
        assertEquals(launcher.getResources().getDisplayMetrics().widthPixels, AppUtils.screenWidth);
    }

    @Test
    public void galleryShowsListingsNearTheLocationAdvancesAndStopsOnTouch() throws Exception {
        // All five screens are loaded before any is checked, so their galleries and timers run
        // side by side.
        List<Activity> homes = new ArrayList<>();
        for (String h : HOMES) homes.add(loaded(h));
        for (Activity a : homes) {
            // The nearby search returns 10 listings for the default fix on every layout.
            assertEquals(a.getClass().getSimpleName(), 10, count(a));
            // Waiting for the gallery to move past item 0 shows the auto-advance timer is running.
            StandIn.await(() -> position(a) > 0);
            assertNotNull(timer(a));
            long t = SystemClock.uptimeMillis();
            // A swipe: a pager at rest leaves a tap to the page, and sees the touch once it drags.
            for (int x = 0; x < 3; x++) gallery(a).dispatchTouchEvent(MotionEvent.obtain(t, t, x == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 300 - 100 * x, 10, 0));
            // After a 200 px drag, from x 300 through 200 to 100, the screen must have stopped and
            // cleared its timer.
            assertNull(a.getClass().getSimpleName(), timer(a));
        }
    }

    @Test
    public void galleryShowsThePlaceholderWithoutLocationOrResults() throws Exception {
        // With fine location denied the screens cannot search near the user.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Round 0 has no location; round 1 has a location but criteria that match nothing, and
        // both must end the same way.
        for (int round = 0; round < 2; round++) {
            for (String h : HOMES) {
                Activity a = home(h);
                // INVISIBLE, not GONE, is what the screens use for an empty gallery.
                StandIn.await(() -> gallery(a).getVisibility() == View.INVISIBLE);
                assertEquals(h, 0, count(a));
                assertEquals(View.GONE, a.findViewById(Id.progressBar).getVisibility());
                // Only HomeScreen5 is checked for a separate placeholder view.
                if (h.equals("HomeScreen5")) assertEquals(View.VISIBLE, a.findViewById(Id.placeHolder).getVisibility());
            }
            // Then a location, where the current criteria match nothing.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            // A minimum price no listing reaches; tearDown removes it afterwards.
            ApiClient.getInstance().setCriteria("minPrice", "99000000");
        }
    }

    @Test
    public void galleryOpensAFeaturedListingsDetailsOrALocationsList() throws Exception {
        // The intents of the last loop pass are kept so both target screens can be started after
        // the loop.
        Intent details = null, units = null;
        for (String h : HOMES) {
            Activity a = loaded(h);
            // Item 1 opens the details screen with the tapped position in its extras.
            tapItem(a, 1);
            details = next(a);
            assertEquals(h, ListingDetailsActivity.class.getName(), details.getComponent().getClassName());
            assertEquals(1, details.getIntExtra("position", -1));
            // Item 0 opens the unit list, and the location it opens for is cached with 4 units.
            tapItem(a, 0);
            units = next(a);
            assertEquals(SearchResultUnitListV2.class.getName(), units.getComponent().getClassName());
            assertEquals(4, ((Listing) CacheManager.getInstance().get("locationlist")).getCount());
        }
        // The details screen for position 1 shows that listing's street exactly once.
        assertEquals(1, texts(start(details), "1208 W 6th St").size());
        // The unit list must stay open when built from the cached location, not finish at once.
        assertFalse(start(units).isFinishing());
    }

    @Test
    public void homeScreen5ShowsTheNearbyResultsAsListOrMapAndBackReturns() throws Exception {
        Activity a = loaded("HomeScreen5");
        ((AdapterView<?>) gallery(a)).setSelection(2);
        tap(a.findViewById(Id.showInMap));
        Intent map = next(a);
        assertEquals(SearchResultsMapNew.class.getName(), map.getComponent().getClassName());
        assertEquals(2, map.getIntExtra("position", -1));
        tap(a.findViewById(Id.showInList));
        Intent list = next(a);
        assertEquals(SearchResultListV2.class.getName(), list.getComponent().getClassName());
        // The list button caches all 10 nearby results before opening the list.
        assertEquals(10, cachedResults().getCount());
        Activity results = start(list);
        // The results screen's Back control finishes it.
        tap(texts(results, "Back").get(0));
        assertTrue(results.isFinishing());
    }

    @Test
    public void typedAddressSearchesOpenTheResults() throws Exception {
        // Each pass uses another screen and trigger: the search button on HomeScreen5, the
        // keyboard search action on HomeScreen7, the Enter key on HomeScreen9.
        String[] screens = {"HomeScreen5", "HomeScreen7", "HomeScreen9"};
        for (int trigger = 0; trigger < 3; trigger++) {
            Activity a = home(screens[trigger]);
            TextView field = (TextView) a.findViewById(Id.addressField);
            field.setText("duval");
            if (trigger == 0) tap(a.findViewById(Id.search));
            else if (trigger == 1) field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            else field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            Intent results = next(a);
            assertEquals(SearchResultListV2.class.getName(), results.getComponent().getClassName());
            // The typed text matches exactly one listing.
            assertEquals(List.of("4501 Duval St"), streets(cachedResults()));
            Activity list = start(results);
            // Waits for the results screen to render that single listing.
            StandIn.await(() -> texts(list, "4501 Duval St").size() == 1);
            // A second search from the same, still open, home screen with a street that matches
            // nothing.
            field.setText("Nowhere Lane");
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            // ProgressDialog is an AlertDialog too, so it is excluded to wait for the error dialog
            // itself.
            StandIn.await(() -> dialog() != null && dialog().isShowing() && !(dialog() instanceof ProgressDialog));
            assertEquals(a.getString(StringRes.no_results_error), shadowOf(dialog()).getMessage().toString());
            // Dismissed so the next pass's waits see a dialog of their own.
            dialog().dismiss();
        }
    }

    @Test
    public void aRecreatedScreenKeepsTheTypedAddress() throws Exception {
        for (String h : new String[] {"HomeScreen5", "HomeScreen7", "HomeScreen9"}) {
            ((TextView) home(h).findViewById(Id.addressField)).setText("duval");
            // The last controller is the home screen just built, since home builds the launcher
            // first; recreate replaces it with a new instance restored from saved state.
            Activity again = started.get(started.size() - 1).recreate().get();
            assertEquals(h, "duval", ((TextView) again.findViewById(Id.addressField)).getText().toString());
        }
    }

    @Test
    public void clearButtonEmptiesTheAddressField() throws Exception {
        Activity a = home("HomeScreen7");
        TextView field = (TextView) a.findViewById(Id.addressField);
        field.setText("duval");
        // After clearing, the field is empty and the locate button is visible.
        tap(a.findViewById(Id.ClearAddr));
        assertEquals("", field.getText().toString());
        assertTrue(a.findViewById(Id.GPSLocator).isShown());
    }

    @Test
    public void locateButtonOpensTheListingsNearTheFix() throws Exception {
        Activity a = loaded("HomeScreen9");
        // A second fix elsewhere, after the first load; idling the main looper delivers it before
        // the tap.
        StandIn.giveLocation(43.683, -79.378);
        shadowOf(Looper.getMainLooper()).idle();
        tap(a.findViewById(Id.GPSLocator));
        assertOpens(SearchResultListV2.class, a);
        // The first result is a listing near the new fix, not near the default one.
        assertEquals("88 Elm Ave", streets(cachedResults()).get(0));
    }

    @Test
    public void voiceButtonSearchesWhatTheRecognizerHeard() throws Exception {
        Activity a = home("HomeScreen5");
        tap(a.findViewById(Id.voiceReco));
        Intent recognizer = next(a);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, recognizer.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        // Two candidate phrases are returned with RESULT_OK; the search must still find the one
        // matching listing.
        shadowOf(a).receiveResult(recognizer, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("duval", "devol"))));
        assertOpens(SearchResultListV2.class, a);
        assertEquals(List.of("4501 Duval St"), streets(cachedResults()));
    }

    @Test
    public void countryProvinceAndCityPickersSearchThatCity() throws Exception {
        for (String h : new String[] {"HomeScreen5", "HomeScreen7", "HomeScreen9"}) {
            Activity a = home(h);
            // Each screen's country picker opens a list dialog; the wait also needs its list view
            // to exist.
            tap(a.findViewById(Id.countrySelect));
            StandIn.await(() -> dialog() != null && dialog().isShowing() && dialog().getListView() != null);
            ListView countries = dialog().getListView();
            TextView canada = (TextView) countries.getAdapter().getView(1, null, countries);
            assertEquals("Canada", canada.getText().toString());
            // Row 1 carries a left compound drawable next to its label.
            assertNotNull(canada.getCompoundDrawables()[0]);
            pick(dialog(), 1);
            // Picking a country hides the address field.
            assertEquals(View.GONE, a.findViewById(Id.addressField).getVisibility());
            // dialog() now returns the province dialog the country pick opened, and row 0 is
            // taken.
            pick(dialog(), 0);
            Spinner spinner = (Spinner) a.findViewById(Id.citySpinner);
            StandIn.await(() -> spinner.getSelectedView() != null);
            ListView cities = (ListView) dialog().findViewById(Id.list);
            // The city list has another order on HomeScreen9, so the row for the same city differs
            // by layout.
            int toronto = h.equals("HomeScreen9") ? 1 : 0;
            cities.performItemClick(cities.getAdapter().getView(toronto, null, cities), toronto, toronto);
            tap(a.findViewById(Id.search));
            assertOpens(SearchResultListV2.class, a);
            assertTrue(h, streets(cachedResults()).contains("88 Elm Ave"));
            // The server's summary echoes the city, state and country codes it searched with.
            assertEquals("2 results for city TORONTO, state ON, country CA", cachedResults().getSummary());
        }
    }

    @Test
    public void aTypedAddressAfterACountryPickIsNotNarrowedByItsPlace() throws Exception {
        Activity a = home("HomeScreen9");
        // First a country, province and city are picked; then country 0 is picked and the loop
        // breaks before its province dialog.
        for (int country : new int[] {2, 0}) {
            tap(a.findViewById(Id.countrySelect));
            StandIn.await(() -> dialog() != null && dialog().isShowing() && dialog().getListView() != null);
            pick(dialog(), country);
            if (country == 0) break;
            pick(dialog(), 0);
            ListView cities = (ListView) dialog().findViewById(Id.list);
            cities.performItemClick(cities.getAdapter().getView(1, null, cities), 1, 1);
        }
        TextView field = (TextView) a.findViewById(Id.addressField);
        field.setText("duval");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        next(a);
        // Only the typed address counts, so the place picked earlier must not narrow the result.
        assertEquals(List.of("4501 Duval St"), streets(cachedResults()));
    }

    @Test
    public void theNearMeGalleryIsNotNarrowedByAnEarlierAddressSearch() throws Exception {
        Activity a = loaded("HomeScreen5");
        ((TextView) a.findViewById(Id.addressField)).setText("duval");
        tap(a.findViewById(Id.search));
        next(a);
        // A new HomeScreen5 still shows all 10 nearby listings, so the address criteria do not
        // carry into the gallery.
        assertEquals(10, count(loaded("HomeScreen5")));
    }

    @Test
    public void headerSearchIconOpensAdvancedSearch() throws Exception {
        for (String h : new String[] {"HomeScreen8", "HomeScreen10"}) {
            Activity a = home(h);
            tap(a.findViewById(Id.searchIcon));
            Intent i = next(a);
            assertEquals(AdvancedSearch.class.getName(), i.getComponent().getClassName());
            // AdvancedSearch gets a string list of the app's package name and 0.
            assertEquals(List.of(a.getPackageName(), "0"), i.getStringArrayListExtra("params"));
            // Starting AdvancedSearch with those params must leave it open.
            assertFalse(start(i).isFinishing());
        }
    }

    @Test
    public void drawerOpensClosesAndItsMenuAndTheGridOpenTheirScreens() throws Exception {
        for (String h : HOMES) {
            Activity a = home(h);
            tap(menuButton(a));
            awaitDrawer(a, true);
            ListView menu = (ListView) a.findViewById(Id.menuList);
            // Menu row 1 opens LoginActivity.
            menu.performItemClick(menu.getChildAt(1), 1, 1);
            assertOpens(LoginActivity.class, a);
            tap(a.findViewById(Id.menu_close));
            awaitDrawer(a, false);
            tap(menuButton(a));
            awaitDrawer(a, true);
            // Back on an open drawer closes the drawer rather than the screen.
            a.onBackPressed();
            awaitDrawer(a, false);
            // HomeScreen7 is not checked for a grid; the others use r1c1 or, failing that, the
            // first child of menuItems.
            if (!h.equals("HomeScreen7")) {
                View grid = a.findViewById(Id.r1c1);
                tap(grid != null ? grid : ((ViewGroup) a.findViewById(Id.menuItems)).getChildAt(0));
                assertOpens(AdvancedSearch.class, a);
            }
        }
    }

    @Test
    public void drawerHeaderShowsTheNearestAgentWhoCanBeCalledMailedAndTexted() throws Exception {
        for (String h : HOMES) {
            Activity a = loaded(h);
            // A fresh fix after loading; the agent shown in the header must then be the nearest
            // one's name.
            StandIn.giveLocation(30.27, -97.74);
            View header = a.findViewById(Id.home_left_drawer_header);
            StandIn.await(() -> ((TextView) header.findViewById(Id.agentName)).getText().toString().equals("Jane Ortiz"));
            tap(menuButton(a));
            awaitDrawer(a, true);
            View agent = a.findViewById(Id.agentPhotoLayout);
            assertEquals(View.VISIBLE, agent.getVisibility());
            // The photo is loaded in the background, so the wait is for a bitmap drawable to be
            // set.
            StandIn.await(() -> ((ImageView) agent.findViewById(Id.agentPhoto)).getDrawable() instanceof BitmapDrawable);
            assertEquals(View.VISIBLE, agent.findViewById(Id.textLayout).getVisibility());
            // Call, email and text buttons open tel:, mailto: and smsto: URIs for that agent.
            tap(agent.findViewById(Id.contact));
            assertEquals("tel:5125550101", next(a).getDataString());
            tap(agent.findViewById(Id.email));
            assertEquals("mailto:jane.ortiz@lorranix.test", next(a).getDataString());
            tap(agent.findViewById(Id.text));
            assertEquals("smsto:5125550101", next(a).getDataString());
        }
    }

    @Test
    public void headerTapOffersTheContactOptions() throws Exception {
        for (String h : HOMES) {
            Activity a = home(h);
            tap(a.findViewById(Id.homeHeader));
            StandIn.await(() -> dialog() != null && dialog().isShowing());
            // The header tap offers three contact options, and the first dials the brand's number.
            assertEquals(3, dialog().getListView().getCount());
            pick(dialog(), 0);
            assertEquals("tel:8005550100", next(a).getDataString());
        }
    }

    @Test
    public void brokerBarNamesTheBrandInTheHeaderTextColour() throws Exception {
        TextView bar = home("HomeScreen9").findViewById(R.id.broker_bar_ref);
        assertEquals("Lorranix Realty", bar.getText().toString());
        // The bar text uses the default theme's header text colour.
        assertEquals(ApiClient.getDefaultTheme().getHeaderTextColor(), bar.getCurrentTextColor());
    }

    @Test
    public void aFailedLeadInfoReplyLeavesTheBrandHeader() throws Exception {
        // The server's XML refusal of an unknown request, then the web server's error page of a folder it does not serve.
        for (String failed : new String[] {"missing", "missing/"}) {
            for (String h : HOMES) {
                Activity a = loaded(h);
                // Pointed at the failing path only after the screen has loaded, and the fresh fix
                // makes it ask again.
                AppConfig.baseUrl = server.getBaseUrl() + failed;
                StandIn.giveLocation(30.27, -97.74);
                StandIn.await(() -> a.findViewById(Id.brandingHeaderLayout).getVisibility() == View.VISIBLE);
                // With no agent reply the brand header stays shown and the agent layout stays
                // hidden.
                assertEquals(View.GONE, a.findViewById(Id.agentPhotoLayout).getVisibility());
                // Restored inside the loop so the next loaded call reaches a working server.
                AppConfig.baseUrl = server.getBaseUrl();
            }
        }
    }

    @Test
    public void firstDrawerOpeningAsksForTheLocationPermission() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        for (String h : new String[] {"HomeScreen8", "HomeScreen9", "HomeScreen10"}) {
            Activity a = home(h);
            // Nothing is requested while the screen just starts.
            assertNull(shadowOf(a).getLastRequestedPermission());
            tap(menuButton(a));
            awaitDrawer(a, true);
            Object asked = shadowOf(a).getLastRequestedPermission();
            // The first opening requests fine location among its permissions.
            assertTrue(List.of(shadowOf(a).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
            tap(a.findViewById(Id.menu_close));
            awaitDrawer(a, false);
            tap(menuButton(a));
            awaitDrawer(a, true);
            // The same object means no new request was made on the second opening.
            assertSame(asked, shadowOf(a).getLastRequestedPermission());
        }
    }

    @Test
    public void homeScreen5sFirstDrawerOpeningShowsTheMenuHintOnce() throws Exception {
        // Each round builds a new HomeScreen5, so the hint shown once is remembered beyond a
        // single screen instance.
        for (int round = 0; round < 2; round++) {
            Activity a = home("HomeScreen5");
            tap(menuButton(a));
            awaitDrawer(a, true);
            boolean shown = dialog() != null && dialog().isShowing();
            assertEquals(round == 0, shown);
            if (shown) assertEquals(a.getString(StringRes.drawer_hint), shadowOf(dialog()).getMessage().toString());
            if (shown) dialog().dismiss();
        }
    }

    @Test
    public void homeScreen7sDrawerOpeningWithGpsOffOffersTheLocationSettings() throws Exception {
        Activity a = home("HomeScreen7");
        // GPS on first, then off; only the opening with GPS off must show a dialog.
        for (boolean gps : new boolean[] {true, false}) {
            shadowOf(a.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
            tap(menuButton(a));
            awaitDrawer(a, true);
            assertEquals(!gps, dialog() != null && dialog().isShowing());
            tap(a.findViewById(Id.menu_close));
            awaitDrawer(a, false);
        }
        // After the loop the latest dialog is the GPS one, whose positive button opens the
        // location source settings.
        assertEquals(a.getString(StringRes.gps_off), shadowOf(dialog()).getMessage().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next(a).getAction());
    }

    @Test
    public void notificationBroadcastShowsAnAlert() throws Exception {
        Activity a = home("HomeScreen8");
        // An ordered broadcast limited to the app's package, with the text in the message extra.
        a.sendOrderedBroadcast(new Intent(AppUtils.NOTIFICATION_ACTION).setPackage(a.getPackageName())
                .putExtra("message", "Price reduced at 1208 W 6th St"), null);
        StandIn.await(() -> dialog() != null && dialog().isShowing());
        // The open home screen shows it as an alert titled Notification with the message as body.
        assertEquals("Notification", shadowOf(dialog()).getTitle().toString());
        assertEquals("Price reduced at 1208 W 6th St", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void appStartsInTheStoredLanguageWithTheAppFont() throws Exception {
        Locale before = Locale.getDefault();
        Typeface system = Typeface.MONOSPACE;
        try {
            // commit writes synchronously, so the stored locale is there before onCreate runs
            // again.
            RuntimeEnvironment.getApplication().getSharedPreferences("lorranix", 0).edit().putString("applicationLocale", "fr_CA").commit();
            RuntimeEnvironment.getApplication().onCreate();
            // onCreate reads the stored fr_CA and sets both AppUtils.locale and the resource
            // configuration to Canadian French.
            assertEquals(Locale.CANADA_FRENCH, AppUtils.locale);
            assertEquals(Locale.CANADA_FRENCH, RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0));
            // onCreate leaves Typeface.MONOSPACE pointing at another typeface, and the address
            // field uses that one.
            assertNotSame(system, Typeface.MONOSPACE);
            assertSame(Typeface.MONOSPACE, ((TextView) home("HomeScreen5").findViewById(Id.addressField)).getTypeface());
        } finally {
            // The default locale and AppUtils.locale are reset even when an assertion fails, so
            // later tests run in the earlier locale.
            Locale.setDefault(before);
            AppUtils.locale = before;
        }
    }
}
