// Stand-in for the AMap search SDK's RegeocodeAddress (not served by any registry): the address
// text found for a point.
package com.amap.api.services.geocoder;

public class RegeocodeAddress {

	private String formatAddress;

	public RegeocodeAddress(String formatAddress) {
		this.formatAddress = formatAddress;
	}

	public String getFormatAddress() {
		return formatAddress;
	}
}
