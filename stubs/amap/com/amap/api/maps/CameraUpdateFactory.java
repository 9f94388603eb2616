/*
 * Stand-in for the AMap SDK class CameraUpdateFactory, written from the app's callers (not the SDK's
 * source).
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public class CameraUpdateFactory {

	public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
		return new CameraUpdate(target, zoom);
	}
}
