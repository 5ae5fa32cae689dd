// Stand-in for Google Play services' maps API: no tiles are drawn, the map only keeps its state.
package com.google.android.gms.maps.model;

/** Position, icon and anchor of a marker to add. */
public final class MarkerOptions {
  private LatLng position;
  private BitmapDescriptor icon;
  private float anchorU = 0.5f;
  private float anchorV = 1f;

  public MarkerOptions position(LatLng latlng) {
    position = latlng;
    return this;
  }

  public MarkerOptions icon(BitmapDescriptor iconDescriptor) {
    icon = iconDescriptor;
    return this;
  }

  /** The icon point, as fractions of its width and height, that sits on the position. */
  public MarkerOptions anchor(float u, float v) {
    anchorU = u;
    anchorV = v;
    return this;
  }

  public LatLng getPosition() {
    return position;
  }
}
