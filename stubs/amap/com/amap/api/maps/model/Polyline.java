/*
 * Stand-in for the AMap SDK class Polyline, written from the app's callers (not the SDK's source).
 * A line through the points it was given, kept and drawn by the map until removed.
 */
package com.amap.api.maps.model;

import java.util.List;

public class Polyline {
	private final PolylineOptions options;
	private final OverlayHost host;

	public Polyline(PolylineOptions options, OverlayHost host) {
		this.options = options;
		this.host = host;
	}

	public List<LatLng> getPoints() {
		return options.points;
	}

	public int getColor() {
		return options.color;
	}

	public float getWidth() {
		return options.width;
	}

	public boolean isVisible() {
		return options.visible;
	}

	public void remove() {
		host.removeOverlay(this);
	}
}
