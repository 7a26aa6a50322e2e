package com.renrono.mihuaer.location;

/**
 * One row of the location lists: a place's name, address text, distance in metres from the search
 * centre, and its latitude and longitude as text. The selected flag mirrors the row's radio button.
 */
public class Location {

	private String locationName;
	private String address;
	private int distance;
	private String latPoint;
	private String lonPoint;
	private boolean selected;

	public Location(String locationName, String address, int distance, String latPoint, String lonPoint) {
		this.locationName = locationName;
		this.address = address;
		this.distance = distance;
		this.latPoint = latPoint;
		this.lonPoint = lonPoint;
	}

	public String getLocationName() {
		return locationName;
	}

	public String getAddress() {
		return address;
	}

	public String getLatPoint() {
		return latPoint;
	}

	public String getLonPoint() {
		return lonPoint;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
