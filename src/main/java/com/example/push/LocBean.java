/*
 * Serializable value object for one location fix: time, coordinates, battery, address, source,
 * range and device id. HttpTask builds it after reverse geocoding and passes it to a handler as
 * the message object. toString formats every field for logging.
 */
package com.example.push;

import java.io.Serializable;

public class LocBean implements Serializable{

	private static final long serialVersionUID = 1L;
	public long timestamp;
	public double longitude;
	public double latitude;
	public String battery;
	public String address;
	/**
	 * Keeps the source code from the server even though HttpTask has already converted the
	 * coordinates when it was 1.
	 */
	public int from;
	public int range;
	public String deviceid;
	
	public LocBean(long timestamp, double longitude, double latitude,
			String battery, String address, int from, int range,String deviceid) {
		super();
		this.timestamp = timestamp;
		this.latitude = latitude;
		this.longitude = longitude;
		this.battery = battery;
		this.address = address;
		this.from = from;
		this.range = range;
		this.deviceid = deviceid;
	}


	@Override
	public String toString() {
		return "LocBean [timestamp=" + timestamp + ", longitude=" + longitude
				+ ", latitude=" + latitude + ", battery=" + battery
				+ ", address=" + address + ", from=" + from + ", range="
				+ range+ "deviceid " +deviceid+"]";
	}
	
}
