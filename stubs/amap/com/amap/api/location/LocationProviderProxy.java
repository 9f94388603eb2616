/*
 * Stand-in for the AMap SDK class LocationProviderProxy, written from the app's callers (not the
 * SDK's source). AMapNetwork names AMap's own network positioning; the stand-in's
 * LocationManagerProxy serves it from every enabled provider of the phone.
 */
package com.amap.api.location;

public class LocationProviderProxy {
	public static final String AMapNetwork = "lbs";
}
