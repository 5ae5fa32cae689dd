// Stand-in for Google Play services' maps API: no tiles are drawn, the map only keeps its state.
package com.google.android.gms.maps.model;

/** A marker image: a drawable resource id or a Bitmap. */
public final class BitmapDescriptor {
  final Object image;

  BitmapDescriptor(Object image) {
    this.image = image;
  }
}
