/*
 * Shifts watch coordinates onto the map's datum. transform evaluates polynomial and sine offset
 * terms around a reference point of longitude 105 and latitude 35. It then scales them from meters
 * to degrees with the ellipsoid constants. Points outside a rough bounding rectangle come back
 * unchanged.
 */
package com.custom.util;

/**
 * 手表GPS上报的是WGS-84坐标，高德地图使用GCJ-02(火星坐标)，需要做偏移纠正
 */
public class GpsCorrect {

	private static final double pi = 3.14159265358979324;
	// 克拉索夫斯基椭球参数
	private static final double a = 6378245.0;
	private static final double ee = 0.00669342162296594323;

	/**
	 * WGS-84转GCJ-02，返回{纬度, 经度}；中国境外的坐标不偏移
	 */
	public double[] transform(double wgLat, double wgLon) {
		double[] latlng = new double[2];
		if (outOfChina(wgLat, wgLon)) {
			latlng[0] = wgLat;
			latlng[1] = wgLon;
			return latlng;
		}
		// The helpers take x as longitude minus 105 and y as latitude minus 35; for example 116.4,
		// 39.9 gives x 11.4 and y 4.9.
		double dLat = transformLat(wgLon - 105.0, wgLat - 35.0);
		double dLon = transformLon(wgLon - 105.0, wgLat - 35.0);
		double radLat = wgLat / 180.0 * pi;
		double magic = Math.sin(radLat);
		// magic becomes 1 − ee·sin²(lat), from which the meridian and prime vertical radii of
		// curvature are formed below to turn the meter offsets into degrees.
		magic = 1 - ee * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * pi);
		dLon = (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * pi);
		latlng[0] = wgLat + dLat;
		latlng[1] = wgLon + dLon;
		return latlng;
	}

	/**
	 * The comparisons are strict, so a point exactly on an edge counts as inside and is offset.
	 */
	private static boolean outOfChina(double lat, double lon) {
		if (lon < 72.004 || lon > 137.8347)
			return true;
		if (lat < 0.8293 || lat > 55.8271)
			return true;
		return false;
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y
				+ 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1
				* Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
		return ret;
	}
}
