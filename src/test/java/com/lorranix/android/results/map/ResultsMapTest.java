/*
 * Tests the map view of search results. Each test starts from the first page that openMap gets by
 * searching near Austin and opening the combined screen in map mode, then acts on the map's
 * markers, bubble view and buttons. Pin taps go through the GoogleMap hook performClick, while
 * drawing and bubble presses go through MotionEvents dispatched to views. Results and markers are
 * read straight from fields of the activity. Most checks wait with StandIn.await, because
 * searches, screen launches and camera reports complete after the call that triggers them.
 */
package com.lorranix.android.results.map;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;
import com.lorranix.android.LoginActivity;
import com.lorranix.android.StandIn;
import com.lorranix.android.model.Listing;
import com.lorranix.android.model.ListingResults;
import com.lorranix.android.res.R;
import com.lorranix.android.results.ListingDetailsActivity;
import com.lorranix.android.results.activities.SearchResultListV2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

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
        // Position -1 opens the map with no listing chosen, which the "Please select a property
        // first" checks below expect until a pin is tapped.
        map = open(r, 2, -1);
        // Ten markers is the first page of the 18 results. Tests act only once those markers exist
        // and panAnchor is set.
        StandIn.await(() -> map.markers.size() == 10 && map.panAnchor != null);
    }

    private Marker tap(String id) {
        // Markers are indexed like the rows of r (pinsBubbleAndDetails checks this on row 3), so
        // the row index of the id picks the pin. Passing false taps the pin itself rather than its
        // bubble.
        Marker m = map.markers.get(indexOf(r, id));
        map.googleMap.performClick(m, false);
        return m;
    }

    @Test
    public void pinsBubbleAndDetails() throws Exception {
        assertEquals(r.getListing(3).getLatitude(), map.markers.get(3).getPosition().latitude, 0);
        // The trailing space is part of the text the screen shows.
        assertEquals("Showing 10 of 18 ", text(map, R.id.count));
        Marker m = tap("L101");
        assertTrue(m.isInfoWindowShown());
        View bubble = map.bubbleView;
        assertEquals("$725,000  ", text(bubble, R.id.price));
        assertEquals("1208 W 6th St ", text(bubble, R.id.street));
        // The thumbnail arrives after the bubble opens. The progress layout going GONE marks that
        // load as finished, after which the listing holds its thumbnail.
        StandIn.await(() -> bubble.findViewById(R.id.progressBarLayout).getVisibility() == View.GONE);
        assertNotNull(r.getListing(indexOf(r, "L101")).getThumbnail());
        // Passing true taps the open info window, and the details screen receives the row index as
        // "position".
        map.googleMap.performClick(m, true);
        assertEquals(indexOf(r, "L101"), started(map, ListingDetailsActivity.class).getIntExtra("position", -1));
    }

    @Test
    public void switchingBetweenListAndMapKeepsThePosition() throws Exception {
        SearchResultListV2 list = open(r, 0, 3);
        // The header action switches between list and map, carrying the current position in each
        // direction.
        list.findViewById(R.id.headerAction).performClick();
        Intent toMap = started(list, SearchResultsMapNew.class);
        assertEquals(3, toMap.getIntExtra("position", -1));
        SearchResultsMapNew m = show(toMap);
        // The map shows row 3 by opening marker 3's info window once its markers exist.
        StandIn.await(() -> m.markers.size() == 10 && m.markers.get(3).isInfoWindowShown());
        m.findViewById(R.id.headerAction).performClick();
        Intent toList = started(m, SearchResultListV2.class);
        assertEquals(3, toList.getIntExtra("position", -1));
        ListView lv = show(toList).findViewById(R.id.searchList);
        // Back on the list, row 3 becomes the first visible row.
        StandIn.await(() -> lv.getFirstVisiblePosition() == 3);
    }

    @Test
    public void restrictedPinOffersLogin() throws Exception {
        Marker m = tap("L103");
        // A restricted listing opens no info window and shows a login offer instead. Its positive
        // button starts LoginActivity.
        assertFalse(m.isInfoWindowShown());
        AlertDialog offer = dialog();
        assertEquals("Please log in to view this listing", shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        started(map, LoginActivity.class);
    }

    @Test
    public void nextPageAddsThePins() throws Exception {
        map.findViewById(R.id.nextPage).performClick();
        // The next page adds its rows to the same results, giving 18 pins, and the button hides
        // once all 18 are shown.
        StandIn.await(() -> map.markers.size() == 18);
        assertEquals("Showing 18 of 18 ", text(map, R.id.count));
        assertEquals(View.GONE, map.findViewById(R.id.nextPage).getVisibility());
    }

    private void touch(View v, int action, Point p) {
        // obtain(downTime, eventTime, action, x, y, metaState) with both times at 0 and no meta
        // state.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.x, p.y, 0));
    }

    @Test
    public void drawnAreaIsSearched() throws Exception {
        // Screen points and coordinates are converted with the map's own projection, so the checks
        // follow whatever camera the map ends up with.
        Projection p = map.googleMap.getProjection();
        Point c = p.toScreenLocation(map.markers.get(indexOf(r, "L101")).getPosition());
        int d = 40;
        // Traces a square of side 2d = 80 px clockwise around L101's pin, from the top-left
        // through the edge midpoints. The last point stops 1 px below the first, so the stroke
        // closes near its start without repeating it. With the pin at (500, 400) the points run
        // (460,360), (500,360), (540,360), (540,400), (540,440), (500,440), (460,440), (460,400),
        // (460,361).
        Point[] ring = {new Point(c.x - d, c.y - d), new Point(c.x, c.y - d), new Point(c.x + d, c.y - d), new Point(c.x + d, c.y),
                new Point(c.x + d, c.y + d), new Point(c.x, c.y + d), new Point(c.x - d, c.y + d), new Point(c.x - d, c.y), new Point(c.x - d, c.y - d + 1)};
        // Screen y grows downward, so ring[0] is the north-west corner and ring[4] the south-east
        // corner. Together they bound where every drawn-search result must lie.
        LatLng nw = p.fromScreenLocation(ring[0]), se = p.fromScreenLocation(ring[4]);
        map.findViewById(R.id.drawButton).performClick();
        View draw = map.findViewById(R.id.drawView);
        assertEquals(View.VISIBLE, draw.getVisibility());
        for (int i = 0; i < ring.length; i++) touch(draw, i == 0 ? MotionEvent.ACTION_DOWN : i == ring.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, ring[i]);
        // Done once the screen holds a new results object and one marker per row of it.
        StandIn.await(() -> results(map) != r && map.markers.size() == results(map).getCount());
        assertEquals(14, results(map).getSearchType());
        // The square holds fewer rows than the first page of 10, but still L101 at its centre.
        // indexOf throws if L101 is missing.
        assertTrue(results(map).getCount() < 10);
        indexOf(results(map), "L101");
        for (Listing l : results(map).getListings()) {
            // Strictly inside the square: south of the north edge, north of the south edge, east
            // of the west edge and west of the east edge.
            assertTrue(l.getLatitude() < nw.latitude && l.getLatitude() > se.latitude && l.getLongitude() > nw.longitude && l.getLongitude() < se.longitude);
        }

        ListingResults drawn = results(map);
        map.findViewById(R.id.drawButton).performClick();
        // A single stroke from the pin to the right-edge midpoint encloses nothing. The screen
        // answers with a message and keeps the same results object.
        touch(draw, MotionEvent.ACTION_DOWN, c);
        touch(draw, MotionEvent.ACTION_UP, new Point(c.x + d, c.y));
        assertEquals("Please draw a closed area", message());
        assertSame(drawn, results(map));
    }

    /** Pans the map as a finger does, in camera steps: a first small one, then to the target. */
    private void pan(LatLng to) throws Exception {
        View v = map.findViewById(R.id.mapView);
        // First moves the camera centre one pixel to the right, then idles the main looper so that
        // move's camera report runs on its own before the large move.
        map.googleMap.moveCamera(CameraUpdateFactory.newLatLng(map.googleMap.getProjection().fromScreenLocation(new Point(v.getWidth() / 2 + 1, v.getHeight() / 2))));
        shadowOf(Looper.getMainLooper()).idle();
        map.googleMap.moveCamera(CameraUpdateFactory.newLatLng(to));
        // Returns only once the research button shows after the camera reports.
        StandIn.await(() -> map.findViewById(R.id.research).getVisibility() == View.VISIBLE);
    }

    @Test
    public void pannedAreaIsSearchedAgain() throws Exception {
        assertEquals(View.GONE, map.findViewById(R.id.research).getVisibility());
        View v = map.findViewById(R.id.mapView);
        // The target lies three quarters of the way across at mid-height, so centring on it shifts
        // the view east by a quarter of its width.
        pan(map.googleMap.getProjection().fromScreenLocation(new Point(v.getWidth() * 3 / 4, v.getHeight() / 2)));
        VisibleRegion seen = map.googleMap.getProjection().getVisibleRegion();
        map.findViewById(R.id.research).performClick();
        StandIn.await(() -> results(map) != r && map.markers.size() == results(map).getCount());
        assertEquals(8, results(map).getSearchType());
        assertTrue(results(map).getCount() > 0);
        for (Listing l : results(map).getListings()) {
            // Only longitudes are checked against the visible bounds, since the pan moved east and
            // west only.
            assertTrue(l.getLongitude() > seen.latLngBounds.southwest.longitude && l.getLongitude() < seen.latLngBounds.northeast.longitude);
        }
        assertEquals(View.GONE, map.findViewById(R.id.research).getVisibility());

        ListingResults found = results(map);
        // Latitude 0, longitude -140 is open Pacific. The search there finds nothing, so a message
        // shows and the earlier results object stays.
        pan(new LatLng(0, -140));
        map.findViewById(R.id.research).performClick();
        assertEquals("No results found", message());
        assertSame(found, results(map));
    }

    @Test
    public void chosenLayerIsKept() throws Exception {
        map.findViewById(R.id.mapLayers).performClick();
        // Item 1 of the layers dialog picks the hybrid map type.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.googleMap.getMapType());
        // A new map screen on the same results also opens hybrid, so the choice outlives the
        // activity that made it.
        SearchResultsMapNew again = open(r, 2, -1);
        StandIn.await(() -> again.markers.size() == 10);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, again.googleMap.getMapType());
    }

    /** Touches the map where the open bubble of the marker shows the button (MapWrapperLayout hands such touches to the bubble). */
    private void press(Marker m, int button) {
        View b = map.bubbleView.findViewById(button);
        Point at = map.googleMap.getProjection().toScreenLocation(m.getPosition());
        // Moves from the pin's screen point to the button's centre, taking the bubble as centred
        // over the pin with its bottom a further 35 px above it. With a 300x200 bubble, a 60x40
        // button at (120,150) inside it and the pin at (500,800), the result is x = 500+30-150+120
        // = 500 and y = 800+20-200-35+150 = 735.
        at.offset(b.getWidth() / 2 - map.bubbleView.getWidth() / 2, b.getHeight() / 2 - map.bubbleView.getHeight() - 35);
        // Adds each ancestor's left and top up to bubbleView, turning the button's offset into one
        // relative to the bubble. b must lie inside bubbleView for the loop to stop.
        for (View v = b; v != map.bubbleView; v = (View) v.getParent()) at.offset(v.getLeft(), v.getTop());
        View wrapper = map.findViewById(R.id.mapView);
        // A down and an up at the same point on the map wrapper make one tap.
        touch(wrapper, MotionEvent.ACTION_DOWN, at);
        touch(wrapper, MotionEvent.ACTION_UP, at);
    }

    @Test
    public void streetViewOfTheChosenListingTellsWhenThereIsNone() throws Exception {
        press(tap("L101"), R.id.streetView);
        // With no street view for L101, the screen reports this as text inside the coordinator
        // layout, keeps the map visible and leaves the street view layout gone.
        StandIn.await(() -> hasText(map.findViewById(R.id.coordinatorLayout), "No StreetView Available"));
        assertEquals(View.VISIBLE, map.findViewById(R.id.mapView).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.streetViewMapLayout).getVisibility());
    }

    @Test
    public void navigateToTheChosenListing() throws Exception {
        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=0.0,0.0"));
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "maps.app";
        app.activityInfo.name = "Navigate";
        shadowOf(map.getPackageManager()).addResolveInfoForIntent(navigation, app);
        map.findViewById(R.id.navigationButton).performClick();
        // With no chosen listing, the navigation button only shows a message.
        assertEquals("Please select a property first", message());
        press(tap("L101"), R.id.navigateBtn);
        // Pressing the navigate button in the bubble starts navigation to L101. The toolbar button
        // then goes to the same place, because L101 stays chosen.
        assertEquals("google.navigation:q=30.273,-97.759", started(map).getDataString());
        map.findViewById(R.id.navigationButton).performClick();
        assertEquals("google.navigation:q=30.273,-97.759", started(map).getDataString());
    }

    @Test
    public void contactTheAgentOfTheChosenListing() throws Exception {
        // Menu item 1 is the contact action. Before a pin is chosen, it gives the same message as
        // navigation.
        shadowOf(map).clickMenuItem(1);
        assertEquals("Please select a property first", message());
        tap("L101");
        shadowOf(map).clickMenuItem(1);
        ShadowAlertDialog options = shadowOf(dialog());
        assertEquals("Call", options.getItems()[0].toString());
        options.clickOnItem(0);
        Intent call = started(map);
        // Choosing "Call" starts ACTION_DIAL, which opens the dialler with the agent's number and
        // needs no call permission.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:5125550101", call.getDataString());
    }
}
