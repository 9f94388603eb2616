/*
 * Signs the user out of the app. It shows a progress dialog that can't be dismissed by touching
 * outside it, reads the stored uid, cid and appid, and on a worker thread asks the server to
 * unbind push when push binding is recorded as on. A status of 200 from that request, or no
 * recorded binding, leads to quitAccount. quitAccount clears caches and preferences, closes the
 * tracked activities and opens SMS_RandLActivity. Any other status only dismisses the dialog and
 * shows a toast, so the user stays signed in.
 */
package com.custom.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.example.kidproject.ToastUtil;
import com.example.push.DemoApplication;
import com.example.welcome.SharedConfig;
import com.zendatro.API.CSSApi;
import com.zendatro.API.CSSResult;
import com.fenleto.SMS_RandLActivity;

import java.util.HashMap;

/**
 * 退出账号
 * 
 */
public class LogoutAccount {

	/**
	 * 退出账号
	 * 
	 * @param activity
	 */
	public static void logoutAccount(final Activity activity) {

		final ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage("\u6b63\u5728\u9000\u51fa\u60a8\u7684\u5e10\u53f7...");
		progressDialog.show();

		// The preferences and their editor are created on the calling thread, and the same editor
		// is later handed to quitAccount on either path.
		final Context baseContext = activity.getBaseContext();
		final SharedPreferences spf = new SharedConfig(baseContext)
				.GetConfig();
		final SharedPreferences.Editor edit = spf.edit();

		// The request parameters are read before the thread starts, so the unbind sends the values
		// stored at this moment, not anything quitAccount later clears.
		final HashMap<String, String> dict = getDict(spf);

		new Thread(new Runnable() {

			public void run() {
				if (FilePreferenceStoreUtil.getInstance(baseContext)
						.getBindPushBoolean()) {
					final CSSResult<Integer, String> unbindPush = HttpUtils
							.newInstance(baseContext).unbindPush(dict);

					// 回到主线程
					activity.runOnUiThread(new Runnable() {

						public void run() {
							progressDialog.dismiss();
							if (unbindPush.getStatus() == 200) {
								quitAccount(activity, baseContext, edit);
							} else {
								ToastUtil.show(baseContext, "\u9000\u51fa\u5e10\u53f7\u5931\u8d25\uff0c \u8bf7\u68c0\u67e5\u7f51\u7edc...");
							}

						}
					});
				} else {
					progressDialog.dismiss();
					quitAccount(activity, baseContext, edit);
				}

			}
		}).start();

	}

	/**
	 * A key missing from preferences is put into the map with a null value.
	 */
	private static HashMap<String, String> getDict(SharedPreferences spf) {

		String userId = spf.getString("uid", null);
		String channelId = spf.getString("cid", null);
		String appid = spf.getString("appid", null);

		HashMap<String, String> dict = new HashMap<String, String>();
		dict.put("uid", userId);
		dict.put("cid", channelId);
		dict.put("appid", appid);

		Log.e("userId", "userId" + userId);
		Log.e("channelId", "channelId" + channelId);
		Log.e("appid", "appid" + appid);

		return dict;
	}

	/**
	 * 退出账号
	 * 
	 * 
	 * @param activity
	 * @param baseContext
	 * @param edit
	 */
	static void quitAccount(Activity activity, Context baseContext,
			SharedPreferences.Editor edit) {

		// 清除缓存
		CSSApi.clearCache(baseContext);
		HttpUtils.newInstance(baseContext).nullCssApi();

		// 初始化sharedPreference设置
		edit.clear();
		// After clear, First is written as false and UserI as null, and commit writes
		// synchronously before the activities are closed and the next screen is started.
		edit.putBoolean("First", false);
		edit.putString("UserI", null);
		edit.commit();
		DemoApplication.getInstance().finishActivities();
		activity.startActivity(new Intent(activity, SMS_RandLActivity.class));
		activity.finish();
	}
}
