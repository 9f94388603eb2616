/*
 * Stand-in for the AMap SDK class CameraUpdate, written from the app's callers (not the SDK's source).
 * A camera move: the point to look at and the zoom level. Made by CameraUpdateFactory.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public class CameraUpdate {
	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
