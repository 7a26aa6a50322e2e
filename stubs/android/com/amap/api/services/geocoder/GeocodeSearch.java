// Stand-in for the AMap search SDK's GeocodeSearch (not served by any registry; the real one asks
// a map company's server): reverse geocoding answers the address Android's Geocoder gives for the
// point where one is present, else a text of the coordinates, with rCode 0, on the main looper.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.Places;

import java.util.List;

public class GeocodeSearch {

	public static final String AMAP = "autonavi";

	private Context context;
	private OnGeocodeSearchListener listener;
	private Handler handler = new Handler(Looper.getMainLooper());

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	public GeocodeSearch(Context context) {
		this.context = context.getApplicationContext();
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	/** The lookup runs on a worker thread, since Geocoder may block; the answer is posted to the main looper. */
	public void getFromLocationAsyn(RegeocodeQuery query) {
		final LatLonPoint point = query.getPoint();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final RegeocodeResult result = new RegeocodeResult(new RegeocodeAddress(
						addressOf(point.getLatitude(), point.getLongitude())));
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onRegeocodeSearched(result, 0);
						}
					}
				});
			}
		}).start();
	}

	private String addressOf(double latitude, double longitude) {
		List<Address> found = Places.fromLocation(context, latitude, longitude, 1);
		if (!found.isEmpty()) {
			String text = Places.address(found.get(0));
			if (text != null) {
				return text;
			}
		}
		return Places.coordinates(latitude, longitude);
	}
}
