/*
 * Sits over the map and, while a marker's info window is shown, first passes each touch to that
 * window's view, shifted into the view's own coordinates. Nothing is forwarded until attachMap has
 * set the map and showInfoWindow has set the current marker and window view.
 */
package com.lorranix.android.widget;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Layout around the map that also hands each touch to the open info window's view, moved to the
 * window's place above its marker, so the buttons in the window (BubbleTouchListener) get it.
 */
public class MapWrapperLayout extends RelativeLayout {
  private GoogleMap map;
  private int bottomOffsetPixels;
  private Marker marker;
  private View infoWindow;

  public MapWrapperLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /** bottomOffsetPixels: gap between the marker's point and the window's bottom edge. */
  public void attachMap(GoogleMap map, int bottomOffsetPixels) {
    this.map = map;
    this.bottomOffsetPixels = bottomOffsetPixels;
  }

  /** Called each time the window for the marker is built. */
  public void showInfoWindow(Marker marker, View infoWindow) {
    this.marker = marker;
    this.infoWindow = infoWindow;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    boolean handled = false;
    if (marker != null && marker.isInfoWindowShown() && map != null && infoWindow != null) {
      Point point = map.getProjection().toScreenLocation(marker.getPosition());
      MotionEvent copy = MotionEvent.obtain(ev);
      // Example: the marker is at screen (300, 500), the window is 200 by 100 and the offset is
      // 20, so the shift is (-200, -380). A touch at (300, 480) lands at (100, 100), which is the
      // window's bottom centre.
      copy.offsetLocation(infoWindow.getWidth() / 2f - point.x,
          infoWindow.getHeight() + bottomOffsetPixels - point.y);
      handled = infoWindow.dispatchTouchEvent(copy);
      // Only the copy is shifted and recycled, so the original event reaches the map unchanged.
      copy.recycle();
    }
    // When the window view handles the touch, the layout's own dispatch is skipped.
    return handled || super.dispatchTouchEvent(ev);
  }
}
