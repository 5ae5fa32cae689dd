// Stand-in for Google Play services' maps API: no tiles are drawn, the map only keeps its state.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A map without tiles: keeps its markers, shapes, map type and camera, and reports camera
 * changes on the main thread after they happen.
 */
public final class GoogleMap {
  public static final int MAP_TYPE_NORMAL = 1;
  public static final int MAP_TYPE_TERRAIN = 3;
  public static final int MAP_TYPE_HYBRID = 4;

  /** Told of a tapped marker; true consumes the tap, false shows its info window. */
  public interface OnMarkerClickListener {
    boolean onMarkerClick(Marker marker);
  }

  public interface OnInfoWindowClickListener {
    void onInfoWindowClick(Marker marker);
  }

  public interface OnCameraChangeListener {
    void onCameraChange(CameraPosition position);
  }

  public interface OnMapClickListener {
    void onMapClick(LatLng point);
  }

  /** Supplies a marker's info window: the whole window, else its contents; null for none. */
  public interface InfoWindowAdapter {
    View getInfoWindow(Marker marker);

    View getInfoContents(Marker marker);
  }

  private final View view;
  /** Markers, polygons and polylines on the map. */
  private final List<Object> items = new ArrayList<>();
  private final UiSettings uiSettings = new UiSettings();
  private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
  private int mapType = MAP_TYPE_NORMAL;
  private Marker infoWindowMarker;
  private InfoWindowAdapter infoWindowAdapter;
  private OnMarkerClickListener markerClickListener;
  private OnInfoWindowClickListener infoWindowClickListener;
  private OnCameraChangeListener cameraChangeListener;
  private OnMapClickListener mapClickListener;

  GoogleMap(View view) {
    this.view = view;
  }

  public Marker addMarker(MarkerOptions options) {
    Marker marker = new Marker(this, options);
    items.add(marker);
    return marker;
  }

  public Polygon addPolygon(PolygonOptions options) {
    Polygon polygon = new Polygon(options.getPoints());
    items.add(polygon);
    return polygon;
  }

  public Polyline addPolyline(PolylineOptions options) {
    Polyline polyline = new Polyline(options.getPoints());
    items.add(polyline);
    return polyline;
  }

  /** Removes every marker and shape, closing the open info window. */
  public void clear() {
    if (infoWindowMarker != null) {
      infoWindowMarker.hideInfoWindow();
      infoWindowMarker = null;
    }
    items.clear();
  }

  public int getMapType() {
    return mapType;
  }

  public void setMapType(int type) {
    mapType = type;
  }

  /** The stand-in has no location layer to draw. */
  public void setMyLocationEnabled(boolean enabled) {}

  public UiSettings getUiSettings() {
    return uiSettings;
  }

  /** A projection for the current camera and view size. */
  public Projection getProjection() {
    return new Projection(camera, view.getWidth(), view.getHeight());
  }

  public void moveCamera(CameraUpdate update) {
    camera = update.apply(camera, view.getWidth(), view.getHeight());
    reportCamera();
  }

  /** Moves at once: the stand-in has no frames to animate. */
  public void animateCamera(CameraUpdate update) {
    moveCamera(update);
  }

  /** Tells the camera change listener (the one set by then) the camera, on the main thread. */
  void reportCamera() {
    view.post(() -> {
      if (cameraChangeListener != null) {
        cameraChangeListener.onCameraChange(camera);
      }
    });
  }

  public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    markerClickListener = listener;
  }

  public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    infoWindowAdapter = adapter;
  }

  public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    infoWindowClickListener = listener;
  }

  public void setOnCameraChangeListener(OnCameraChangeListener listener) {
    cameraChangeListener = listener;
  }

  public void setOnMapClickListener(OnMapClickListener listener) {
    mapClickListener = listener;
  }

  /**
   * Not in the real API (Marker.showInfoWindow() calls it): builds the marker's info window with
   * the adapter and, if it gives a view, lays it out and makes it the one open window. Returns
   * whether it did.
   */
  public boolean openInfoWindow(Marker marker) {
    View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
    if (window == null && infoWindowAdapter != null) {
      window = infoWindowAdapter.getInfoContents(marker);
    }
    // With no adapter, or an adapter returning null for both calls, the real map falls back to its
    // default title-and-snippet window. This stub opens nothing and returns false.
    if (window == null) {
      return false;
    }
    // Laid out at its own size, as the real map does before it draws the window.
    window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
    if (infoWindowMarker != null && infoWindowMarker != marker) {
      infoWindowMarker.hideInfoWindow();
    }
    // The window stays a live, laid-out view here. The real map draws it as an image whose child
    // views take no touches of their own.
    infoWindowMarker = marker;
    return true;
  }

  /**
   * Not in the real API, for tests (the stand-in takes no touches): the user taps {@code marker},
   * or its open info window when {@code onInfoWindow}.
   */
  public void performClick(Marker marker, boolean onInfoWindow) {
    if (onInfoWindow) {
      if (marker.isInfoWindowShown() && infoWindowClickListener != null) {
        infoWindowClickListener.onInfoWindowClick(marker);
      }
    } else if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
      marker.showInfoWindow();
      animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }
  }
}
