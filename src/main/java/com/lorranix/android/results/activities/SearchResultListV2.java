/*
 * Shows paged search listings in a ListView with a footer that holds a load-more button, a
 * progress bar, a count and courtesy text. initViews sets the layout, attaches the scroll
 * listener, themes the header and calls populateList, which sets up the ListingAdapter, the footer
 * and row clicks; refreshResults rebinds the adapter after a page arrives and on resume. More
 * results come from the footer button or from an idle scroll that ends at the last row, and both
 * paths reach nextPage. nextPage runs loadNextPage on the shared searchResults in a background
 * SearchTask, then sets selectedIndex to the first row of the new page. Tapping a row may fetch
 * details first and may ask for a login, and the header action saves the results to the cache and
 * switches to the map screen.
 */
package com.lorranix.android.results.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorranix.android.AppLog;
import com.lorranix.android.data.ApiClient;
import com.lorranix.android.data.AppConfig;
import com.lorranix.android.data.ThemeConfig;
import com.lorranix.android.model.FeaturedListing;
import com.lorranix.android.model.Listing;
import com.lorranix.android.model.ListingResults;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.results.BaseResultsActivity;
import com.lorranix.android.results.ResultsListener;
import com.lorranix.android.results.adapter.ListingAdapter;
import com.lorranix.android.search.SearchTask;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.AppUtils;
import com.lorranix.android.util.CacheManager;

import java.util.HashMap;
import java.util.Map;

public class SearchResultListV2 extends BaseResultsActivity implements ResultsListener {

	private static final String logTag = SearchResultListV2.class.getName();

	// Components
	protected BaseAdapter resultsAdapter = null;
	/**
	 * Inflated lazily by buildFooter and reused after that; showNextPageLoading and the error path
	 * of nextPage read it without a null check, so populateList must have built it first.
	 */
	protected View footerView = null;

	/**
	 * Set once in the constructor: listLayoutId becomes the content view in initViews, and
	 * itemLayoutId is passed to the ListingAdapter for its rows.
	 */
	protected final int listLayoutId;
	protected final int itemLayoutId;

	public SearchResultListV2() {
		viewType = 0;
		screenName = "01-Search Results List View";
		listLayoutId = AppResources.Layout.new_search_list_v2;
		itemLayoutId = AppResources.Layout.location_item_v2;
	}

	/**
	 * Only the end of a scroll (the idle state) is acted on; onScroll is left empty.
	 */
	private void attachScrollListener(final ListView listView) {
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// getLastVisiblePosition counts header and footer rows, so both counts are
					// subtracted. With 20 adapter rows, no header and one footer, a visible footer
					// at position 20 gives 19, which meets 20 - 1 and triggers a load.
					int lastVisibleItemIndex = view.getLastVisiblePosition() - listView.getHeaderViewsCount()
							- listView.getFooterViewsCount();

					if (lastVisibleItemIndex >= resultsAdapter.getCount() - 1) {
						Log.i(logTag, "Auto Retrieving Next Page. Current Page " + searchResults.getCurrentPage()
								+ " Last page: " + searchResults.getPageCount());
						// For example, with 3 pages and current page 1, 2 < 3 loads the next page;
						// on current page 2, 3 < 3 stops.
						if ((searchResults.getCurrentPage() + 1) < searchResults.getPageCount()) {
							showNextPageLoading();
						}
					}
				}
			}

		});
	}

	@Override
	protected void refreshResults() {
		((ListingAdapter) resultsAdapter).setResults(new ListingResults(searchResults));
		resultsAdapter.notifyDataSetChanged();

		// Rebuilding the footer updates the remaining count on the button and the "viewing X of Y"
		// text after a page loads.
		buildFooter();
		ListView lv = (ListView) findViewById(AppResources.Id.searchList);
		// After nextPage this is the first row of the newly loaded page.
		lv.setSelection(selectedIndex);
		// Hiding the progress bar clears the in-flight flag that showNextPageLoading checks.
		ProgressBar progressBar = null;
		if (footerView != null)
			progressBar = (ProgressBar) footerView.findViewById(AppResources.Id.searchProgress);

		if (progressBar != null)
			progressBar.setVisibility(View.GONE);
	}

	/**
	 * The selected row's distance from the first visible row, for example 12 - 10 = 2; any
	 * negative result, such as one with no selection, comes back as -1.
	 */
	private int selectedRowOffset() {
		ListView lv = (ListView) findViewById(AppResources.Id.searchList);
		int deltaRow = lv.getSelectedItemPosition() - lv.getFirstVisiblePosition();
		return (deltaRow > -1) ? deltaRow : -1;
	}

	private void showNextPageLoading() {
		ProgressBar progressBar = (ProgressBar) footerView.findViewById(AppResources.Id.searchProgress);
		// The visible progress bar marks a request in flight, so repeated idle-scroll events at
		// the end start only one nextPage.
		if (progressBar.getVisibility() != View.VISIBLE) {
			progressBar.setVisibility(View.VISIBLE);
			Button btn = (Button) footerView.findViewById(AppResources.Id.nextPageButton);
			btn.setText(getString(AppResources.StringRes.loading));
			nextPage();
		}
	}

	@Override
	protected void initViews() {
		// The content view must be set before any findViewById, and the scroll listener reads
		// footerView, which populateList creates.
		setContentView(listLayoutId);
		final ListView lv = (ListView) findViewById(AppResources.Id.searchList);
		attachScrollListener(lv);
		initHeader();
		populateList();
	}

	@Override
	protected void initHeader() {
		super.initHeader();
		ViewGroup headerbar = (ViewGroup) findViewById(AppResources.Id.HeaderBar);
		ImageView imageView = null;
		if (headerbar != null) {
			imageView = (ImageView) headerbar.findViewById(AppResources.Id.headerAction);
			imageView.setImageResource(AppResources.Drawables.map);
			// With no results or no theme, the plain map icon stays.
			ThemeConfig theme = searchResults != null ? searchResults.getTheme() : null;
			if (theme != null) {
				// Light header colours get the dark map icon.
				if (AppUtils.isLightColor(theme.getHeaderColor())) {
					imageView.setImageResource(AppResources.Drawables.map_dark);
				}
			}
		}
	}

	protected void onListingSelected(final int position) {
		// Positions at or past the listing count, such as the footer row, are ignored.
		if (position < searchResults.getCount()) {
			final Listing listing = searchResults.getListing(position);
			AppLog.log("Selected item:" + position + " Listing:" + (listing != null ? listing.getStreet() : null));

			// Listings that need more details have them fetched before they are shown.
			if (listing != null && listing.needsDetails()) {

				final SearchTask task = new SearchTask(this, 1,
						getString(AppResources.StringRes.fetch_info), false) {

					@Override
					protected void onFinished() {
						// An empty error message means loadDetails succeeded; otherwise the
						// message is shown and no details open.
						if (AppConfig.getErrorMessage().length() < 1) {
							SearchResultListV2.this.showDetails(position, listing);
						} else {
							AppUtils.showMessage(AppConfig.getErrorMessage(), SearchResultListV2.this, false);
						}
					}

					@Override
					protected void runInBackground() {
						listing.loadDetails();
					}

				};

				// The fetch starts only if the listing needs no login or the account type matches
				// the pro type (ignoring case). Otherwise a confirm dialog offers the
				// ProAuthenticate screen, and nothing is fetched.
				if (!listing.requiresLogin() || AppConfig.accountType.equalsIgnoreCase(
						AppConfig.proAccountType)) {
					task.start();
				} else {
					DialogInterface.OnClickListener _login = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							AppUtils.openScreen(SearchResultListV2.this,
									"ProAuthenticate", null, false);
						}
					};

					DialogInterface.OnClickListener _cancel = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					};

					AppUtils.showConfirmDialog(
							getString(
									AppResources.StringRes.login_to_view_listing),
							getString(
									AppResources.StringRes.message_str), this, _login, _cancel);
				}
			} else if (listing != null) {

				// The same login gate applies to listings that need no detail fetch.
				if (!listing.requiresLogin() || AppConfig.accountType.equalsIgnoreCase(
						AppConfig.proAccountType)) {
					showDetails(position, listing);
				} else {
					DialogInterface.OnClickListener _login = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							AppUtils.openScreen(SearchResultListV2.this,
									"ProAuthenticate", null, false);
						}
					};

					DialogInterface.OnClickListener _cancel = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					};

					AppUtils.showConfirmDialog(
							getString(
									AppResources.StringRes.login_to_view_listing),
							getString(
									AppResources.StringRes.message_str), this, _login, _cancel);
				}

			}

		}
	}

	protected void populateList() {
		final ListView lv = (ListView) findViewById(AppResources.Id.searchList);
		findViewById(AppResources.Id.sortButton).setVisibility(View.VISIBLE);
		findViewById(AppResources.Id.navigationButton).setVisibility(View.GONE);
		// When handleNoResults reports none, the method returns before any adapter, footer or
		// summary is set up.
		if (handleNoResults())
			return;
		// A later call reuses the adapter and only swaps in the current results.
		if (resultsAdapter == null) {
			resultsAdapter = new ListingAdapter(searchResults, searchResults.getTheme(),
					this, itemLayoutId, requestManager);
		} else {
			((ListingAdapter) resultsAdapter).setResults(searchResults);
		}

		themeConfig = searchResults != null ? searchResults.getTheme() : ApiClient
				.getDefaultTheme();

		buildFooter();

		// The footer is added before setAdapter, which older Android releases require for footer
		// views.
		lv.addFooterView(footerView);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onListingSelected(position);
			}
		});

		footerView.setFocusableInTouchMode(false);
		lv.setAdapter(resultsAdapter);
		lv.setSelection(selectedIndex);

		lv.setCacheColorHint(Color.TRANSPARENT);
		lv.setBackgroundColor(Color.WHITE);
		findViewById(AppResources.Id.searchSummaryLayout)
				.setBackgroundColor(
						themeConfig.getSummaryBackgroundColor());

		TextView summary = (TextView) findViewById(AppResources.Id.searchSummary);
		summary.setTextColor(themeConfig.getSummaryTextColor());
		String summaryText = searchResults.getSummary();
		// The summary bar shows only for a non-empty summary.
		if (summaryText != null && summaryText.length() > 0) {
			summary.setText(summaryText);
			findViewById(AppResources.Id.searchSummaryLayout)
					.setVisibility(View.VISIBLE);
		} else {
			findViewById(AppResources.Id.searchSummaryLayout)
					.setVisibility(View.GONE);
		}

		findViewById(AppResources.Id.commandBar)
				.setBackgroundColor(Color.BLACK);

	}

	/**
	 * Inflates the footer once, then refreshes its button, logo, count and courtesy text on every
	 * call, and returns the same view.
	 */
	public View buildFooter() {
		if (footerView == null) {
			footerView = View.inflate(this,
					AppResources.Layout.advanced_ui_search_list_footer, null);
		}

		// set button
		if (searchResults != null && searchResults.getCount() < searchResults.getTotalCount()) {
			Button btn = (Button) footerView.findViewById(AppResources.Id.nextPageButton);
			btn.setVisibility(View.VISIBLE);
			// The button offers at most one page. For example, a total of 95 with 80 loaded and
			// pageSize 20 reads 15, and 40 of 200 reads 20.
			int remainingCount = searchResults.getTotalCount() - searchResults.getCount();
			btn.setText(getString(AppResources.StringRes.load_str) + " "
					+ (remainingCount > pageSize ? pageSize : remainingCount) + " "
					+ getString(AppResources.StringRes.more_str));
			btn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					nextPage();
				}
			});
		} else {
			// The button is hidden when everything is loaded or when there are no results.
			footerView.findViewById(AppResources.Id.nextPageButton).setVisibility(View.GONE);
		}

		if (searchResults != null) {
			TextView tv2 = (TextView) footerView.findViewById(AppResources.Id.courtesyText);
			ImageView brLogo = (ImageView) footerView.findViewById(AppResources.Id.disclimerLogo);

			String courtesy = searchResults.getCourtesyText();
			brLogo.setImageBitmap(searchResults.getBrokerLogo());
			TextView countText = (TextView) footerView.findViewById(AppResources.Id.countText);
			// For example, "viewing 40 of 95".
			countText.setText(getString(AppResources.StringRes.viewing_str) + " "
					+ searchResults.getCount() + " " + getString(AppResources.StringRes.of_str) + " "
					+ searchResults.getTotalCount());

			if (courtesy != null)
				AppUtils.setLinkedText(tv2, courtesy, this);

		}
		return footerView;
	}

	protected void openMap() {
		AppLog.log("Switching to Map");
		Analytics.trackEvent("01-Search Results List View", "Selected", "Map");
		Analytics.trackEvent("01-Search Results List View", "Change in View", "Map");
		// Save current search to cache
		CacheManager.getInstance().put("searchresults", searchResults);
		Map<String, Object> passData = new HashMap<String, Object>();
		passData.put("defaultView", 2);
		passData.put("searchtype", searchResults
				.getSearchType());

		// If no row is recorded in selectedIndex, the selected row's offset from the top is sent.
		passData.put("position", selectedIndex != -1 ? selectedIndex : selectedRowOffset());
		passData.put("chacheParam", "searchresults");
		Intent intent = AppUtils.createScreenIntent(this, "CombinedResultScreen", passData);
		// CLEAR_TOP together with finish removes this list screen rather than stacking the map
		// above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	protected void nextPage() {
		Analytics.trackEvent("01-Search Results List View", "Selected", "More Results");

		AppLog.log("Next Page");
		// Task id 2 with a loading message; it is made non-cancelable below so a page load is not
		// abandoned halfway.
		SearchTask task = new SearchTask(this, 2,
				getString(AppResources.StringRes.loading_more_listings)) {

			@Override
			protected void onFinished() {
				if (AppConfig.getErrorMessage().length() < 1) {
					// currentPage times pageSize: for example, 2 × 20 = 40, the row that
					// refreshResults then selects.
					SearchResultListV2.this.selectedIndex = (SearchResultListV2.this.searchResults.getCurrentPage()
							* SearchResultListV2.this.searchResults.getPageSize());
					SearchResultListV2.this.refreshResults();
				} else {
					// The footer leaves the loading state, so the next scroll to the end tries again.
					SearchResultListV2.this.buildFooter();
					footerView.findViewById(AppResources.Id.searchProgress).setVisibility(View.GONE);
					AppUtils.showMessage(AppConfig.getErrorMessage(),
							SearchResultListV2.this, false);
				}
			}

			@Override
			protected void runInBackground() {
				// Runs off the UI thread and changes the searchResults shared with the adapter.
				SearchResultListV2.this.searchResults.loadNextPage();

			}

		};
		task.setCancelable(false);
		task.start();

	}

	@Override
	public void onClick(final View v) {
		final int id = v.getId();
		if (id == AppResources.Id.headerAction) {
			openMap();

		} else if (id == AppResources.Id.refineButton) {
			refineSearch();

		} else {
			// Any other id is handled by the base activity.
			super.onClick(v);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (resultsAdapter != null && searchResults != null) {
			// The refresh shows the row of selectedIndex again.
			refreshResults();
		}
	}

	public void showDetails(int position, Listing listing) {
		Analytics.trackEvent("01-Search Results List View", "Selected", "Details");
		// Featured listings open with the whole result set and position; others are cached under
		// "locationlist", and the detail screen gets that key and the position.
		if (listing instanceof FeaturedListing) {
			AppUtils.openFeaturedListing(this, searchResults, position);
		} else {
			CacheManager.getInstance().put("locationlist", listing);
			Map<String, Object> passData = new HashMap<String, Object>();
			passData.put("searchpos", position);
			passData.put("chacheParam", "locationlist");
			AppUtils.openScreen(this, "AdvancedUIPropertyList", passData, false);
		}

	}
}
