/*
 * Backs the location lists with one row per Location, showing its name and address next to a radio
 * button that mirrors the Location's selected flag. The selection lives in the Location objects
 * themselves, so select and selectFirstrow change those flags and then call notifyDataSetChanged
 * to redraw.
 */
package com.renrono.mihuaer.location;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renrono.mihuaer.R;

import java.util.ArrayList;
import java.util.List;

public class LocationListAdapter extends BaseAdapter {	

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Set by setList to the caller's own list, so changes the caller makes appear after
	 * notifyDataSetChanged; it is null until setList runs, and getCount would throw before then.
	 */
	private List<Location> locationList = null;
	Location location;
	private ArrayList<Location> locationListOrigin;
	private String TAG="LocationListAdapter";

	public LocationListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	public void setList(List<Location> list) {
		locationList = list;
	}	
	
	/**
	 * Clears every flag and then selects index 0, so an empty list throws
	 * IndexOutOfBoundsException.
	 */
	public void selectFirstrow(){
		for(int i=0; i<locationList.size(); i++){
			locationList.get(i).setSelected(false);
		}
		locationList.get(0).setSelected(true);
		notifyDataSetChanged();
	}

	public void select(int position) {
		// Clicking a row that is already selected leaves the flags unchanged and only redraws.
		if (!locationList.get(position).isSelected()) {
			locationList.get(position).setSelected(true);
			for (int i = 0; i < locationList.size(); i++) {
				if (i == position) {
					continue;
				} else {
					locationList.get(i).setSelected(false);
				}
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return locationList.size();
	}

	@Override
	public Object getItem(int position) {
		return locationList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.location_list_row, null);

			viewHolder.cName = (TextView) convertView.findViewById(R.id.nameText);
			viewHolder.cAddress = (TextView) convertView.findViewById(R.id.addrText);
			viewHolder.radioButton = (RadioButton) convertView.findViewById(R.id.cSelected);
			// The radio button ignores touches, so a tap reaches the list's item click listener,
			// which calls select.
			viewHolder.radioButton.setClickable(false);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		location = (Location) getItem(position); 
		// Set on every bind because a recycled row otherwise keeps the checked state of the row it
		// showed last.
		viewHolder.radioButton.setChecked(location.isSelected());
		int id = viewHolder.radioButton.getId();
		
		viewHolder.cName.setText(location.getLocationName());
		viewHolder.cAddress.setText(location.getAddress());
		
		return convertView;
	}

	public class ViewHolder {
		TextView cName;
		TextView cAddress;
		RadioButton radioButton;
	}

}
