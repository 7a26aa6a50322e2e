// Stand-in for the AMap location SDK's AMapLocation (not served by any registry): a fix handed on
// from Android's LocationManager. It is a plain android.location.Location; the address, which a
// device fix does not carry, is null.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	public AMapLocation(Location location) {
		super(location);
	}

	public String getAddress() {
		return null;
	}
}
