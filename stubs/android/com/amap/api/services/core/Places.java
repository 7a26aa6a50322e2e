// Part of the stand-in for the AMap search SDK (not served by any registry): what the stand-in
// answers with, taken from Android's Geocoder where one is present, and texts built from an
// Address or from the coordinates themselves. Lookups block: call them off the main thread.
package com.amap.api.services.core;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Places {

	private static final String TAG = "Places";
	private static final long WAIT_SECONDS = 10;

	/** For example "北纬39.908823°，东经116.397470°". */
	public static String coordinates(double latitude, double longitude) {
		return String.format(Locale.US, "%s%.6f°，%s%.6f°",
				latitude >= 0 ? "北纬" : "南纬", Math.abs(latitude),
				longitude >= 0 ? "东经" : "西经", Math.abs(longitude));
	}

	/** The address lines of a, or its named parts when it has no lines; null when it has neither. */
	public static String address(Address a) {
		StringBuilder sb = new StringBuilder();
		if (a.getMaxAddressLineIndex() >= 0) {
			for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
				if (!TextUtils.isEmpty(a.getAddressLine(i))) {
					if (sb.length() > 0) sb.append(' ');
					sb.append(a.getAddressLine(i));
				}
			}
		} else {
			String[] parts = { a.getAdminArea(), a.getLocality(), a.getSubLocality(),
					a.getThoroughfare(), a.getSubThoroughfare(), a.getFeatureName() };
			for (String part : parts) {
				if (!TextUtils.isEmpty(part)) sb.append(part);
			}
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	/** The addresses Geocoder knows at a point; empty when there is no Geocoder or it fails. */
	public static List<Address> fromLocation(Context context, final double latitude, final double longitude,
			final int max) {
		return lookUp(context, new Lookup() {
			@Override
			public List<Address> now(Geocoder g) throws Exception {
				return g.getFromLocation(latitude, longitude, max);
			}

			@Override
			public void later(Geocoder g, Geocoder.GeocodeListener l) {
				g.getFromLocation(latitude, longitude, max, l);
			}
		});
	}

	/** The addresses Geocoder finds by name; empty when there is no Geocoder or it fails. */
	public static List<Address> fromLocationName(Context context, final String name, final int max) {
		return lookUp(context, new Lookup() {
			@Override
			public List<Address> now(Geocoder g) throws Exception {
				return g.getFromLocationName(name, max);
			}

			@Override
			public void later(Geocoder g, Geocoder.GeocodeListener l) {
				g.getFromLocationName(name, max, l);
			}
		});
	}

	private interface Lookup {
		List<Address> now(Geocoder g) throws Exception;

		void later(Geocoder g, Geocoder.GeocodeListener l);
	}

	private static List<Address> lookUp(Context context, Lookup lookup) {
		final List<Address> found = new ArrayList<Address>();
		if (!Geocoder.isPresent()) {
			return found;
		}
		Geocoder geocoder = new Geocoder(context);
		try {
			if (Build.VERSION.SDK_INT >= 33) {
				// From API 33 the blocking calls wait a long time when no provider answers; the
				// listener form is waited on here for a bounded time instead.
				final CountDownLatch done = new CountDownLatch(1);
				lookup.later(geocoder, new Geocoder.GeocodeListener() {
					@Override
					public void onGeocode(List<Address> addresses) {
						synchronized (found) {
							found.addAll(addresses);
						}
						done.countDown();
					}

					@Override
					public void onError(String message) {
						Log.w(TAG, "Geocoder: " + message);
						done.countDown();
					}
				});
				done.await(WAIT_SECONDS, TimeUnit.SECONDS);
				synchronized (found) {
					return new ArrayList<Address>(found);
				}
			}
			List<Address> addresses = lookup.now(geocoder);
			if (addresses != null) {
				found.addAll(addresses);
			}
		} catch (Exception e) {
			Log.w(TAG, "Geocoder failed", e);
		}
		return found;
	}
}
