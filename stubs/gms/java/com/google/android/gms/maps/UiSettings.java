// Stand-in for Google Play services' maps API: no tiles are drawn, the map only keeps its state.
package com.google.android.gms.maps;

/** The map's controls and gestures. The stand-in draws no controls and takes no gestures. */
public final class UiSettings {
  UiSettings() {}

  public void setZoomControlsEnabled(boolean enabled) {}

  public void setCompassEnabled(boolean enabled) {}

  public void setMyLocationButtonEnabled(boolean enabled) {}

  public void setZoomGesturesEnabled(boolean enabled) {}

  public void setTiltGesturesEnabled(boolean enabled) {}

  public void setRotateGesturesEnabled(boolean enabled) {}
}
