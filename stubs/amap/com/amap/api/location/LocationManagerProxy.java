/*
 * Stand-in for the AMap SDK class LocationManagerProxy (its old location API), written from the app's
 * callers (not the SDK's source). It reports the phone's position from Android's LocationManager:
 * first the newest last known position of the providers, then their updates, each as an
 * AMapLocation on the main thread. For LocationProviderProxy.AMapNetwork it uses every enabled
 * provider but the passive one; any other name is an Android provider name. A provider the app has
 * no location permission for reports nothing.
 */
package com.amap.api.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class LocationManagerProxy {
	private static LocationManagerProxy instance;

	private final LocationManager manager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final HashMap<AMapLocationListener, List<LocationListener>> updates = new HashMap<AMapLocationListener, List<LocationListener>>();
	private final HashMap<AMapLocationListener, Runnable> lastKnown = new HashMap<AMapLocationListener, Runnable>();

	private LocationManagerProxy(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static synchronized LocationManagerProxy getInstance(Context context) {
		if (instance == null) {
			instance = new LocationManagerProxy(context.getApplicationContext());
		}
		return instance;
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		List<String> providers;
		if (LocationProviderProxy.AMapNetwork.equals(provider)) {
			// The passive provider only repeats the others' fixes.
			providers = manager.getProviders(true);
			providers.remove(LocationManager.PASSIVE_PROVIDER);
		} else {
			providers = Collections.singletonList(provider);
		}
		List<LocationListener> forwards = updates.get(listener);
		if (forwards == null) {
			forwards = new ArrayList<LocationListener>();
			updates.put(listener, forwards);
		}
		Location newest = null;
		for (String name : providers) {
			try {
				Location location = manager.getLastKnownLocation(name);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
				LocationListener forward = new Forward(listener);
				manager.requestLocationUpdates(name, minTime, minDistance, forward, Looper.getMainLooper());
				forwards.add(forward);
			} catch (SecurityException e) {
				// No location permission: this provider reports nothing.
			}
		}
		if (newest != null) {
			final AMapLocation location = new AMapLocation(newest);
			Runnable report = new Runnable() {
				@Override
				public void run() {
					lastKnown.remove(listener);
					listener.onLocationChanged(location);
				}
			};
			lastKnown.put(listener, report);
			handler.post(report);
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		Runnable report = lastKnown.remove(listener);
		if (report != null) {
			handler.removeCallbacks(report);
		}
		List<LocationListener> forwards = updates.remove(listener);
		if (forwards != null) {
			for (LocationListener forward : forwards) {
				manager.removeUpdates(forward);
			}
		}
	}

	/** Stops every report; the next getInstance makes a new proxy. The name is spelled as the app calls it. */
	public void destory() {
		for (AMapLocationListener listener : new ArrayList<AMapLocationListener>(updates.keySet())) {
			removeUpdates(listener);
		}
		for (Runnable report : lastKnown.values()) {
			handler.removeCallbacks(report);
		}
		lastKnown.clear();
		synchronized (LocationManagerProxy.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	private static class Forward implements LocationListener {
		private final AMapLocationListener listener;

		Forward(AMapLocationListener listener) {
			this.listener = listener;
		}

		@Override
		public void onLocationChanged(Location location) {
			listener.onLocationChanged(new AMapLocation(location));
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			listener.onStatusChanged(provider, status, extras);
		}

		@Override
		public void onProviderEnabled(String provider) {
			listener.onProviderEnabled(provider);
		}

		@Override
		public void onProviderDisabled(String provider) {
			listener.onProviderDisabled(provider);
		}
	}
}
