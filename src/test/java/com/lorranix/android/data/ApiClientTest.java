/*
 * Exercises the ApiClient singleton and the model classes against the stub listing server:
 * searches by location, bounds and polygon, paging, detail loading, config and theme parsing,
 * login and saved items, and failure handling. Before each test, StandIn.server() restores the
 * base URL and the session id is cleared. Criteria, bounds, search name and similar state live in
 * the singleton and carry into later tests unless a test undoes them.
 */
package com.lorranix.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.lorranix.android.StandIn;
import com.lorranix.android.model.FeaturedListing;
import com.lorranix.android.model.Listing;
import com.lorranix.android.model.ListingGroup;
import com.lorranix.android.model.ListingResults;
import com.lorranix.android.xml.CountryList;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.SavedData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import stubserver.ListingServer;

/** ApiClient and the listing model against the listing server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private ListingServer server;
    private final ApiClient api = ApiClient.getInstance();

    @Before
    public void useServer() throws Exception {
        server = StandIn.server();
        AppConfig.sessionId = null;
    }

    /**
     * The listener only supplies the device location; this one always returns a fixed Location
     * with the given coordinates.
     */
    private static ApiClient.SearchListener near(double lat, double lon) {
        Location l = new Location("test");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return () -> l;
    }

    /**
     * Search type 16 from offset 0 near downtown Austin; the stub answers with the first page, 10
     * of 18 results.
     */
    private ListingResults searchAustin() {
        ListingResults r = new ListingResults();
        api.search(16, 0, r, near(30.27, -97.74));
        return r;
    }

    /**
     * Looks a row up by listing id rather than by position, so tests do not depend on the server's
     * order; a missing id fails the test.
     */
    private static Listing row(ListingResults r, String id) {
        for (Listing l : r.getListings()) if (id.equals(l.getListingId())) return l;
        throw new AssertionError("no row " + id);
    }

    @Test
    public void locationSearchPagesNearestFirst() {
        ListingResults r = searchAustin();
        // An empty error message means the request succeeded; the failure tests below check that a
        // failure leaves a non-empty one.
        assertEquals("", AppConfig.getErrorMessage());
        assertEquals(10, r.getCount());
        assertEquals(18, r.getTotalCount());
        assertEquals(0, r.getCurrentPage());
        // 18 results at 10 per page give 2 pages, numbered from 0.
        assertEquals(2, r.getPageCount());
        assertEquals(16, r.getSearchType());
        assertEquals("P1", r.getListing(0).getListingId());
        assertTrue(r.getListing(0).isGroup());
        assertTrue(r.getSummary().contains("near you"));
        assertNotNull(r.getTheme());
        assertTrue(r.getCourtesyText().length() > 10);
        assertNotNull(r.getBrokerLogo());
        assertTrue(r.getImage().getImageURL().contains("?"));
        assertTrue(r.getListing(1).getImageUrl().contains("?"));
        assertTrue(r.getListing(1).getDistance().endsWith(" mi"));
        assertSame(r, r.getListing(1).parentListing);

        // The next page starts at getLastIndex() + 1, here 10, and is appended to the same results
        // object. Afterwards the count is 18, the last index 17 and the current page 1.
        api.search(16, r.getLastIndex() + 1, r, near(30.27, -97.74));
        assertEquals(18, r.getCount());
        assertEquals(17, r.getLastIndex());
        assertEquals(1, r.getCurrentPage());
        assertTrue(r.isComplete());
        assertEquals("L601", r.getListing(17).getListingId());
        assertNull(r.getListing(18));

        ListingResults byNextPage = searchAustin();
        // loadNextPage() reaches the same 18 rows as the explicit offset call, and the copy
        // constructor keeps all of them.
        byNextPage.loadNextPage();
        assertEquals(18, byNextPage.getCount());
        assertEquals(18, new ListingResults(byNextPage).getCount());
    }

    @Test
    public void boundsAndPolygonSearchesKeepToTheArea() {
        // Search type 8 uses these bounds and needs no location listener; the stub returns two
        // listings, both in DALLAS.
        api.setBounds(33.0, -96.5, 32.5, -97.0);
        ListingResults dallas = new ListingResults();
        api.search(8, 0, dallas, null);
        assertEquals(8, dallas.getSearchType());
        assertEquals(2, dallas.getCount());
        for (Listing l : dallas.getListings()) assertEquals("DALLAS", l.getCity());

        // A closed ring, with the first point repeated last, spanning latitudes 30.26 to 30.32 and
        // longitudes -97.78 to -97.70; search type 14 searches inside it.
        List<LatLng> area = Arrays.asList(new LatLng(30.26, -97.78), new LatLng(30.32, -97.78), new LatLng(30.32, -97.70),
                new LatLng(30.26, -97.70), new LatLng(30.26, -97.78));
        api.setPolygon(area);
        ListingResults drawn = new ListingResults();
        api.search(14, 0, drawn, null);
        // The client keeps the very list it was given.
        assertSame(area, api.getPolygon());
        assertEquals(4, drawn.getCount());
        for (Listing l : drawn.getListings()) {
            assertTrue(l.getLatitude() > 30.26 && l.getLatitude() < 30.32 && l.getLongitude() > -97.78 && l.getLongitude() < -97.70);
        }
    }

    @Test
    public void detailsLoadPlacesGroupsAndListingsById() {
        ListingResults r = searchAustin();
        Listing place = row(r, "P2");
        assertFalse(place.isGroup());
        // P2 stands for 11 units but is not a group row; its own listings arrive only through
        // loadDetails().
        assertEquals(11, place.getUnitCount());
        assertTrue(place.needsDetails());
        place.loadDetails();
        assertFalse(place.needsDetails());
        // The detail load brings back the first page only, 10 of the 11 units.
        assertEquals(10, place.getCount());
        Listing home = place.getListing(0);
        assertTrue(home instanceof FeaturedListing);
        assertEquals(4, home.getTheme().getBrandType());
        assertEquals("Listing courtesy of Jane Ortiz, Lorranix Realty", home.getListerName());
        assertNotNull(home.loadThumbnail(120, 0));
        assertNotNull(home.getThumbnail());

        // A group built from the place loads its own first page of 10. It stays incomplete with
        // one unit left and keeps the place's parent results.
        ListingGroup homes = new ListingGroup(place);
        homes.loadDetails();
        assertEquals(10, homes.getCount());
        assertFalse(homes.isComplete());
        assertSame(r, homes.parentListing);
        assertNotNull(homes.getTheme());

        // P1 is a group row; loading its details gives 4 units, the first being unit 1204 at 100
        // Congress Ave.
        ListingGroup tower = (ListingGroup) row(r, "P1");
        tower.loadDetails();
        assertEquals(4, tower.getTotalCount());
        assertEquals("1204", tower.getListing(0).getUnitNumber());
        assertEquals("100 Congress Ave", tower.getListing(0).getStreet());

        // A bare FeaturedListing with only a property id needs details. Loading them fetches that
        // one listing, which then becomes its lead, so the location and brand below come from it.
        FeaturedListing featured = new FeaturedListing(false);
        featured.setPropertyId("L101");
        assertTrue(featured.needsDetails());
        featured.loadDetails();
        assertEquals(1, featured.getCount());
        featured.setLeadListing(featured.getListing(0));
        assertEquals("1208 W 6th St, AUSTIN, TX 78703", featured.getLocation());
        assertEquals("Jane Ortiz", featured.getBrand().getContactInfo().getName());
        List<Indicator> badges = featured.getIndicators().getIndicators();
        // Indicator 1 is a price change of 5 percent in direction D; indicator 2 carries the open
        // house schedules.
        assertEquals("D", badges.get(1).getPchange().getChangeDirection());
        assertEquals(5, badges.get(1).getPchange().getPercentChange());
        assertEquals("2025-07-12 13:00", badges.get(2).getSchedules().get(0).getStartTime());
    }

    @Test
    public void leadInfoNamesTheNearestAgent() throws Exception {
        // requestAsync answers through a Callback that may run on another thread, so the latch
        // makes the test wait. onFailure also counts down, so a failed call ends the wait instead
        // of hanging.
        CountDownLatch done = new CountDownLatch(1);
        String[] body = new String[1];
        api.requestAsync(RuntimeEnvironment.getApplication(), new StringBuilder(AppConfig.baseUrl)
                .append("GetLeadInfo.action;jsessionid=abc?outputType=LESS&origin=MAIN&latitude=49.27&longitude=-123.1"), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                done.countDown();
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                body[0] = response.body().string();
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The raw XML is read with Simple XML's Persister into a Response, and its brinfo element
        // is wrapped in a ThemeConfig to check the agent chosen for these coordinates.
        ThemeConfig lead = new ThemeConfig(new Persister().read(Response.class, body[0]).getBrinfo());
        assertEquals(4, lead.getBrandType());
        assertEquals("Olivia Tremblay", lead.getContactInfo().getName());
        assertEquals("6045550105", lead.getPhone());
        assertTrue(lead.getContactInfo().getAgentPhoto().getImageURL().contains("?"));
        assertEquals(Color.parseColor("#7B241C"), lead.getHeaderColor());
    }

    @Test
    public void configAndRefineSettings() {
        Response config = api.getConfigResponse();
        // The config response is cached: a second call returns the same object.
        assertSame(config, api.getConfigResponse());
        assertEquals("AdvancedSearch", config.getMainMenu().getMenu().getMenuItemsBySegment("1").get(0).getScreen());
        assertNotNull(config.getMainMenu().getMenu().getMenuItemsBySegment("2").get(0).getImage());
        assertTrue(config.getMainMenu().getMenu().getMenuItemsBySegment("3").isEmpty());
        assertEquals("HomeScreen8", config.getSettings().getValue("HOME_SCREEN"));
        // Fetching the config also sets AppConfig.brandName as a side effect.
        assertEquals("Lorranix Realty", AppConfig.brandName);
        ThemeConfig theme = ApiClient.getDefaultTheme();
        assertEquals(1, theme.getBrandType());
        assertEquals(Color.parseColor("#1F4E79"), theme.getHeaderColor());
        assertEquals("#F28C28", theme.getColorScheme().getHighlightedColor());
        // A ThemeConfig built from null falls back to the same header colour as the default theme.
        assertEquals(Color.parseColor("#1F4E79"), new ThemeConfig(null).getHeaderColor());

        CountryList countries = api.fetchRefineSettings("app").getRefineSettings().getCountryList().get(0);
        assertEquals("FOR_SALE", countries.getApplicationType());
        assertEquals("US", countries.getDefaultCountry().getCode());
        assertEquals(3, countries.getCountryList().size());
        // The lookup is given lowercase ca and still finds an entry, whose first province's first
        // city is TORONTO.
        assertEquals("TORONTO", countries.getCountryByCode("ca").getProvinceStateList().getProvienceList().get(0).getCityList().get(0));
    }

    @Test
    public void loginThenSavedItems() {
        // With no session id, fetching saved data returns null and leaves a message asking the
        // user to sign in.
        assertNull(api.fetchSavedData());
        assertTrue(AppConfig.getErrorMessage().contains("sign in"));
        assertFalse(api.login("pro", "wrong"));
        assertEquals("Invalid user name or password", AppConfig.getErrorMessage());
        assertTrue(api.login("pro", "secret"));
        // A successful login switches the account type to pro and keeps the credentials under the
        // given register id.
        assertEquals(AppConfig.proAccountType, AppConfig.accountType);
        assertEquals("pro", ApiClient.getCredentials().getRegisterId());

        assertEquals("Saved Duval cottage", api.saveFavorite("L102", "Duval cottage", null));
        // saveSearch stores the criteria of the last search. beds is removed afterwards because
        // the singleton would otherwise keep it for later tests.
        api.setCriteria("beds", "4");
        api.search(1, 0, new ListingResults(), null);
        assertEquals("Saved search Big homes", api.saveSearch("Big homes", true, null));
        api.removeCriteria("beds");
        SavedData saved = api.fetchSavedData().getSaveddata();
        assertEquals("L102", saved.getPropertiesList().get(0).getProp().getPropId());
        assertFalse(saved.getPropertiesList().get(0).getNotificationSettings().isActive());
        // The saved search records 4 matches and has notifications on, as saveSearch was passed
        // true; the saved property's notifications are off.
        assertEquals("4 matches", saved.getSearchList().get(0).getSummary());
        assertTrue(saved.getSearchList().get(0).getNotificationSettings().isActive());

        api.setSearchName("Big homes");
        ListingResults big = new ListingResults();
        // Search type 7 runs the saved search named by setSearchName and gives the same 4 matches.
        api.search(7, 0, big, null);
        assertEquals(4, big.getCount());
        assertTrue(big.getSummary().contains("Big homes"));

        assertEquals("Deleted Duval cottage", api.deleteListing("Duval cottage", "FOR_SALE"));
        // Deleting the same name twice is not an error; the second call reports that nothing is
        // saved under it.
        assertEquals("Nothing is saved as Duval cottage", api.deleteListing("Duval cottage", "FOR_SALE"));
        assertEquals("Deleted Big homes", api.deleteSearch("Big homes", "FOR_SALE"));
        // Once the last search is deleted, the list is null rather than empty.
        assertNull(api.fetchSavedData().getSaveddata().getSearchList());
    }

    @Test
    public void shareTextOfAnOpenHouse() {
        // For listing L101 with O and B1, the share text is the open-house line and the link ends
        // with the listing path and B1 as its a parameter.
        Response r = api.fetchResponse("L101", "O", "B1");
        assertEquals("Open house at 1208 W 6th St, AUSTIN: ", r.getShare().getMessage());
        assertTrue(r.getShare().getUrl().endsWith("listing/L101?a=B1"));
    }

    @Test
    public void refusedOrUnreachableServerLeavesErrorAndNoListings() {
        // The session was cleared in useServer, so this saved-name search is refused: hasError is
        // set and no rows are added.
        api.setSearchName("nothing saved");
        ListingResults refused = new ListingResults();
        api.search(7, 0, refused, null);
        assertTrue(refused.hasError());
        assertEquals(0, refused.getCount());
        assertTrue(AppConfig.getErrorMessage().length() > 0);

        // Port 1 on the loopback address refuses connections, which gives a network failure rather
        // than a server error.
        AppConfig.baseUrl = "http://127.0.0.1:1/";
        ListingResults down = new ListingResults();
        api.search(16, 0, down, near(30.27, -97.74));
        assertTrue(down.hasError());
        assertEquals(0, down.getCount());
        assertTrue(AppConfig.getErrorMessage().length() > 0);
        // Failed calls return a message starting with "Server request failed", which is exactly 21
        // characters long; saveFavorite returns null instead.
        assertEquals("Server request failed", api.deleteSearch("x", "FOR_SALE").substring(0, 21));
        assertNull(api.saveFavorite("L101", "x", null));

        // Restoring the URL makes searches work again, and a successful search clears the error
        // message.
        AppConfig.baseUrl = server.getBaseUrl();
        assertEquals(10, searchAustin().getCount());
        assertEquals("", AppConfig.getErrorMessage());
    }

    @Test
    public void failedPageLoadRevertsThePage() {
        ListingResults r = searchAustin();
        AppConfig.baseUrl = "http://127.0.0.1:1/";
        // The failed load leaves page 0 and the first 10 rows in place and flags the error.
        r.loadNextPage();
        assertEquals(0, r.getCurrentPage());
        assertEquals(10, r.getCount());
        assertTrue(r.hasError());
        assertTrue(AppConfig.getErrorMessage().length() > 0);
    }
}
