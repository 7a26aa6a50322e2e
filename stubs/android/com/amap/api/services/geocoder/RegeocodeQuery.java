// Stand-in for the AMap search SDK's RegeocodeQuery (not served by any registry): the point to
// reverse-geocode. The radius and coordinate type are accepted; the stand-in answers for the point.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {

	private LatLonPoint point;

	public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
		this.point = point;
	}

	public LatLonPoint getPoint() {
		return point;
	}
}
