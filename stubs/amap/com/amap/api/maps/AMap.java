/*
 * Stand-in for the AMap SDK class AMap, written from the app's callers (not the SDK's source).
 * The map behind a MapView: it keeps the markers, circles and polylines that are added as objects,
 * the camera that was last set, the listeners, and the phone's own position from the LocationSource.
 * Its MapView draws them and turns taps into marker, map and info-window clicks.
 */
package com.amap.api.maps;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Point;
import android.location.Location;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.OverlayHost;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

public class AMap {
	private final MapView mapView;
	final List<Marker> markers = new ArrayList<Marker>();
	final List<Circle> circles = new ArrayList<Circle>();
	final List<Polyline> polylines = new ArrayList<Polyline>();
	CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(3).build();
	private final UiSettings uiSettings = new UiSettings();

	/**
	 * This listener is only stored: the stub never calls it, whereas the AMap SDK reports drags of
	 * draggable markers to it.
	 */
	private OnMarkerDragListener markerDragListener;
	private OnMapLoadedListener mapLoadedListener;
	private OnMarkerClickListener markerClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private OnMapClickListener mapClickListener;
	private OnCameraChangeListener cameraChangeListener;

	Marker infoWindowMarker;
	MyLocationStyle myLocationStyle;
	Location myLocation;
	private LocationSource locationSource;
	private boolean myLocationActive;

	private final OverlayHost host = new OverlayHost() {
		@Override
		public void overlayChanged() {
			mapView.overlaysChanged();
		}

		@Override
		public void removeOverlay(Object overlay) {
			if (overlay == infoWindowMarker) {
				hideInfoWindow(infoWindowMarker);
			}
			markers.remove(overlay);
			circles.remove(overlay);
			polylines.remove(overlay);
			mapView.overlaysChanged();
		}

		@Override
		public void showInfoWindow(Marker marker) {
			// The adapter's window, else its contents in a frame, else the default window: the
			// title over the snippet (none for a marker without a title).
			boolean framed = false;
			View window = null;
			if (infoWindowAdapter != null) {
				window = infoWindowAdapter.getInfoWindow(marker);
				if (window == null) {
					window = infoWindowAdapter.getInfoContents(marker);
					framed = true;
				}
			}
			if (window == null && marker.getTitle() != null) {
				window = mapView.defaultInfoContents(marker.getTitle(), marker.getSnippet());
				framed = true;
			}
			if (window != null) {
				infoWindowMarker = marker;
				mapView.showInfoWindow(window, framed);
			}
		}

		@Override
		public void hideInfoWindow(Marker marker) {
			if (marker == infoWindowMarker) {
				infoWindowMarker = null;
				mapView.hideInfoWindow();
			}
		}

		@Override
		public boolean isInfoWindowShown(Marker marker) {
			return marker == infoWindowMarker;
		}
	};

	private final LocationSource.OnLocationChangedListener myLocationListener = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
			myLocation = location;
			mapView.overlaysChanged();
		}
	};

	AMap(MapView mapView) {
		this.mapView = mapView;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		markerDragListener = listener;
	}

	public void setOnMapLoadedListener(OnMapLoadedListener listener) {
		mapLoadedListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, host);
		markers.add(marker);
		mapView.overlaysChanged();
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options, host);
		circles.add(circle);
		mapView.overlaysChanged();
		return circle;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, host);
		polylines.add(polyline);
		mapView.overlaysChanged();
		return polyline;
	}

	/** The visible markers whose point is inside the view. */
	public List<Marker> getMapScreenMarkers() {
		List<Marker> onScreen = new ArrayList<Marker>();
		Projection projection = getProjection();
		for (Marker marker : markers) {
			Point point = projection.toScreenLocation(marker.getPosition());
			if (marker.isVisible() && point.x >= 0 && point.y >= 0 && point.x <= mapView.getWidth()
					&& point.y <= mapView.getHeight()) {
				onScreen.add(marker);
			}
		}
		return onScreen;
	}

	/** Moves the camera at once; the change listener hears of it as a finished move. */
	public void animateCamera(CameraUpdate update) {
		camera = new CameraPosition.Builder().target(update.target).zoom(update.zoom).build();
		mapView.overlaysChanged();
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(camera);
			cameraChangeListener.onCameraChangeFinish(camera);
		}
	}

	public Projection getProjection() {
		return new Projection(camera, mapView.getWidth(), mapView.getHeight());
	}

	public void setMyLocationStyle(MyLocationStyle style) {
		myLocationStyle = style;
		mapView.overlaysChanged();
	}

	public void setLocationSource(LocationSource source) {
		locationSource = source;
	}

	public void setMyLocationEnabled(boolean enabled) {
		if (enabled && !myLocationActive && locationSource != null) {
			myLocationActive = true;
			locationSource.activate(myLocationListener);
		} else if (!enabled && myLocationActive) {
			myLocationActive = false;
			locationSource.deactivate();
			myLocation = null;
			mapView.overlaysChanged();
		}
	}

	void mapLoaded() {
		if (mapLoadedListener != null) {
			mapLoadedListener.onMapLoaded();
		}
	}

	void markerTapped(Marker marker) {
		if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
			marker.showInfoWindow();
		}
	}

	void mapTapped(LatLng point) {
		if (mapClickListener != null) {
			mapClickListener.onMapClick(point);
		}
	}

	void infoWindowTapped() {
		if (infoWindowClickListener != null && infoWindowMarker != null) {
			infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
		}
	}

	void destroy() {
		setMyLocationEnabled(false);
		infoWindowMarker = null;
		markers.clear();
		circles.clear();
		polylines.clear();
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);

		void onMarkerDragStart(Marker marker);
	}
}
