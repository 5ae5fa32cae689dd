/*
 * Fills a property results list with one inflated row per loaded listing, followed by generated
 * rows. While more listings exist than are loaded, a summary row with the loaded and total counts
 * comes next. The last row is a disclaimer built by the base class from the first listing's
 * courtesy text and broker logo. getCount sizes the list from the group's counts, getView picks
 * the row type by position, and bindResultView fills listing rows and reuses recycled views where
 * it can.
 */
package com.lorranix.android.results.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorranix.android.data.ThemeConfig;
import com.lorranix.android.model.Listing;
import com.lorranix.android.model.ListingGroup;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.util.AppUtils;
import com.lorranix.android.xml.DisplayAttributes;

public class PropertyResultsAdapter extends BaseResultAdapter {
	
	private final ListingGroup results;
	protected Bitmap placeholderBitmap;

	public PropertyResultsAdapter(ListingGroup results, ThemeConfig theme){
		this.results = results;
		this.theme = theme;
		// Without a theme, rows use a black background and white text.
		this.backgroundColor = theme!=null?theme.getBackgroundColor():Color.BLACK;
		this.textColor = theme!=null?theme.getTextColor():Color.WHITE;
	}	

	/**
	 * Rows are the loaded listings plus a trailing disclaimer row. A summary row comes before the
	 * disclaimer while some, but not all, listings are loaded. For example, 10 of 25
	 * loaded gives 12 rows: listings 0-9, the summary at 10 and the disclaimer at 11.
	 */
	@Override
	public int getCount() {
		int count = results.getCount();
		
		if(count>0&&count<results.getTotalCount()){
			count+=2;
		}else{
			count+=1;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Rows are served only through getView; no item object is returned.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Whether the summary row is shown depends on the group's completion flag, while getCount
		// depends on its counts. Both generated rows read listing 0, so the group must hold at
		// least one listing when they are drawn.
		if(!results.isComplete()){
			if(position==results.getCount()){
				return createSummaryView(parent.getContext());
			}else if(position==results.getCount()+1){
				// Generated rows are built fresh each time and the recycled view is ignored.
				return createResultRow(results.getListing(0).getCourtesyText(), results.getListing(0).getBrokerLogo(), parent.getContext());
			}
		}else{
			if(position==results.getCount()){
				return createResultRow(results.getListing(0).getCourtesyText(), results.getListing(0).getBrokerLogo(), parent.getContext());
			}
		}
		return bindResultView(position, convertView, parent.getContext());
	}
	
	
	/**
	 * Builds the summary row: the total and a properties label on the first line, "loaded of
	 * total" below it (for example "10 of 25"), and the more-properties text to the right of the
	 * first line.
	 */
	private View createSummaryView(Context context){
		
		RelativeLayout.LayoutParams tvParam1 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		
		RelativeLayout layout = new RelativeLayout(context);
		AppUtils.getDisplayWidth();
				
		TextView tv1 = new TextView(context);
		tv1.setText(results.getTotalCount()+" "+context.getString(AppResources.StringRes.properties_str));
		tv1.setTextColor((theme!=null)?theme.getTextColor():Color.WHITE);
		tv1.setId(23498);
		tv1.setPadding(5, 0, 0, 0);
		layout.addView(tv1);
		// These params are for the second line, placing it under the first.
		tvParam1.addRule(RelativeLayout.BELOW, tv1.getId());
		
		TextView tv2 = new TextView(context);
		tv2.setText(results.getCount()+" of "+results.getTotalCount());
		tv2.setTextColor((theme!=null)?theme.getTextColor():Color.WHITE);
		tv2.setId(92873);
		tv2.setPadding(5,0,0,0);
		layout.addView(tv2, tvParam1);
		
		RelativeLayout.LayoutParams tvParam2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tvParam2.addRule(RelativeLayout.RIGHT_OF, tv1.getId());
		
		TextView tv3 = new TextView(context);
		tv3.setText(AppResources.StringRes.more_properties);
		tv3.setTextColor((theme!=null)?theme.getTextColor():Color.WHITE);
		// The 75-pixel left padding spaces the more-properties text away from the first line.
		tv3.setPadding(75, 10, 0, 0);
		layout.addView(tv3, tvParam2);
		
		layout.setBackgroundColor((theme!=null)?theme.getBackgroundColor():Color.BLACK);
		
		return layout;
	}
	
	/**
	 * Fills one listing row from the listing at this position, inflating the layout when the
	 * recycled view cannot be reused.
	 */
	protected View bindResultView(int position, View rowView, Context context){
		Listing property = results.getListing(position);
		AppUtils.getDisplayWidth();
		
		// A recycled view without the thumbnail view, such as a summary or disclaimer row built in
		// code, cannot be rebound and is replaced by a new one.
		if(rowView==null || rowView.findViewById(AppResources.Id.ResultThumbnail)==null)
		{
			rowView = View.inflate(context, AppResources.Layout.individual_result, null);
		}
		rowView.setBackgroundColor(backgroundColor);
 
        ImageView imView = (ImageView)rowView.findViewById(AppResources.Id.ResultThumbnail);
		ImageView brImView = (ImageView)rowView.findViewById(AppResources.Id.ResultBRLogo);
        TextView tvDesc = (TextView)rowView.findViewById(AppResources.Id.ResultDescription);
        TextView tvBody = (TextView)rowView.findViewById(AppResources.Id.ResultBody);
        TextView tvLister = (TextView)rowView.findViewById(AppResources.Id.ResultLister);
        
        // May be absent from the layout, so each use below checks for null.
        View progressLayout = rowView.findViewById(AppResources.Id.progressBarLayout);
        // Set color
        tvDesc.setTextColor(textColor);
        tvBody.setTextColor(textColor);
        tvLister.setTextColor(textColor);
        
        
        int width = AppUtils.getThumbnailSize();
        if(placeholderBitmap==null){
        	// Built once per adapter and reused for every row without a thumbnail. With a
        	// thumbnail size of 100 it is 100 by 75, shown inside a 100 by 100 view.
        	placeholderBitmap = Bitmap.createScaledBitmap(AppUtils.defaultThumbnail, width, (int)(width*.75f), false);
        }
        imView.getLayoutParams().height = width;
        imView.getLayoutParams().width = width;
        
        if(property.getThumbnail()==null){
        	imView.setImageBitmap(placeholderBitmap);
            // The progress layout is shown only while the real thumbnail is missing.
            if(progressLayout!=null)progressLayout.setVisibility(View.VISIBLE);

        }else{
        	imView.setImageBitmap(property.getThumbnail());
            if(progressLayout!=null)progressLayout.setVisibility(View.GONE);
        }
        
        // Cleared first so a recycled row never keeps the previous listing's logo when this one
        // has none.
        if(brImView!=null)brImView.setImageDrawable(null);
        if(property.hasBrokerLogo()){
        	if(property.getBrokerLogo()!=null && brImView!=null){
        		brImView.setImageBitmap(property.getBrokerLogo());
        	}
        }
        DisplayAttributes dispAttr = property.getDisplayAttributes();

        tvDesc.setText((dispAttr!=null)?dispAttr.getDisplayPrice():"");
        
        tvLister.setText(property.getListerName());
        
        // A unit number is added on a new line after the units label only when it is not blank.
        // For example, unit "4B" adds a line with the label followed by "4B", and "  " adds
        // nothing.
        tvBody.setText(
				(property.getUnitNumber()==null || "".equals(property.getUnitNumber().trim()))?
							property.getBodyText():
				property.getBodyText()+"\n"+
				context.getString(AppResources.StringRes.units_str)+property.getUnitNumber());
        
        return rowView;

	}

}
