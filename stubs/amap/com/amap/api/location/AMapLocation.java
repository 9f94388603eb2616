/*
 * Stand-in for the AMap SDK class AMapLocation, written from the app's callers (not the SDK's source).
 * A position of the phone, as Android's LocationManager gave it.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	public AMapLocation(Location location) {
		super(location);
	}
}
