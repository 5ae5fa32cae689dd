/*
 * Base list adapter: it reports the item count, reuses a recycled row or inflates a new one from
 * the layout, and passes the row to the subclass's bindItem to fill.
 */
package com.lorranix.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over items (may be null: no rows) that inflates one row layout; the subclass binds
 * each row in bindItem.
 */
public abstract class ItemArrayAdapter extends BaseAdapter {
  private final List<?> items;
  private final Context context;
  private final int layoutId;

  public ItemArrayAdapter(List<?> items, Context context, int layoutId) {
    this.items = items;
    this.context = context;
    this.layoutId = layoutId;
  }

  @Override
  public int getCount() {
    // A null list counts as zero rows, so the list never asks for an item of it.
    return items == null ? 0 : items.size();
  }

  @Override
  public Object getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The id is just the position, so it changes when items move.
    return position;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    if (view == null) {
      // Inflated against the parent without attaching it, because the list attaches the row
      // itself.
      view = LayoutInflater.from(context).inflate(layoutId, parent, false);
    }
    return bindItem(position, view, parent);
  }

  /** Binds the item at position to the row view and returns the row. */
  protected abstract View bindItem(int position, View view, ViewGroup parent);
}
