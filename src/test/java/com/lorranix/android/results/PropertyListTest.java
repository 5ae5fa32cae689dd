/*
 * Drives the property-list and unit-list screens through the shared Screens helpers. openPlace
 * taps a place's row in the results list and waits until the screen it starts has loaded its
 * listings. The tests then check rows, paging, thumbnails and the top-bar and menu actions.
 * Failures are forced by pointing AppConfig.baseUrl at an unreachable port and undone with
 * StandIn.server().
 */
package com.lorranix.android.results;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorranix.android.StandIn;
import com.lorranix.android.data.AppConfig;
import com.lorranix.android.fav.SaveSearchActivity;
import com.lorranix.android.model.Listing;
import com.lorranix.android.model.ListingResults;
import com.lorranix.android.res.R;
import com.lorranix.android.results.activities.SearchResultListV2;
import com.lorranix.android.results.activities.SearchResultUnitListV2;
import com.lorranix.android.results.enhancedui.EnhancedResultListActivity;
import com.lorranix.android.util.AppUtils;
import com.lorranix.android.util.CacheManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static com.lorranix.android.results.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A location's property list and a building's unit list ("AdvancedUIPropertyList"), opened from the results list. */
@RunWith(RobolectricTestRunner.class)
public class PropertyListTest {
    /** Taps the row of the place in the results list and shows the screen it opens, once its listings are loaded. */
    private static <T extends BaseResultActivity> T openPlace(ListingResults r, String id, Class<T> screen) throws Exception {
        SearchResultListV2 list = open(r, 0, -1);
        ListView lv = list.findViewById(R.id.searchList);
        int i = indexOf(r, id);
        // The click passes a freshly built row view for position i, as a real tap on that row
        // would.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, 0);
        T place = show(started(list, screen));
        // The listings load in the background, so the test waits until the screen's resultList is
        // set.
        StandIn.await(() -> place.resultList != null);
        return place;
    }

    /**
     * Builds a new view each time instead of reusing one, so each call shows the adapter's current
     * data.
     */
    private static View row(BaseResultActivity a, int i) {
        return a.resultList.getAdapter().getView(i, null, a.resultList);
    }

    private static void tap(BaseResultActivity a, int i) {
        a.resultList.performItemClick(row(a, i), i, 0);
    }

    @Test
    public void placeListPagesFillsThumbnailsAndOpensAProperty() throws Exception {
        EnhancedResultListActivity homes = openPlace(austin(), "P2", EnhancedResultListActivity.class);
        assertEquals(10, homes.listingGroup.getCount());
        assertEquals("$505,000", text(row(homes, 0), R.id.price));
        assertEquals("6101 Oak Hill Dr, ", text(row(homes, 0), R.id.street));
        assertEquals("4 beds", text(row(homes, 0), R.id.beds));
        // Row 10, after the ten loaded homes, is the row that loads more; row 11 carries the
        // courtesy text.
        assertEquals("11 Properties", text(row(homes, 10), 23498));
        assertTrue(hasText(row(homes, 11), "Listing information is provided by Lorranix Realty"));

        Listing first = homes.listingGroup.getListing(0);
        StandIn.await(() -> first.getThumbnail() != null);
        // The row shows the very bitmap cached on the listing, and once it has loaded the row's
        // progress layout is gone.
        assertSame(first.getThumbnail(), ((BitmapDrawable) ((ImageView) row(homes, 0).findViewById(R.id.ResultThumbnail)).getDrawable()).getBitmap());
        assertEquals(View.GONE, row(homes, 0).findViewById(R.id.progressBarLayout).getVisibility());

        // Tapping the more row loads the eleventh home. Then 11 homes plus the courtesy row make
        // 12 adapter rows, and row 10 now opens that home's details.
        tap(homes, 10);
        StandIn.await(() -> homes.listingGroup.getCount() == 11);
        assertEquals(12, homes.resultList.getAdapter().getCount());
        tap(homes, 10);
        assertEquals("6250 Oak Hill Dr", text(show(started(homes, ListingDetailsActivity.class)), R.id.street));

        homes.findViewById(R.id.TopBarCall).performClick();
        // The call button starts a dial intent with the broker's number.
        assertEquals("tel:8005550100", started(homes).getDataString());
        shadowOf(homes).clickMenuItem(BaseResultActivity.MENU_SAVE_SEARCH);
        started(homes, SaveSearchActivity.class);
    }

    @Test
    public void unitListPagesWithItsFooter() throws Exception {
        SearchResultUnitListV2 units = openPlace(near(43.65, -79.38), "P3", SearchResultUnitListV2.class);
        assertEquals("Units 505, 230 Queens Quay W", text(row(units, 0), R.id.street));
        // Units page through a list footer: 10 of the building's 11 units are shown.
        View footer = shadowOf(units.resultList).getFooterViews().get(0);
        assertEquals("Viewing 10 of 11", text(footer, R.id.countText));

        AppConfig.baseUrl = "http://127.0.0.1:1/";
        footer.findViewById(R.id.nextPageButton).performClick();
        // The failed next-page load shows the server error and keeps page 0.
        assertTrue(message().startsWith("Server request failed"));
        assertEquals(0, units.listingGroup.getCurrentPage());

        // Restores the live base URL so the retry succeeds.
        StandIn.server();
        footer.findViewById(R.id.nextPageButton).performClick();
        StandIn.await(() -> text(footer, R.id.countText).equals("Viewing 11 of 11"));
        assertEquals("Units 1512, 230 Queens Quay W", text(row(units, 10), R.id.street));
        // After the load, the list scrolls until the new unit is first and flush with the top; the
        // button is then hidden because nothing remains.
        StandIn.await(() -> units.resultList.getFirstVisiblePosition() == 10 && units.resultList.getChildAt(0).getTop() == 0);
        assertEquals(View.GONE, footer.findViewById(R.id.nextPageButton).getVisibility());
        tap(units, 2);
        // A unit row opens details with its position in the list as an extra.
        assertEquals(2, started(units, ListingDetailsActivity.class).getIntExtra("position", -1));
    }

    @Test
    public void placeThatCannotLoadIsClosed() throws Exception {
        ListingResults r = austin();
        Listing place = r.getListing(indexOf(r, "P2"));
        AppConfig.baseUrl = "http://127.0.0.1:1/";
        // The place is handed to the screen through CacheManager, under the key that the intent's
        // chacheParam entry names.
        CacheManager.getInstance().put("locationlist", place);
        EnhancedResultListActivity homes = show(AppUtils.createScreenIntent(RuntimeEnvironment.getApplication(),
                "AdvancedUIPropertyList", Collections.singletonMap("chacheParam", "locationlist")));
        assertEquals("Unable to load the property list", message());
        // With the URL unreachable, the screen shows its error and then finishes by itself.
        StandIn.await(homes::isFinishing);
    }
}
