/*
 * Draws the usual text and then, while strikeThrough is true, one horizontal line across it.
 */
package com.lorranix.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that draws a line through its text while strikeThrough is set (a previous price).
 * Call invalidate() after changing the field.
 */
public class CustomTextView extends TextView {
  public boolean strikeThrough;

  public CustomTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (strikeThrough) {
      float y = getHeight() / 2f;
      // The line runs at half the view height, from the end of the left compound padding to the
      // start of the right one, drawn with the text's own paint so it takes the text colour.
      canvas.drawLine(getCompoundPaddingLeft(), y, getWidth() - getCompoundPaddingRight(), y, getPaint());
    }
  }
}
