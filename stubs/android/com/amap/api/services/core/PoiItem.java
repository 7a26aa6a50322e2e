// Stand-in for the AMap search SDK's PoiItem (not served by any registry): a named place with its
// address text, its point and its distance in metres from the search centre.
package com.amap.api.services.core;

public class PoiItem {

	private LatLonPoint point;
	private String title;
	private String snippet;
	private int distance = -1;

	public PoiItem(LatLonPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public LatLonPoint getLatLonPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}
}
