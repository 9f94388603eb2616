/*
 * Receives JPush broadcasts and acts only on custom messages, whose JSON extra goes to
 * updateContent. updateContent splits the "cb" field into status, operation and token, then picks
 * a path. Alert operations vibrate or sound, may raise a notification, and start a PushMsgStore
 * thread that fetches the location and stores a PushMessage. Location and recording operations go
 * through AsyHttp (an HttpTask reporting to httpHandle, or direct HttpUtils calls) or
 * doDownloadRecord, and end in notifications or broadcasts. State is shared through the context
 * field and static flags on MainPage, InteractiveBabyActivity and PublicMember.
 */
package com.example.push;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.amap.api.services.geocoder.GeocodeSearch;
import com.belratro.db.BabyInteraction;
import com.belratro.db.PushMessage;
import com.belratro.db.SQLiteDBHelper;
import com.belratro.db.TimeLineDBManager;
import com.belratro.runnable.DownloadFileRunnable;
import com.custom.util.AudioUtils;
import com.custom.util.ConstantParams;
import com.custom.util.EventHandlingPoolUtils;
import com.custom.util.GpsCorrect;
import com.custom.util.HttpUtils;
import com.custom.util.PublicMember;
import com.custom.util.VibratorUtil;
import com.custom.util.VoiceUtil;
import com.example.kidproject.R;
import com.example.secondbracelet.activity.ConstantlymonitorActivity;
import com.example.secondbracelet.activity.InteractiveBabyActivity;
import com.example.secondbracelet.activity.MainPage;
import com.example.secondbracelet.activity.TimeLineBean;
import com.example.secondbracelet.activity.TimeLineServerTask;
import com.example.welcome.SharedConfig;
import com.zendatro.API.CSSResult;
import com.zendatro.requestParam.DownloadParam;
import com.zendatro.requestParam.FileEnum;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HandlerLeak covers the anonymous Handler subclasses below; SimpleDateFormat covers the log
 * timestamp pattern built without an explicit locale.
 */
@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
public class MyPushMessageReceiver extends BroadcastReceiver {

	public static final String TAG = MyPushMessageReceiver.class
			.getSimpleName();

	// Overwritten by updateContent on every custom message. The handlers, doAfterDownloadRecord
	// and getDataAccordingToDeviceid read this field later, so they use the Context of the most
	// recent message, not necessarily the one that started their work.
	private Context context;

	// Created lazily by AsyHttp and then reused for every HttpTask this receiver starts.
	private GeocodeSearch geocoderSearch;

	// Monitor handed to each HttpTask; AsyHttp waits on the same object for at most 5000 ms after
	// executing the task.
	private Object locker = new Object();

	// Receives the arg1 == 0 message that doSelect posts after a status update. A no-argument
	// Handler runs on the Looper of the thread that constructed this receiver, so the broadcasts
	// below are sent from that thread.
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.arg1 == 0) {
				// Off tab 1, the screen is only flagged for refresh and, when the app is in front,
				// told to show a marker; on tab 1 the matching record gets its feedback text
				// changed in place.
				if (MainPage.currentTab != 1) {// 不在交互宝贝界面
					InteractiveBabyActivity.needReFresh = true;
					if (isRunningForeground(context)) {
						Intent intent = new Intent();
						intent.setAction("mainPage");
						intent.putExtra("to", "interactiveBaby");
						intent.putExtra("how", "showPoint");
						intent.putExtra("type", "txt");
						context.sendBroadcast(intent);
					}
				} else {
					Bundle data = msg.getData();
					String token = data.getString("token");
					Intent intent = new Intent();
					intent.setAction("recordMessage");
					intent.putExtra("from", "broadcast");
					intent.putExtra("token", token);
					intent.putExtra("how", "changeFeedback");
					// msg.obj is the status prefix of "cb": "1" maps to had_reached, "0" to
					// had_read, and any other value sends the broadcast with no feedback extra.
					if ("1".equals(msg.obj.toString())) {
						intent.putExtra("feedback",
								context.getString(R.string.had_reached));
					} else if ("0".equals(msg.obj.toString())) {
						intent.putExtra("feedback",
								context.getString(R.string.had_read));
					}
					context.sendBroadcast(intent);

				}
			}
		}
	};

	// Result handler given to HttpTask. what 0 carries a LocBean plus the kid name in the
	// "nameOfKid" extra; LOAD_RESULT carries the outcome of a recording. Every message, including
	// an unmatched what, ends in initMonitorNotification; the default id 1 and empty texts are
	// used when no case sets them.
	Handler httpHandle = new Handler() {
		public void handleMessage(android.os.Message msg) {
			String title = "";
			String des = "";
			// 录音文件名
			String fn = "";
			int notification = 1;
			LocBean bean = null;
			switch (msg.what) {
			case 0:
				bean = (LocBean) msg.obj;
				String name = msg.getData().getString("nameOfKid");
				Log.e("bean", "bean:" + bean.toString());
				title = "定位消息";
				// When the name equals this placeholder nickname, it is dropped so the text reads
				// without a name.
				if ("宝贝".equals(name)) {// 没找到昵称
					name = "";
				}
				des = "宝贝" + name + "在" + bean.address;
				// Each kind of notification has its own id (location 4, normal recording 2, SOS
				// recording 3). A later notification with the same id replaces the earlier one and
				// reuses its PendingIntent slot.
				notification = 4;

				if (bean != null) {
					DemoApplication.getInstance().locBeans.add(bean);
				}

				break;

			case DownloadFileRunnable.LOAD_RESULT:

				title = "录音消息";
				// arg1 1 is the success branch, where arg2 picks SOS (3) or normal (2). arg1 2
				// sets the failure text. Any other arg1 leaves des empty.
				if (msg.arg1 == 1) {
					if (msg.arg2 == 3) {
						des = "SOS录音成功";
						fn = (String) msg.obj;
						if (fn != null && !"".equals(fn)) {
							// msg.obj packs the file name and a downloaded flag joined by the
							// letter "b". For example, "rec01btrue" splits into "rec01" and
							// "true", which gives the download-success text. If the name itself
							// contains a "b", the split is not two parts, and fn is kept whole
							// with the plain success text.
							String[] split = fn.split("b");
							if (split.length == 2) {
								fn = split[0];
								boolean downloaded = Boolean.parseBoolean(split[1]);
								if (downloaded) {
									des = "SOS下载成功";
								}
							}
						}
						notification = 3;
					} else if (msg.arg2 == 2) {
						des = "录音成功";
						fn = (String) msg.obj;
						if (fn != null && !"".equals(fn)) {
							String[] split = fn.split("b");
							if (split.length == 2) {
								fn = split[0];
								boolean downloaded = Boolean.parseBoolean(split[1]);
								if (downloaded) {
									des = "录音下载成功";
								}
							}
						}
						notification = 2;
					}
				} else if (msg.arg1 == 2) {
					des = "录音失败";
				}
				break;
			default:
				break;
			}
			// Reached for every message; bean stays null and fn stays empty for recording
			// messages, so the click intent then carries neither extra.
			initMonitorNotification(context, bean, fn, des, title, notification);
		};

	};

	private Handler mHandler = new Handler();

	private static final String PUSH_TOKEN = "PUSH_TOKEN";

	// Also stores context in the field for later asynchronous callbacks, so it must be the first
	// thing that runs for each message.
	private void updateContent(Context context, final String content) {
		this.context = context;
		Log.d(TAG, "updateContent");

		// Appends this message to the shared Utils.logStringCache, starting a new line only when
		// the cache already holds text.
		String logText = "" + Utils.logStringCache;

		if (!logText.equals(""))
			logText += "\n";

		SimpleDateFormat sDateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
		logText += sDateFormat.format(new Date());
		Utils.logStringCache = logText + content;

		String cb = "";
		String tk = "";
		String des = "";
		String id = "";
		String status = "";
		String operation = "";
		// 解析数据
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(content);
			// 获取标题
			String title = jsonObject.optString("title");
			// 获取通知内容
			des = jsonObject.optString("description");
			// 终端id
			id = jsonObject.optString("id");
			// 回调
			cb = jsonObject.optString("cb");
			// 自定义参数?
			String f = jsonObject.optString("f");

			// "cb" has the form status:operation:token. For example, "0:record:42" gives status
			// "0", operation "record" and tk "42". optString yields "" for a missing key.
			status = cb.split(":")[0];
			operation = cb.split(":")[1];
			tk = cb.split(":")[2];
			Log.e("push", "title:" + title + " des:" + des + " id:" + id
					+ " cb:" + cb + " f:" + f);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Log.e("message", "" + content);

		// isCssApiNull keeps the value from before the API is created, so on the message that
		// creates it the urgent_loc branch below is not taken.
		boolean isCssApiNull = HttpUtils.newInstance(context).isCSSApiNull();
		if (isCssApiNull) {
			HttpUtils.newInstance(context).newCSSApi();
		}

		// Matches words anywhere in the raw JSON, not just in the operation, so any of these words
		// in any field selects the alert path.
		if (content.contains("low_bat") || content.contains("unk_zone_move")
				|| content.contains("unk_zone_stay")
				|| content.contains("arrive") || content.contains("leave")
				|| content.contains("attend_loc")) {
			vibrateOrVoice(context);
			// Deduplicates by the full cb string. storePushMsgCB marks it only after PushMsgStore
			// inserts the message, so a repeat arriving before that insert finishes still passes
			// this check.
			if (!isPushMsgExist(context, cb)) {
				PushMessage.Builder pushMsgBuilder = new PushMessage.Builder(
						context, id);
				String pMsgTitle = "";
				if (operation.equals("arrive")) {
					pMsgTitle = "到达提醒";
				} else if (operation.equals("low_bat")) {
					pMsgTitle = "低电量提醒";
				} else if (operation.equals("unk_zone_stay")) {
					pMsgTitle = "陌生区域停留";
				} else if (operation.equals("unk_zone_move")) {
					pMsgTitle = "陌生区域移动";
				} else if (operation.equals("leave")) {
					pMsgTitle = "离开提醒";
				} else if (operation.equals("attend_loc")) {
					pMsgTitle = "考勤提醒";
					// Attendance alerts replace the server description with fixed text.
					des = "考勤成功";
				}
				pushMsgBuilder.title(pMsgTitle);
				Log.e("PushMessage ", des + "");
				pushMsgBuilder.message(des);
				Log.e("send:" + isRunningForeground(context), "deviceId:"
						+ DemoApplication.getInstance().deviceId + ";;"
						+ "devid : " + id);
				// A system notification is skipped only when the alert is for the currently
				// selected device and the app is in front; that case relies on the
				// "message_center" broadcast from PushMsgStore. All alert kinds share id 20, so
				// the newest replaces the previous one.
				if (!DemoApplication.getInstance().deviceId.equals(id)
						|| !isRunningForeground(context)) {
					Intent resultIntent = new Intent(
							context.getApplicationContext(), MainPage.class);
					resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					resultIntent.putExtra("to", "messageCenter");
					resultIntent.putExtra("how", "startActivity");
					resultIntent.putExtra("devid", id);
					initNotification(context, pMsgTitle, des, resultIntent, 20);
				}

				// PushMsgStore runs on its own thread because it makes a blocking HTTP call. Its
				// send flag, taken from the foreground state here, decides whether it broadcasts
				// the location to the open screen.
				PushMsgStore pushMsgStore = new PushMsgStore(context, tk,
						pushMsgBuilder, cb);
				pushMsgStore.setDevId(id);
				pushMsgStore.setMsgBoxInfo(pMsgTitle, des,
						isRunningForeground(context));
				pushMsgStore.start();
			}
		} else {

			String deviceid = id;
			// The urgent location path needs a non-empty id and an API that existed before this
			// message. It is independent of the chain below, so one cb can also trigger a second
			// AsyHttp call.
			if (deviceid != null && !deviceid.equals("") && !isCssApiNull
					&& cb.contains("urgent_loc")) {
				PublicMember.isEmergency = true;
				AsyHttp(0, context, deviceid, tk);
			}
			// First match wins. Some tests use contains on cb and others use equals on the
			// operation, so the order of the branches decides which handler runs. The flags passed
			// to AsyHttp are 1 for normal/auto location, 4 for record_loc and 2 for record.
			if (cb.contains("normal_loc") || cb.contains("auto_loc")) {
				AsyHttp(1, context, deviceid, tk);
				// 服务器获取
			} else if (cb.contains("record_loc")) {// 保存记录序号
				// 获取录音序号
				AsyHttp(4, context, deviceid, tk);
			} else if (operation.equals("record")) {
				AsyHttp(2, context, deviceid, tk);
			} else if (operation.equals("sos_record")) {
				doDownloadRecord(context, tk, "sos_record", deviceid);
			} else if (cb.contains("bind")) {
				context.sendBroadcast(new Intent("BIND_SUCCESS"));
			} else if (operation.equals("hello_record")) {
				// A hello recording is downloaded only when the status prefix is "0"; status "1"
				// is accepted and ignored.
				if (status.equals("0")) {
					Log.e("当前status", status);
					doDownloadRecord(context, tk, "hello_record", deviceid);
				} else if (status.equals("1")) {
				}
			} else if (content.contains("cmd_report")) {
				// cmd_report parses the content again to take the token (third field) and the
				// status (first field) of cb.
				doSelect(getToken(content), getStatus(content), context,
						deviceid);
			} else {
				// Any other message: off tab 2, an app in front gets a marker on the message
				// centre; on tab 2, the list is told to reload from the service.
				if (MainPage.currentTab != 2) {
					if (isRunningForeground(context)) {
						Intent intent = new Intent();
						intent.setAction("mainPage");
						intent.putExtra("to", "messageCenter");
						intent.putExtra("how", "showPoint");
						context.sendBroadcast(intent);
					}
				} else {
					Intent intent = new Intent();
					intent.setAction("refreshNewMessage");
					intent.putExtra("refresh", "getFromService");
					context.sendBroadcast(intent);
				}
			}
		}

	}

	private void vibrateOrVoice(Context context) {
		// Settings live in a per-user preferences file named by the stored "UserI" value plus
		// "system_setting". Vibration and sound both default to on when unset.
		String usernames = new SharedConfig(context).GetConfig().getString(
				"UserI", null);
		SharedPreferences sp = context.getSharedPreferences(usernames
				+ "system_setting", Context.MODE_PRIVATE);
		boolean isVibrate = sp.getBoolean("vibrate", true);
		boolean isVoice = sp.getBoolean("voice", true);
		if (isVoice) {
			VoiceUtil.voice(context);
		}
		if (isVibrate) {
			VibratorUtil.vibrate(context, new long[] { 100, 200, 100, 200 },
					false);
		}
	}

	private void storePushMsgCB(Context context, String cb) {
		// The key is the whole cb string; isPushMsgExist reads the same file and key, so both must
		// stay in step.
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				PUSH_TOKEN, Context.MODE_PRIVATE);
		sharedPreferences.edit().putBoolean(cb, true).commit();
	}

	private boolean isPushMsgExist(Context context, String cb) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				PUSH_TOKEN, Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean(cb, false);
	}

	// 来自服务器查询
	private void AsyHttp(int flag, final Context context,
			final String deviceid, final String tk) {
		// Two routes. In the background, or for a device other than the selected one, an HttpTask
		// does the work and the caller blocks on locker. For the selected device while in front,
		// HttpUtils is called directly by flag: 0, 1 and 4 fetch the location, 2 fetches audio,
		// and 3 fetches SOS audio on an AsyncTask.
		Log.e("AsyHttp", "1");
		if (!isRunningForeground(context)) {
			Log.e("AsyHttp", "1/2");
			if (geocoderSearch == null) {
				geocoderSearch = new GeocodeSearch(context);
			}
			HttpTask httpTask = new HttpTask(flag, context, deviceid, tk,
					locker, httpHandle, geocoderSearch);
			httpTask.execute(new Void[0]);
			synchronized (locker) {
				try {
					// Returns when the monitor is notified or after 5000 ms, whichever comes
					// first. An interrupt is only logged, and the method then returns.
					locker.wait(5000);
				} catch (InterruptedException e3) {
					e3.printStackTrace();
				}
			}
		} else {
			if (!deviceid.equals(DemoApplication.getInstance().deviceId)) {
				Log.e("AsyHttp", "1/2");
				if (geocoderSearch == null) {
					geocoderSearch = new GeocodeSearch(context);
				}
				HttpTask httpTask = new HttpTask(flag, context, deviceid, tk,
						locker, httpHandle, geocoderSearch);
				httpTask.execute(new Void[0]);
				synchronized (locker) {
					try {
						locker.wait(5000);
					} catch (InterruptedException e3) {
						e3.printStackTrace();
					}
				}
			} else {
				Log.e("PushReceiver  ",
						ConstantlymonitorActivity.server_token + "  " + tk);
				// If tk equals the non-zero token the monitor screen is waiting for, the database
				// refresh flag is raised.
				if (tk != null
						&& ConstantlymonitorActivity.server_token != 0
						&& ConstantlymonitorActivity.server_token == Integer
								.valueOf(tk)) {
					PublicMember.needToRefreshDB = true;
				}
				switch (flag) {
				case 0:
				case 1:
				case 4:
					HttpUtils.newInstance(context).getGPSLoc(deviceid, false);
					break;
				case 2:
					HttpUtils.newInstance(context).getAudioResource(deviceid,
							tk, false);
					break;
				case 3:
					// The SOS flag is set before the task starts, so it is already set while the
					// audio request runs.
					PublicMember.isSos = true;
					new AsyncTask<String, Void, String>() {

						@Override
						protected String doInBackground(String... params) {
							HttpUtils.newInstance(context).getAudioResource(
									deviceid, tk, true);
							return null;
						}

						@Override
						protected void onPostExecute(String result) {
						}

					}.execute();
					break;
				default:
					break;
				}

				Log.e("AsyHttp", "2");
			}
		}
	}

	// 从回调字段中取得 token
	private String getToken(String json) {
		// Returns the third colon field of cb. For example, "1:cmd_report:77" gives "77";
		// getStatus below takes the first field, "1".
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(json);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return jsonObject.optString("cb").split(":")[2];
	}

	// 根据字符串得到状态
	private String getStatus(String json) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(json);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return jsonObject.optString("cb").split(":")[0];
	}

	// The database update runs on the shared pool thread. Only when TimeLineDBManager reports a
	// matching record is a message posted to handler, with the status in obj and the token in the
	// data bundle, so the UI work returns to the handler's thread.
	private void doSelect(final String token,
			final String status, final Context context, final String deviceid) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				boolean isInHelloRecord = TimeLineDBManager.getInstance(context)
						.updateStatus(deviceid, token, status);
				// 如果在数据库中有数据，对数据库进行修改，并且向界面发送广播进行ui改变
				if (isInHelloRecord) {
					Message msg = new Message();
					msg.arg1 = 0;
					msg.obj = status;
					Bundle data = new Bundle();
					data.putString("deviceId", deviceid);
					data.putString("token", token);
					msg.setData(data);
					handler.sendMessage(msg);
				}
			}
		};
		EventHandlingPoolUtils.newInstance().execute(runnable);
	}

	// 以Token在recorddata中查询
	private boolean selectFromHelloRecord(String token, String status,
			Context context) {
		// Looks up BabyInteraction rows by token. When one exists, it writes had_read for status
		// "0" or had_reached for "1" (null for any other status) to all rows with that token and
		// returns true; otherwise it returns false.
		boolean isInHelloRecord = true;
		String selection = "token=?";
		String[] selectionArgs = new String[] { token };
		Cursor cursor = BabyInteraction.selectWithQuery(context, null,
				selection, selectionArgs, null);
		if (cursor.moveToFirst()) {
			// 如果已经到达或者已经阅读，对消息记录进行更改
			String feedback = null;
			if ("0".equals(status)) {
				feedback = context.getString(R.string.had_read);
			} else if ("1".equals(status)) {
				feedback = context.getString(R.string.had_reached);
			}
			BabyInteraction baby = new BabyInteraction(context);
			baby.setFeedback(feedback);
			String whereClause = "token=?";
			String[] whereArgs = new String[] { token };
			baby.update(whereClause, whereArgs);
		} else {
			isInHelloRecord = false;
			cursor.close();
		}
		return isInHelloRecord;
	}

	// 根据devId 得到名字
	private String getNameFromDB(String deviceid) {
		// Walks every row and keeps the devName of the last one. No rows, or a null name, gives
		// "".
		Cursor cur = getDataAccordingToDeviceid(deviceid);
		String name = "";
		if (cur.moveToFirst()) {
			do {
				name = cur.getString(cur.getColumnIndex("devName"));
			} while (cur.moveToNext());
		}
		cur.close();
		return name == null ? "" : name;
	}

	// 根据devId得到数据
	private Cursor getDataAccordingToDeviceid(String deviceid) {
		// Uses the context field, not a parameter, so it depends on updateContent having run
		// first.
		String sql = "select * from device_table where devID = ?";
		return SQLiteDBHelper.getInstance(context).rawQuery(sql,
				new String[] { deviceid });
	}

	// 下载SOS录音或者打招呼录音
	private void doDownloadRecord(final Context context, final String tk,
			final String cmd, final String deviceid) {
		// In the background, it fetches the audio metadata and then the file bytes, and saves them
		// under ConstantParams.recordPath. The timeline row is inserted only if this token is not
		// yet recorded for the device. The result is packed as one colon-joined string for
		// onPostExecute; null means nothing new, and nothing is shown.
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				CSSResult<Integer, String> audioResource = HttpUtils
						.newInstance(context).getAudioResource(deviceid, tk,
								true);
				if (audioResource.getStatus() == 200) {
					String kidName = getNameFromDB(deviceid);
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(audioResource.getResp());
						String fn = jsonObject.getString("fn");
						String audioReceipt = jsonObject.getString("r");
						String len = jsonObject.getString("len");
						long ts = jsonObject.getLong("ts");
						DownloadParam downloadParam = new DownloadParam();
						downloadParam.deviId = deviceid;
						downloadParam.fn = fn;
						downloadParam.r = audioReceipt;
						downloadParam.share = FileEnum.SHAREDFILE;
						downloadParam.src = "16";
						byte[] downloadFile = HttpUtils.newInstance(context)
								.download(downloadParam);
						if (downloadFile != null) {
							Log.e("", "audio yes");
							AudioUtils.newInstance().downloadAudioFile(
									ConstantParams.recordPath + fn,
									downloadFile);
							if (!InteractiveBabyActivity.isExistTk(context,
									deviceid, tk)) {
								TimeLineBean bean = new TimeLineBean();
								bean.setBy("");
								bean.setCmd(cmd);
								bean.setToken(tk);
								bean.setFn(fn);
								bean.setLen(len);
								bean.setRef(audioReceipt);
								bean.setTs(ts);
								bean.setText(TimeLineServerTask
										.getTextMsg(cmd));
								bean.setSendFailer(false);
								TimeLineDBManager.getInstance(context).insert(
										deviceid, bean);
								InteractiveBabyActivity.savePushTk(context,
										deviceid, tk);
								// Fields are joined by ":", so none of them may contain a colon.
								// For example, "a.amr:5:100:42:" encodes an empty kid name.
								return fn + ":" + len + ":" + ts + ":" + tk
										+ ":" + kidName;
							} else {
								return null;
							}
						} else {
							Log.e("", "audio no");
							return null;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				// Reached on a non-200 status or a JSON error; either way nothing is shown.
				Log.e("当前下载", audioResource.getStatus() + " ");
				return null;
			}

			protected void onPostExecute(String result) {
				if (result != null) {
					String len = result.split(":")[1];
					String ts = result.split(":")[2];
					String tk = result.split(":")[3];
					String fn = result.split(":")[0];
					// The limit -1 keeps a trailing empty field. With "a.amr:5:100:42:", a plain
					// split would drop the empty name, and index 4 would not exist.
					String name = result.split(":", -1)[4];
					doAfterDownloadRecord(len, fn, tk, cmd, ts, deviceid, name);
				}
			};
		}.execute();
	}

	private void doAfterDownloadRecord(String len, String fn, String tk,
			String cmd, String ts, String deviceid, String name) {
		// Set on every path so the interactive screen reloads when next shown.
		InteractiveBabyActivity.needReFresh = true;
		if (isRunningForeground(context)) {// 程序在前台
			// For the selected device while in front, broadcasts go to the main page (marker) or
			// to the open interactive screen (add the record). Another device, or the app in the
			// background, gets a system notification that opens the record.
			if (DemoApplication.getInstance().deviceId.equals(deviceid)) {
				if (MainPage.currentTab != 1) {// 不在交互宝贝界面
					Intent intent = new Intent();
					intent.setAction("mainPage");
					intent.putExtra("to", "interactiveBaby");
					intent.putExtra("how", "showPoint");
					intent.putExtra("type", "record");
					intent.putExtra("babyname", name);
					intent.putExtra("len", len);
					intent.putExtra("ts", ts);
					intent.putExtra("fn", fn);
					intent.putExtra("tk", tk);
					intent.putExtra("cmd", cmd);
					context.sendBroadcast(intent);
				} else {// 在交互宝贝界面
					Intent intent = new Intent();
					intent.setAction("recordMessage");
					intent.putExtra("from", "broadcast");
					intent.putExtra("how", "addRecord");
					intent.putExtra("fn", fn);
					intent.putExtra("ts", ts);
					intent.putExtra("tk", tk);
					intent.putExtra("cmd", cmd);
					intent.putExtra("len", len);
					context.sendBroadcast(intent);
				}
			} else {
				Intent resultIntent = new Intent(
						context.getApplicationContext(), MainPage.class);
				resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				resultIntent.putExtra("to", "interactiveBaby");
				resultIntent.putExtra("how", "startActivity");
				resultIntent.putExtra("what", "record");

				resultIntent.putExtra("fn", fn);
				resultIntent.putExtra("ts", ts);
				resultIntent.putExtra("tk", tk);
				resultIntent.putExtra("cmd", cmd);
				resultIntent.putExtra("len", len);
				resultIntent.putExtra("devid", deviceid);
				if ("宝贝".equals(name)) {// 没找到昵称
					name = "";
				}
				// Only these two cmd values produce a notification: id 11 for hello, and id 12 for
				// SOS, which initNotification gives the SOS icon.
				if ("hello_record".equals(cmd)) {
					initNotification(context, "录音提醒", "您的宝贝" + name
							+ "发来一段最新录音", resultIntent, 11);
				} else if ("sos_record".equals(cmd)) {
					initNotification(context, "SOS录音提醒", "您的宝贝" + name
							+ "发来紧急求救录音，建议您立即收听", resultIntent, 12);
				}
			}
		} else {// 程序在后台
			Intent resultIntent = new Intent(context.getApplicationContext(),
					MainPage.class);
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			resultIntent.putExtra("to", "interactiveBaby");
			resultIntent.putExtra("how", "startActivity");
			resultIntent.putExtra("what", "record");
			resultIntent.putExtra("devid", deviceid);
			resultIntent.putExtra("fn", fn);
			resultIntent.putExtra("ts", ts);
			resultIntent.putExtra("tk", tk);
			resultIntent.putExtra("cmd", cmd);
			resultIntent.putExtra("len", len);
			if ("宝贝".equals(name)) {// 没找到昵称
				name = "";
			}
			if ("hello_record".equals(cmd)) {
				initNotification(context, "录音提醒", "您的宝贝" + name + "发来一段最新录音",
						resultIntent, 11);
			} else if ("sos_record".equals(cmd)) {
				initNotification(context, "SOS录音提醒", "您的宝贝" + name
						+ "发来紧急求救录音，建议您立即收听", resultIntent, 12);
			}
		}

	}

	// Returns whole seconds since the epoch. For example, 1500 ms gives 1.
	public long getCurrentTimeInSeconds() {
		Calendar cal = Calendar.getInstance();
		return cal.getTimeInMillis() / 1000;

	}

	// True when the top activity of the most recent task belongs to this package. With no task of
	// this process, the app is in the background.
	private boolean isRunningForeground(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// get the info from the currently running task
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks.isEmpty()) {
			return false;
		}
		ComponentName cn = tasks.get(0).topActivity;
		String currentPackageName = cn.getPackageName();
		boolean foreground = false;
		if (!TextUtils.isEmpty(currentPackageName)
				&& currentPackageName.equals(context.getPackageName())) {
			Log.e("是否前台", "是");
			foreground = true;
		} else {
			Log.e("是否前台", "否");
			foreground = false;
		}
		return foreground;
	}

	// notifyID is both the notification id and the PendingIntent request code. The same id reuses
	// the pending intent, and FLAG_UPDATE_CURRENT swaps in the new extras; FLAG_ONE_SHOT allows it
	// to be used once. Sound and vibration come from the same per-user settings as vibrateOrVoice.
	private void initNotification(Context context, String title, String dec,
			Intent resultIntent, int notifyID) {
		String username = new SharedConfig(context).GetConfig().getString(
				"UserI", null);
		SharedPreferences sp = context.getSharedPreferences(username
				+ "system_setting", Context.MODE_PRIVATE);
		boolean isVibrate = sp.getBoolean("vibrate", true);
		boolean isVoice = sp.getBoolean("voice", true);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title).setContentText(dec);// 内容
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
				notifyID, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		// Gets an instance of the NotificationManager service
		NotificationManager mNotifyMgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		Notification notification = mBuilder.build();
		// Both settings on gives DEFAULT_ALL, one on gives only that default, and both off leaves
		// the defaults unset.
		if (isVoice && isVibrate) {
			notification.defaults = Notification.DEFAULT_ALL;
		} else if (isVibrate) {
			notification.defaults = Notification.DEFAULT_VIBRATE;
		} else if (isVoice) {
			notification.defaults = Notification.DEFAULT_SOUND;
		}
		if(notifyID == 12){
			notification.icon = R.drawable.sos;
		}
		notification.flags |= Notification.FLAG_AUTO_CANCEL;// 点击后自动清除通知
		mNotifyMgr.notify(notifyID, notification);
	}

	// Opens MainPage on the "constant" screen; the bean and fn extras are attached only when
	// present, so the target must handle their absence.
	private void initMonitorNotification(Context context, LocBean bean, String fn,
			String des, String title, int mNotificationId) {
		String username = new SharedConfig(context).GetConfig().getString(
				"UserI", null);
		SharedPreferences sp = context.getSharedPreferences(username
				+ "system_setting", Context.MODE_PRIVATE);
		boolean isVibrate = sp.getBoolean("vibrate", true);
		boolean isVoice = sp.getBoolean("voice", true);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title).setContentText(des);// 内容
		Intent resultIntent = new Intent(context.getApplicationContext(),
				MainPage.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		resultIntent.putExtra("to", "constant");
		resultIntent.putExtra("how", "reflashactivity");
		if (bean != null) {
			resultIntent.putExtra("bean", bean);
		}
		if (fn != null && !"".equals(fn)) {
			resultIntent.putExtra("fn", fn);
		}
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
				mNotificationId, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		// Gets an instance of the NotificationManager service
		NotificationManager mNotifyMgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		Notification notification = mBuilder.build();
		if (isVoice && isVibrate) {
			notification.defaults = Notification.DEFAULT_ALL;
		} else if (isVibrate) {
			notification.defaults = Notification.DEFAULT_VIBRATE;
		} else if (isVoice) {
			notification.defaults = Notification.DEFAULT_SOUND;
		}

		notification.flags |= Notification.FLAG_AUTO_CANCEL;// 点击后自动清除通知
		mNotifyMgr.notify(mNotificationId, notification);
	}

	// Only ACTION_MESSAGE_RECEIVED does work, passing the JSON in EXTRA_EXTRA to updateContent;
	// the other actions are logged.
	@Override
	public void onReceive(final Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle
					.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.e(TAG, "[MyReceiver] 接收Registration Id : " + regId);
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent
				.getAction())) {
			String message = bundle.getString(JPushInterface.EXTRA_EXTRA);
			Log.e("当前消息", bundle.getString(JPushInterface.EXTRA_MESSAGE));
			updateContent(context, message);
			Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: "
					+ encodingtoStr(bundle.getString(JPushInterface.EXTRA_MESSAGE)));
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
				.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");
			int notifactionId = bundle
					.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
				.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户点击打开了通知");
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK
				.equals(intent.getAction())) {
			Log.d(TAG,
					"[MyReceiver] 用户收到到RICH PUSH CALLBACK: "
							+ bundle.getString(JPushInterface.EXTRA_EXTRA));
		} else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent
				.getAction())) {
			boolean connected = intent.getBooleanExtra(
					JPushInterface.EXTRA_CONNECTION_CHANGE, false);
			boolean pingFlag = false;
			// Cancels any pending re-init loop first. A new loop, which re-posts itself every 2000
			// ms, is started only when disconnected and pingFlag is set.
			mHandler.removeCallbacksAndMessages(null);
			if (!connected && pingFlag) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						JPushInterface.init(context);
						mHandler.postDelayed(this, 2000);
					}
				}, 2000);
			}
			Log.e(TAG, "[MyReceiver]" + intent.getAction()
					+ " connected state change to " + connected);
		} else {
			Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
		}
	}

	public static String encodingtoStr(String str) {
		Pattern pattern = Pattern.compile("(\\\\u(\\p{XDigit}{4}))");
		Matcher matcher = pattern.matcher(str);
		char ch;
		while (matcher.find()) {
			ch = (char) Integer.parseInt(matcher.group(2), 16);
			str = str.replace(matcher.group(1), ch + "");
		}
		return str;
	}

	// Thread started by updateContent for alert messages. run fetches the location for the token,
	// fills the builder through parsLocation and inserts the message. It then optionally tells the
	// open screen and, after a successful insert, marks cb as handled and asks the list to reload
	// from the database.
	class PushMsgStore extends Thread {

		private Context context;
		private PushMessage.Builder pushMsgBuilder;
		private boolean send = false;
		private String token, cb, pMsgTitle, des, devid;

		public PushMsgStore(Context context, String token,
				PushMessage.Builder pushMsgBuilder, String cb) {
			this.context = context;
			this.token = token;
			this.cb = cb;
			this.pushMsgBuilder = pushMsgBuilder;
		}

		public void setMsgBoxInfo(String pMsgTitle, String des, boolean send) {
			this.pMsgTitle = pMsgTitle;
			this.des = des;
			this.send = send;
		}

		public void setDevId(String devid) {
			this.devid = devid;
		}

		@Override
		public void run() {
			super.run();
			CSSResult<Integer, String> gpsLoc = HttpUtils.newInstance(context)
					.getGPSLoc(devid, token, true);
			PushMessage.Builder msgCenterBuilder = parsLocation(gpsLoc,
					pushMsgBuilder);
			if (gpsLoc.getStatus() == 200 && msgCenterBuilder != null) {
				PushMessage pushMessage = msgCenterBuilder.build();
				long insertIndex = pushMessage.insert();
				Intent intent = new Intent();
				// The same Intent object is reused below, so when both broadcasts fire, the
				// refresh broadcast also carries the location extras.
				if (send
						&& DemoApplication.getInstance().deviceId.equals(devid)) {// 发送消息
					intent.setAction("message_center");
					intent.putExtra("latitude", latitude);
					intent.putExtra("longitude", longitude);
					intent.putExtra("radius", range);
					intent.putExtra("ts", timestamp);
					intent.putExtra("pMsgTitle", pMsgTitle);
					intent.putExtra("des", des);
					context.sendBroadcast(intent);
					send = false;
				}
				if (insertIndex != -1) {
					storePushMsgCB(context, cb);
					intent.setAction("refreshNewMessage");
					intent.putExtra("refresh", "getFromDatabase");
					context.sendBroadcast(intent);
				}
			}
		}

		/**
		 * JSON keys read by parsLocation from the location response.
		 */
		private String time_str = "timestamp";
		private String jingdu_str = "longitude";
		private String weidu_str = "latitude";
		private String signal_str = "from";
		private String range_str = "range";
		private String bat = "battery";

		/**
		 * Written by parsLocation and then read by run for the broadcast. A key missing from the
		 * response leaves -1.
		 */
		long timestamp = -1;// 上报的当前时间戳
		int range = -1;// 手表上报的精度
		double longitude = -1;// 当前经度
		double latitude = -1;// 当前纬度

		private PushMessage.Builder parsLocation(CSSResult<Integer, String> result,
				PushMessage.Builder builder) {
			int from = -1;
			String address = null;
			int battery = -1;
			// run also requires status 200, so a failed request inserts nothing and does not mark
			// cb.
			if (result.getStatus() != 200) {
				return null;
			}
			String resp = result.getResp();
			try {
				JSONObject object = new JSONObject(resp);
				if (object.has(signal_str)) {
					from = object.getInt(signal_str);// 定位来源标记
				}
				if (object.has(time_str)) {
					timestamp = object.getLong(time_str);
				}
				if (object.has(range_str)) {
					range = object.getInt(range_str);
				}
				if (object.has(jingdu_str)) {
					longitude = object.getDouble(jingdu_str);
				}
				if (object.has(weidu_str)) {
					latitude = object.getDouble(weidu_str);
				}
				if (object.has(bat)) {
					battery = object.getInt(bat);
				}
				if (object.has("addr")) {
					address = object.getString("addr");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}

			builder.address(address);
			// -1 means the response had no battery value, so null is stored; otherwise, for
			// example, 80 becomes "80".
			if (battery == -1) {
				builder.battery(null);
			} else {
				builder.battery(battery + "");
			}
			// 如果是来自GPS定位，则需要进行偏移纠正：
			if (from == 1) {
				double[] transferedCoor = new GpsCorrect().transform(latitude, longitude);
				latitude = transferedCoor[0];
				longitude = transferedCoor[1];
			}

			builder.dateTime(timestamp);
			builder.latitude(latitude);
			builder.longitude(longitude);
			builder.from(from);
			builder.range(range);

			return builder;
		}

	}

	interface doAfterSearch {
		void doSendBroadCast();
	}
}
