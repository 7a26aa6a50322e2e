// Stand-in for the AMap search SDK's PoiSearch (not served by any registry; the real one asks a map
// company's server). It answers from its input, with rCode 0, on the main looper:
// - no keyword: the places Android's Geocoder knows at the bound's centre, else points at half the
//   bound's radius north, east, south and west of the centre;
// - a keyword: the places Geocoder finds by that name, else a place named after the keyword at the
//   bound's centre (nothing when there is no bound).
package com.amap.api.services.poisearch;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.Places;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {

	private static final int MAX_RESULTS = 10;

	private Context context;
	private Query query;
	private SearchBound bound;
	private OnPoiSearchListener listener;
	private Handler handler = new Handler(Looper.getMainLooper());

	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rCode);
	}

	public static class Query {
		private String keyword;

		/** The category and city are accepted; the stand-in searches by keyword and bound only. */
		public Query(String keyword, String category, String city) {
			this.keyword = keyword == null ? "" : keyword.trim();
		}
	}

	public static class SearchBound {
		private LatLonPoint center;
		private int radius;

		public SearchBound(LatLonPoint center, int radiusInMeters) {
			this.center = center;
			this.radius = radiusInMeters;
		}
	}

	public PoiSearch(Context context, Query query) {
		this.context = context.getApplicationContext();
		this.query = query;
	}

	public void setBound(SearchBound bound) {
		this.bound = bound;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		this.listener = listener;
	}

	/** The search runs on a worker thread, since Geocoder may block; the answer is posted to the main looper. */
	public void searchPOIAsyn() {
		final Query q = query;
		final SearchBound b = bound;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final PoiResult result = new PoiResult(search(q, b));
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onPoiSearched(result, 0);
						}
					}
				});
			}
		}).start();
	}

	private ArrayList<PoiItem> search(Query q, SearchBound b) {
		final LatLonPoint center = b == null ? null : b.center;
		ArrayList<PoiItem> pois = new ArrayList<PoiItem>();
		List<Address> found = new ArrayList<Address>();
		if (q.keyword.length() > 0) {
			found = Places.fromLocationName(context, q.keyword, MAX_RESULTS);
		} else if (center != null) {
			found = Places.fromLocation(context, center.getLatitude(), center.getLongitude(), MAX_RESULTS);
		}
		for (Address a : found) {
			String text = Places.address(a);
			LatLonPoint point = a.hasLatitude() && a.hasLongitude()
					? new LatLonPoint(a.getLatitude(), a.getLongitude()) : center;
			if (point == null) continue;
			if (text == null) text = Places.coordinates(point.getLatitude(), point.getLongitude());
			String title = !TextUtils.isEmpty(a.getFeatureName()) ? a.getFeatureName()
					: q.keyword.length() > 0 ? q.keyword : text;
			pois.add(new PoiItem(point, title, text));
		}
		if (pois.isEmpty() && center != null) {
			if (q.keyword.length() == 0) {
				int half = Math.max(1, b.radius / 2);
				String[] names = { "北", "东", "南", "西" };
				double[][] steps = { { 1, 0 }, { 0, 1 }, { -1, 0 }, { 0, -1 } };
				for (int i = 0; i < names.length; i++) {
					LatLonPoint point = offset(center, steps[i][0] * half, steps[i][1] * half);
					pois.add(new PoiItem(point, names[i] + "侧约" + half + "米处",
							Places.coordinates(point.getLatitude(), point.getLongitude())));
				}
			} else {
				pois.add(new PoiItem(center, q.keyword,
						Places.coordinates(center.getLatitude(), center.getLongitude())));
			}
		}
		if (center != null) {
			float[] metres = new float[1];
			for (PoiItem item : pois) {
				Location.distanceBetween(center.getLatitude(), center.getLongitude(),
						item.getLatLonPoint().getLatitude(), item.getLatLonPoint().getLongitude(), metres);
				item.setDistance(Math.round(metres[0]));
			}
			Collections.sort(pois, new Comparator<PoiItem>() {
				@Override
				public int compare(PoiItem a, PoiItem b) {
					return a.getDistance() - b.getDistance();
				}
			});
		}
		return pois;
	}

	/** The point north and east of p by the given metres (negative for south and west). */
	private static LatLonPoint offset(LatLonPoint p, double north, double east) {
		double lat = p.getLatitude() + north / 111320.0;
		double lon = p.getLongitude() + east / (111320.0 * Math.cos(Math.toRadians(p.getLatitude())));
		return new LatLonPoint(lat, lon);
	}
}
