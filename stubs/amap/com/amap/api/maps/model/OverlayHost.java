/*
 * Part of the stand-in for the AMap SDK (not an SDK class), written from the app's callers: the link
 * from a Marker, Circle or Polyline back to the map that keeps and draws it.
 */
package com.amap.api.maps.model;

public interface OverlayHost {
	void overlayChanged();

	void removeOverlay(Object overlay);

	void showInfoWindow(Marker marker);

	void hideInfoWindow(Marker marker);

	boolean isInfoWindowShown(Marker marker);
}
