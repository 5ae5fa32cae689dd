/*
 * Base for result adapters, giving subclasses a theme, row colours and a helper that builds a list
 * row in code. The row holds wrapped, linked text, an optional image above it and an optional thin
 * separator at the top. The row is made non-clickable and non-focusable, and the last row built is
 * kept in a field.
 */
package com.lorranix.android.results.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorranix.android.data.ThemeConfig;
import com.lorranix.android.util.AppUtils;

public abstract class BaseResultAdapter extends BaseAdapter {
	
	protected ThemeConfig theme;
	/**
	 * Evaluated once, when the class is loaded, and shared by every subclass instance.
	 */
	public static final int displayWidth = AppUtils.getDisplayWidth();
	private RelativeLayout cachedLayout;
	protected int backgroundColor, textColor;
	
	/**
	 * Builds a row with no separator.
	 */
	protected RelativeLayout createResultRow(String text, Bitmap image, Context context){
		return createResultRow(text, image, context, false);
	}
	
	protected RelativeLayout createResultRow(String text, Bitmap image, Context context, boolean alternateRow){
		// Text under 10 characters, or null, becomes empty, so short strings never show. The
		// length check runs before trimming, so surrounding spaces count toward the 10.
		if(text==null||text.length()<10) text="";
		text = text.trim();
		RelativeLayout layout = new RelativeLayout(context);
		layout.setBackgroundColor(Color.WHITE);
		TextView cutLine = null;
		if(alternateRow){
			// Create a separator
			cutLine = new TextView(context);
			cutLine.setHeight(2);
			// This fixed id is what the image and text rules below refer to when they place views
			// under the separator.
			cutLine.setId(5467347);
			layout.addView(cutLine, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}
		TextView textView = new TextView(context);
		textView.setTextColor(Color.BLACK);
		// The movement method set next is what lets the links in this text respond to taps.
		AppUtils.setLinkedText(textView, text, context);
		textView.setPadding(5, 3, 10, 10);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		if(image!=null){
			ImageView imageView = new ImageView(context);
			imageView.setImageBitmap(image);
			imageView.setId(5467348);
			imageView.setPadding(5, 10, 0, 0);
			RelativeLayout.LayoutParams imParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			if(cutLine!=null){
				imParam.addRule(RelativeLayout.BELOW, cutLine.getId());
			}
			layout.addView(imageView, imParam);
		}
		RelativeLayout.LayoutParams tvParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Text goes under the image when there is one, otherwise under the separator. With both,
		// the order is separator, image, then text. With neither, the text sits at the top.
		if(image!=null){
			tvParam.addRule(RelativeLayout.BELOW, 5467348);
		}else if(alternateRow){
			tvParam.addRule(RelativeLayout.BELOW, cutLine.getId());
		}
		layout.addView(textView, tvParam);
		// Set clickable and focusable to false.
		layout.setClickable(false);
		layout.setFocusable(false);
		layout.setFocusableInTouchMode(false);
		
		cachedLayout = layout;
		return cachedLayout;
	}
}
