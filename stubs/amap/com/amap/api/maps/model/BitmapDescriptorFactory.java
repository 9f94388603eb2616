/*
 * Stand-in for the AMap SDK class BitmapDescriptorFactory, written from the app's callers (not the
 * SDK's source).
 */
package com.amap.api.maps.model;

public class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
