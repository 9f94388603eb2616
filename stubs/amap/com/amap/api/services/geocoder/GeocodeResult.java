/*
 * Stand-in for the AMap SDK class GeocodeResult, written from the app's callers (not the SDK's
 * source). The app only names it in OnGeocodeSearchListener; the stand-in does no forward geocoding.
 */
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
