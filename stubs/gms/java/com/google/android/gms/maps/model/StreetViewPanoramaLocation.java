// Stand-in for Google Play services' maps API: no tiles are drawn, the map only keeps its state.
package com.google.android.gms.maps.model;

/** A found panorama: its links to neighbouring panoramas, position and id. */
public final class StreetViewPanoramaLocation {
  public final StreetViewPanoramaLink[] links;
  public final LatLng position;
  public final String panoId;

  public StreetViewPanoramaLocation(StreetViewPanoramaLink[] links, LatLng position, String panoId) {
    this.links = links;
    this.position = position;
    this.panoId = panoId;
  }
}
