/*
 * Stand-in for the AMap SDK interface LocationSource, written from the app's callers (not the SDK's
 * source). The map activates it when its own position is enabled and is told each position.
 */
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {
	void activate(OnLocationChangedListener listener);

	void deactivate();

	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}
}
