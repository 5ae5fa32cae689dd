// Stand-in for Google Play services' maps API: no tiles are drawn, the map only keeps its state.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Makes camera moves. */
public final class CameraUpdateFactory {
  private CameraUpdateFactory() {}

  /** Centres the camera on {@code latLng}, keeping the zoom. */
  public static CameraUpdate newLatLng(LatLng latLng) {
    return new CameraUpdate(latLng, null, 0);
  }

  /** Fits {@code bounds} into the map less {@code padding} pixels on each side. */
  public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
    return new CameraUpdate(null, bounds, padding);
  }
}
