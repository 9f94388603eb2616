/*
 * Stand-in for the AMap SDK class GeocodeSearch, written from the app's callers (not the SDK's
 * source). The reverse geocoder is a server that can't be had here, so the stand-in answers every
 * query itself: on the main thread, through the listener set at that time, with code 0 and an
 * address made from the point it was given ("latitude,longitude", five decimals).
 */
package com.amap.api.services.geocoder;

import java.util.Locale;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class GeocodeSearch {
	public static final String AMAP = "autonavi";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationAsyn(final RegeocodeQuery query) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					String address = String.format(Locale.US, "%.5f,%.5f", query.point.getLatitude(),
							query.point.getLongitude());
					listener.onRegeocodeSearched(new RegeocodeResult(new RegeocodeAddress(address)), 0);
				}
			}
		});
	}

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}
}
