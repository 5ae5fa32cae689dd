/*
 * Tests the results list screen and what it opens, using a fresh Austin search for each test.
 * @Before builds the results and opens SearchResultListV2. Helpers build row and footer views
 * straight from the ListView's adapter, and the tests tap rows, buttons and dialogs and check the
 * intents started. Network failures come from an unreachable base URL and are undone with
 * StandIn.server(). @After clears the sort criterion, which would otherwise stay in the ApiClient
 * singleton for the next test.
 */
package com.lorranix.android.results;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.CalendarContract;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorranix.android.LoginActivity;
import com.lorranix.android.StandIn;
import com.lorranix.android.data.ApiClient;
import com.lorranix.android.data.AppConfig;
import com.lorranix.android.fav.SavePropertyActivity;
import com.lorranix.android.model.Listing;
import com.lorranix.android.model.ListingResults;
import com.lorranix.android.res.R;
import com.lorranix.android.results.activities.SearchResultListV2;
import com.lorranix.android.results.adapter.ResultListAdapter;
import com.lorranix.android.search.AdvancedSearch;
import com.lorranix.android.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

import static com.lorranix.android.results.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The results list (SearchResultListV2) and the listing details it opens, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ResultsListTest {
    /**
     * Reassigned by openList before every test; the sort tests replace them with their own search.
     */
    private ListingResults r;
    private SearchResultListV2 list;
    private ListView lv;

    @Before
    public void openList() throws Exception {
        r = austin();
        list = open(r, 0, -1);
        lv = list.findViewById(R.id.searchList);
    }

    @After
    public void unsort() {
        ApiClient.getInstance().removeCriteria("sort");
    }

    /**
     * Builds the row at the position the listing id has in the results, so rows and results must
     * share indexes.
     */
    private View row(String id) {
        return lv.getAdapter().getView(indexOf(r, id), null, lv);
    }

    /**
     * The footer is the adapter's last position, after all listing rows.
     */
    private View footer() {
        return lv.getAdapter().getView(lv.getCount() - 1, null, lv);
    }

    @Test
    public void rowsSummaryAndFooterShowTheResults() throws Exception {
        // The summary counts all 18 results, not only the 10 loaded.
        assertEquals("18 results near you", text(list, R.id.searchSummary));
        View home = row("L101");
        assertEquals("$725,000", text(home, R.id.price));
        assertEquals("1208 W 6th St", text(home, R.id.street));
        assertEquals("AUSTIN, TX", text(home, R.id.cityState));
        assertEquals("3 beds", text(home, R.id.beds));
        assertEquals("2 baths", text(home, R.id.baths));
        assertEquals("Active", text(home, R.id.propertyStatus));
        assertTrue(text(home, R.id.distance).endsWith(" mi"));
        assertEquals("Listing courtesy of Jane Ortiz, Lorranix Realty", text(home, R.id.ResultLister));
        assertNotNull(((ImageView) home.findViewById(R.id.ResultBRLogo)).getDrawable());
        // L101 carries the new, price-down 5 percent and open house badges. L104 has a price rise,
        // L106 shows a lot size, and L102 has no open house, so that layout is gone.
        assertEquals(View.VISIBLE, home.findViewById(R.id.newListingText).getVisibility());
        assertEquals("5%", text(home, R.id.pricePercentage));
        assertEquals(R.drawable.price_down, shadowOf(((ImageView) home.findViewById(R.id.priceChangeIndicatorImage)).getDrawable()).getCreatedFromResId());
        assertEquals("Open House: Sat Jul 12, 1:00 PM - 3:00 PM", text(home, R.id.openHouseText));
        assertEquals(R.drawable.price_up, shadowOf(((ImageView) row("L104").findViewById(R.id.priceChangeIndicatorImage)).getDrawable()).getCreatedFromResId());
        assertEquals("1.8 ac", text(row("L106"), R.id.lotSize));
        assertEquals(View.GONE, row("L102").findViewById(R.id.openHouseLayout).getVisibility());

        View footer = footer();
        assertEquals("Viewing 10 of 18", text(footer, R.id.countText));
        // 8 is the 18 total minus the 10 loaded.
        assertEquals("Load 8 more", text(footer, R.id.nextPageButton));
        TextView courtesy = footer.findViewById(R.id.courtesyText);
        assertTrue(courtesy.getText().toString().startsWith("Listing information is provided by Lorranix Realty"));
        assertTrue(courtesy.getMovementMethod() instanceof LinkMovementMethod);
        ((Spanned) courtesy.getText()).getSpans(0, courtesy.length(), ClickableSpan.class)[0].onClick(courtesy);
        assertEquals(AppConfig.baseUrl + "terms", started(list).getDataString());
        assertTrue(((ImageView) footer.findViewById(R.id.disclimerLogo)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void footerButtonAndScrollToTheEndLoadTheNextPage() throws Exception {
        // Both ways of paging are covered: the footer button, and scrolling to the last row and
        // letting the scroll go idle.
        footer().findViewById(R.id.nextPageButton).performClick();
        StandIn.await(() -> r.getCount() == 18);
        StandIn.await(() -> text(footer(), R.id.countText).equals("Viewing 18 of 18"));
        assertEquals(View.GONE, footer().findViewById(R.id.nextPageButton).getVisibility());

        ListingResults second = austin();
        list = open(second, 0, -1);
        lv = list.findViewById(R.id.searchList);
        lv.setSelection(lv.getCount() - 1);
        StandIn.await(() -> lv.getLastVisiblePosition() == lv.getCount() - 1);
        // State 0 is OnScrollListener.SCROLL_STATE_IDLE; the listener is called directly with it
        // once the last row is visible.
        shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, 0);
        StandIn.await(() -> second.getCount() == 18);
    }

    @Test
    public void failedPageLoadKeepsThePageAndTellsWhy() throws Exception {
        AppConfig.baseUrl = "http://127.0.0.1:1/";
        footer().findViewById(R.id.nextPageButton).performClick();
        // The failure is reported, and the list stays on page 0 with 10 of 18 shown.
        assertTrue(message().startsWith("Server request failed"));
        assertEquals(0, r.getCurrentPage());
        assertEquals("Viewing 10 of 18", text(footer(), R.id.countText));

        // With the server restored, the same button loads the second page, which ends with L601.
        StandIn.server();
        footer().findViewById(R.id.nextPageButton).performClick();
        StandIn.await(() -> r.getCount() == 18);
        assertEquals("L601", r.getListing(17).getListingId());
    }

    @Test
    public void failedAutomaticPageLoadLetsTheNextScrollLoadIt() throws Exception {
        lv.setSelection(lv.getCount() - 1);
        StandIn.await(() -> lv.getLastVisiblePosition() == lv.getCount() - 1);
        AppConfig.baseUrl = "http://127.0.0.1:1/";
        shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, 0);
        assertTrue(message().startsWith("Server request failed"));
        // After the failed automatic load the button text is back and the spinner is hidden, so
        // the next idle scroll at the end tries again.
        assertEquals("Load 8 more", text(footer(), R.id.nextPageButton));
        assertEquals(View.GONE, footer().findViewById(R.id.searchProgress).getVisibility());

        StandIn.server();
        shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, 0);
        StandIn.await(() -> r.getCount() == 18);
    }

    private void tap(String id) {
        int i = indexOf(r, id);
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, 0);
    }

    @Test
    public void rowOpensDetailsAndRestrictedRowOffersLogin() throws Exception {
        tap("L101");
        Activity details = show(started(list, ListingDetailsActivity.class));
        assertEquals("$725,000", text(details, R.id.price));
        assertEquals("1208 W 6th St", text(details, R.id.street));
        click(details, "Save");
        Intent save = started(details, SavePropertyActivity.class);
        // The save screen gets the row's index in the results, not the listing id.
        assertEquals(indexOf(r, "L101"), save.getIntExtra("listingIndex", -1));

        // The first tap on L103 shows a dialog whose positive button, -1 in DialogInterface, opens
        // login. Once the account type is pro, the same tap opens the details.
        tap("L103");
        dialog().getButton(-1).performClick();
        started(list, LoginActivity.class);
        AppConfig.accountType = AppConfig.proAccountType;
        tap("L103");
        assertEquals("2110 S Lamar Blvd", text(show(started(list, ListingDetailsActivity.class)), R.id.street));
    }

    private String price(int row) {
        return text(lv.getAdapter().getView(row, null, lv), R.id.price);
    }

    @Test
    public void recycledResultRowDropsTheLogoOfItsLastListing() {
        // A standalone adapter lets the test pass L101's row back as the convertView for P2. The
        // logo that L101 set must be cleared, as P2 shows none.
        ResultListAdapter adapter = new ResultListAdapter(list, r, r.getTheme());
        View row = adapter.getView(indexOf(r, "L101"), null, lv);
        assertNotNull(((ImageView) row.findViewById(R.id.ResultBRLogo)).getDrawable());
        row = adapter.getView(indexOf(r, "P2"), row, lv);
        assertNull(((ImageView) row.findViewById(R.id.ResultBRLogo)).getDrawable());
    }

    @Test
    public void sortPriceHighToLowReordersTheRows() throws Exception {
        list.findViewById(R.id.sortButton).performClick();
        ShadowAlertDialog sort = shadowOf(dialog());
        // Item 1 of the sort dialog is Price high to low; choosing it reloads the list, and the
        // rows come back in descending price.
        assertEquals("Price high to low", sort.getAdapter().getItem(1).toString());
        sort.clickOnItem(1);
        StandIn.await(() -> price(0).equals("$8,900,000"));
        assertEquals("$6,200,000", price(1));
        assertEquals("$1,890,000", price(2));
    }

    @Test
    public void sortNearestFirstOrdersByDistanceFromTheDevice() throws Exception {
        // With sort criterion 1 already set, the dialog opens with item 1 checked. Choosing item 2
        // runs a new search, seen as a different results object.
        ApiClient.getInstance().setCriteria("sort", "1");
        r = near(30.19, -97.83);
        list = open(r, 0, -1);
        lv = list.findViewById(R.id.searchList);
        list.findViewById(R.id.sortButton).performClick();
        assertEquals(1, dialog().getListView().getCheckedItemPosition());
        shadowOf(dialog()).clickOnItem(2);
        StandIn.await(() -> results(list) != r);
        // Each distance is parsed from the text before " mi" and must never decrease down the
        // list.
        double last = 0;
        for (Listing l : results(list).getListings()) {
            double miles = Double.parseDouble(l.getDistance().replace(" mi", ""));
            assertTrue(l.getListingId(), miles >= last);
            last = miles;
        }
    }

    @Test
    public void refineOpensTheCriteria() throws Exception {
        list.findViewById(R.id.refineButton).performClick();
        started(list, AdvancedSearch.class);
    }

    @Test
    public void openHouseGoesToTheCalendarWithTheShareText() throws Exception {
        // Tapping the open house area offers the listing's two events; item 0, the open house,
        // starts a calendar edit intent.
        row("L101").findViewById(R.id.openHouseLayout).performClick();
        ShadowAlertDialog picker = shadowOf(dialog());
        assertEquals("Add to Calendar", picker.getTitle().toString());
        assertEquals(2, picker.getAdapter().getCount());
        assertTrue(picker.getAdapter().getItem(1).toString().startsWith("Broker Open -Mon, Jul 14 at 10:00"));
        picker.clickOnItem(0);
        Intent event = started(list);
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("Open House", event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("1208 W 6th St, AUSTIN, TX 78703", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        String about = event.getStringExtra(CalendarContract.Events.DESCRIPTION);
        // The description joins the server's share text, the listing URL and the event's note.
        assertTrue(about, about.startsWith("Open house at 1208 W 6th St, AUSTIN: " + AppConfig.baseUrl + "listing/L101"));
        assertTrue(about.endsWith("\n\nNote: Bring photo ID"));
        // The expected end time is parsed in the default time zone.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2025-07-12 15:00").getTime(),
                event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }

    @Test
    public void searchWithoutResultsIsTold() throws Exception {
        // Search type 7 runs a saved search by name; here the screen reports the sign-in message
        // and sets no adapter on the list.
        ApiClient.getInstance().setSearchName("Nothing saved");
        Map<String, Object> data = new HashMap<>();
        data.put("defaultView", 0);
        data.put("searchtype", 7);
        SearchResultListV2 none = show(AppUtils.createScreenIntent(list, "CombinedResultScreen", data));
        assertEquals("Please sign in to use saved items", message());
        assertNull(((ListView) none.findViewById(R.id.searchList)).getAdapter());
    }
}
