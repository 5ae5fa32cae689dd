/*
 * Criteria form. onCreate refills the four fields from the static criteria map, and onSearch
 * copies the trimmed field texts back into it. A SearchTask then copies every entry onto the
 * shared ApiClient on its worker thread, runs the search, and passes the results to
 * BaseResultsActivity.openResults. That call either shows the no-results message or opens the
 * list. The map is static, so it outlives the activity and the form comes back filled on the next
 * visit.
 */
package com.lorranix.android.search;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorranix.android.BaseActivity2;
import com.lorranix.android.data.ApiClient;
import com.lorranix.android.model.ListingResults;
import com.lorranix.android.res.R;
import com.lorranix.android.results.BaseResultsActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * "AdvancedSearch": searches by price range and least beds and baths, and opens the results list.
 * The last criteria fill the form again until reset() clears them.
 */
public class AdvancedSearch extends Activity {
  /** Criteria keys of the search call, and the fields that hold them. */
  private static final String[] KEYS = {"minPrice", "maxPrice", "beds", "baths"};
  /**
   * Matched to KEYS by position: index i pairs a key with its field.
   */
  private static final int[] FIELDS = {R.id.minPrice, R.id.maxPrice, R.id.minBeds, R.id.minBaths};
  private static final Map<String, String> criteria = new HashMap<String, String>();

  /** Clears the last criteria. */
  public static void reset() {
    criteria.clear();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.advanced_search);
    for (int i = 0; i < KEYS.length; i++) {
      ((TextView) findViewById(FIELDS[i])).setText(criteria.get(KEYS[i]));
    }
  }

  /** The search button; an empty field sets no limit. */
  public void onSearch(View v) {
    for (int i = 0; i < KEYS.length; i++) {
      // Trimmed, so " 3 " is stored as "3".
      criteria.put(KEYS[i], ((TextView) findViewById(FIELDS[i])).getText().toString().trim());
    }
    // Built on the UI thread before the task starts, then used by the worker.
    final ApiClient.SearchListener here = new BaseActivity2.LocationHelper(this);
    new SearchTask(this, 1, getString(R.string.searching_str)) {
      final ListingResults results = new ListingResults();

      @Override
      protected void runInBackground() {
        ApiClient api = ApiClient.getInstance();
        for (Map.Entry<String, String> e : criteria.entrySet()) {
          // Every key is sent, including empty ones, so clearing a field replaces the value the
          // client held from an earlier search.
          api.setCriteria(e.getKey(), e.getValue());
        }
        // Type 0: a search by the criteria alone.
        api.search(0, 0, results, here);
      }

      @Override
      protected void onFinished() {
        // Runs on the UI thread after the search; if the progress dialog was cancelled it never
        // runs.
        BaseResultsActivity.openResults(AdvancedSearch.this, results);
      }
    }.start();
  }
}
