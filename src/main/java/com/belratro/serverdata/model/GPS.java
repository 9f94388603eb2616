/*
 * Holds one position from a server monitor log entry, with its coordinates, a time in seconds, an
 * accuracy in meters and an address, through plain accessors.
 */
package com.belratro.serverdata.model;

/**
 * 服务器监护记录中的一个定位点
 */
public class GPS {

	private double longitude;
	private double latitude;
	// 定位时间(秒)
	private long timeStamp;
	// 精度(米)
	private int range;
	/**
	 * Stays null until set, since no default is assigned.
	 */
	private String addr;

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public int getRange() {
		return range;
	}

	public void setRange(int range) {
		this.range = range;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}
}
