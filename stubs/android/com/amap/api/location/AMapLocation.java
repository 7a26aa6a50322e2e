// Stand-in for the AMap location SDK's AMapLocation (not served by any registry): a fix handed on
// from Android's LocationManager. It is a plain android.location.Location; the address, which a
// device fix does not carry, stays null unless set.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	private String address;

	public AMapLocation(Location location) {
		super(location);
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
