/*
 * Shows POI search results as a list with one selectable row and passes the chosen row's name,
 * address and coordinates to the host activity. The host must implement OnKeywordSelectedListener,
 * or onAttach fails. onActivityCreated binds a LocationListAdapter to listLocation, and addPOIs
 * later refills that same list in place, so notifyDataSetChanged is enough to redraw. addPOIs
 * therefore has to run after onActivityCreated, once the adapter exists.
 */
package com.renrono.mihuaer.location;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.amap.api.services.core.PoiItem;
import com.renrono.mihuaer.R;
import com.renrono.mihuar.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class KeywordFragment extends Fragment implements OnItemClickListener{

    private ListView listView;
	private OnKeywordSelectedListener keywordSelectedListener;
	private LocationListAdapter locationListAdapter;	
	private ArrayList<Location> listLocation = new ArrayList<Location>();
	
	private String TAG="KeywordFragment";
	private List<PoiItem> poiItems;
	private LayoutInflater inflater;


	public interface OnKeywordSelectedListener {
		public void OnKeywordSelectedListener(String nameKey, String addrKey, String latPoint, String lonPoint );
	}
	 
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);		
		try {
			// Rethrown with a message naming the activity, so a host without the interface fails
			// at attach time rather than on the first click.
			keywordSelectedListener = (OnKeywordSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnKeywordSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {	
		View v=inflater.inflate(R.layout.location_list_fragment, container, false);	 
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {   
		super.onActivityCreated(savedInstanceState);		

		listView=(ListView)getView().findViewById(R.id.loclistview);
		locationListAdapter=new LocationListAdapter(getActivity());
		locationListAdapter.setList(listLocation);  
		listView.setAdapter(locationListAdapter);
		listView.setOnItemClickListener(this);			
	}
    
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Marks this row as the only selected one before reading it, so its radio button shows as
		// checked on redraw.
		locationListAdapter.select(position);
		Location location = (Location) (locationListAdapter.getItem(position));
		String locName = location.getLocationName();
		String address = location.getAddress();
		String lanPoint = location.getLatPoint();
		String lonPoint = location.getLonPoint();
		ToastUtil.show(getActivity(), locName+"\n"+address+"\n"+lanPoint+"\n"+lonPoint);
		Log.d(TAG,"location.getData: "+locName+" "+address+" "+lanPoint+" " +lonPoint);
		keywordSelectedListener.OnKeywordSelectedListener(locName, address, lanPoint, lonPoint);
		
	}
	  
	 
	public void addPOIs(List<PoiItem> poiItems) { 		
		this.poiItems = poiItems;
    	// Clearing the existing list instead of replacing it keeps the adapter pointing at the
    	// same instance; poiItems itself must be non-null for the loop below.
    	if(listLocation != null)listLocation.clear();
		for (PoiItem item : poiItems) {
			// The point's text is split on commas, with the first part taken as latitude and the
			// second as longitude, e.g. "30.5,114.3" gives "30.5" and "114.3"; text without a
			// comma throws ArrayIndexOutOfBoundsException.
			String[] arrLatLonPoint = item.getLatLonPoint().toString().split(",");		
			String Lat = arrLatLonPoint[0];
			String Lon = arrLatLonPoint[1];
			Location mLocation = new Location(item.getTitle(), item.getSnippet(), item.getDistance(),Lat,Lon);
			listLocation.add(mLocation);
		}
		locationListAdapter.notifyDataSetChanged();
	}
	 
}
