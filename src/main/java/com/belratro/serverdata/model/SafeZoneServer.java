/*
 * One safe zone as the server describes it: who set it, its address and alias, a days value, the
 * int_ts and out_ts values, and a circle given by center coordinates and a radius. Plain fields
 * with accessors only.
 */
package com.belratro.serverdata.model;

/**
 * 服务器上的一个安全区域
 */
public class SafeZoneServer {

	private String by;
	private String addr;
	private String alias;
	private int days;
	private int int_ts;
	private int out_ts;
	private double longitude;
	private double latitude;
	/**
	 * Held as an int, so a fractional radius must be rounded before it is set.
	 */
	private int radius;

	public String getBy() {
		return by;
	}

	public void setBy(String by) {
		this.by = by;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public int getDays() {
		return days;
	}

	public void setDays(int days) {
		this.days = days;
	}

	public int getInt_ts() {
		return int_ts;
	}

	public void setInt_ts(int int_ts) {
		this.int_ts = int_ts;
	}

	public int getOut_ts() {
		return out_ts;
	}

	public void setOut_ts(int out_ts) {
		this.out_ts = out_ts;
	}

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

	public int getRadius() {
		return radius;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}
}
