/*
 * Looks up the device's default notification sound and plays it once, using a Ringtone created
 * with the application context rather than the caller's.
 */
package com.custom.util;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

public class VoiceUtil {

	/**
	 * 播放系统默认的通知提示音
	 */
	public static void voice(Context context) {
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), uri);
		// 设备上没有可用的提示音时不播放
		if (ringtone != null) {
			ringtone.play();
		}
	}
}
