/*
 * Adapts search results into list rows: one row per loaded listing, then a "more properties" row
 * while results remain unloaded, then a courtesy row when courtesy text exists. A listing without
 * a thumbnail gets a scaled placeholder and a progress indicator, and its position is pushed onto
 * a shared stack. One background loader thread pops positions (latest first), loads each thumbnail
 * and posts notifyDataSetChanged to the UI thread, so getView runs again and reads the listing's
 * thumbnail. queueThumbnail, startThumbnailLoader, cancelLoading and the thread's exit block
 * synchronise on the adapter, so a new loader starts only when none is alive.
 */
package com.lorranix.android.results.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorranix.android.data.ThemeConfig;
import com.lorranix.android.model.Listing;
import com.lorranix.android.model.ListingResults;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.util.AppUtils;
import com.lorranix.android.xml.DisplayAttributes;

import java.util.Stack;

/**
 * List adapter for search results; listing thumbnails are loaded on a
 * background thread.
 */
public class ResultListAdapter extends BaseResultAdapter {

	/**
	 * Built lazily on the first listing row and shared by all rows after that.
	 */
	private Bitmap placeholderBitmap;

	/**
	 * Either null or the current loader; it is set and cleared under the adapter's monitor.
	 */
	protected Thread loaderThread = null;
	/**
	 * Stack is a synchronized Vector, so each push and pop is atomic by itself. A position can be
	 * queued more than once if getView runs again before its thumbnail loads.
	 */
	public Stack<Integer> pendingPositions = new Stack<Integer>();
	protected Activity activity = null;
	protected Listing results;

	public ResultListAdapter(Activity activity, Listing results,
			ThemeConfig theme) {
		super();
		this.results = results;
		this.theme = theme;
		this.activity = activity;
		// Without a theme, the background and text colours come from app resources.
		backgroundColor = this.theme != null ? this.theme.getBackgroundColor()
				: activity.getResources().getColor(
						AppResources.ColorRes.app_background);

		textColor = this.theme != null ? this.theme.getTextColor() : activity.getResources().getColor(
				AppResources.ColorRes.app_text_color);
	}

	private View createListingView(int position, View convertView, Context context) {
		View rowView = convertView;
		// A recycled view is reused only if it holds a thumbnail view; header rows built by
		// createHeaderRow do not, so they are replaced with a fresh inflation.
		if (rowView == null || rowView.findViewById(AppResources.Id.ResultThumbnail) == null) {
			rowView = View.inflate(context,
					AppResources.Layout.individual_result, null);
		}
		int baseFontSize = AppUtils.getBaseFontSize();
		ImageView listingThumb = (ImageView) rowView.findViewById(AppResources.Id.ResultThumbnail);

		ImageView listingLogo = (ImageView) rowView.findViewById(AppResources.Id.ResultBRLogo);

		TextView primaryText = (TextView) rowView.findViewById(AppResources.Id.ResultDescription);

		TextView secondaryText = (TextView) rowView.findViewById(AppResources.Id.ResultBody);

		TextView tertiaryText = (TextView) rowView.findViewById(AppResources.Id.ResultLister);

		TextView distanceText = (TextView) rowView.findViewById(AppResources.Id.ResultDistance);

		
		View progressLayout = rowView.findViewById(AppResources.Id.progressBarLayout);

		primaryText.setTextSize(baseFontSize);
		secondaryText.setTextSize(baseFontSize);
		tertiaryText.setTextSize(baseFontSize);
		distanceText.setTextSize(baseFontSize);

		// Get listing
		Listing listing = results.getListing(position);

		// Load image
		if (this.placeholderBitmap == null) {
			Bitmap defaultThumbnail = AppUtils.defaultThumbnail;
			int thumbnailSize = AppUtils.getThumbnailSize();
			// For example, a thumbnail size of 120 gives a 120 × 90 placeholder.
			this.placeholderBitmap = Bitmap
					.createScaledBitmap(defaultThumbnail, thumbnailSize,
							(int) (thumbnailSize * 0.75F), false);
		}

		Bitmap imageBitmap = listing.getThumbnail();
		// No bitmap yet: show the placeholder and the progress layout, then queue the position so
		// the loader's redraw can fill it in.
		if (imageBitmap == null) {
			listingThumb.setImageBitmap(this.placeholderBitmap);
			if (progressLayout != null) {
				progressLayout.setVisibility(View.VISIBLE);
			}
			queueThumbnail(position);
		} else {
			listingThumb.setImageBitmap(imageBitmap);
			if (progressLayout != null) {
				progressLayout.setVisibility(View.GONE);
			}
		}

		DisplayAttributes la = listing != null ? listing
				.getDisplayAttributes() : null;

		String status = la != null ? la.getListingstatus() : null;

		String statString = null;
		if (status != null)
			statString = context
					.getString(AppResources.StringRes.status_str)
					+ " " + status;

		primaryText.setText(la != null ? la.getDisplayPrice()
				: "");
		primaryText.setTypeface(Typeface.DEFAULT_BOLD);
		primaryText.setTextColor(textColor);

		// Shows the status label plus the status when there is a status, otherwise the lister
		// name.
		tertiaryText.setText(statString != null && statString.length() > 0 ? statString : listing.getListerName());
		tertiaryText.setTextColor(textColor);

		distanceText.setText(listing.getDistance());
		distanceText.setTextColor(textColor);

		if (listing.hasBrokerLogo() && listing.getBrokerLogo() != null) {
			listingLogo.setImageBitmap(listing.getBrokerLogo());
		} else {
			listingLogo.setImageDrawable(null);
		}

		String bodyText = listing.getStreet() + ", "
				+ listing.getCity() + ", " + listing.getState() + "\n";

		String desc = listing.getDescription();
		// Only when "Listing" appears after the start is every occurrence moved to a new line. For
		// example, "3 bed Listing by X" becomes "3 bed \nListing by X".
		if (desc != null && desc.indexOf("Listing") > 0)
			desc = desc.replace("Listing", "\nListing");
		bodyText += desc != null ? desc : "";
		secondaryText.setText(bodyText);
		secondaryText.setTextColor(textColor);
		rowView.setBackgroundColor(backgroundColor);

		return rowView;
	}

	/**
	 * Builds a row with "N available" on the left, an empty text below it and a right-aligned
	 * "more properties" text.
	 */
	private View createHeaderRow(Context context) {
		RelativeLayout.LayoutParams bodyParam = new RelativeLayout.LayoutParams(
				 ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout row = new RelativeLayout(context);
		int baseFontSize = AppUtils.getBaseFontSize();
		TextView primaryText, secondaryText;
		primaryText = new TextView(context);
		primaryText.setTextSize(baseFontSize);

		primaryText
				.setText(results
						.getTotalCount()
						+ " "
						+ context
								.getString(com.lorranix.android.resources.AppResources.StringRes.available_str));
		primaryText.setTextColor(textColor);
		// Fixed ids let the RelativeLayout rules below refer to these views.
		primaryText.setId(23498);
		row.addView(primaryText);

		bodyParam.addRule(RelativeLayout.BELOW, primaryText.getId());

		secondaryText = new TextView(context);
		secondaryText.setTextSize(baseFontSize);
		secondaryText.setTextColor(textColor);
		secondaryText.setId(92873);
		row.addView(secondaryText, bodyParam);

		bodyParam = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		bodyParam.addRule(RelativeLayout.RIGHT_OF, primaryText.getId());

		TextView moreText = new TextView(context);
		moreText.setTextSize(baseFontSize);
		moreText.setText(context
				.getString(com.lorranix.android.resources.AppResources.StringRes.more_properties));
		moreText.setTextColor(textColor);
		moreText.setGravity(Gravity.RIGHT);
		row.addView(moreText, bodyParam);
		row.setBackgroundColor(backgroundColor);
		row.setPadding(10, 5, 10, 5);
		return row;
	}

	/**
	 * The interrupt is checked before each pop and after each load, so the thread stops between
	 * thumbnails and positions still queued stay in the stack.
	 */
	public void cancelLoading() {
		synchronized (this) {
			if (loaderThread != null && loaderThread.isAlive()) {
				loaderThread.interrupt();
			}
		}
	}

	/**
	 * Always queues the position, and starts a loader only if none is alive.
	 */
	protected synchronized void queueThumbnail(int position) {
		if (loaderThread != null && loaderThread.isAlive()) {
			pendingPositions.push(position);
		} else {
			pendingPositions.push(position);
			startThumbnailLoader();
		}
	}

	/**
	 * Only the reference changes; the caller must notify, and a running loader reads positions
	 * from the new results.
	 */
	public void setResults(ListingResults results) {
		this.results = results;
	}

	// Asynchronous Bitmap loader
	protected synchronized void startThumbnailLoader() {
		// Inside the thread, "this" is the thread itself, so the adapter is captured for the lock
		// and the redraw.
		ResultListAdapter adapter = this;
		loaderThread = new Thread() {
			@Override
			public void run() {
				// Drains the stack until it is empty. The thread then ends, and the next
				// queueThumbnail starts another; a position queued while it was ending gets one here.
				while (pendingPositions.size() > 0) {

					if (this.isInterrupted()) {
						break;
					}

					int position = pendingPositions.pop();
					
					int widthToUse = AppUtils.getThumbnailSize();
					// Each thumbnail is loaded at the thumbnail size in both dimensions.
					Bitmap thumbnail = results.getListing(position)
							.loadThumbnail(widthToUse, widthToUse);
					
					// Without a thumbnail no redraw is posted.
					if (thumbnail != null) {

						if (this.isInterrupted()) {
							break;
						}

						// notifyDataSetChanged must run on the UI thread.
						activity.runOnUiThread(new Runnable() {
							public void run() {
									adapter.notifyDataSetChanged();
							}
						});
					}
				}
				synchronized (adapter) {
					loaderThread = null;
					if (pendingPositions.size() > 0 && !this.isInterrupted()) startThumbnailLoader();
				}
			}
		};
		loaderThread.start();
	}

	@Override
	public int getCount() {
		// For example, 20 loaded out of 95 with courtesy text gives 22 rows: 20 listings, the
		// "more" row and the courtesy row.
		int retCount = results.getCount();
		if(results.getCourtesyText() != null) retCount++;
		if (results.getCount() < results
				.getTotalCount()) {
			retCount++;
		}
		return retCount;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// While results remain, position count is the "more" row and count + 1 is the courtesy
		// row; once all are loaded, any position from count onward is the courtesy row.
		if (results.getCount() < results
				.getTotalCount()) {
			if (position == results.getCount()) {
				return createHeaderRow(parent.getContext());
			} else if (position == results.getCount()+1) {
				return createResultRow(results.getCourtesyText(),
						results.getBrokerLogo(), parent.getContext());
			}
		} else {
			if (position >= results.getCount()) {
				return createResultRow(results.getCourtesyText(),
						results.getBrokerLogo(), parent.getContext());
			}
		}

		return createListingView(position, convertView, parent.getContext());
	}
}
