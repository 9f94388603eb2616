/*
 * Stand-in for the AMap SDK class RegeocodeAddress, written from the app's callers (not the SDK's
 * source).
 */
package com.amap.api.services.geocoder;

public class RegeocodeAddress {
	private final String formatAddress;

	RegeocodeAddress(String formatAddress) {
		this.formatAddress = formatAddress;
	}

	public String getFormatAddress() {
		return formatAddress;
	}
}
