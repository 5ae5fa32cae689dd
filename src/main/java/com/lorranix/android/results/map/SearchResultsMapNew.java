/*
 * Shows a page of listing search results as price-labelled markers on a Google map. From there the
 * user can tap a marker for a detail bubble, re-search the visible area after panning, draw a
 * freehand area to search inside, open street view, load more results and switch map layers.
 * initViews checks Play services, loads the layout and requests the map asynchronously. onMapReady
 * then builds the shared bubble view and button listeners, sets up the controls and calls
 * updateMap, which adds one marker per listing and moves the camera. Each marker's position in
 * markers is its listing index, and every lookup relies on that. New searches run in SearchTask
 * subclasses whose onFinished override swaps the new ListingResults into searchResults and redraws
 * the map.
 */
package com.lorranix.android.results.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.android.material.snackbar.Snackbar;
import com.lorranix.android.AppLog;
import com.lorranix.android.data.AppConfig;
import com.lorranix.android.data.ThemeConfig;
import com.lorranix.android.data.ApiClient;
import com.lorranix.android.model.FeaturedListing;
import com.lorranix.android.model.Listing;
import com.lorranix.android.model.ListingResults;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.results.BaseResultsActivity;
import com.lorranix.android.results.ResultsListener;
import com.lorranix.android.search.SearchTask;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.AppUtils;
import com.lorranix.android.util.CacheManager;
import com.lorranix.android.util.PermissionUtils;
import com.lorranix.android.widget.BubbleTouchListener;
import com.lorranix.android.widget.MapWrapperLayout;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.ListingId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the MAP view for the search results and provides operations such 
 * as PAN, ZOOM and DRAW area based on the search results map and 
 * the corresponding property listings.
 */
public class SearchResultsMapNew extends BaseResultsActivity implements OnMapReadyCallback, 
														OnStreetViewPanoramaReadyCallback, 
														ResultsListener {
		
	/** The Google map instance.*/
	public GoogleMap googleMap;
	
	/**	Markers used for the properties.*/ 
	protected List<Marker> markers = new ArrayList<Marker>();
	
	/** Collects the bounds the camera is moved to when a new set of results is shown.*/	
	protected LatLngBounds.Builder boundsBuilder;	
		
	/*** The fill color taken from the theme header color.*/
	int fillColor = 0;
	
	/** Stroke color of the marker and bubble button backgrounds.*/
	protected int highlightColor;
	
	/** Text color of the markers and bubble buttons.*/
	@ColorInt
	protected int textColor;
	
	/** Selected property popup bubble adapter. */
	protected BubbleAdapter bubbleAdapter;
	
	/**Container object for selected property info when single marker is selected.*/ 
	View bubbleView = null;
	
	/** The background used behind Markers for non thumbnail map pins.*/
	private GradientDrawable markerBackground;
	
	/**The touch listener for the navigate button. */
	BubbleTouchListener navigateTouchListener = null;
	
	/**The touch listener for the Streetview button.*/
	BubbleTouchListener streetViewTouchListener = null;
	
	/** A class which provides functionality for the marker pop up bubble. */
	MapWrapperLayout mapWrapper = null;
	
	/**The Streetview fragment.*/
	StreetViewPanoramaFragment streetViewFragment = null;
	
	/** Used to determine if the map was panned by user and if it has surpassed
	 * the threshold of pan in pixels. */
	LatLng panAnchor = null;
		
	/**The red pin marker added at a selected location, if any. */
	Marker selectedMarker = null;
	
	/**The points of the area drawn by the user.  */
	List<LatLng> drawnPoints = new ArrayList<LatLng>();
	
	/**
	 * Instantiates a new search results map new.
	 */
	public SearchResultsMapNew() {
		// viewType and screenName are inherited fields; screenName labels the analytics event sent
		// from onContactAgent.
		viewType = 2;
		screenName = "01-Search Results Map View";
	}
	
	/**
	 * To pixels.
	 *
	 * @param ctx the ctx
	 * @param dpSize the size in dp
	 * @return the int
	 */
	public static int toPixels(Context ctx, float dpSize) {
	    // The display density scales dp to physical pixels; onMapReady uses this for the 35 dp
	    // value it passes to MapWrapperLayout.attachMap.
	    float densityRatio = ctx.getResources().getDisplayMetrics().density;
	    // Returns dpSize times the density, truncating toward zero: 35 at density 1.5 gives 52.
	    return (int)(dpSize * densityRatio);
	}
		
	/**
    * Selects a tapped marker and pans the map so its bubble stays in view.
    */
   class MarkerClickHandler implements GoogleMap.OnMarkerClickListener {
       
       /**
        * Returning true tells the map the click was handled, so its default marker behaviour is
        * skipped. Returning false for a marker outside markers, such as the red selection pin,
        * leaves the click to the map.
        */
       @Override
 		public boolean onMarkerClick(Marker marker) {
           // indexOf gives the listing index because markers holds one marker per listing in
           // result order; markers added elsewhere, like the red pin, give -1.
           int index = markers.indexOf(marker);        
           if (index >= 0) {
				selectMarker(marker);
				Listing listing = searchResults.getListing(index);
				
				LatLng center = marker.getPosition();
				Projection projection = googleMap.getProjection();
				Point centerPoint = projection.toScreenLocation(center);				
				// Centering the camera on a point one bubble height above the marker leaves the
				// marker that far below screen centre: a marker at screen y 600 with a 250 px
				// bubble gives a camera target at y 350.
				Point mapCenterPoint = new Point(centerPoint.x ,centerPoint.y - bubbleView.getMeasuredHeight());
				LatLng panLatLng =  projection.fromScreenLocation(mapCenterPoint);
				
				// For a listing that needs a login, selectMarker has already shown the login
				// prompt, so the camera does not move.
				if (!requiresLogin(listing)) {
					googleMap.animateCamera(CameraUpdateFactory.newLatLng(panLatLng));
				}
				
				// selectedIndex is the inherited selection read later by selectCurrentMarker,
				// showStreetView, onContactAgent and onStreetViewPanoramaReady.
				selectedIndex = index;
				
				return true;
			} else {
				return false;
			}                             	
 		}

 		
	}

	
	/** 
	 * Finish drawing a polygon area.
	 * 
	 * @param v the v
	 * @param points the points
	 */
	private void finishDrawing(final View v, List<android.graphics.Point> points) {
		// Hides the draw surface and brings back the draw button that onClick hid when drawing
		// began.
		v.setVisibility(View.INVISIBLE);
		findViewById(AppResources.Id.drawButton).setVisibility(View.VISIBLE);
		
		int compressSize = 0;
		
		do {
			// Each pass runs AppUtils.reducePoints with the same epsilon on the previous pass's
			// output.
			double epsilon = 0.001;
			points = AppUtils.reducePoints(points, epsilon);
			// A null result from reducePoints counts as zero points, which ends the loop and takes
			// the too-few-points branch below.
			compressSize = (points != null) ? points.size() : 0;
			Log.i("SearchResultsMapNew", "Compression Size:" + compressSize +" epsilon:" + epsilon);
		}
		// Keep compressing until at most 50 points remain.
		while(compressSize > 50); 
		
		// An area needs three or more points; a tap or a very short stroke that reduces to fewer
		// shows the draw_closed message instead.
		if (compressSize > 2) {
			AppLog.log("Map Draw");
			// Repeating the first point closes the ring, and drawPolygon looks for exactly that
			// (first equals last) before it fills the shape.
			points.add(points.get(0));
	
			// Screen pixels become map coordinates through the projection of the camera as it is
			// now, which is the view the user drew on.
			drawnPoints = toLatLngs(points);
			// drawAndSearch clears the map, draws the closed polygon and starts the polygon
			// search.
			drawAndSearch();
		}
		else {			
			AppUtils.showMessage(getString(AppResources.StringRes.draw_closed), this, false);
		}
	}
	
	/** 
	 * Adds a red pin marker at the given location if needed for feedback 
	 * to the user.
	 * 
	 * @param latlng - the lat lng
	 */
	private void addSelectionMarker(LatLng latlng) {
		// The red pin is never added to markers, so MarkerClickHandler returns false for it and
		// the bubble adapter builds no bubble for it.
		BitmapDescriptor bm = BitmapDescriptorFactory
		.fromResource(AppResources.Drawables.mark_red); 

		MarkerOptions markerOption = new MarkerOptions();
		markerOption.icon(bm);
		markerOption.position(latlng);
		// This activity field is separate from BubbleAdapter.selectedMarker; googleMap.clear()
		// removes the pin from the map along with everything else.
		selectedMarker = googleMap.addMarker(markerOption);
	}
	
	/**
	 * This method is called when asynchronously streetview availability
	 * information is returned.  The steetview availability is deteremined by
	 * returned location object. If not available the user is informed 
	 * by message and continues to see the map view.
	 * 
	 * @param location - the location
	 */
	private void handleStreetViewLocation(StreetViewPanoramaLocation location) {
		// A null location or one without links counts as no panorama at the listing's position.
		boolean streetViewAvailable =  (location != null && location.links != null);
					
		// When no panorama is found, the map comes back and the street view layout hides, undoing
		// the swap made in onStreetViewPanoramaReady.
		if (!streetViewAvailable) {
			findViewById(AppResources.Id.mapView).setVisibility(View.VISIBLE);
			findViewById(AppResources.Id.streetViewMapLayout).setVisibility(View.GONE);
			
			Snackbar.make(findViewById(AppResources.Id.coordinatorLayout), 
					"No StreetView Available", Snackbar.LENGTH_LONG).show();
		}
	}

	/**
	 * Handles a tapped marker. If the listing requires login the user is
	 * asked to log in, otherwise the info window of the marker is shown.
	 *  
	 * @param marker the marker
	 */
	private void selectMarker(Marker marker) {
		// Called from marker clicks, from selectCurrentMarker and after a thumbnail download; in
		// the last case, showing the info window again makes the adapter rebind the bubble with
		// the new image.
		int index = markers.indexOf(marker);
		Listing listingItem = searchResults.getListing(index);
		
		if (listingItem != null) {
			// A login is needed only when the listing says so and the account type differs,
			// ignoring case, from the pro account type. The same test appears in requiresLogin,
			// selectCurrentMarker and createMarkerIcon.
			if (listingItem.requiresLogin()  
					&& !AppConfig.accountType.equalsIgnoreCase(AppConfig.proAccountType)) {				
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.cancel();
		                // OK opens the ProAuthenticate screen; cancel only closes the dialog and
		                // leaves the map as it is.
		                AppUtils.openScreen(SearchResultsMapNew.this, "ProAuthenticate", null, false);
		            }
		        };
		      
		        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.cancel();
		            }
		        };
		        
		        AppUtils.showConfirmDialog(getString(AppResources.StringRes.login_to_view_listing), 
		        		getString(AppResources.StringRes.message_str), this, okListener, cancelListener);
			} else {
		        if (index >= 0 ) {
					// showInfoWindow makes the map call BubbleAdapter.getInfoWindow, which binds
					// the shared bubbleView to this marker's listing.
					marker.showInfoWindow();
		        }
			}
		}
	 }
	
	/**
	 * Navigate to the given listing.
	 * 
	 * @param listing the listing
	 */
	private void navigateToListing(Listing listing) {
		// listing must not be null, because its id is read before AppUtils.startNavigation is
		// called.
		AppLog.log("Navigate to: " + listing.getListingId());
		Analytics.trackEvent("01-Search Results Map View", "Selected",
				"Directions/Navigation");
		AppUtils.startNavigation(this, listing);		
	}

	/**
	 * Search using polygon by passing the cordinaters.
	 * 
	 * @param points the points
	 */
	private void searchPolygon(final List<LatLng> points) {
		// onFinished swaps in the new results only when showNoResultsError finds them usable, so
		// an empty or failed search leaves searchResults unchanged and shows a message.
		SearchTask task = new SearchTask(this, 1, "Searching...") {
			ListingResults results = null;

			@Override
			protected void onFinished() {
				if (!showNoResultsError(results)) {
					SearchResultsMapNew.this.searchResults = results;
					updateMap(false, true);
				}
			}

			@Override
			protected void runInBackground() {
				// The polygon is stored on searchEngine so that updateMap can read it back with
				// getPolygon to draw it and fit the camera.
				searchEngine.setPolygon(points);

				results = new ListingResults();
				int pointCount = (points != null) ? points.size() : 0;
				searchEngine.removeCriteria("address");
				// With no points, no search runs and results stays a fresh ListingResults, which
				// onFinished passes to showNoResultsError.
				if (pointCount > 0) {
					// More than three points searches with type 14, which updateMap draws as a
					// polygon. A closed drawing always has at least four, since finishDrawing
					// repeats the first point. One to three points use type 13, which updateMap
					// shows as a red pin at the first point.
					searchEngine.search(
							pointCount > 3 ? 14 : 13, 
							0, results, searchListener);
				}
			}
		};		
		task.start();
	}
	
	/**
	 * Returns true if the listing is missing or requires a login to be viewed.
	 */
	private boolean requiresLogin(Listing listing) {
		
		// A missing listing counts as restricted, so callers skip panning and bubble content for
		// it.
		return listing == null
				|| (listing.requiresLogin() && !AppConfig.accountType
				.equalsIgnoreCase(AppConfig.proAccountType));
	}
	
	/**
	 * If a listing is already selected, shows its marker and pans to it,
	 * or asks for a login if the listing requires one.
	 */
	private void selectCurrentMarker() {
		// Using -1 for a null list makes the bounds test below fail for every index, including 0.
		int size = (markers != null) ? markers.size() : -1;

		// -1 means nothing is selected; an index past the end of markers, for example after a page
		// with fewer results, is ignored.
		if (selectedIndex != -1 && selectedIndex < size) {
			Listing listing = searchResults.getListing(selectedIndex);
			// A restricted listing gets the login prompt here rather than a bubble or a camera
			// move.
			if (listing.requiresLogin() && !AppConfig.accountType.equalsIgnoreCase(AppConfig.proAccountType)) {				
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.cancel();
		                AppUtils.openScreen(SearchResultsMapNew.this, "ProAuthenticate", null, false);
		            }
		        };
		
		        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.cancel();
		            }
		        };
		
		        AppUtils.showConfirmDialog(getString(AppResources.StringRes.login_to_view_listing), 
		        		getString(AppResources.StringRes.message_str), this, okListener, cancelListener);
			} else {
				AppLog.log("Marker Selected");
				// markers.get(selectedIndex) is the marker of the same listing because markers
				// follow result order.
				Marker marker = markers.get(selectedIndex);
				selectMarker(marker);
				
				LatLng center = marker.getPosition();
				Projection projection = googleMap.getProjection();
				Point centerPoint = projection.toScreenLocation(center);
				
				// Offset by the bubble height so the bubble stays in view.
				Point mapCenterPoint = new Point(centerPoint.x ,centerPoint.y - bubbleView.getMeasuredHeight());
				LatLng panLatLng =  projection.fromScreenLocation(mapCenterPoint);
				// In this branch the listing is non-null and not restricted, so the camera always
				// pans.
				if (!requiresLogin(listing)) {
					googleMap.animateCamera(CameraUpdateFactory.newLatLng(panLatLng));
				}
			}
		}
	}
	
	/**
	 * Adds a marker listener and various map controls.
	 *
	 */
	@SuppressLint("MissingPermission")
	private void setupMapControls() {

		// Rotate gestures are enabled here and disabled again a few calls later; the later call
		// wins, so rotation is off.
		googleMap.getUiSettings().setZoomGesturesEnabled(true);
		googleMap.getUiSettings().setRotateGesturesEnabled(true);
		googleMap.getUiSettings().setMyLocationButtonEnabled(true);
		googleMap.getUiSettings().setTiltGesturesEnabled(true);
		googleMap.getUiSettings().setCompassEnabled(false);
		googleMap.getUiSettings().setZoomControlsEnabled(false);
		googleMap.getUiSettings().setRotateGesturesEnabled(false);

		// The my-location layer is turned on only when coarse location permission is held, which
		// is why the lint check is suppressed on the method.
		if (PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			googleMap.setMyLocationEnabled(true);
		}
		
		// Open the listing details when the info window is tapped.
		googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			
			@Override
			public void onInfoWindowClick(Marker marker) {
				
				// A tap on the info window passes the listing index to selectListing, which loads
				// details if needed and opens the detail screen.
				Integer index = markers.indexOf(marker);
				selectListing(index);				
			}
			
		});
		
		// The adapter is installed only from onMapReady, after bubbleView and both touch listeners
		// exist, because getInfoWindow uses all three.
		googleMap.setOnMarkerClickListener(new MarkerClickHandler());
		bubbleAdapter = new BubbleAdapter(this);
		googleMap.setInfoWindowAdapter(bubbleAdapter);
	}

	/**
	 * Reset the draw UI.
	 */
	private void resetDrawingUi() {
		// Called before a next-page load and before an area re-search, so a drawing left in
		// progress does not stay on screen.
		findViewById(AppResources.Id.drawView).setVisibility(View.INVISIBLE);
		findViewById(AppResources.Id.drawButton).setVisibility(View.VISIBLE);
	}

	/**
	 * Start drawing.
	 */
	private void startDrawing() {
		// The view that the user draws on 
		final View v = findViewById(AppResources.Id.drawView);
		v.setVisibility(View.VISIBLE);		
		
		// The listener keeps its own point list across touch events; ACTION_DOWN starts a new
		// stroke by clearing it.
		v.setOnTouchListener(new View.OnTouchListener() {
			List<Point> points = new ArrayList<Point>();

			@Override
			public boolean onTouch(View view, MotionEvent event) {
	
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					points.clear();
				}
	
				// Coordinates are view-relative pixels cast to int; toLatLngs later turns them
				// into map positions.
				android.graphics.Point p = new android.graphics.Point((int) event.getX(), (int) event.getY());
	
				// index is the point count before this event's point, so the checks below use the
				// size as it was.
				int index = points.size();
	
				// A point equal to the previous one is skipped, so holding the finger still adds
				// nothing.
				if (index == 0 || !points.get(index -1).equals(p)) {
					points.add(p);
				}
				
				if (event.getAction() == MotionEvent.ACTION_UP) {
	
					// On lift, a stroke with at least one earlier point goes to finishDrawing,
					// which still needs more than two points after reduction before it searches.
					if (index > 0 ) {
						
						finishDrawing(v, points);
					}
					
				}
				else if (index > 2) {
					// While the finger moves and more than two points exist, the partial stroke is
					// converted and redrawn as a polyline for feedback.
					drawnPoints = toLatLngs(points);
					drawPolyline();
				}
				
				// Consuming every event keeps MOVE and UP events coming to this view for the rest
				// of the stroke.
				return true;				
			}
		});		
	}
	
	/**
	 * Return the pixel distance in pixels given two points.
	 *
	 * @param p1 the p1
	 * @param p2 the p2
	 * @return the double
	 */
	public double pixelDistance(Point p1, Point p2) {
		// This is Euclidean distance: (0,0) and (30,40) are 50 pixels apart. updateMap compares
		// the result with 20% of the screen width.
		double x = p1.x - p2.x;
		double y = p1.y - p2.y;
		return Math.sqrt ((x * x) + (y * y));
	}
	
	/**
	 * Renders the price marker layout into a bitmap used as the marker icon.
	 * 
	 * @param listing the listing
	 * @param group the marker layout
	 * @param background the background of the price text
	 * @return Bitmap descriptor for the icon with text.
	 */
	public BitmapDescriptor createMarkerIcon(Listing listing, ViewGroup group, 
			GradientDrawable background) {
		// With no layout to render, no icon is made and null is returned.
		if (group == null) {
			return null;
		}
		
		TextView text = (TextView) group.findViewById(AppResources.Id.text);	 
		text.setTextColor(textColor);
		if (background != null) {
			text.setBackgroundDrawable(background);
		}		
		
		// Without display attributes the price text stays empty.
		DisplayAttributes atts = (listing != null) ? listing.getDisplayAttributes() : null;
		
		String price = "";
		
		if(atts != null ) {
			// The short price gets a trailing space as padding inside the label.
			price = atts.getDisplayPriceShort() + " ";
		}
		 
		// Restricted listings show " ? " instead of a price unless the user type equals
		// AppConfig.proAccountType, ignoring case.
		text.setText((listing.requiresLogin() && !AppConfig.accountType.equalsIgnoreCase(AppConfig.proAccountType)) ? " ? ": price);
	
		group.setDrawingCacheEnabled(true);
	    group.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

		// With unspecified measure specs the label takes its natural size; laying it out at that
		// size gives the view a non-zero size, so the drawing cache built next has content.
		group.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
				  View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));  
		group.layout(0,0,group.getMeasuredWidth(), group.getMeasuredHeight()); 
	    group.buildDrawingCache(true);
	    
	    Bitmap b = null;
	    BitmapDrawable drawable = null;
	    
	    try {
	    	 if (group.getDrawingCache() != null) {
	    		 // The cache bitmap is copied because disabling the drawing cache in the finally
	    		 // block releases the cached bitmap.
	    		 b = Bitmap.createBitmap(group.getDrawingCache());
	    	 }	    	
	    	 drawable = new BitmapDrawable(getResources(), b);
	    } finally {
	    	group.setDrawingCacheEnabled(false);
	    }

		drawable.setBounds(-drawable.getIntrinsicWidth() / 2,
				-drawable.getIntrinsicHeight(), drawable.getIntrinsicWidth() / 2, 0);
		// Only the bitmap reaches the map; the bottom-centre anchor of the marker comes from
		// options.anchor(0.5f, 1.0f) in addMarkers.
		return BitmapDescriptorFactory.fromBitmap(drawable.getBitmap());
	}
	
	/**
	 * Convert list of Points to lat long.
	 * 
	 * @param points the points
	 * @return the list
	 */
	protected List<LatLng> toLatLngs(final List<Point> points) {
		// A null input gives null rather than an empty list; each point is converted through the
		// projection of the current camera.
		final List<LatLng> latlngs = (points != null) ? new ArrayList<LatLng>():null;
		
		if (latlngs != null && points != null) {
			for (Point point: points) {
				latlngs.add(googleMap.getProjection().fromScreenLocation(point));
			}
		}
		
		return latlngs;
	}	

	@Override
	protected void initViews() {
		// Without Play services, an error dialog that finishes the activity on dismiss is shown,
		// and no layout is loaded.
		if (!checkPlayServices()) {
			return;
		}

		setContentView(AppResources.Layout.new_search_map);

		// With no results the layout is shown but the map is never requested, so onMapReady and
		// every marker step never run.
		if (searchResults == null) {
			return;
		}
		themeConfig = (searchResults != null) ? searchResults.getTheme() : null;
				
		if (themeConfig == null) {
			themeConfig = ApiClient.getDefaultTheme();
		}
		
		// Colors come from the results theme or else the default theme; resource colors are used
		// only when both are null.
		fillColor = (themeConfig != null) ? themeConfig.getHeaderColor() : getResources().getColor(AppResources.ColorRes.app_header_background);
		
		// highlightColor is parsed from the default theme's color scheme, even when the results
		// carry their own theme.
		highlightColor = (themeConfig != null) ? 
				Color.parseColor(ApiClient.getDefaultTheme().getColorScheme().getHighlightedColor()) : 
					getResources().getColor(AppResources.ColorRes.app_text_color);

		textColor = (themeConfig != null) ? 
					themeConfig.getTextColor() : getResources().getColor(AppResources.ColorRes.app_text_color);
		
		// hide the sort button as it is not used.
		findViewById(AppResources.Id.sortButton).setVisibility(View.GONE);
		findViewById(AppResources.Id.navigationButton).setVisibility(View.VISIBLE);
		
		// Pre-calc marker background
		initMarkerBackground();

		// mapView is the MapWrapperLayout that hosts the bubble; onMapReady attaches the map to
		// it.
		mapWrapper = (MapWrapperLayout)findViewById(AppResources.Id.mapView);
		
		// Load the map and handle callback when ready.
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
		.findFragmentById(AppResources.Id.map);
		// getMapAsync calls onMapReady on this activity once the map is ready; googleMap stays
		// null until then.
		mapFragment.getMapAsync(this);			
	}	
	
	/**
	 * Show indicators for the property.
	 *
	 * @param parent the parent
	 * @param indicators the indicators
	 */
	public void showIndicators(View parent, Indicators indicators) {
		// Both indicators start hidden, so the reused bubble does not keep the previous listing's
		// flags.
		View newListing = parent.findViewById(AppResources.Id.newlisting);
		ImageView openHouse = (ImageView) parent.findViewById(AppResources.Id.openHouse);
		
		newListing.setVisibility(View.GONE);
		openHouse.setVisibility(View.GONE);
		
		Collection<Indicator> list = (indicators != null) ? indicators.getIndicators(): null;
		boolean openHouseFound = false;
		
		// Types are matched ignoring case. WLL sets openHouseFound, which makes any later OH skip,
		// and a WLL that follows an OH overwrites its image, so the WLL image shows whenever both
		// are present.
		if (list != null && list.size() > 0 ) {
			for (Indicator i: list ) {
				if ("NL".equalsIgnoreCase(i.getType())) {
					newListing.setVisibility(View.VISIBLE);
				}
				else if ("OH".equalsIgnoreCase(i.getType())) {
					if (openHouseFound) {
						continue;
					}
					openHouse.setVisibility(View.VISIBLE);
					openHouse.setImageResource(AppResources.Drawables.oh_diagnal );
				}
				else if ("WLL".equalsIgnoreCase(i.getType())) {
					openHouseFound = true;
					openHouse.setVisibility(View.VISIBLE);
					openHouse.setImageResource(AppResources.Drawables.wll_diagnal );
				}
			}
		}
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;

		if (this.googleMap == null) {
			AppUtils.showMessage("Failed to initialize the Map", this, true);
			return;
		}

		// attachMap gets the map and 35 dp converted to pixels, for example 52 at density 1.5.
		mapWrapper.attachMap(this.googleMap, toPixels(this, 35));
		// One bubble view is inflated here and reused for every marker; bindBubble refills it each
		// time getInfoWindow runs.
		this.bubbleView = (ViewGroup) getLayoutInflater()
				.inflate(AppResources.Layout.map_prop_bubble_new_v2, null);
		
		final Button streetViewButton = (Button)bubbleView.findViewById(AppResources.Id.streetView);
		final Button navigateButton = (Button)bubbleView.findViewById(AppResources.Id.navigateBtn);
		navigateButton.setTextColor(textColor);
		streetViewButton.setTextColor(textColor);

		findViewById(AppResources.Id.commandBar).setBackgroundColor(Color.BLACK);
		
		// Each BubbleTouchListener gets its button here; getInfoWindow later calls setMarker with
		// the marker whose bubble is open, and onButtonClick receives that marker.
		this.navigateTouchListener = new BubbleTouchListener(navigateButton) {		
			
			@Override
			protected void onButtonClick(View v, Marker marker) {
				int index = markers.indexOf(marker);
				// The marker's list position is its listing index, so navigation goes to the
				// listing under the open bubble.
				navigateToListing(searchResults.getListing(index));
			}
		};
		
		this.streetViewTouchListener = new BubbleTouchListener(streetViewButton) {		
			
			@Override
			protected void onButtonClick(View v, Marker marker) {
				int index = markers.indexOf(marker);
				// showStreetView works from selectedIndex rather than from this marker's index.
				showStreetView(v);
			}
		};
				
		navigateButton.setOnTouchListener(navigateTouchListener);
		streetViewButton.setOnTouchListener(streetViewTouchListener);
		// Order matters: setupMapControls installs the adapter, which needs bubbleView and both
		// listeners created above, and applyMapLayer and updateMap need googleMap to be set.
		setupResearchButton();
		initHeader();
		setupMapControls();
		applyMapLayer();
		// animate is true, so the camera fit waits for the first camera change and pan tracking
		// for the research button starts after it.
		updateMap(true, true);
	}
	
	@Override
	public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
		// selectedIndex was checked against markers and the open info window in showStreetView
		// before the panorama was requested.
		Listing listingItem = searchResults.getListing(selectedIndex);		
		panorama.setPosition(new LatLng(listingItem.getLatitude(), listingItem.getLongitude()));	
		
		// The map hides before it is known whether a panorama exists; handleStreetViewLocation
		// brings the map back if none is found.
		findViewById(AppResources.Id.mapView).setVisibility(View.GONE);
		findViewById(AppResources.Id.streetViewMapLayout).setVisibility(View.VISIBLE);
		
		// The change listener receives the location the panorama settled on, or null when there is
		// none.
		panorama.setOnStreetViewPanoramaChangeListener(location -> handleStreetViewLocation(location));						
	}
	
	
	/**
	 * Add the markers to the map
	 * 
	 * @param results
	 */
	protected void addMarkers(ListingResults results) {
		// While hasSelectedMarkerCheck returns true, neither markers nor boundsBuilder changes.
		if (!hasSelectedMarkerCheck()) {
			int total = results.getCount();
			
			// A fresh builder for each load makes the camera fit only this page's listings.
			this.boundsBuilder = new LatLngBounds.Builder();
			
			for (int i = 0 ; i < total ; i ++) {
				// Each marker gets its own inflated layout, because createMarkerIcon changes and
				// renders the view it is given.
				ViewGroup prototype = (ViewGroup) getLayoutInflater().inflate(AppResources.Layout.map_marker, null);
				Listing listing = results.getListing(i);
						
				BitmapDescriptor icon = createMarkerIcon(listing, prototype, markerBackground);

				MarkerOptions options = new MarkerOptions();
				options.icon(icon);
				LatLng ll = new LatLng(listing.getLatitude(), listing.getLongitude());
				options.position(ll);
				// Anchor (0.5, 1.0) puts the bottom centre of the label bitmap on the listing's
				// position.
				options.anchor(0.5f, 1.0f);
				boundsBuilder.include(ll);
				Marker marker = googleMap.addMarker(options);	
				// Markers are appended in the same order as the listings, so a marker's position
				// in markers is its listing index. Every markers.indexOf lookup in this class
				// relies on that, and clearMarkers empties the list together with the
				// googleMap.clear() call to keep it true.
				markers.add(marker);
			}
		}		
	}

	/**
	 * Shows the current results on the map and moves the camera to them.
	 *
	 * @param animate wait for the map to settle and track user panning
	 * @param centerMap move the camera to the results right away
	 */
	protected void updateMap(boolean animate, boolean centerMap) {
		// Empty or failed results show the error message and leave the map untouched.
		if (showNoResultsError(searchResults)) {
			return;
		}

		// Hiding the research button also clears panAnchor, so the next camera change records a
		// new anchor.
		hideResearchButton();

		addMarkers(searchResults);

		// For type 14 the drawn polygon is redrawn from searchEngine, and the camera bounds are
		// rebuilt from its points alone, replacing the listing bounds that addMarkers collected.
		if (searchResults.getSearchType() == 14) {
			List<LatLng> latlngs = searchEngine.getPolygon();

			drawPolygon(latlngs);
			this.boundsBuilder = new LatLngBounds.Builder();

			for (LatLng latlng : latlngs) {
				boundsBuilder.include(latlng);
			}
		} else if (searchResults.getSearchType() == 13) {
			// Type 13 marks the first stored point with the red pin.
			addSelectionMarker(searchEngine.getPolygon().get(0));
		}

		if (animate) {
			// The first camera change, once the map is showing, fits the camera to the bounds with
			// 30 px padding, re-selects any selected listing, and then replaces this listener with
			// the pan tracker. newLatLngBounds without a width and height needs the map to be laid
			// out first.
			googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

				@Override
				public void onCameraChange(CameraPosition cameraPosition) {
					googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 30));
					selectCurrentMarker();
					googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

						@Override
						public void onCameraChange(CameraPosition position) {
							// With no open bubble and an anchor set, the camera target is compared
							// with the anchor in screen pixels; otherwise the target becomes the
							// new anchor, so any change while a bubble is open resets it.
							if (bubbleAdapter != null && !bubbleAdapter.hasSelectedMarker()
									&& panAnchor != null) {
								Projection projection = googleMap.getProjection();
								Point p1 = projection.toScreenLocation(panAnchor);
								Point p2 = projection.toScreenLocation(position.target);
								double distance =  pixelDistance(p1, p2);
								// On a 1080 px wide screen the threshold is 216 px; every camera
								// change beyond it shows the button again and sends another
								// analytics event.
								double maxDistance = (AppUtils.screenWidth * .2f);

								if (distance > maxDistance) {
									showResearchButton();
									Analytics.trackEvent("01-Search Results Map View", "Selected",
											"Map Panning");
								}
							} else {
								panAnchor = position.target;
							}
						}
					});

				}

			});
		} else if (centerMap) {
			// Without animate, centerMap decides whether the camera moves at once; researchArea
			// passes false so the area the user panned to stays in view.
			googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 30));
		}

		updateCountText();
	}

	@Override
	protected boolean handleMenuItem(int id) {
		// Item 6 is the layers entry added in onCreateOptionsMenu; other ids go to the base class,
		// and false is returned for them whatever the base class did.
		if (id == 6) {
			setLayers();
			return true;
		}
		
		super.handleMenuItem(id);
		return false;
	}

	@Override
	protected void initHeader()
	{			
		super.initHeader();		
		
		// The header action shows the list icon, switched to the dark variant when the results
		// header color is light.
		ViewGroup headerBarView = (ViewGroup)findViewById(AppResources.Id.HeaderBar);
		
			if (headerBarView != null) {
			ImageView image = (ImageView) headerBarView
					.findViewById(AppResources.Id.headerAction);
	
			image.setImageResource(AppResources.Drawables.list);
			ThemeConfig theme = (searchResults != null) ? searchResults.getTheme() : null;
	
			if (theme != null && AppUtils.isLightColor(theme.getHeaderColor())) {
				image.setImageResource(AppResources.Drawables.list_dark);
			}
		}	
	}

	@Override
	public void handleAction(int action) {
		// Base actions run only while a marker bubble is open; otherwise the user is asked to
		// select a property first. bubbleAdapter exists only after onMapReady.
		if (bubbleAdapter.hasSelectedMarker()) {
			super.handleAction(action);
		} else {
			AppUtils.showMessage(getString(AppResources.StringRes.select_property_first), this, false);
		}		
	}

	/**
	 * Draw polygon.
	 * 
	 * @param points the points
	 */
	protected void drawPolygon(List<LatLng> points) {
		int drawColor = this.fillColor;

		// A light theme color is replaced with black for both the fill and the outline.
		if (AppUtils.isLightColor(drawColor)) {
			drawColor = Color.BLACK;
		}

		PolygonOptions polygonOptions = new PolygonOptions();

		polygonOptions.geodesic(true);
		polygonOptions.addAll(points);

		// Only a closed ring of more than two points is filled; an open point list gets just the
		// outline.
		if (points.size() > 2 && points.get(0).equals(points.get(points.size() -1))) {
			polygonOptions.fillColor(AppUtils.applyAlpha(drawColor, 170f));
		}

		polygonOptions.strokeColor(AppUtils.applyAlpha(drawColor, 119f));
		polygonOptions.strokeWidth(5.f);

		googleMap.addPolygon(polygonOptions);
	}

	/**
	 * Show no results error.
	 * 
	 * @param results the results
	 * @return true, if no results found
	 */
	public boolean showNoResultsError(ListingResults results) {
		// Results count as usable only when non-null, error-free and non-empty; anything else
		// shows a message and returns true.
		if (results != null && !results.hasError() && !results.isEmpty()) {
			return false;
		}		

		String errorMsg = AppConfig.getErrorMessage();

		// A null or empty configured message falls back to the no_results_error string.
		if (errorMsg == null || errorMsg.length() <= 0) {
			errorMsg = getString(AppResources.StringRes.no_results_error);
		}	

		AppUtils.showMessage(errorMsg, this, false);
			
		return true;
	}

	@Override
	protected void showSelectedDetails() {
		if (bubbleAdapter.hasSelectedMarker()) {
			// With no selection index, listing 0 is used.
			navigateToListing(searchResults.getListing(selectedIndex > -1? selectedIndex: 0));
		} else {
			AppUtils.showMessage(getString(AppResources.StringRes.select_property_first), this, false);
		}
	}

	@Override
	protected void onContactAgent(int selectedIndex) {
		AppLog.log("Contact Realter");
		Analytics.trackEvent(screenName, "Selected",
				"Contact");
		
		if (searchResults == null) {
			return;
		}
		
		int size = (markers != null) ? markers.size() : -1;
		
		// Contact needs the marker at this index to have its bubble open; an index of -1, an index
		// past the end of markers or a closed bubble gets the select-property message.
		if (selectedIndex == -1 || selectedIndex >= size || !markers.get(selectedIndex).isInfoWindowShown()) {
			AppUtils.showMessage(getString(AppResources.StringRes.select_property_first), this, false);
			return;
		}

		Listing listing = searchResults.getListing(selectedIndex);

		// A listing without full details is loaded first in a SearchTask. Its first child listing
		// becomes the contact if loadDetails produced any; otherwise the listing itself does.
		if (listing != null && listing.needsDetails()) {
			SearchTask task = new SearchTask(this, 1, getString(AppResources.StringRes.fetch_property)) {
				@Override
				protected void onFinished() {
					Listing contactListing = (listing.getCount() > 0) ? listing.getListing(0) : listing;
					ThemeConfig theme = SearchResultsMapNew.this.searchResults.getTheme();
					ThemeConfig propTheme = contactListing.getTheme();
					// The listing's own theme wins over the results theme when it has one.
					theme = (propTheme != null) ? propTheme : theme;

					AppUtils.openContactForm(SearchResultsMapNew.this, theme, contactListing, null, 
							"SR");
				}

				@Override
				protected void runInBackground() {
					listing.loadDetails();
				}
			};

			task.start();	
		}
		else {
			ThemeConfig searchTheme = searchResults.getTheme();
			ThemeConfig theme = (listing != null) ? listing.getTheme() : null;
			theme = (theme != null) ? theme :  searchTheme;
			AppUtils.openContactForm(this, theme, listing, null, "SR");
		}
	}

	/**
	 * Close street view.
	 *
	 * @param v the v
	 */
	public void closeStreetView(View v) {
		// This is the same view swap used by onBackPressed and by the no-panorama case.
		findViewById(AppResources.Id.mapView).setVisibility(View.VISIBLE);
		findViewById(AppResources.Id.streetViewMapLayout).setVisibility(View.GONE);
	}
	
	/**
	 * Select listing.
	 *
	 * @param index the index
	 */
	protected void selectListing(final int index) {
		
		AppLog.log("Select Listing Index:" + index);
		// An index at or past the result count does nothing.
		if (index < searchResults.getCount()) {
			final Listing listing = (searchResults != null ) ? searchResults.getListing(index) : null;	
			// When details are missing they are fetched in a SearchTask before showDetails runs;
			// otherwise details open at once.
			if (listing != null && listing.needsDetails()) {
				AppLog.log("selected item " + listing.getStreet());
				SearchTask resultsTask = new SearchTask(SearchResultsMapNew.this,
						1,										
						getString(AppResources.StringRes.fetch_info), false) {

					@Override
					protected void onFinished() {		
						showDetails(index, listing);
					}

					@Override
					protected void runInBackground() {
						listing.loadDetails();

					}
				};
				resultsTask.start();
			}
			else if (listing != null) {
				AppLog.log("selected item " + listing.getStreet());
				showDetails(index, listing);
			}
		}
	}

	/**
	 * Check play services.
	 * 
	 * @return true, if successful
	 */
	public boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		
		if (resultCode != ConnectionResult.SUCCESS) {
		    // The dialog cannot be cancelled and finishes the activity when dismissed, so the map
		    // screen never opens without Play services; 69 is passed as the request code.
		    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 69);
		    dialog.setCancelable(false);
		    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {				
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					SearchResultsMapNew.this.finish();					
				}
			});
		    dialog.show();
		    
		    AppLog.log(this.getString(AppResources.StringRes.google_play_service));
		    return false;
		}
		else {
	        Log.d("GooglePlayServices", "Result is: " + resultCode);
	        return true;
	    }		
	}

	/**
	 * Initialize marker background used by map pins.
	 */
	protected void initMarkerBackground()  {		
		// Setup the background ..
		markerBackground = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, 
				new int[] {AppUtils.applyAlpha(fillColor, 17f), 
				AppUtils.applyAlpha(fillColor, 85f)});
	
		// The gradient runs bottom to top between two alpha levels of fillColor. It must be built
		// after initViews sets the colors, and this one instance is shared by every marker label.
		markerBackground.setStroke(1, highlightColor);
		markerBackground.setShape(GradientDrawable.RECTANGLE);
		markerBackground.setCornerRadius(5);
	}

	/**
	 * Apply the map layer selected from the Defined Layers array.
	 */
	protected void applyMapLayer() {
		// The saved index follows the order of the mapModeLabels items in setLayers: 0 is normal,
		// 1 hybrid (tracked as Satellite) and 2 terrain. Any other value keeps the current map
		// type and sends no analytics event.
		int index = AppUtils.getIntPreference(this, "maplayer", 0);
		
		String tracker = null;
		
		if (index == 0) {
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			tracker = "Normal";
		} else if (index == 1) {
				googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				tracker = "Satellite";
		}else if (index == 2) {
			googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);	
			tracker = "Terrain";
	    }
		
		if(tracker != null){
			Analytics.trackEvent("01-Search Results Map View", "Layers", tracker);
		}
	}


	/**
	 * Searches the visible area again when the research button is tapped.
	 */
	protected void setupResearchButton() {
		findViewById(AppResources.Id.research).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				researchArea();
			}
		});
	}

	/**
	 * Hide research button and reset the pan anchor.
	 */
	protected void hideResearchButton() {
		// Clearing panAnchor makes the next camera change record a fresh anchor instead of
		// measuring from the old one.
		panAnchor = null;
		View researchButton = findViewById(AppResources.Id.research);
		if (researchButton != null) {
			researchButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Show research button.
	 */
	protected void showResearchButton() {
		View researchButton = findViewById(AppResources.Id.research);
		if (researchButton != null) {
			researchButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Update count text.
	 */
	public void updateCountText() {
		TextView value = (TextView) findViewById(AppResources.Id.count);
		View nextPageView = findViewById(AppResources.Id.nextPage);		

		// The text is the showing_str prefix followed by, for example, 25 of 140.
		String text = getString(AppResources.StringRes.showing_str) + " " +
				searchResults.getCount() +
				" of " +
				searchResults.getTotalCount() + " ";

		value.setText(text);

		// The next-page link shows only while fewer results are loaded than the total: 25 of 140
		// shows it, 140 of 140 hides it.
		int visibility = (searchResults == null || searchResults.getCount() >= searchResults.getTotalCount()) ? View.GONE: View.VISIBLE;

		nextPageView.setVisibility(visibility);
	}

	/**
	 * Clear the markers on the map and remove them.
	 */
	protected void clearMarkers() {
		if(googleMap != null) {
			// googleMap.clear() removes every marker, shape and the red pin, and markers is
			// emptied with it so that list positions keep matching listing indexes.
			googleMap.clear();
			markers.clear();
		}
	}

	/**
	 * Next page.
	 * 
	 * @param v the v
	 */
	public void nextPage(View v) {
		AppLog.log("Load more results");

		// Markers are cleared before loading, so the updateMap in onFinished builds the marker
		// list from the new page alone.
		clearMarkers();
		resetDrawingUi();
		Analytics.trackEvent("01-Search Results Map View", "Selected", "More Results");

		SearchTask task = new SearchTask(this, 1, "Loading more....") {	
			@Override
			protected void onFinished() {
				updateMap(false, true);
			}	

			@Override
			protected void runInBackground() {
				// loadNextPage works on searchResults itself; onFinished then redraws the map and
				// centres it on the new page.
				searchResults.loadNextPage();
			}
		};	

		task.setCancelable(false);
		task.start();
	}

	/**
	 * Research the currently viewed area.
	 */
	protected synchronized void researchArea()  {
		AppLog.log("Map Research");
		Analytics.trackEvent("01-Search Results Map View", "Selected", "Research");
		resetDrawingUi();
		
		// Approximate the visible area from the map's screen corners.
		final Projection projection = googleMap.getProjection();
		// The top-right corner uses screenWidth and the bottom-left uses the measured map view
		// height; both are converted to lat/lng through the current projection before the task
		// runs.
		final LatLng topRightLatLng = projection.fromScreenLocation(new Point(AppUtils.screenWidth, 0));
		final double lat1 = topRightLatLng.latitude;
		final double lon1 = topRightLatLng.longitude;

		final LatLng bottomLeftLatLng = projection.fromScreenLocation(new Point(0,
				findViewById(AppResources.Id.mapView).getMeasuredHeight()));
		final double lat2 = bottomLeftLatLng.latitude;
		final double lon2 = bottomLeftLatLng.longitude;

		SearchTask task = new SearchTask(this, 1,
											"Searching...") {
			ListingResults results = null;

			@Override
			protected void onFinished() {
				if (!showNoResultsError(results)) {
					SearchResultsMapNew.this.searchResults = results;
					// Passing false for both flags keeps the camera where the user panned.
					updateMap(false, false);
				}
			}

			@Override
			protected void runInBackground() {
				results = new ListingResults();
				// Address, zip, city and state criteria are dropped before the bounds are set, so
				// search type 8 runs on the bounds plus the remaining criteria.
				searchEngine.removeCriteria("address");
				searchEngine.removeCriteria("zip");
				searchEngine.removeCriteria("city");
				searchEngine.removeCriteria("state");
				searchEngine.setBounds(lat1, lon1, lat2, lon2);
				searchEngine.search(8, 0, results, searchListener);
			}
		};

		// Old markers are removed before the search begins, so the list is empty when the new
		// results arrive.
		clearMarkers();
		googleMap.clear();
		task.start();
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes street view, then an open bubble, and only then leaves the screen.
		if(findViewById(AppResources.Id.streetViewMapLayout).getVisibility() == View.VISIBLE){
			findViewById(AppResources.Id.mapView).setVisibility(View.VISIBLE);
			findViewById(AppResources.Id.streetViewMapLayout).setVisibility(View.GONE);
		}else if(bubbleAdapter != null && bubbleAdapter.hasSelectedMarker()){
			bubbleAdapter.hideSelectedBubble();
		}else{
			super.onBackPressed();
		}
	}
	
	@Override
	public void onClick(final View view) {
		googleMap.setOnMapClickListener(null);
		int id = view.getId();		

		if (id == AppResources.Id.headerAction ) {	
			switchToList();	
		}
		else if (id == AppResources.Id.drawButton){	
			// Entering draw mode clears all markers and shapes from the map and empties markers
			// before the draw surface appears.
			clearMarkers();
			Analytics.trackEvent("01-Search Results Map View", "Selected", "Draw");
			findViewById(AppResources.Id.drawButton)
					.setVisibility(View.GONE);
			startDrawing();
		} else if (view.getId() == AppResources.Id.mapLayers) {
			Analytics.trackEvent("01-Search Results Map View", "Selected", "Layers");
			setLayers();
		} else {
			super.onClick(view);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// While a SearchTask is running, no menu is shown.
		if (SearchTask.isRunning) {
			return false;
		}
		
		super.onCreateOptionsMenu(menu);
		
		// Item 6 is added only if it is missing, so repeated menu creation does not add it twice.
		if (menu.findItem(6) == null) {
			menu.add(0, 6, 6, "").setIcon(AppResources.Drawables.menu_layers);
		}
		
		return true;
	}

	/**
	 * Draw polyline.
	 */
	protected void drawPolyline() {
		// The map is cleared on every call so only the latest stroke shows, drawn with the same
		// stroke alpha and width as drawPolygon.
		googleMap.clear();
		int drawColor = this.fillColor;

		if (AppUtils.isLightColor(drawColor)) {
			drawColor = Color.BLACK;
		}

		PolylineOptions lineOptions = new PolylineOptions();
		
		lineOptions.addAll(drawnPoints);
		lineOptions.color(AppUtils.applyAlpha(drawColor, 119f));
		lineOptions.width(5.f);

		googleMap.addPolyline(lineOptions);
	}

	/**
	 * Draw and search.
	 */
	protected void drawAndSearch() {
		googleMap.clear();
		drawPolygon(drawnPoints);
		searchPolygon(drawnPoints);
	}

	/**
	 * Switch to list.
	 */
	protected void switchToList() {
		if (searchResults != null) {
			AppLog.log("Switching to List");
			Analytics.trackEvent("01-Search Results Map View", "Selected", "List");
			Analytics.trackEvent("01-Search Results Map View", "Change in View", "List");

			// The results are put into CacheManager under searchresults and that key is passed as
			// chacheParam; position carries selectedIndex to the list screen.
			CacheManager.getInstance().put("searchresults", searchResults);

			Map<String, Object> params = new HashMap <String, Object>();

			params.put("defaultView", 0);
			params.put("searchtype", searchResults.getSearchType());
			params.put("position", selectedIndex);
			params.put("chacheParam", "searchresults");

			Intent intent = AppUtils.createScreenIntent(this, "CombinedResultScreen",
				params);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			// This map screen closes once the list screen has started.
			finish();
		}		
	}

	/**
	 * Set the layers.
	 */
	protected void setLayers() {
		AppLog.log("Map Layers");

		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);

		builder.setTitle(getString(AppResources.StringRes.layers_str));
		builder.setInverseBackgroundForced(true);

		// The saved layer index preselects the matching item. Choosing an item stores it, applies
		// it at once and closes the dialog; because the dialog is not cancelable, only a choice or
		// the cancel button closes it.
		int i = AppUtils.getIntPreference(this, "maplayer", 0);

		builder.setSingleChoiceItems(getResources().getTextArray(
				AppResources.ArrayRes.mapModeLabels), i,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int item) {
						AppUtils.setIntPreference(SearchResultsMapNew.this,
								"maplayer", item);

						applyMapLayer();

						dialog.cancel();
					}
				});

		builder.setNegativeButton(AppResources.StringRes.cancel_str, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		builder.create().show();
	}

	
	/**
	 * Show details.
	 * 
	 * @param index - current index of the property results object.
	 * @param listing - current property listing information.
	 */
	public void showDetails(final int index, final Listing listing) {
		AppLog.log("Select Listing: " + listing.getListingId());
		Analytics.trackEvent("01-Search Results Map View", "Selected", "Details");

		// Featured listings open through AppUtils with the whole result set and index; other
		// listings are cached under locationlist, and that key and the index go to the
		// AdvancedUIPropertyList screen.
		if (listing instanceof FeaturedListing) {
			AppUtils.openFeaturedListing(this, searchResults, index);
		}
		else{
			CacheManager.getInstance().put("locationlist", listing);
			
			Map<String, Object> params = new HashMap <String, Object>();
			
			params.put("searchpos", index);
			params.put("chacheParam", "locationlist");
			
			AppUtils.openScreen(this, "AdvancedUIPropertyList", params, false);	
		}
	}	
	
	/**
	 * Handles the show streetview action for the selected listing.
	 *
	 * @param v the v
	 */
	public void showStreetView(View v) {
		// This uses the same selection check as onContactAgent: the marker for selectedIndex must
		// exist and have its bubble open.
		int size = (markers != null) ? markers.size() : -1;
				
		if (selectedIndex == -1 || selectedIndex >= size || !markers.get(selectedIndex).isInfoWindowShown()) {
			AppUtils.showMessage(getString(AppResources.StringRes.select_property_first), this, false);
			return;
		}
				
		streetViewFragment = (StreetViewPanoramaFragment)
				getFragmentManager().findFragmentById(AppResources.Id.streetViewMap);		
		
		// The panorama loads asynchronously, and onStreetViewPanoramaReady does the view swap.
		streetViewFragment.getStreetViewPanoramaAsync(this);
	}
	
	/**
	 * The adapter responsible for displaying the property detail bubble 
	 * for the currently selected Map marker. 
	 *
	 */
	class BubbleAdapter implements GoogleMap.InfoWindowAdapter {
		/**
		 * The activity supplies strings and the canNavigate check while binding.
		 */
		Activity activity = null;
		/**
		 * This is the marker whose bubble was last built; hasSelectedMarker also requires its info
		 * window to still be shown.
		 */
		Marker selectedMarker = null;
		private Bitmap loadingBitmap;
		
		/**
		 * Instantiates a new bubble adapter.
		 *
		 * @param activity the activity
		 */
		public BubbleAdapter(Activity activity) {
			this.activity = activity;
			
			// The loading image is 1.3 times the bubble size wide and three quarters of that high:
			// a size of 100 gives 130 by 97 pixels.
			double size = AppUtils.getBubbleSize(); // gets standard bubble size 
			
			size *= 1.3;
						
			// The decoded source image is kept in AppUtils.downloadingBitmap and reused by later
			// adapters; each adapter keeps its own scaled copy.
			if (AppUtils.downloadingBitmap == null) {				
				AppUtils.downloadingBitmap  = BitmapFactory.decodeResource(getResources(),
						AppResources.Drawables.downloading_new);				
			}
			
			if (AppUtils.downloadingBitmap != null) {
				this.loadingBitmap =
						Bitmap.createScaledBitmap(AppUtils.downloadingBitmap, (int)size, (int)(size * .75), true);
			}			
		}		

		
		
		@Override
		public View getInfoWindow(final Marker marker) {
			Integer index = markers.indexOf(marker);	
						
			// A marker outside markers, such as the red pin, gets null here, and the map then
			// falls back to getInfoContents and its default window.
			if (index < 0) {
				return null;
			}
			
			selectedMarker = marker;
			// Both button listeners are pointed at this marker before binding, so a press acts on
			// the listing whose bubble is open.
			navigateTouchListener.setMarker(marker);
			streetViewTouchListener.setMarker(marker);						
			bindBubble(marker, index, searchResults.getListing(index));
			// mapWrapper receives the marker and the bubble view, and the same view is returned to
			// the map.
			mapWrapper.showInfoWindow(marker, bubbleView);
			return bubbleView;
		}
		
		
		
		/**
		 * The map asks for contents only when getInfoWindow returns null; returning null here as
		 * well gives the map's default window.
		 */
		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}
		
		/**
		 * Bind bubble.
		 *
		 * @param marker the marker
		 * @param index the index
		 * @param listing the listing
		 */
		private void bindBubble(Marker marker, int index, Listing listing) {				
			Analytics.trackEvent("01-Search Results Map View", "Selected",
					"View Basic Info Bubble");
			
			// A restricted listing hides the bubble body and pointer and leaves the rest of the
			// view as it was last bound.
			if (listing == null) {
				return;
			}
									
			if (requiresLogin(listing)) {
				bubbleView.findViewById(AppResources.Id.bubbleLayout).setVisibility(View.GONE);
				bubbleView.findViewById(AppResources.Id.pointerLayout).setVisibility(View.GONE);				
				return;
			} else {
				bubbleView.findViewById(AppResources.Id.bubbleLayout).setVisibility(View.VISIBLE);
				bubbleView.findViewById(AppResources.Id.pointerLayout).setVisibility(View.VISIBLE);
			}							
			
			final TextView price = (TextView) bubbleView.findViewById(AppResources.Id.price);
			final TextView street = (TextView) bubbleView.findViewById(AppResources.Id.street);
			final TextView listingId = (TextView) bubbleView.findViewById(AppResources.Id.listingId);
			final TextView beds = (TextView) bubbleView.findViewById(AppResources.Id.beds);
			final TextView baths = (TextView) bubbleView.findViewById(AppResources.Id.baths);
			final TextView sqft = (TextView) bubbleView.findViewById(AppResources.Id.sqft);
			final TextView lister = (TextView) bubbleView.findViewById(AppResources.Id.ResultLister);
			final ImageView brLogo = (ImageView) bubbleView.findViewById(AppResources.Id.ResultBRLogo);
			final Button navigateBtn = (Button) bubbleView.findViewById(AppResources.Id.navigateBtn);
			final Button streetViewBtn = (Button) bubbleView.findViewById(AppResources.Id.streetView);
			
			street.setText(listing.getStreet() + " ");
						
			// A new button background is created on each bind, with both gradient stops at the
			// same alpha of fillColor and a highlightColor stroke.
			GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, 
					new int[] {AppUtils.applyAlpha(fillColor, 17f), 
					AppUtils.applyAlpha(fillColor, 17f)});

			background.setStroke(1, highlightColor);
			background.setShape(GradientDrawable.RECTANGLE);
			background.setCornerRadius(5);
			
			navigateBtn.setBackgroundDrawable(background);
			streetViewBtn.setBackgroundDrawable(background);
			
			Indicators indicators = listing.getIndicators();						
			showIndicators(bubbleView, indicators);
			
			DisplayAttributes atts = listing.getDisplayAttributes();
			
			price.setText(atts != null  ? atts.getDisplayPrice() + "  " : "" );

			ListingId l_id = (atts != null ) ? atts.getListingid(): null;
			String n_beds = (atts != null ) ? atts.getBeds() : null;
			String n_baths = (atts != null ) ? atts.getBaths() : null;
			String n_sqft = (atts != null ) ? atts.getSqft() : null;

			String description = (listing != null) ? listing.getDescription():null;

			if (description != null) {
				// Description text from Listing or MLS # onward is cut off, so "Nice home. Listing
				// courtesy of an agent" becomes "Nice home. ".
				int index2 = description.indexOf("Listing");
				if (index2 > -1) {
					description = description.substring(0, index2);
				}	

				index2 = description.indexOf("MLS #");
				if (index2 > -1) {
					description = description.substring(0, index2);
				}	
			}
	
			if (l_id != null) {
				String name = l_id.getLabel();
				// An empty or missing label falls back to "Listing ID: "; a label of "MLS#" with
				// value 123 gives "MLS# 123  ".
				listingId.setText(
						((name != null && name.length() > 0) ? name + " ": "Listing ID: ") + 
						l_id.getValue() + "  ");
			} else {
				listingId.setText("");
			}	
			listingId.setVisibility(View.VISIBLE);
			
			if (n_beds != null) {
				beds.setText(n_beds != null  ? n_beds + 
						getString(AppResources.StringRes.beds_str) + " . " : "");
				beds.setVisibility(View.VISIBLE);
			} else {
				beds.setVisibility(View.GONE);
			}
			
			if (n_baths != null) {
				baths.setText(n_baths + " " + getString(AppResources.StringRes.baths_str) + ". ");
				baths.setVisibility(View.VISIBLE);
			}else {
				baths.setVisibility(View.GONE);
			}
			
			if (n_sqft != null) {
				sqft.setText(n_sqft + " " + getString(AppResources.StringRes.sqft));
				sqft.setVisibility(View.VISIBLE);
			}else {
				sqft.setVisibility(View.GONE);
			}
			
			// With neither beds nor baths known, the trimmed description fills the beds line
			// instead.
			if (n_beds == null && n_baths == null) {
				if (description != null && description.length() > 0) {
					beds.setText(description + " ");
					beds.setVisibility(View.VISIBLE);
				}				
			}

			DisplayAttributes attributes = (listing != null) ? listing.getDisplayAttributes() : null; 
			
			// The lister line prefers the status with the status_str prefix, then the lister name,
			// and hides when both are missing.
			String status =  (attributes != null) ? attributes.getListingstatus() : null;
			status = (status != null) ? this.activity.getString(AppResources.StringRes.status_str) + ": " + status : null;
			status = (status != null) ? status : listing.getListerName();
						
			if (status != null) {
			 lister.setText(status + " ");
			 lister.setVisibility(View.VISIBLE);	
			}else {
				lister.setVisibility(View.GONE);
			}
			
			if (listing.hasBrokerLogo() && listing.getBrokerLogo() != null) {
				brLogo.setImageBitmap(listing.getBrokerLogo());
				brLogo.setVisibility(View.VISIBLE);	
			}
			else {
				brLogo.setVisibility(View.GONE);
			}

			
			streetViewBtn.setVisibility(View.VISIBLE);
			if(AppUtils.canNavigate(this.activity)){
				navigateBtn.setVisibility(View.VISIBLE);
			}else{
				navigateBtn.setVisibility(View.GONE);
			}

			ImageView imageView =  (ImageView) bubbleView.findViewById(AppResources.Id.thumb);
			ViewGroup progressBarLayout = (ViewGroup) bubbleView.findViewById(AppResources.Id.progressBarLayout);

			Bitmap bitmap = listing.getThumbnail();

			// The thumbnail is a square 1.4 times the bubble size; with a size of 100 the view is
			// 140 px and loadThumbnail requests 280.
			double size = AppUtils.getBubbleSize();
			size = size * 1.4;
			
			int s = (int)size;

			if (bitmap != null) {
				imageView.setVisibility(View.VISIBLE);
				imageView.getLayoutParams().width = s;
				imageView.getLayoutParams().height = s;
				progressBarLayout.setVisibility(View.GONE);
				imageView.setImageBitmap(bitmap);
				
			}
			else {

				imageView.getLayoutParams().width = s;
				imageView.getLayoutParams().height = s;
				// Until the thumbnail arrives, the scaled loading image and the progress layout
				// show and a download starts.
				imageView.setImageBitmap(loadingBitmap);
				progressBarLayout.setVisibility(View.VISIBLE);					
				loadThumbnail(marker, listing);
			}		
		}		
		
		/**
		 * Load thumbnail for marker.
		 *
		 * @param marker the marker
		 * @param listing the listing
		 */
		protected void loadThumbnail(final Marker marker, final Listing listing) {

			// Each bind without a thumbnail starts a new thread. When an image arrives,
			// selectMarker runs on the UI thread and shows the info window again, which rebinds
			// the bubble with the image.
			Thread t = new Thread() {
				@Override
				public void run() {
					// Downloads the thumbnail on this background thread.
					if (listing != null) {
						
						double size = AppUtils.getBubbleSize();
						size = size * 1.4; // base it off standard bubble size..
						
						// The image is requested at twice the displayed size.
						listing.loadThumbnail((int)size * 2, 0);

						// Without a thumbnail nothing is redrawn, and the loading image stays.
						if (listing.getThumbnail() != null) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {	
									selectMarker(marker);
								}
							});
						}							
					}
				}
			};

			t.start();
		}		
		
		/**
		 * Checks for selected marker.
		 *
		 * @return true, if successful
		 */
		public boolean hasSelectedMarker() {
			// A bubble that has since been closed counts as no selection, even though
			// selectedMarker is still set.
			return selectedMarker != null && selectedMarker.isInfoWindowShown();	
		}
			
		
		/**
		 * Hide selected bubble.
		 */
		public void hideSelectedBubble() {
			// Only the info window closes; selectedMarker stays set, and hasSelectedMarker turns
			// false through isInfoWindowShown.
			if (selectedMarker != null) {
				selectedMarker.hideInfoWindow();
			}
		}
	}
}
