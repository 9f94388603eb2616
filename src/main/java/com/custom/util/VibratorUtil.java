/*
 * Wraps the system Vibrator so callers pass a boolean instead of a repeat index; -1 means the
 * pattern plays once.
 */
package com.custom.util;

import android.app.Service;
import android.content.Context;
import android.os.Vibrator;

public class VibratorUtil {

	/**
	 * 按pattern(停,振,停,振...毫秒)振动；repeat为true时从pattern[1]起一直循环
	 */
	public static void vibrate(Context context, long[] pattern, boolean repeat) {
		Vibrator vib = (Vibrator) context.getSystemService(Service.VIBRATOR_SERVICE);
		vib.vibrate(pattern, repeat ? 1 : -1);
	}
}
