// Stand-in for Google Play services' maps API: no tiles are drawn, the map only keeps its state.
package com.google.android.gms.maps.model;

import java.util.List;

/** A line on a map. */
public final class Polyline {
  private final List<LatLng> points;

  /** Made by GoogleMap.addPolyline. */
  public Polyline(List<LatLng> points) {
    this.points = points;
  }

  public List<LatLng> getPoints() {
    return points;
  }
}
