/*
 * Converts between weekday sets and bitmasks, and formats epoch timestamps into the display and
 * server string layouts. Some converters take seconds and multiply by 1000, while others take
 * milliseconds directly, so callers must pass the unit each method expects. All formatters are
 * shared static instances that use the device's default time zone.
 */
package com.custom.util;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期、时间与星期的转换工具
 */
@SuppressLint("SimpleDateFormat")
public class ConvertUtil {

	// 日期转换
	private static SimpleDateFormat tFormat = new SimpleDateFormat(
			"MM-dd HH:mm:ss");
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd");
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH : mm");
	private static SimpleDateFormat historyFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");
	private static SimpleDateFormat serverDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
	private static SimpleDateFormat serverTimeFormat = new SimpleDateFormat(
			"HH:mm:ss");
	private static SimpleDateFormat timeLineFormat = new SimpleDateFormat(
			"MM-dd HH:mm");

	// 日期:<number_1~7>=1~7之间以上任何个数字的并集，weakday>字转换
	public static String num2day(int weekNum) {
		Log.e("当前数字"+"",""+weekNum);
		// Bit 0x01 is Monday through 0x40 for Sunday, and days are appended in that order after
		// the prefix. For example, 5 (0x01|0x04) gives 星期一三, and 0 gives just 星期.
		int[] nums = { 0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40 };
		StringBuffer sbWeekday = new StringBuffer();
		sbWeekday.append("星期");
		for (int i = 0; i < nums.length; i++) {
			if ((nums[i] & weekNum) == nums[i]) {
				switch (nums[i]) {
				case 1:
					sbWeekday.append("一");
					break;
				case 2:
					sbWeekday.append("二");
					break;
				case 4:
					sbWeekday.append("三");
					break;
				case 8:
					sbWeekday.append("四");
					break;
				case 16:
					sbWeekday.append("五");
					break;
				case 32:
					sbWeekday.append("六");
					break;
				case 64:
					sbWeekday.append("日");
					break;
				default:
					break;
				}
			}
		}
		return sbWeekday.toString();
	}

	// 日期:<number_1~7>=1~7之间以上任何个数字的并集，weakday>字转换
	public static int day2num(String weekday) {
		Log.e("当前日期"+"",""+weekday);
		StringBuffer sbWeekday = new StringBuffer();
		char[] arrChar = weekday.toCharArray();
		// Index 0 becomes the most significant binary digit, so Sunday (日) maps to 0x40 and Monday
		// (一) to 0x01, matching num2day. Any other character, such as 星 or 期, is ignored.
		int[] array = new int[7];
		for (int i = 0; i < array.length; i++) {
			array[i] = 0;
		}
		for (int i = 0; i < arrChar.length; i++) {
			if ('一' == arrChar[i]) {
				array[6] = 1;
			} else if ('二' == arrChar[i]) {
				array[5] = 1;
			} else if ('三' == arrChar[i]) {
				array[4] = 1;
			} else if ('四' == arrChar[i]) {
				array[3] = 1;
			} else if ('五' == arrChar[i]) {
				array[2] = 1;
			} else if ('六' == arrChar[i]) {
				array[1] = 1;
			} else if ('日' == arrChar[i]) {
				array[0] = 1;
			}
		}
		for (int i = 0; i < array.length; i++) {
			sbWeekday.append(array[i]);
		}
		Log.e("当前二进制"+"",""+sbWeekday.toString());
		// For example, 星期一三 sets indexes 6 and 4, which gives 0000101 and parses to 5. An empty
		// string gives 0000000, which parses to 0.
		return Integer.parseInt(sbWeekday.toString(), 2);
	}

	public static String convertToDate(long timestamp) {
		// The timestamp is in seconds here and in the next three methods.
		return dateFormat.format(new Date(timestamp * 1000L));
	}

	public static String convertToTime(long timestamp) {
		return timeFormat.format(new Date(timestamp * 1000L));
	}

	public static String convertToT(long timestamp) {
		return tFormat.format(timestamp * 1000L);
	}

	public static String convertToTimeLineDate(long timestamp) {
		return timeLineFormat.format(timestamp * 1000L);
	}

	/** 2015-02-02T16:09:15 */
	public static String convertToServerT(long timestamp) {
		// This method and the two after it take milliseconds, not seconds.
		Date date = new Date(timestamp);
		String dateStr = serverDateFormat.format(date);
		String timeStr = serverTimeFormat.format(date);
		return dateStr + "T" + timeStr;
	}

	public static String convertToHistory(long timestamp) {
		return serverDateFormat.format(new Date(timestamp));
	}

	public static String convertToSvsHistory(long timestamp) {
		return historyFormat.format(new Date(timestamp));
	}

	/**
	 * 得到手机本地日期
	 */
	public static int[] getPhoneToday() {
		Date date = new Date();
		String str = serverDateFormat.format(date);
		String[] from = str.split("-");
		// Splitting yyyy-MM-dd yields three ints: the year, the month from 1 to 12, and the day of
		// the month.
		int[] to = new int[from.length];
		for (int i = 0; i < from.length; i++) {
			to[i] = Integer.parseInt(from[i]);
		}
		return to;

	}
}
