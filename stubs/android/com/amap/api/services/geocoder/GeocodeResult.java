// Stand-in for the AMap search SDK's GeocodeResult (not served by any registry): the callers only
// pass it through OnGeocodeSearchListener.onGeocodeSearched, which this stand-in never calls.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
