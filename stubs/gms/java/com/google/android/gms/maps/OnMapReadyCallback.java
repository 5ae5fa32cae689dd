// Stand-in for Google Play services' maps API: no tiles are drawn, the map only keeps its state.
package com.google.android.gms.maps;

/** Receives the map once its fragment has been laid out. */
public interface OnMapReadyCallback {
  void onMapReady(GoogleMap googleMap);
}
