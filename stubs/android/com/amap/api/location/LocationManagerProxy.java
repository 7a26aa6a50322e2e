// Stand-in for the AMap location SDK's LocationManagerProxy, old 1.x API (not served by any
// registry): hands requests on to Android's LocationManager and delivers each fix to the
// AMapLocationListener as an AMapLocation, on the main looper.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {

	private static final String TAG = "LocationManagerProxy";

	private final LocationManager locationManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<AMapLocationListener, LocationListener> listeners = new HashMap<AMapLocationListener, LocationListener>();
	private boolean gpsEnable = false;

	private LocationManagerProxy(Context context) {
		locationManager = (LocationManager) context.getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void requestLocationData(String provider, long minTime, float minDistance,
			AMapLocationListener listener) {
		requestLocationUpdates(provider, minTime, minDistance, listener);
	}

	/**
	 * "lbs" (LocationProviderProxy.AMapNetwork) is served by the network provider, or by GPS when
	 * GPS is allowed or the network provider is off. A stored last fix is delivered at once
	 * (posted, not from inside this call).
	 */
	public void requestLocationUpdates(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		if (locationManager == null || listener == null) {
			return;
		}
		removeUpdates(listener);
		String systemProvider = systemProvider(provider);
		LocationListener forward = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				deliver(listener, location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				listener.onStatusChanged(provider, status, extras);
			}

			@Override
			public void onProviderEnabled(String provider) {
				listener.onProviderEnabled(provider);
			}

			@Override
			public void onProviderDisabled(String provider) {
				listener.onProviderDisabled(provider);
			}
		};
		try {
			locationManager.requestLocationUpdates(systemProvider, Math.max(0, minTime),
					Math.max(0, minDistance), forward, Looper.getMainLooper());
		} catch (SecurityException | IllegalArgumentException e) {
			Log.w(TAG, "cannot request updates from " + systemProvider, e);
			return;
		}
		listeners.put(listener, forward);
		Location last = null;
		try {
			last = locationManager.getLastKnownLocation(systemProvider);
		} catch (SecurityException | IllegalArgumentException e) {
			Log.w(TAG, "no last location from " + systemProvider, e);
		}
		if (last != null) {
			final Location lastFix = last;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (listeners.containsKey(listener)) {
						deliver(listener, lastFix);
					}
				}
			});
		}
	}

	public void setGpsEnable(boolean enable) {
		gpsEnable = enable;
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener forward = listeners.remove(listener);
		if (forward != null && locationManager != null) {
			locationManager.removeUpdates(forward);
		}
	}

	public void destroy() {
		for (LocationListener forward : listeners.values()) {
			locationManager.removeUpdates(forward);
		}
		listeners.clear();
	}

	public void destory() {
		destroy();
	}

	private String systemProvider(String provider) {
		if (!LocationProviderProxy.AMapNetwork.equals(provider)) {
			return provider;
		}
		boolean gps = isEnabled(LocationManager.GPS_PROVIDER);
		boolean network = isEnabled(LocationManager.NETWORK_PROVIDER);
		if (gpsEnable && gps) {
			return LocationManager.GPS_PROVIDER;
		}
		if (!network && gps) {
			return LocationManager.GPS_PROVIDER;
		}
		return LocationManager.NETWORK_PROVIDER;
	}

	private boolean isEnabled(String provider) {
		try {
			return locationManager.isProviderEnabled(provider);
		} catch (Exception e) {
			return false;
		}
	}

	private void deliver(AMapLocationListener listener, Location location) {
		if (location != null) {
			listener.onLocationChanged(new AMapLocation(location));
		}
	}
}
