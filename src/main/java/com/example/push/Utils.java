/*
 * Holds one static string shared across the process, empty at start.
 */
package com.example.push;

public class Utils {

	/**
	 * 收到的推送内容日志(带时间)，每条一行
	 */
	public static String logStringCache = "";
}
