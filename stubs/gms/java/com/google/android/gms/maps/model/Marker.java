// Stand-in for Google Play services' maps API: no tiles are drawn, the map only keeps its state.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/** A marker on a map; its info window is built by the map's InfoWindowAdapter. */
public final class Marker {
  private final GoogleMap map;
  private final MarkerOptions options;
  private boolean infoWindowShown;

  /** Made by GoogleMap.addMarker. */
  public Marker(GoogleMap map, MarkerOptions options) {
    this.map = map;
    this.options = options;
  }

  public LatLng getPosition() {
    return options.getPosition();
  }

  /** Builds the info window again; it shows (closing any other) if the adapter gives a view. */
  public void showInfoWindow() {
    infoWindowShown = map.openInfoWindow(this);
  }

  public void hideInfoWindow() {
    infoWindowShown = false;
  }

  public boolean isInfoWindowShown() {
    return infoWindowShown;
  }
}
