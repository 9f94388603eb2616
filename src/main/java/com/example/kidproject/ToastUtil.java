/*
 * Keeps one app-wide Toast, built on the application context so the static field holds no
 * activity; show swaps its text, cancelToast hides it, and reset makes the next show build a new
 * one.
 */
package com.example.kidproject;

import android.content.Context;
import android.widget.Toast;

/**
 * 全应用共用一个Toast，新的提示直接替换正在显示的文字，不会排队
 */
public class ToastUtil {

	private static Toast mToast;

	public static void show(Context context, String text) {
		if (mToast == null) {
			mToast = Toast.makeText(context.getApplicationContext(), text,
					Toast.LENGTH_SHORT);
		} else {
			mToast.setText(text);
		}
		mToast.show();
	}

	public static void show(Context context, int resId) {
		show(context, context.getString(resId));
	}

	/**
	 * 取消正在显示的提示
	 */
	public static void cancelToast() {
		if (mToast != null) {
			mToast.cancel();
		}
	}

	/**
	 * 丢弃共用的Toast，下一次show重新创建
	 */
	public static void reset() {
		mToast = null;
	}
}
