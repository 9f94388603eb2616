/*
 * Stand-in for the AMap SDK class Projection, written from the app's callers (not the SDK's source).
 * Converts between points and view pixels with plain math from the camera: the camera's target is
 * the view's centre, and a degree (of latitude or longitude alike) is 256 * 2^zoom / 360 pixels.
 */
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.VisibleRegion;

public class Projection {
	private static final double METERS_PER_DEGREE = 111320;
	private final CameraPosition camera;
	private final int width;
	private final int height;

	Projection(CameraPosition camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
	}

	private double pixelsPerDegree() {
		return 256 * Math.pow(2, camera.zoom) / 360;
	}

	public Point toScreenLocation(LatLng point) {
		double scale = pixelsPerDegree();
		int x = (int) Math.round(width / 2.0 + (point.longitude - camera.target.longitude) * scale);
		int y = (int) Math.round(height / 2.0 - (point.latitude - camera.target.latitude) * scale);
		return new Point(x, y);
	}

	public LatLng fromScreenLocation(Point point) {
		double scale = pixelsPerDegree();
		double lat = camera.target.latitude - (point.y - height / 2.0) / scale;
		double lng = camera.target.longitude + (point.x - width / 2.0) / scale;
		return new LatLng(lat, lng);
	}

	public VisibleRegion getVisibleRegion() {
		LatLng southwest = fromScreenLocation(new Point(0, height));
		LatLng northeast = fromScreenLocation(new Point(width, 0));
		return new VisibleRegion(new LatLngBounds(southwest, northeast));
	}

	float metersToPixels(double meters) {
		return (float) (meters / METERS_PER_DEGREE * pixelsPerDegree());
	}
}
