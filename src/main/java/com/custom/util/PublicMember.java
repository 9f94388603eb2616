/*
 * Static flags shared across the app, all false until some code sets them.
 */
package com.custom.util;

public class PublicMember {

	public static boolean isEmergency;

	/** 是否需要刷新数据库 */
	public static boolean needToRefreshDB;

	/**
	 * 是否查找过手表的当前位置了
	 */
	public static boolean isGetLocOnce;

	public static boolean isSos;
	
	/**
	 * 是否需要刷新远程监听
	 */
	public static boolean refreshRemoteMonitor;

}
