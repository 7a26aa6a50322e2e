/*
 * Wraps AMap location and reverse geocoding. initPositioning starts network-based updates for a
 * caller-supplied listener. savePositioningData takes a fix, stops those updates and starts an
 * asynchronous address lookup, whose answer arrives in onRegeocodeSearched. The coordinates and
 * the address are collected as extras on one Intent aimed at ShowMapActivity, and the address also
 * goes to the LocationModel singleton. Two helpers check whether any location provider is enabled
 * and offer a dialog that leads to the system location settings.
 */
package com.renrono.mihuar.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.renrono.mihuaer.R;
import com.renrono.mihuaer.location.LocationModel;
import com.renrono.mihuaer.location.ShowMapActivity;

public class MihuaerGPSService implements GeocodeSearch.OnGeocodeSearchListener {
	private Context con;
	private Intent intent;
	private LocationManagerProxy mLocationManagerProxy;
	private GeocodeSearch geocoderSearch;
	private ProgressDialog progDialog = null;
	private LatLonPoint latlonPoint;
	private String strLatPoint;
	private String strLonPoint;
	private AMapLocationListener amapLocationListener;

	/**
	 * Registers this object as the geocoder's listener, so each reverse-geocode result for this
	 * instance comes back to onRegeocodeSearched.
	 */
	public MihuaerGPSService(Context context) {
		con = context;
		geocoderSearch = new GeocodeSearch(con);
		geocoderSearch.setOnGeocodeSearchListener(this);
		progDialog = new ProgressDialog(con);
		intent = new Intent(con, ShowMapActivity.class);
	}

	// 保存定位到的经纬度信息
	public void savePositioningData(AMapLocation amaplocation) {
		double latPoint = amaplocation.getLatitude();
		double lonPoint = amaplocation.getLongitude();
		// The strings are kept for onRegeocodeSearched, which passes them to LocationModel along
		// with the address.
		strLatPoint = String.valueOf(latPoint);
		strLonPoint = String.valueOf(lonPoint);
		// A fix with either coordinate exactly 0 is ignored and updates keep running; for example,
		// latitude 31.2 with longitude 0.0 neither stops positioning nor queries an address.
		if (latPoint != 0 && lonPoint != 0) {
			stopPositioning();
			latlonPoint = new LatLonPoint(amaplocation.getLatitude(),
					amaplocation.getLongitude());
			getAddress(latlonPoint); // 查询定位的地址
			intent.putExtra("latPoint", latPoint);
			intent.putExtra("lonPoint", lonPoint);
		}
	}

	// 通过经纬度查询地址
	public void getAddress(final LatLonPoint latLonPoint) {
		// Searches within 200 metres of the point, with the point given in AMap's own coordinate
		// system; the result is delivered later to onRegeocodeSearched rather than returned.
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
				"autonavi");
		geocoderSearch.getFromLocationAsyn(query);
	}
	
	public void submit(){
		
	}

	@Override
	public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// Dismissing first, whatever the code, closes the dialog on failed lookups as well.
		dismissProgDialog(); // 消隐进度条
		// Code 0 means success; 27 and 32 get their own messages, and any other code is shown
		// appended to a generic message.
		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				String address = result.getRegeocodeAddress().getFormatAddress();
				intent.putExtra("address", address);
				// The coordinate strings come from the latest savePositioningData call, so that
				// call must run before this result arrives.
				LocationModel.getInstance().changeLocState(strLatPoint, strLonPoint, address);
			} else {
				ToastUtil.show(con, R.string.no_result);
			}
		} else if (rCode == 27) {
			ToastUtil.show(con, R.string.error_network);
		} else if (rCode == 32) {
			ToastUtil.show(con, R.string.error_key);
		} else {
			ToastUtil.show(con, con.getString(2131165421) + rCode);
		}
	}

	/**
	 * 隐藏进度框
	 */
	public void dismissProgDialog() {
		if (progDialog != null) {
			progDialog.dismiss();
		}
	}

	/**
	 * 停止定位
	 */
	private void stopPositioning() {
		// Unregistering needs both the proxy and the listener; the proxy reference is cleared
		// either way, so a repeated call does nothing.
		if (mLocationManagerProxy != null && amapLocationListener != null) {
			mLocationManagerProxy.removeUpdates(amapLocationListener);
			mLocationManagerProxy.destory();
		}
		mLocationManagerProxy = null;
	}

	/**
	 * 判断是否打开GPS或网络定位
	 */
	public boolean checkGPSAndNetworkProvider() {
		LocationManager lm = (LocationManager) con
				.getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false;
		boolean network_enabled = false;
		// An exception from a provider query counts as that provider being off, so the result is
		// true only when at least one query succeeds and reports enabled.
		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
			// do nothing...
		}
		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
			// do nothing...
		}
		if (gps_enabled || network_enabled) {
			return true;
		}
		return false;
	}

	/**
	 * 弹出提示实现开启服务
	 */
	public void showAlertDialog() {
		final Dialog dialog = new Dialog(con, R.style.CustomDialogTheme);
		dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.location_customalertdialog);
		// Because the dialog cannot be cancelled, the back key leaves it open and only the two
		// buttons close it.
		dialog.setCancelable(false);
		Button ad_openservice = (Button) dialog
				.findViewById(R.id.ad_openservice);
		Button ad_cancel = (Button) dialog.findViewById(R.id.ad_cancel);
		ad_openservice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(
						android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				con.startActivity(i);
				dialog.dismiss();
			}
		});
		ad_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * 初始化定位
	 */
	public void initPositioning(AMapLocationListener amapLocationListener) {
		// The listener is kept so that stopPositioning can later unregister it from this proxy.
		this.amapLocationListener = amapLocationListener;
		mLocationManagerProxy = LocationManagerProxy.getInstance(con);
		mLocationManagerProxy.requestLocationUpdates(
				"lbs", -1, 1, amapLocationListener);
		mLocationManagerProxy.setGpsEnable(false);
	}
}
