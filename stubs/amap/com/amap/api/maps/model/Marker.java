/*
 * Stand-in for the AMap SDK class Marker, written from the app's callers (not the SDK's source).
 * A point kept by the map with its options; the info window is shown by the map through its
 * InfoWindowAdapter, or as its title over its snippet when the adapter gives no view. Once destroyed, a marker is off the map and its methods do nothing.
 */
package com.amap.api.maps.model;

public class Marker {
	private final MarkerOptions options;
	private final OverlayHost host;
	private LatLng position;
	private BitmapDescriptor icon;
	private boolean visible;
	private boolean destroyed;

	public Marker(MarkerOptions options, OverlayHost host) {
		this.options = options;
		this.host = host;
		this.position = options.position;
		this.icon = options.icon;
		this.visible = options.visible;
	}

	public String getTitle() {
		return options.title;
	}

	public String getSnippet() {
		return options.snippet;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		if (destroyed) {
			return;
		}
		this.position = position;
		host.overlayChanged();
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void setIcon(BitmapDescriptor icon) {
		if (destroyed) {
			return;
		}
		this.icon = icon;
		host.overlayChanged();
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		if (destroyed) {
			return;
		}
		this.visible = visible;
		if (!visible) {
			host.hideInfoWindow(this);
		}
		host.overlayChanged();
	}

	public void showInfoWindow() {
		if (destroyed) {
			return;
		}
		host.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		if (destroyed) {
			return;
		}
		host.hideInfoWindow(this);
	}

	public boolean isInfoWindowShown() {
		return !destroyed && host.isInfoWindowShown(this);
	}

	public void destroy() {
		if (destroyed) {
			return;
		}
		host.hideInfoWindow(this);
		host.removeOverlay(this);
		destroyed = true;
	}
}
