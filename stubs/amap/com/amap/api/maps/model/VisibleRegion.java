/*
 * Stand-in for the AMap SDK class VisibleRegion, written from the app's callers (not the SDK's source).
 * The part of the map the view shows, as bounds; made by Projection from the camera.
 */
package com.amap.api.maps.model;

public class VisibleRegion {
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
