/*
 * Lets the user pick a province and then a city on two linked wheels, using a pcdData object
 * passed in the starting Intent along with the ids of the current province and city. The names are
 * copied into arrays where row i holds the cities of province i, and the city wheel is rebuilt
 * from the row of the selected province. A scrolling flag limits this to one rebuild per finished
 * scroll. Done broadcasts the chosen ids and names on a custom action and closes; Back closes
 * without a result.
 */
package com.renrono.mihuar.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.renrono.mihuaer.R;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class ProvinceActivity extends Activity implements View.OnClickListener
{ 
	private TextView txtDone;
	private TextView txtGoBack;
	
	public static final String TAG = "ProvinceActivity";
	
	private WheelView province;
	private WheelView city;
	/**
	 * True while the province wheel is being dragged; change events are ignored then, and
	 * onScrollingFinished does a single rebuild.
	 */
	private boolean scrolling = false;
	private pcdData pcdd = null;
	private String[][] cities;
	private String curProvince;
	private String curCity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_province);
		
		txtDone=(TextView)findViewById(R.id.txtDone);
        txtGoBack=(TextView)findViewById(R.id.txtGoBack);
        txtDone.setOnClickListener(this);
        txtGoBack.setOnClickListener(this);
        
        Intent intent = getIntent();
        pcdd=(pcdData)intent.getSerializableExtra("pcddObj");
        curProvince=intent.getStringExtra("Province");
        curCity=intent.getStringExtra("City");
        
		province = (WheelView) findViewById(R.id.province);
		province.setVisibleItems(3);
		// The adapter reads pcdd.provinces when it is constructed, so pcdd must already have been
		// taken from the Intent.
		province.setViewAdapter(new ProvinceAdapter(ProvinceActivity.this));
		
		// Builds the cities array before any listener or updateCities call indexes into it.
		cat2DAreaInfoArray(pcdd.cities);
		
		city = (WheelView) findViewById(R.id.city);
		city.setVisibleItems(5);
		
		province.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!scrolling) {
					updateCities(city, cities, newValue);
				}
			}
		});

		province.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				scrolling = true;
			}

			public void onScrollingFinished(WheelView wheel) {
				scrolling = false;
				updateCities(city, cities, province.getCurrentItem());
			}
		});
		
		// An unmatched or null province id selects index 0.
		province.setCurrentItem(findProvinceIndex(pcdd.provinces,curProvince));
		// The first province raises no change event, so its cities are set here.
		updateCities(city, cities, province.getCurrentItem());
		// Overrides the middle item chosen by updateCities; if the id is not found, the city wheel
		// goes to item 0.
		city.setCurrentItem(findCityIndex(pcdd.cities,curCity));
		
	}
	
	/**
	 * Selects the middle city: a row of 5 or 4 names starts at index 2, and a row of 1 name starts
	 * at 0.
	 */
	private void updateCities(WheelView city, String cities[][], int index) {
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(this, cities[index]);
		adapter.setTextSize(18);
		city.setViewAdapter(adapter);
		city.setCurrentItem(cities[index].length / 2);
	}
	
	/**
	 * The output has the same shape as the input, so its indexes match pcdd.cities.
	 */
	public void cat2DAreaInfoArray(AreaInfo[][] areaInfo)
	{
		cities=new String[areaInfo.length][];
		for(int i=0;i<areaInfo.length;i++)
		{
			cities[i]=new String[areaInfo[i].length];
			for(int j=0;j<areaInfo[i].length;j++)
				cities[i][j]=areaInfo[i][j].area_name;
		}
	}
	
	public String[] catAreaInfoArray(AreaInfo[] areaInfo)
	{
		String[] strings=new String[areaInfo.length];
		for(int i=0;i<areaInfo.length;i++)
			strings[i]=areaInfo[i].area_name;
		return strings;
	}
	
	public int findProvinceIndex(AreaInfo[]areaInfo,String str)
	{
		int index=0;
		for(index=0;index<areaInfo.length;index++)
		{
			if(areaInfo[index].area_id.equals(str)) return index;
		}
		return 0;
	}
	
	/** 
	 * Adapter for provinces
	 */
	private class ProvinceAdapter extends AbstractWheelTextAdapter 
	{
		private String[] provinces = catAreaInfoArray(pcdd.provinces);
		protected ProvinceAdapter(Context context) {
			super(context, R.layout.province_layout, NO_RESOURCE);
			setItemTextResource(R.id.province_name);
		}
		
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			View view = super.getItem(index, cachedView, parent);
			return view;
		}
		
		@Override
		public int getItemsCount() {
			return provinces.length;
		}
		
		@Override
		protected CharSequence getItemText(int index) {
			return provinces[index];
		}
	}
	
	/**
	 * Returns only the column of the first matching id and drops its row, so the result fits the
	 * city wheel only when that city belongs to the selected province; for example, a match at
	 * [3][4] returns 4.
	 */
	public int findCityIndex(AreaInfo[][] areaInfo,String str)
	{
		int i;
		int j;
		for(i=0;i<areaInfo.length;i++)
		{
			for(j=0;j<areaInfo[i].length;j++)
			{
				if(areaInfo[i][j].area_id.equals(str)) return j;
			}
		}
		return 0;
	}

	@Override
	public void onClick(View v) {
		Intent it;
		switch(v.getId())
		{
		case R.id.txtGoBack:
			Log.d(TAG,"imgbtnBack");
			finish();
			break;
		case R.id.txtDone:
			Log.e("givemepass", "startActivityForResultBack");
			it=new Intent("com.renrono.mihuar.util.Province_BROADCAST");
			// The city wheel was filled from the selected province's row, so its current item
			// indexes that same row of pcdd.cities.
			it.putExtra("ReturnProvince", pcdd.provinces[province.getCurrentItem()].area_id);
			it.putExtra("ReturnProvinceName", pcdd.provinces[province.getCurrentItem()].area_name);
			it.putExtra("ReturnCity", pcdd.cities[province.getCurrentItem()][city.getCurrentItem()].area_id);
			it.putExtra("ReturnCityName", pcdd.cities[province.getCurrentItem()][city.getCurrentItem()].area_name);
			sendBroadcast(it);
			finish();
			break;
		}
		
	}

}
