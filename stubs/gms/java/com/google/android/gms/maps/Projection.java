// Stand-in for Google Play services' maps API: no tiles are drawn, the map only keeps its state.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Converts between LatLng and screen points for one camera and map size: linear, with the camera
 * target at the view's centre and the same degrees per pixel on both axes.
 */
public final class Projection {
  private final CameraPosition camera;
  private final int width;
  private final int height;

  Projection(CameraPosition camera, int width, int height) {
    this.camera = camera;
    this.width = width;
    this.height = height;
  }

  /** Degrees per pixel at {@code zoom}: the world is 256 pixels wide at zoom 0. */
  static double degreesPerPixel(float zoom) {
    return 360 / (256 * Math.pow(2, zoom));
  }

  public Point toScreenLocation(LatLng location) {
    double d = degreesPerPixel(camera.zoom);
    return new Point((int) Math.round(width / 2.0 + (location.longitude - camera.target.longitude) / d),
        (int) Math.round(height / 2.0 - (location.latitude - camera.target.latitude) / d));
  }

  public LatLng fromScreenLocation(Point point) {
    double d = degreesPerPixel(camera.zoom);
    // Latitude moves by the same degrees per pixel at every height here, unlike the real
    // Projection, which uses the Mercator projection and also allows for tilt and bearing.
    return new LatLng(camera.target.latitude - (point.y - height / 2.0) * d,
        camera.target.longitude + (point.x - width / 2.0) * d);
  }

  public VisibleRegion getVisibleRegion() {
    LatLng nearLeft = fromScreenLocation(new Point(0, height));
    LatLng farRight = fromScreenLocation(new Point(width, 0));
    return new VisibleRegion(nearLeft, fromScreenLocation(new Point(width, height)),
        fromScreenLocation(new Point(0, 0)), farRight, new LatLngBounds(nearLeft, farRight));
  }
}
