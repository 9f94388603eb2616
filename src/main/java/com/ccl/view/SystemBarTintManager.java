/*
 * Colors the status bar on API 21 and above by enabling the window's own system bar background
 * drawing and then setting a color from a resource; on older versions both methods change nothing
 * on the window.
 */
package com.ccl.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * 给状态栏着色。Android 5.0及以上由窗口直接绘制状态栏背景；更低的版本保持系统状态栏不变
 */
public class SystemBarTintManager {

	private Window mWindow;
	private boolean mStatusBarTintEnabled;

	public SystemBarTintManager(Activity activity) {
		mWindow = activity.getWindow();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void setStatusBarTintEnabled(boolean enabled) {
		// The flag is stored even below API 21, so passing false later makes color calls no-ops,
		// while window flags set earlier remain.
		mStatusBarTintEnabled = enabled;
		if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Translucent status must be cleared and background drawing enabled, or the color
			// given to setStatusBarColor is not shown.
			mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}
	}

	/**
	 * 用颜色资源给状态栏着色，需先setStatusBarTintEnabled(true)
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void setStatusBarTintResource(int res) {
		if (mStatusBarTintEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mWindow.setStatusBarColor(mWindow.getContext().getResources().getColor(res));
		}
	}
}
