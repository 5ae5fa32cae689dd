// Stand-in for Google Play services' maps API: no tiles are drawn, the map only keeps its state.
package com.google.android.gms.maps.model;

/** A link from a panorama to a neighbouring one. */
public final class StreetViewPanoramaLink {
  public final String panoId;
  public final float bearing;

  public StreetViewPanoramaLink(String panoId, float bearing) {
    this.panoId = panoId;
    this.bearing = bearing;
  }
}
