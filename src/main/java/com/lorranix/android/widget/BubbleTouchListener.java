/*
 * Turns the touches that MapWrapperLayout forwards into press and click handling for one button in
 * a map info window. A down inside the button sets the pressed flag. Leaving the button, lifting
 * or cancelling clears the flag, and only a lift inside the button calls the subclass's
 * onButtonClick. setMarker should be called before touches arrive, so that clicks get the marker
 * and each change of state can repaint the window.
 */
package com.lorranix.android.widget;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * Touch handling for a button inside a map info window, whose touches come from
 * MapWrapperLayout: the button shows pressed while touched and onButtonClick runs when the touch
 * ends on it. The window is drawn as a picture, so the marker's window is shown again to repaint.
 */
public abstract class BubbleTouchListener implements View.OnTouchListener {
  private final View view;
  private Marker marker;
  private boolean pressed;

  public BubbleTouchListener(View view) {
    this.view = view;
  }

  /** The marker whose window holds the button; passed on to onButtonClick. */
  public void setMarker(Marker marker) {
    this.marker = marker;
  }

  @Override
  public boolean onTouch(View v, MotionEvent e) {
    // The coordinates are relative to the button: with a width of 100, x=0 is inside and x=100 is
    // outside.
    boolean inside = e.getX() >= 0 && e.getY() >= 0 && e.getX() < view.getWidth() && e.getY() < view.getHeight();
    int action = e.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN && inside) {
      press(true);
    } else if (pressed && (!inside || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
      press(false);
      if (inside && action == MotionEvent.ACTION_UP) {
        onButtonClick(view, marker);
      }
    }
    // Returning false never consumes the event.
    return false;
  }

  private void press(boolean on) {
    pressed = on;
    view.setPressed(on);
    // With no marker set, the pressed look is stored but the window is not redrawn.
    if (marker != null) {
      marker.showInfoWindow();
    }
  }

  protected abstract void onButtonClick(View v, Marker marker);
}
