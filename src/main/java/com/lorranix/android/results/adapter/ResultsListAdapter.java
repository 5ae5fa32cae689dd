/*
 * Abstract base for result list adapters, holding the listing data, theme, activity, a row layout
 * id and a Glide request manager for subclasses to build their rows with. Row views come from
 * subclasses. Replacing the data through setResults refreshes the list.
 */
package com.lorranix.android.results.adapter;

import android.app.Activity;
import android.widget.BaseAdapter;

import com.bumptech.glide.RequestManager;
import com.lorranix.android.data.ThemeConfig;
import com.lorranix.android.model.Listing;
import com.lorranix.android.model.ListingResults;

public abstract class ResultsListAdapter extends BaseAdapter {
	
	protected Listing results;
	protected Activity activity;
	protected ThemeConfig theme;
	protected final int layoutId;
	protected RequestManager imageLoader;
	
	ResultsListAdapter(Listing results, ThemeConfig theme, Activity activity, int layoutId, RequestManager imageLoader){
		this.results = results;
		this.theme = theme;
		this.activity = activity;
		this.layoutId = layoutId;
		this.imageLoader = imageLoader;
	}
	
	public void setResults(ListingResults results){
		this.results = results;
		// Tells the attached list to redraw and call getCount and getView again.
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// A null result set shows as an empty list.
		return results!=null?results.getCount():0;
	}

	@Override
	public Object getItem(int position) {
		// Expects non-null results and a position below getCount.
		return results.getListing(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

}
