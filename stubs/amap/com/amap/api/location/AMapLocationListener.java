/*
 * Stand-in for the AMap SDK interface AMapLocationListener, written from the app's callers (not the
 * SDK's source). It is an android LocationListener that is also told each AMapLocation.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
