// Stand-in for Google Play services' maps API: no tiles are drawn, the map only keeps its state.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Points and style of a polygon to add. */
public final class PolygonOptions {
  private final List<LatLng> points = new ArrayList<>();
  private boolean geodesic;
  private int fillColor;
  /**
   * Starts at 0 here; the real PolygonOptions defaults to black, with a stroke width of 10.
   */
  private int strokeColor;
  private float strokeWidth;

  public PolygonOptions geodesic(boolean geodesic) {
    this.geodesic = geodesic;
    return this;
  }

  public PolygonOptions addAll(Iterable<LatLng> points) {
    for (LatLng point : points) {
      this.points.add(point);
    }
    return this;
  }

  public PolygonOptions fillColor(int color) {
    fillColor = color;
    return this;
  }

  public PolygonOptions strokeColor(int color) {
    strokeColor = color;
    return this;
  }

  public PolygonOptions strokeWidth(float width) {
    strokeWidth = width;
    return this;
  }

  public List<LatLng> getPoints() {
    return points;
  }
}
