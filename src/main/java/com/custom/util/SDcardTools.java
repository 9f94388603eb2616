/*
 * Reports whether external storage is mounted read-write, and gives its root path only in that
 * state, otherwise null.
 */
package com.custom.util;

import android.os.Environment;

public class SDcardTools {

	/**
	 * 外部存储(SD卡)是否已挂载可读写
	 */
	public static boolean isHaveSDcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * SD卡根目录，没有SD卡时返回null
	 */
	public static String getSDPath() {
		if (isHaveSDcard()) {
			return Environment.getExternalStorageDirectory().toString();
		}
		return null;
	}
}
