/*
 * Stand-in for the AMap SDK class BitmapDescriptor, written from the app's callers (not the SDK's source).
 * An icon for the map: the drawable resource it was made from; the MapView decodes it when it draws.
 */
package com.amap.api.maps.model;

public class BitmapDescriptor {
	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}
}
