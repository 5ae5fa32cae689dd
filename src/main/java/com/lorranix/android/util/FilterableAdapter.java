/*
 * Wraps a list of strings in the platform ArrayAdapter, so each string fills one row and the rows
 * can be narrowed by typed text.
 */
package com.lorranix.android.util;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Strings for a spinner or a list, one TextView per row. Its filter keeps the entries with a word
 * that starts with the typed text, ignoring case; positions then refer to the filtered entries.
 */
public class FilterableAdapter extends ArrayAdapter<String> {
  public FilterableAdapter(Context ctx, List<String> items) {
    // Each row uses the platform simple_list_item_1 layout, whose single TextView shows the
    // string.
    super(ctx, android.R.layout.simple_list_item_1, items);
  }
}
