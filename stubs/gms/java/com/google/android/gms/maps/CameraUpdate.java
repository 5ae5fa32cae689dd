// Stand-in for Google Play services' maps API: no tiles are drawn, the map only keeps its state.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move: to a new centre, or to fit bounds. */
public final class CameraUpdate {
  private final LatLng target;
  private final LatLngBounds bounds;
  private final int padding;

  CameraUpdate(LatLng target, LatLngBounds bounds, int padding) {
    this.target = target;
    this.bounds = bounds;
    this.padding = padding;
  }

  /** The camera after this move from {@code camera} on a map of the given size; zoom 21 at most. */
  CameraPosition apply(CameraPosition camera, int width, int height) {
    if (bounds == null) {
      return CameraPosition.fromLatLngZoom(target, camera.zoom);
    }
    // Unlike the real map, which throws IllegalStateException for bounds before layout, a
    // zero-size view is not refused here.
    double perPixel = Math.max(
        (bounds.northeast.longitude - bounds.southwest.longitude) / (width - 2 * padding),
        (bounds.northeast.latitude - bounds.southwest.latitude) / (height - 2 * padding));
    double zoom = Math.log(Projection.degreesPerPixel(0) / perPixel) / Math.log(2);
    return CameraPosition.fromLatLngZoom(bounds.getCenter(), (float) Math.min(21, zoom));
  }
}
