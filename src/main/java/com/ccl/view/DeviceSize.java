/*
 * Reports the screen width and height in pixels from the display metrics taken at construction,
 * and looks up the system status bar height.
 */
package com.ccl.view;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕宽高和状态栏高度(像素)
 */
public class DeviceSize {

	private Context context;
	private DisplayMetrics dm;

	public DeviceSize(Context context) {
		this.context = context;
		dm = context.getResources().getDisplayMetrics();
	}

	public int getDeviceWidth() {
		return dm.widthPixels;
	}

	public int getDeviceHeight() {
		return dm.heightPixels;
	}

	/**
	 * 读系统的status_bar_height尺寸，取不到时为0
	 */
	public int getStatusBarHeight() {
		int result = 0;
		// getIdentifier returns 0 when no such resource exists, and the check below then leaves
		// the height at 0.
		int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resId > 0) {
			result = context.getResources().getDimensionPixelSize(resId);
		}
		return result;
	}
}
