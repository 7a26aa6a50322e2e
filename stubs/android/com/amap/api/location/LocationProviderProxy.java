// Stand-in for the AMap location SDK's LocationProviderProxy (not served by any registry): the
// name of the mixed network provider that LocationManagerProxy accepts.
package com.amap.api.location;

public class LocationProviderProxy {

	public static final String AMapNetwork = "lbs";
}
