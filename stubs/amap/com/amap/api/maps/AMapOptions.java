/*
 * Stand-in for the AMap SDK class AMapOptions, written from the app's callers (not the SDK's source).
 * Settings for a map made in code; it keeps the camera it is given.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public class AMapOptions {
	private CameraPosition camera;

	public AMapOptions camera(CameraPosition camera) {
		this.camera = camera;
		return this;
	}
}
