/*
 * Implements press-twice-to-exit. A press more than 2 seconds after the last recorded one shows a
 * toast and returns true. A second press inside that window closes all activities through
 * DemoApplication and returns false.
 */
package com.custom.util;

import android.content.Context;

import com.example.kidproject.ToastUtil;
import com.example.push.DemoApplication;

public class DoublePressExist {

	/**
	 * Starts at 0, so the first press is always outside the window.
	 */
	private static long firstTime = 0; // 第一次按下时间

	public static boolean execute(Context context) {
		long secondTime = System.currentTimeMillis(); // 第二次按下时间
		if (secondTime - firstTime > 2000) { // 如果两次按下的时间差大于2秒，不会退出
			ToastUtil.show(context, "再按一次退出程序");
			firstTime = secondTime;// 更新firstTime
			return true;
		} else { // 在规定的时间内再次按下，finish所有Activity跳出程序
			DemoApplication.getInstance().finishActivities();
		}
		return false;
	}
}
