package com.renrono.mihuaer.location;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.renrono.mihuaer.R;
import com.renrono.mihuar.util.ToastUtil;

import java.util.ArrayList;

/**
 * Picks a place to share. It takes the current fix, looks up its address, lists the places around
 * it in ListFragment and the results of a keyword search in KeywordFragment. A pick in either list
 * ends the activity with RESULT_OK and the String extras prefLocName, prefAddress, prefLanPoint
 * (latitude) and prefLonPoint (longitude).
 */
public class ShareLocationActivity extends Activity implements ListFragment.OnLocationSelectedListener,
		KeywordFragment.OnKeywordSelectedListener, GeocodeSearch.OnGeocodeSearchListener {

	private static final String TAG = "ShareLocationActivity";
	private static final String TAG_LIST = "list";
	private static final String TAG_KEYWORD = "keyword";
	// Radius in metres of the nearby search and of the keyword search around the fix.
	private static final int SEARCH_RADIUS = 1000;

	private EditText et_keyword;
	private TextView tv_current;
	private ListFragment listFragment;
	private KeywordFragment keywordFragment;

	private LocationManagerProxy mLocationManagerProxy;
	private GeocodeSearch geocoderSearch;
	private LatLonPoint latlonPoint;
	private String address;
	// Only the answer to the latest keyword search is shown.
	private PoiSearch keywordSearch;

	private AMapLocationListener amapLocationListener = new AMapLocationListener() {

		@Override
		public void onLocationChanged(AMapLocation amapLocation) {
			// As in GetLocationActivity, a 0.0 latitude or longitude counts as no fix yet.
			if (amapLocation != null && amapLocation.getLatitude() != 0.0 && amapLocation.getLongitude() != 0.0) {
				stopPositioning();
				latlonPoint = new LatLonPoint(amapLocation.getLatitude(), amapLocation.getLongitude());
				geocoderSearch.getFromLocationAsyn(new RegeocodeQuery(latlonPoint, 200, GeocodeSearch.AMAP));
			}
		}

		@Override
		public void onLocationChanged(android.location.Location location) {}

		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_share);

		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(this);

		tv_current = (TextView) findViewById(R.id.tv_location_current);
		et_keyword = (EditText) findViewById(R.id.et_location_keyword);
		et_keyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchKeyword();
					return true;
				}
				return false;
			}
		});
		et_keyword.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the box goes back to the nearby places.
				if (s.toString().trim().length() == 0) {
					keywordSearch = null;
					showList();
				}
			}
		});
		findViewById(R.id.tv_location_search).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchKeyword();
			}
		});
		findViewById(R.id.iv_location_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Both lists share the container; only one is shown at a time. After a re-creation the
		// restored fragments are reused.
		FragmentManager fm = getFragmentManager();
		listFragment = (ListFragment) fm.findFragmentByTag(TAG_LIST);
		keywordFragment = (KeywordFragment) fm.findFragmentByTag(TAG_KEYWORD);
		if (listFragment == null || keywordFragment == null) {
			listFragment = new ListFragment();
			keywordFragment = new KeywordFragment();
			fm.beginTransaction()
					.add(R.id.fl_location_container, listFragment, TAG_LIST)
					.add(R.id.fl_location_container, keywordFragment, TAG_KEYWORD)
					.hide(keywordFragment)
					.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (latlonPoint == null) {
			startPositioning();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopPositioning();
	}

	private void startPositioning() {
		mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		mLocationManagerProxy.requestLocationData(LocationProviderProxy.AMapNetwork, -1, 10, amapLocationListener);
	}

	private void stopPositioning() {
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(amapLocationListener);
			mLocationManagerProxy.destroy();
		}
		mLocationManagerProxy = null;
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		if (rCode == 0 && result != null && result.getRegeocodeAddress() != null
				&& result.getRegeocodeAddress().getFormatAddress() != null) {
			address = result.getRegeocodeAddress().getFormatAddress();
		} else {
			showError(rCode);
			address = latlonPoint.toString();
		}
		tv_current.setText(address);
		searchNearby();
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
	}

	/** The current place comes first, then the places around it. */
	private void searchNearby() {
		final LatLonPoint center = latlonPoint;
		final String centerAddress = address;
		PoiSearch search = new PoiSearch(this, new PoiSearch.Query("", "", ""));
		search.setBound(new PoiSearch.SearchBound(center, SEARCH_RADIUS));
		search.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
			@Override
			public void onPoiSearched(PoiResult result, int rCode) {
				ArrayList<PoiItem> pois = new ArrayList<PoiItem>();
				PoiItem here = new PoiItem(center, centerAddress, centerAddress);
				here.setDistance(0);
				pois.add(here);
				if (rCode == 0 && result != null && result.getPois() != null) {
					pois.addAll(result.getPois());
				} else {
					showError(rCode);
				}
				listFragment.addPOIs(pois);
			}
		});
		search.searchPOIAsyn();
	}

	private void searchKeyword() {
		String keyword = et_keyword.getText().toString().trim();
		if (keyword.length() == 0) {
			showList();
			return;
		}
		final PoiSearch search = new PoiSearch(this, new PoiSearch.Query(keyword, "", ""));
		if (latlonPoint != null) {
			search.setBound(new PoiSearch.SearchBound(latlonPoint, SEARCH_RADIUS));
		}
		search.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
			@Override
			public void onPoiSearched(PoiResult result, int rCode) {
				if (search != keywordSearch) {
					return;
				}
				if (rCode != 0 || result == null || result.getPois() == null) {
					showError(rCode);
					return;
				}
				if (result.getPois().isEmpty()) {
					ToastUtil.show(ShareLocationActivity.this, R.string.no_result);
				}
				keywordFragment.addPOIs(result.getPois());
				showKeyword();
			}
		});
		keywordSearch = search;
		search.searchPOIAsyn();
	}

	// Answers can arrive after onSaveInstanceState; the shown list is not worth keeping then.
	private void showList() {
		getFragmentManager().beginTransaction().hide(keywordFragment).show(listFragment).commitAllowingStateLoss();
	}

	private void showKeyword() {
		getFragmentManager().beginTransaction().hide(listFragment).show(keywordFragment).commitAllowingStateLoss();
	}

	private void showError(int rCode) {
		if (rCode == 0) {
			ToastUtil.show(this, R.string.no_result);
		} else if (rCode == 27) {
			ToastUtil.show(this, R.string.error_network);
		} else if (rCode == 32) {
			ToastUtil.show(this, R.string.error_key);
		} else {
			ToastUtil.show(this, getString(R.string.error_other) + rCode);
		}
	}

	@Override
	public void OnLocationSelectedListener(String nameKey, String addrKey, String latPoint, String lonPoint) {
		returnLocation(nameKey, addrKey, latPoint, lonPoint);
	}

	@Override
	public void OnKeywordSelectedListener(String nameKey, String addrKey, String latPoint, String lonPoint) {
		returnLocation(nameKey, addrKey, latPoint, lonPoint);
	}

	private void returnLocation(String name, String addr, String latPoint, String lonPoint) {
		Log.d(TAG, "picked: " + name + " " + addr + " " + latPoint + "," + lonPoint);
		Intent data = new Intent();
		data.putExtra("prefLocName", name);
		data.putExtra("prefAddress", addr);
		data.putExtra("prefLanPoint", latPoint);
		data.putExtra("prefLonPoint", lonPoint);
		setResult(RESULT_OK, data);
		finish();
	}
}
