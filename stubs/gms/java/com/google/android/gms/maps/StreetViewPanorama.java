// Stand-in for Google Play services' maps API: no tiles are drawn, the map only keeps its state.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

/** A street view panorama. The stand-in has no imagery, so no position ever finds one. */
public final class StreetViewPanorama {
  /** Told the panorama's new location, null when none was found. */
  public interface OnStreetViewPanoramaChangeListener {
    void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
  }

  private final View view;
  private OnStreetViewPanoramaChangeListener changeListener;

  StreetViewPanorama(View view) {
    this.view = view;
  }

  /** Looks up the panorama nearest to {@code position} and reports the result later. */
  public void setPosition(LatLng position) {
    view.post(() -> {
      if (changeListener != null) {
        changeListener.onStreetViewPanoramaChange(null);
      }
    });
  }

  public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
    changeListener = listener;
  }
}
