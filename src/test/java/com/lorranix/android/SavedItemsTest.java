/*
 * Drives the saved-items flows through real Robolectric activities. Each test builds HomeScreen9
 * or a save screen, clicks its views and waits on StandIn.await for background work, then checks
 * both the UI and what ApiClient.fetchSavedData returns afterwards. clearSavedItems runs before
 * and after every test: it logs in, deletes every saved property and search, and ends as a guest,
 * so each test starts from the same account state. The helpers chain: home() builds the screen,
 * tab() and page() reach a tab's first loaded item, next() builds whatever activity the last click
 * started, and ok() or answer() read and close the dialog that follows. Static AppConfig and
 * AppUtils fields carry the session and settings between the tests and the screens.
 */
package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.viewpager.widget.ViewPager;

import com.lorranix.android.data.ApiClient;
import com.lorranix.android.data.AppConfig;
import com.lorranix.android.fav.SavePropertyActivity;
import com.lorranix.android.fav.SaveSearchActivity;
import com.lorranix.android.model.Listing;
import com.lorranix.android.model.ListingResults;
import com.lorranix.android.res.R;
import com.lorranix.android.results.ListingDetailsActivity;
import com.lorranix.android.results.Screens;
import com.lorranix.android.results.activities.SearchResultListV2;
import com.lorranix.android.search.AdvancedSearch;
import com.lorranix.android.util.AppUtils;
import com.lorranix.android.xml.SavedData;
import com.lorranix.android.xml.SavedProperty;
import com.lorranix.android.xml.SavedSearch;
import com.lorranix.android.xml.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.simpleframework.xml.core.Persister;

import java.util.List;

/**
 * The account jobs through the app's screens against the stand-in: logging in, HomeScreen9's saved
 * tabs and their actions, saving a property or a search, and the advanced search.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedItemsTest {
    /**
     * Logins, criteria and saves made through this instance change what the screens show later,
     * which the assertions rely on.
     */
    private final ApiClient api = ApiClient.getInstance();
    /**
     * Holds the controller of the latest HomeScreen9 built by home(). It is null until home()
     * runs, and tests use it to pause, restart or reach the current screen.
     */
    private ActivityController<HomeScreen9> home;

    @Before
    public void guestWithNothingSaved() throws Exception {
        // StandIn.server() runs before clearSavedItems because that method's login and fetch calls
        // go through ApiClient.
        StandIn.server();
        // The permissions are granted before any activity is built, so screens that check
        // notification or location permission find them granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Reusing the teardown as setup means each test also starts with an empty account and a
        // guest session.
        clearSavedItems();
    }

    /** Leaves the app and stand-in as other tests find them: config settings, no saved items, criteria or session. */
    @After
    public void clearSavedItems() {
        // home is null on the setup call and in tests that never built HomeScreen9, hence the
        // guard.
        if (home != null) home.pause();
        // Some tests replace AppUtils.settings with parsed Settings that turn notifications off.
        // This line restores the config response's settings.
        AppUtils.settings = api.getConfigResponse().getSettings();
        // Clears the criteria keys that searches in these tests can leave set, so the next search
        // starts unfiltered.
        for (String key : new String[] {"minPrice", "maxPrice", "beds", "baths", "searchName"}) api.removeCriteria(key);
        // Deleting needs a session, so the teardown logs in as pro even when the test ended as a
        // guest.
        assertTrue(api.login("pro", "secret"));
        SavedData saved = api.fetchSavedData().getSaveddata();
        // Either list may be null, hence the guards. Every item is deleted by its name under
        // FOR_SALE.
        if (saved.getPropertiesList() != null) for (SavedProperty p : saved.getPropertiesList()) api.deleteListing(p.getName(), "FOR_SALE");
        if (saved.getSearchList() != null) for (SavedSearch s : saved.getSearchList()) api.deleteSearch(s.getName(), "FOR_SALE");
        // Ends as a guest. Tests that never log in expect to find the app in that state.
        AppConfig.sessionId = null;
        AppConfig.accountType = "GUEST";
    }

    /** Logged in as pro with a saved home (L101) and a saved search of 4 homes. */
    private void proWithSavedItems() {
        assertTrue(api.login("pro", "secret"));
        api.saveFavorite("L101", "My bungalow", null);
        // beds=4 must be set before the search so that the saved search carries the criteria
        // behind its "4 matches" summary. It is removed afterwards so later searches run
        // unfiltered.
        api.setCriteria("beds", "4");
        api.search(0, 0, new ListingResults(), null);
        // true saves the search with notifications on; editSavedSearchRenamesIt reads this back
        // from the toggle.
        api.saveSearch("Big homes", true, null);
        api.removeCriteria("beds");
    }

    /** HomeScreen9 as the launcher opens it by name. */
    private HomeScreen9 home() {
        // setup() takes the activity through create, start and resume before the test touches its
        // views. The controller stays in home so it can be paused or restarted later.
        home = Robolectric.buildActivity(HomeScreen9.class, AppUtils.createScreenIntent(RuntimeEnvironment.getApplication(), "HomeScreen9", null)).setup();
        return home.get();
    }

    /** Switches to the tab (as its header does) and returns its content view. */
    private static View tab(Activity a, int index, int contentId) {
        ((TabHost) a.findViewById(R.id.listingDisplayTabs)).setCurrentTab(index);
        // The content view is looked up on the activity, so callers may hold it across tab
        // switches and read it again later, as several tests do.
        return a.findViewById(contentId);
    }

    /** The first page of the tab's pager, once loaded. */
    private static View page(View tab) throws Exception {
        ViewPager pager = tab.findViewById(R.id.propGallery);
        // The pager fills asynchronously. Waiting for it to be visible and to have a child keeps
        // getChildAt(0) from returning null.
        StandIn.await(() -> pager.getVisibility() == View.VISIBLE && pager.getChildCount() > 0);
        return pager.getChildAt(0);
    }

    /** The drawable resource of the tab's placeholder image, once shown. */
    private static int image(View tab) throws Exception {
        ImageView img = tab.findViewById(R.id.background_image_view);
        // The spinner being gone and the image being shown mark a load that ended with nothing to
        // list. getCreatedFromResId then tells which placeholder drawable was set.
        StandIn.await(() -> tab.findViewById(R.id.progressBarSpinner).getVisibility() == View.GONE && img.getVisibility() == View.VISIBLE);
        return shadowOf(img.getDrawable()).getCreatedFromResId();
    }

    /** The shown message dialog, or null. */
    private static AlertDialog shown() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A ProgressDialog is also an AlertDialog, so it is excluded; otherwise a spinner would be
        // read as a message. A latest dialog that is already dismissed counts as none.
        return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
    }

    /** The message of the dialog that background work shows, which is then answered with the button. */
    private static String answer(int button) throws Exception {
        StandIn.await(() -> shown() != null);
        AlertDialog d = shown();
        // The message is read before the click, because the click closes the dialog.
        String message = shadowOf(d).getMessage().toString();
        d.getButton(button).performClick();
        // Waiting for the dialog to close lets the next step see the state the button's handler
        // left behind.
        StandIn.await(() -> !d.isShowing());
        return message;
    }

    /**
     * Answers with the positive button.
     */
    private static String ok() throws Exception {
        return answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** The screen the activity started, created as the system would. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from) throws Exception {
        // peekNextStartedActivity does not consume the intent, so the wait leaves it in place.
        // getNextStartedActivity then takes it, so each started screen is built only once.
        StandIn.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent i = shadowOf(from).getNextStartedActivity();
        // The class comes from the intent's component. If T differs from it, the unchecked cast
        // fails only where the caller assigns the result.
        return Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
    }

    /**
     * Searches the view tree depth-first for the first Button whose text equals the given text. It
     * returns performClick's result at the first match, or false when no button matches.
     */
    private static boolean click(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return v.performClick();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (click(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static void click(Activity a, int textId) {
        // The assertion makes a missing button fail here, instead of later inside a wait that
        // never ends.
        assertTrue(click(a.getWindow().getDecorView(), a.getString(textId)));
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Logs in as pro on the login screen: null once it closes, or the message of a refusal. */
    private static String logIn(LoginActivity login, String password) throws Exception {
        type(login, R.id.userName, "pro");
        type(login, R.id.password, password);
        click(login, R.string.login_str);
        // Either outcome ends the wait: a successful login finishes the screen, and a refusal
        // shows a dialog, which ok() then reads and dismisses.
        StandIn.await(() -> login.isFinishing() || shown() != null);
        return login.isFinishing() ? null : ok();
    }

    /** The save screen of the closest listing, through its details screen. */
    private SavePropertyActivity saveScreen() throws Exception {
        // Callers first give a location and build home(). The first page of the closest tab is the
        // listing that gets saved.
        page(home.get().findViewById(R.id.closest)).performClick();
        ListingDetailsActivity details = next(home.get());
        click(details, R.string.save_str);
        return next(details);
    }

    /** The results screen of the saved search, run from HomeScreen9's Saved Searches tab. */
    private SearchResultListV2 runSavedSearch() throws Exception {
        HomeScreen9 hs = home();
        // Index 2 is the Saved Searches tab and index 1 is Saved Properties, matching the content
        // ids the tests pair with them.
        page(tab(hs, 2, R.id.savedSearches)).performClick();
        return next(hs);
    }

    /**
     * Saves items as pro, then clears the session so HomeScreen9 opens as a guest while the items
     * still exist on the server. The test then checks the login prompt, a refused login, a
     * successful one, and the tab filled with the saved property.
     */
    @Test
    public void savedTabAsksToLogInRefusesAWrongPasswordThenShowsTheTab() throws Exception {
        proWithSavedItems();
        AppConfig.sessionId = null;
        AppConfig.accountType = "GUEST";
        HomeScreen9 hs = home();
        View saved = tab(hs, 1, R.id.savedProperties);
        assertEquals(hs.getString(R.string.login_to_view), ok());
        // Pausing and stopping home mirrors it going to the background while LoginActivity is in
        // front. The restart below is what makes the tab show the saved item.
        home.pause().stop();
        LoginActivity login = next(hs);
        // A refused login keeps the screen open and shows the server's message.
        assertEquals("Invalid user name or password", logIn(login, "wrong"));
        assertFalse(login.isFinishing());
        assertNull(logIn(login, "secret"));
        assertEquals(AppConfig.proAccountType, AppConfig.accountType);

        home.restart().start().resume();
        // saved is the view looked up before the login, and it shows the saved item once home
        // resumes.
        assertEquals("My bungalow", text(page(saved), R.id.userNotes));
    }

    /**
     * The coordinates make the closest tab show 100 Congress Ave. Declining the login prompt with
     * NEGATIVE leaves each saved tab on its login placeholder.
     */
    @Test
    public void tabsShowClosestListingsAndSavedItemsOrTheirImages() throws Exception {
        StandIn.giveLocation(30.27, -97.74);
        HomeScreen9 hs = home();
        assertEquals("100 Congress Ave", text(page(hs.findViewById(R.id.closest)), R.id.street));
        View props = tab(hs, 1, R.id.savedProperties);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(R.drawable.home_nosave_listings_login, image(props));
        View searches = tab(hs, 2, R.id.savedSearches);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(R.drawable.home_nosave_searches_login, image(searches));

        // A login made directly through ApiClient is enough for the reselected tabs to switch to
        // the placeholders for a user with nothing saved.
        assertTrue(api.login("pro", "secret"));
        tab(hs, 1, R.id.savedProperties);
        assertEquals(R.drawable.home_nosave_listings, image(props));
        tab(hs, 2, R.id.savedSearches);
        assertEquals(R.drawable.home_nosave_searches, image(searches));

        proWithSavedItems();
        // A fresh HomeScreen9 is built after saving, so its tabs load the new items.
        hs = home();
        View property = page(tab(hs, 1, R.id.savedProperties));
        assertEquals("My bungalow", text(property, R.id.userNotes));
        assertEquals("$725,000", text(property, R.id.price));
        View search = page(tab(hs, 2, R.id.savedSearches));
        assertEquals("Big homes", text(search, R.id.searchName));
        assertEquals("4 matches", text(search, R.id.searchSummary));
        assertEquals(R.drawable.notify, shadowOf(((ImageView) search.findViewById(R.id.editNotification)).getDrawable()).getCreatedFromResId());
    }

    /**
     * Leaves Saved Properties before it has loaded, then checks that each tab still ends up
     * showing its own items.
     */
    @Test
    public void savedSearchesTabOpenedWhileThePropertiesLoadShowsTheSearches() throws Exception {
        proWithSavedItems();
        HomeScreen9 hs = home();
        tab(hs, 1, R.id.savedProperties);
        assertEquals("Big homes", text(page(tab(hs, 2, R.id.savedSearches)), R.id.searchName));
        assertEquals("My bungalow", text(page(tab(hs, 1, R.id.savedProperties)), R.id.userNotes));
    }

    @Test
    public void savedPropertyOpensItsDetails() throws Exception {
        proWithSavedItems();
        HomeScreen9 hs = home();
        page(tab(hs, 1, R.id.savedProperties)).performClick();
        ListingDetailsActivity details = next(hs);
        assertEquals("1208 W 6th St", text(details.getWindow().getDecorView(), R.id.street));
        assertEquals("$725,000", text(details.getWindow().getDecorView(), R.id.price));
    }

    @Test
    public void savedSearchRunsInTheListView() throws Exception {
        proWithSavedItems();
        SearchResultListV2 results = runSavedSearch();
        StandIn.await(() -> results.findViewById(R.id.searchSummary) != null);
        assertEquals("4 results for saved search Big homes", text(results.getWindow().getDecorView(), R.id.searchSummary));
    }

    /**
     * The edit icon on a property page opens SavePropertyActivity filled in with the saved name
     * and the street of listing L101.
     */
    @Test
    public void editSavedPropertyShowsItsSavedName() throws Exception {
        proWithSavedItems();
        HomeScreen9 hs = home();
        page(tab(hs, 1, R.id.savedProperties)).findViewById(R.id.editNotification).performClick();
        SavePropertyActivity edit = next(hs);
        assertEquals("My bungalow", text(edit.getWindow().getDecorView(), R.id.saveName));
        assertEquals("1208 W 6th St", text(edit.getWindow().getDecorView(), R.id.street));
    }

    @Test
    public void editSavedSearchRenamesIt() throws Exception {
        proWithSavedItems();
        HomeScreen9 hs = home();
        page(tab(hs, 2, R.id.savedSearches)).findViewById(R.id.editNotification).performClick();
        SaveSearchActivity edit = next(hs);
        assertEquals("Big homes", text(edit.getWindow().getDecorView(), R.id.saveName));
        // The toggle shows that the search was saved with notifications on.
        assertTrue(((ToggleButton) edit.findViewById(R.id.notification_on_off)).isChecked());
        type(edit, R.id.saveName, "Large homes");
        click(edit, R.string.save_str);
        assertEquals("Saved search Large homes", ok());
        assertTrue(edit.isFinishing());
        List<SavedSearch> searches = api.fetchSavedData().getSaveddata().getSearchList();
        // A single entry shows that the rename replaced the search instead of adding a second one.
        assertEquals(1, searches.size());
        assertEquals("Large homes", searches.get(0).getName());
        assertEquals("4 matches", searches.get(0).getSummary());
    }

    @Test
    public void editSavedPropertyReplacesIt() throws Exception {
        proWithSavedItems();
        HomeScreen9 hs = home();
        // r1c2 starts the login screen here, so this test also logs in through the UI.
        hs.findViewById(R.id.r1c2).performClick();
        assertNull(logIn(next(hs), "secret"));
        page(tab(hs, 1, R.id.savedProperties)).findViewById(R.id.editNotification).performClick();
        SavePropertyActivity edit = next(hs);
        type(edit, R.id.saveName, "My bungalow (renamed)");
        click(edit, R.string.save_str);
        assertEquals("Notifications are on for My bungalow (renamed)", ok());
        List<SavedProperty> props = api.fetchSavedData().getSaveddata().getPropertiesList();
        // Again only one entry, so the renamed property replaced the old one, and its
        // notifications stay active.
        assertEquals(1, props.size());
        assertEquals("My bungalow (renamed)", props.get(0).getName());
        assertTrue(props.get(0).getNotificationSettings().isActive());
    }

    @Test
    public void deleteShowsTheServerMessageAndReloadsTheTab() throws Exception {
        proWithSavedItems();
        HomeScreen9 hs = home();
        // Child 3 of a property page and child 2 of a search page are the controls clicked to
        // delete. These indices follow the page layouts. After each delete, the tab shows the
        // logged-in placeholder for an empty list.
        View props = tab(hs, 1, R.id.savedProperties);
        ((ViewGroup) page(props)).getChildAt(3).performClick();
        assertEquals("Deleted My bungalow", ok());
        assertEquals(R.drawable.home_nosave_listings, image(props));
        View searches = tab(hs, 2, R.id.savedSearches);
        ((ViewGroup) page(searches)).getChildAt(2).performClick();
        assertEquals("Deleted Big homes", ok());
        assertEquals(R.drawable.home_nosave_searches, image(searches));
    }

    @Test
    public void savePropertySubscribesToNotifications() throws Exception {
        // With these coordinates, the closest listing is 1500 Bay Rd.
        StandIn.giveLocation(25.76, -80.19);
        home().findViewById(R.id.r1c2).performClick();
        assertNull(logIn(next(home.get()), "secret"));
        SavePropertyActivity save = saveScreen();
        TextView name = save.findViewById(R.id.saveName);
        // The name defaults to the listing's address on one line.
        assertEquals("1500 Bay Rd MIAMI, FL", name.getText().toString());
        name.setText("");
        click(save, R.string.save_str);
        // An empty name is refused with no_savename_error, and the screen stays open for a second
        // try.
        assertEquals(save.getString(R.string.no_savename_error), ok());

        name.setText("Bay view");
        click(save, R.string.save_str);
        assertEquals("Notifications are on for Bay view", ok());
        SavedProperty saved = api.fetchSavedData().getSaveddata().getPropertiesList().get(0);
        assertEquals("Bay view", saved.getName());
        assertTrue(saved.getNotificationSettings().isActive());
    }

    @Test
    public void saveScreenWithoutAListingOpensWithAnEmptyName() {
        // Built with no extras, the screen must still open, with an empty name.
        SavePropertyActivity save = Robolectric.buildActivity(SavePropertyActivity.class).setup().get();
        assertEquals("", text(save.getWindow().getDecorView(), R.id.saveName));
    }

    @Test
    public void saveWithoutLoginShowsTheServerMessage() throws Exception {
        StandIn.giveLocation(25.76, -80.19);
        home();
        SavePropertyActivity save = saveScreen();
        click(save, R.string.save_str);
        assertEquals("Please sign in to use saved items", ok());

        // With NOTIFICATIONS_ENABLED set to false, the notification settings are hidden, yet a
        // guest save is still refused with the same message. The teardown restores these settings.
        AppUtils.settings = new Persister().read(Settings.class, "<settings><setting name='NOTIFICATIONS_ENABLED' value='false'/></settings>");
        save = saveScreen();
        assertEquals(View.GONE, save.findViewById(R.id.notificationConfigLayout).getVisibility());
        click(save, R.string.save_str);
        assertEquals("Please sign in to use saved items", ok());
    }

    @Test
    public void savePropertyAsFavoriteWhenNotificationsAreOff() throws Exception {
        assertTrue(api.login("pro", "secret"));
        AppUtils.settings = new Persister().read(Settings.class, "<settings><setting name='NOTIFICATIONS_ENABLED' value='false'/></settings>");
        StandIn.giveLocation(25.76, -80.19);
        home();
        SavePropertyActivity save = saveScreen();
        type(save, R.id.saveName, "Bay view");
        click(save, R.string.save_str);
        assertEquals("Saved Bay view", ok());
        SavedProperty saved = api.fetchSavedData().getSaveddata().getPropertiesList().get(0);
        assertEquals("Bay view", saved.getName());
        // With notifications disabled, the property is saved as a plain favorite whose
        // notification settings are inactive.
        assertFalse(saved.getNotificationSettings().isActive());
    }

    @Test
    public void notificationBoxesKeepTheirRulesAndColours() throws Exception {
        StandIn.giveLocation(25.76, -80.19);
        home();
        SavePropertyActivity save = saveScreen();
        CheckBox price = save.findViewById(R.id.priceChangeCheckBox), openHouse = save.findViewById(R.id.openHouseCheckBox);
        CheckBox offMarket = save.findViewById(R.id.offMarketCheckBox), instant = save.findViewById(R.id.instantCheckBox);
        CheckBox daily = save.findViewById(R.id.dailyCheckBox);
        // Defaults: the price change and open house triggers are on, off market is off, the daily
        // frequency is chosen over instant, and the text box is hidden.
        assertTrue(price.isChecked() && openHouse.isChecked() && daily.isChecked());
        assertFalse(offMarket.isChecked() || instant.isChecked());
        assertEquals(View.GONE, save.findViewById(R.id.textCheckBox).getVisibility());
        // Checked boxes take the theme's header colour as their background, and unchecked ones
        // take the constant 0xFF888888.
        int checked = ApiClient.getDefaultTheme().getHeaderColor();
        assertEquals(checked, ((ColorDrawable) price.getBackground()).getColor());
        assertEquals(0xFF888888, ((ColorDrawable) offMarket.getBackground()).getColor());

        // After price is unchecked, unchecking open house would leave no trigger. The screen
        // refuses with select_notif_trigger and keeps open house checked.
        price.performClick();
        openHouse.performClick();
        assertEquals(save.getString(R.string.select_notif_trigger), ok());
        assertTrue(openHouse.isChecked());
        assertEquals(0xFF888888, ((ColorDrawable) price.getBackground()).getColor());

        // Instant and daily work as a pair: checking instant unchecks daily, and the background
        // colours swap to match.
        instant.performClick();
        assertTrue(instant.isChecked());
        assertFalse(daily.isChecked());
        assertEquals(checked, ((ColorDrawable) instant.getBackground()).getColor());
        assertEquals(0xFF888888, ((ColorDrawable) daily.getBackground()).getColor());
        assertEquals(ApiClient.getDefaultTheme().getHeaderTextColor(), instant.getCurrentTextColor());

        // Switching notifications off disables the trigger and frequency boxes.
        save.findViewById(R.id.notification_on_off).performClick();
        assertFalse(price.isEnabled() || instant.isEnabled());
    }

    /**
     * Menu item 1 of the listing screen opens from the closest page. A guest save is refused, and
     * then the same open screen saves after a login through ApiClient.
     */
    @Test
    public void saveSearchFromTheResults() throws Exception {
        StandIn.giveLocation(30.27, -97.74);
        page(home().findViewById(R.id.closest)).performClick();
        Activity units = next(home.get());
        assertTrue(shadowOf(units).clickMenuItem(1));
        SaveSearchActivity save = next(units);
        type(save, R.id.saveName, "Near downtown");
        click(save, R.string.save_str);
        assertEquals("Please sign in to use saved items", ok());

        assertTrue(api.login("pro", "secret"));
        click(save, R.string.save_str);
        assertEquals("Saved search Near downtown", ok());
        assertTrue(save.isFinishing());
        assertEquals("Near downtown", api.fetchSavedData().getSaveddata().getSearchList().get(0).getName());
    }

    @Test
    public void saveSearchAfterRunningASavedSearchKeepsThatOne() throws Exception {
        proWithSavedItems();
        SearchResultListV2 results = runSavedSearch();
        ListView list = results.findViewById(R.id.searchList);
        // The results load in the background, so the test waits for rows before it looks up P2 by
        // index.
        StandIn.await(() -> Screens.results(results) != null && Screens.results(results).getCount() > 0);
        int i = Screens.indexOf(Screens.results(results), "P2");
        // performItemClick needs a row view, so the adapter builds one for index i.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
        Activity homes = next(results);
        assertTrue(shadowOf(homes).clickMenuItem(1));
        SaveSearchActivity save = next(homes);
        type(save, R.id.saveName, "Oak Hill from saved");
        click(save, R.string.save_str);
        assertEquals("Saved search Oak Hill from saved", ok());
        List<SavedSearch> searches = api.fetchSavedData().getSaveddata().getSearchList();
        // Saving from inside a saved search's results adds a second search and leaves Big homes
        // first. The new entry also reports 4 matches.
        assertEquals("Big homes", searches.get(0).getName());
        assertEquals("4 matches", searches.get(1).getSummary());
    }

    @Test
    public void advancedSearchShowsMatchingResultsAndResetClearsIt() throws Exception {
        home().findViewById(R.id.r1c1).performClick();
        AdvancedSearch search = next(home.get());
        type(search, R.id.minPrice, "700000");
        type(search, R.id.minBeds, "4");
        click(search, R.string.search_str);
        SearchResultListV2 results = next(search);
        ListView list = results.findViewById(R.id.searchList);
        // Only Listing rows are counted, and each must pass both filters. The price is parsed by
        // stripping non-digits, so "$725,000" becomes 725000.
        int rows = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof Listing) {
                rows++;
                assertTrue(Integer.parseInt(((Listing) row).getDisplayAttributes().getBeds()) >= 4);
                assertTrue(Long.parseLong(((Listing) row).getPrice().replaceAll("\\D", "")) >= 700000);
            }
        }
        assertEquals(3, rows);

        home.get().findViewById(R.id.r1c1).performClick();
        // The criteria persist into a new AdvancedSearch until reset() clears them.
        assertEquals("700000", text(next(home.get()).getWindow().getDecorView(), R.id.minPrice));
        AdvancedSearch.reset();
        home.get().findViewById(R.id.r1c1).performClick();
        assertEquals("", text(next(home.get()).getWindow().getDecorView(), R.id.minPrice));
    }
}
