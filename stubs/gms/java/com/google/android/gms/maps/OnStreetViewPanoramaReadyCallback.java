// Stand-in for Google Play services' maps API: no tiles are drawn, the map only keeps its state.
package com.google.android.gms.maps;

/** Receives the street view panorama of a StreetViewPanoramaFragment. */
public interface OnStreetViewPanoramaReadyCallback {
  void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
