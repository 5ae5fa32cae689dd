package com.lorranix.android.results.map;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.model.Marker;
import com.lorranix.android.StandIn;
import com.lorranix.android.model.ListingResults;
import com.lorranix.android.res.R;
import com.lorranix.android.results.ListingDetailsActivity;
import com.lorranix.android.results.activities.SearchResultListV2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.lorranix.android.results.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The results map (SearchResultsMapNew) on the maps stand-in, against the listing server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ResultsMapTest {
    private ListingResults r;
    private SearchResultsMapNew map;

    @Before
    public void openMap() throws Exception {
        r = austin();
        map = open(r, 2, -1);
        StandIn.await(() -> map.markers.size() == 10 && map.panAnchor != null);
    }

    private Marker tap(String id) {
        Marker m = map.markers.get(indexOf(r, id));
        map.googleMap.performClick(m, false);
        return m;
    }

    @Test
    public void pinsBubbleAndDetails() throws Exception {
        assertEquals(r.getListing(3).getLatitude(), map.markers.get(3).getPosition().latitude, 0);
        assertEquals("Showing 10 of 18 ", text(map, R.id.count));
        Marker m = tap("L101");
        assertTrue(m.isInfoWindowShown());
        View bubble = map.bubbleView;
        assertEquals("$725,000  ", text(bubble, R.id.price));
        assertEquals("1208 W 6th St ", text(bubble, R.id.street));
        StandIn.await(() -> bubble.findViewById(R.id.progressBarLayout).getVisibility() == View.GONE);
        assertNotNull(r.getListing(indexOf(r, "L101")).getThumbnail());
        map.googleMap.performClick(m, true);
        assertEquals(indexOf(r, "L101"), started(map, ListingDetailsActivity.class).getIntExtra("position", -1));
    }

    @Test
    public void switchingBetweenListAndMapKeepsThePosition() throws Exception {
        SearchResultListV2 list = open(r, 0, 3);
        list.findViewById(R.id.headerAction).performClick();
        Intent toMap = started(list, SearchResultsMapNew.class);
        assertEquals(3, toMap.getIntExtra("position", -1));
        SearchResultsMapNew m = show(toMap);
        StandIn.await(() -> m.markers.size() == 10 && m.markers.get(3).isInfoWindowShown());
        m.findViewById(R.id.headerAction).performClick();
        Intent toList = started(m, SearchResultListV2.class);
        assertEquals(3, toList.getIntExtra("position", -1));
        ListView lv = show(toList).findViewById(R.id.searchList);
        StandIn.await(() -> lv.getFirstVisiblePosition() == 3);
    }
}
