/*
 * Stand-in for the AMap SDK class Circle, written from the app's callers (not the SDK's source).
 * A circle of a radius in metres, kept and drawn by the map until removed.
 */
package com.amap.api.maps.model;

public class Circle {
	private final CircleOptions options;
	private final OverlayHost host;

	public Circle(CircleOptions options, OverlayHost host) {
		this.options = options;
		this.host = host;
	}

	public LatLng getCenter() {
		return options.center;
	}

	public double getRadius() {
		return options.radius;
	}

	public int getStrokeColor() {
		return options.strokeColor;
	}

	public int getFillColor() {
		return options.fillColor;
	}

	public float getStrokeWidth() {
		return options.strokeWidth;
	}

	public void remove() {
		host.removeOverlay(this);
	}
}
