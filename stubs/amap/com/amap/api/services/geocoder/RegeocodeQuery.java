/*
 * Stand-in for the AMap SDK class RegeocodeQuery, written from the app's callers (not the SDK's
 * source). A reverse-geocoding request: the point, the search radius in metres and the kind of
 * coordinates (GeocodeSearch.AMAP).
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
	final LatLonPoint point;
	final float radius;
	final String latLonType;

	public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
		this.point = point;
		this.radius = radius;
		this.latLonType = latLonType;
	}
}
