// Stand-in for Google Play services' maps API: no tiles are drawn, the map only keeps its state.
package com.google.android.gms.maps.model;

import java.util.List;

/** A filled polygon on a map. */
public final class Polygon {
  private final List<LatLng> points;

  /** Made by GoogleMap.addPolygon. */
  public Polygon(List<LatLng> points) {
    this.points = points;
  }

  public List<LatLng> getPoints() {
    return points;
  }
}
