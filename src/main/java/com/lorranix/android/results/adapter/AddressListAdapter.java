/*
 * Adapts a list of addresses for an Android list view, inflating one row per address from the
 * address-selection layout. The row shows the street on one line and city, state and zip together
 * on another. A null list shows no rows.
 */
package com.lorranix.android.results.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorranix.android.resources.AppResources;
import com.lorranix.android.xml.Address;

import java.util.List;

public class AddressListAdapter extends BaseAdapter {
	
	/**
	 * Held as given, not copied, so changes to the caller's list show on the next redraw once the
	 * view is told to refresh.
	 */
	List<Address> addresses = null;
	
	public AddressListAdapter(List<Address> addresses){
		this.addresses = addresses;
	}

	@Override
	public int getCount() {
		return addresses!=null?addresses.size():0;
	}

	@Override
	public Object getItem(int position) {
		// Expects a non-null list and a position below getCount.
		return addresses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(convertView==null){
			// Inflates only when there is no recycled row, so reused rows keep their layout and
			// are just rebound.
			convertView = View.inflate(parent.getContext(), AppResources.Layout.addreess_selection, null);
		}
		bindAddress(position, convertView);
		return convertView;
	}
	
	private void bindAddress(int pos, View convertView){
		Address add = addresses.get(pos);
		String street = add.getStreet();
		String city = add.getCity();
		String state = add.getState();
		String zip = add.getZip();
		TextView tvStreet = (TextView) convertView.findViewById(AppResources.Id.street);
		TextView tvCityzip = (TextView) convertView.findViewById(AppResources.Id.cityZip);
		
		tvStreet.setText((street==null)?"":street);
		// Null parts are dropped with their separator: city "Austin", state "TX", zip "78701"
		// gives "Austin,TX 78701", and a null city gives "TX 78701".
		tvCityzip.setText(((city!=null)?(city + ","):"") +
							((state!=null)?(state + " "):"") +
							((zip==null)?"":zip));		
	}
}
