// Stand-in for Google Play services' maps API: no tiles are drawn, the map only keeps its state.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Points and style of a line to add. */
public final class PolylineOptions {
  private final List<LatLng> points = new ArrayList<>();
  /**
   * Starts at 0 here; the real PolylineOptions defaults to black, with a width of 10.
   */
  private int color;
  private float width;

  public PolylineOptions addAll(Iterable<LatLng> points) {
    for (LatLng point : points) {
      this.points.add(point);
    }
    return this;
  }

  public PolylineOptions color(int color) {
    this.color = color;
    return this;
  }

  public PolylineOptions width(float width) {
    this.width = width;
    return this;
  }

  public List<LatLng> getPoints() {
    return points;
  }
}
