/*
 * Shows the selected watch's message list, built from two local tables: monitor rows merged per
 * token, and alert rows, one per item. The rows are sorted newest first, with a date row before
 * each day. A reload runs GetLogsTask, which can first sync server records and cache their
 * content, then reads the database through readDatabase. While edit mode is on, reloads and their
 * results are deferred through pendingRefresh and run when editing ends. DeleteTask removes server
 * ids before local rows. Playback uses the shared AudioUtils player, and playingItem and
 * playingPlayer track which row shows the stop state. A missing audio file is downloaded first and
 * played when handler receives the result.
 */
package com.example.kidproject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belratro.db.PushMessage;
import com.belratro.db.RemoteMonitorMessage;
import com.belratro.db.SQLiteDBHelper;
import com.belratro.runnable.DownloadFileRunnable;
import com.belratro.serverdata.model.AudioRec;
import com.belratro.serverdata.model.GPS;
import com.belratro.serverdata.model.MonitorLogInfo;
import com.ccl.view.MessageWindow;
import com.custom.util.AudioUtils;
import com.custom.util.ConstantParams;
import com.custom.util.ConvertUtil;
import com.custom.util.EventHandlingPoolUtils;
import com.custom.util.GpsCorrect;
import com.custom.util.HttpUtils;
import com.custom.util.ParseJsonData;
import com.example.customerAlertDialog.AlertDialog_Message;
import com.example.push.DemoApplication;
import com.zendatro.API.CSSResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息中心(MainPage的第3个tab)：当前手表的监护记录(定位、录音、紧急定位等，remote_monitor_msg_table)
 * 和提醒消息(到达、离开、低电量等，PushMessage)，按时间倒序并按天分组。
 * MainPage发送"refreshNewMessage"(refresh=getFromService先从服务器同步记录，否则只读数据库)和"cancel.edit"；
 * 进入/退出编辑时发送"takecaredaily"(isEdit)，收到"cancel.edit"后发送"tab.change"让MainPage切到用户所选的tab。
 */
@SuppressLint("HandlerLeak")
public class TakeCareDaily extends Activity {

	private ListView lvLogs;
	private TextView tvEdit, tvEmpty, tvSelectAll, tvDelete;
	private LinearLayout llEditBar;
	private LogAdapter adapter;
	private ArrayList<MonitorLogInfo> logList = new ArrayList<MonitorLogInfo>();
	/**
	 * When true, row taps toggle selection, refresh requests and task results are deferred, and
	 * the list is not replaced.
	 */
	private boolean isEdit;
	// 编辑时收到的刷新请求，退出编辑后执行
	private String pendingRefresh;
	// 列表所属的手表
	private String loadedDeviceId;
	// 正在播放的记录和它的播放器
	private LogItem playingItem;
	/**
	 * Compared with AudioUtils.getMediaPlayer() to tell whether the shared player still belongs to
	 * this screen.
	 */
	private MediaPlayer playingPlayer;
	// 正在下载录音、下载完成后播放的记录
	private LogItem downloadingItem;
	// 服务器记录的内容(c)，按记录id；数据库中不存内容
	private HashMap<Integer, String> logContents = new HashMap<Integer, String>();

	/**
	 * 列表中的一条记录或提醒；同一token(同一次指令)的多行记录合为一条
	 */
	static class LogItem extends MonitorLogInfo {
		/**
		 * Taken from the DATETIME column; used for sorting, for date grouping and for the time
		 * text.
		 */
		long ts;
		/**
		 * Chooses which table DeleteTask deletes rowIds from: PushMessage for alerts, the monitor
		 * table otherwise.
		 */
		boolean isAlert;
		boolean selected;
		// 本地数据库中的行id
		ArrayList<String> rowIds = new ArrayList<String>();
		// 服务器上的记录id
		ArrayList<Integer> logIds = new ArrayList<Integer>();
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("refreshNewMessage".equals(action)) {
				String refresh = intent.getStringExtra("refresh");
				// While editing, only the latest request is kept, but a pending "getFromService"
				// is never downgraded. For example, service then database leaves service pending,
				// and database then service ends as service.
				if (isEdit) {
					if (!"getFromService".equals(pendingRefresh)) {
						pendingRefresh = refresh;
					}
				} else {
					refresh(refresh);
				}
			} else if ("cancel.edit".equals(action)) {
				setEditMode(false);
				// 让MainPage回到用户在编辑时点的tab
				Intent tabIntent = new Intent("tab.change");
				tabIntent.putExtra("change", -1);
				sendBroadcast(tabIntent);
			} else if ("refresh_or_stop_record".equals(action)) {
				// 别处(消息弹窗)开始播放后，共用的播放器已不是本界面的
				if (playingItem != null && playingPlayer != AudioUtils.getMediaPlayer()) {
					// Only the local state is cleared; the player is not released because another
					// screen now owns it.
					playingItem = null;
					playingPlayer = null;
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == DownloadFileRunnable.LOAD_RESULT) {
				// Only one pending download is tracked, so a second download replaces the target,
				// and any result clears it.
				LogItem item = downloadingItem;
				downloadingItem = null;
				// arg1 1 plays the item and 2 shows a toast; other values just drop the pending
				// item.
				if (msg.arg1 == 1 && item != null) {
					playRecord(item);
				} else if (msg.arg1 == 2) {
					ToastUtil.show(TakeCareDaily.this, getString(R.string.log_download_failed));
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_take_care_daily);
		lvLogs = (ListView) findViewById(R.id.lv_logs);
		tvEdit = (TextView) findViewById(R.id.tv_log_edit);
		tvEmpty = (TextView) findViewById(R.id.tv_log_empty);
		llEditBar = (LinearLayout) findViewById(R.id.ll_log_edit_bar);
		tvSelectAll = (TextView) findViewById(R.id.tv_log_select_all);
		tvDelete = (TextView) findViewById(R.id.tv_log_delete);
		adapter = new LogAdapter();
		lvLogs.setAdapter(adapter);
		tvEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setEditMode(!isEdit);
			}
		});
		tvSelectAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Works as a toggle: if every record is selected, all are cleared, otherwise all
				// are selected; date rows are skipped.
				boolean select = !isAllSelected();
				for (MonitorLogInfo info : logList) {
					if (info instanceof LogItem) {
						((LogItem) info).selected = select;
					}
				}
				updateSelectAll();
				adapter.notifyDataSetChanged();
			}
		});
		tvDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteSelected();
			}
		});

		IntentFilter filter = new IntentFilter();
		filter.addAction("refreshNewMessage");
		filter.addAction("cancel.edit");
		filter.addAction("refresh_or_stop_record");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}

		// 第一次打开时MainPage的刷新广播先于本界面发出，这里先与服务器同步一次
		loadedDeviceId = DemoApplication.getInstance().deviceId;
		refresh("getFromService");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 从通知进入时可能已切换了手表
		if (!isEdit && !DemoApplication.getInstance().deviceId.equals(loadedDeviceId)) {
			refresh("getFromDatabase");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Playback stops whenever the screen is paused, so audio does not continue after leaving.
		stopPlaying();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	private void refresh(String how) {
		String deviceId = DemoApplication.getInstance().deviceId;
		// Set before the task starts, so onPostExecute of an older task for another watch sees a
		// mismatch and drops its result.
		loadedDeviceId = deviceId;
		new GetLogsTask(deviceId, "getFromService".equals(how)).execute();
	}

	/**
	 * Selections are cleared both when entering and when leaving edit mode. isEdit is false before
	 * the deferred refresh runs, so that refresh's result is applied rather than deferred again.
	 */
	private void setEditMode(boolean edit) {
		isEdit = edit;
		for (MonitorLogInfo info : logList) {
			if (info instanceof LogItem) {
				((LogItem) info).selected = false;
			}
		}
		tvEdit.setText(edit ? R.string.log_edit_done : R.string.log_edit);
		llEditBar.setVisibility(edit ? View.VISIBLE : View.GONE);
		updateSelectAll();
		adapter.notifyDataSetChanged();
		Intent intent = new Intent("takecaredaily");
		intent.putExtra("isEdit", edit);
		sendBroadcast(intent);
		if (!edit && pendingRefresh != null) {
			refresh(pendingRefresh);
			pendingRefresh = null;
		}
	}

	private void toggleSelected(LogItem item) {
		item.selected = !item.selected;
		updateSelectAll();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Returns false for a list with no records, so an empty list shows the "select all" label.
	 */
	private boolean isAllSelected() {
		boolean hasItem = false;
		for (MonitorLogInfo info : logList) {
			if (info instanceof LogItem) {
				hasItem = true;
				if (!((LogItem) info).selected) {
					return false;
				}
			}
		}
		return hasItem;
	}

	private void updateSelectAll() {
		tvSelectAll.setText(isAllSelected() ? R.string.log_select_none : R.string.log_select_all);
	}

	private void deleteSelected() {
		// The selection is captured before the dialog is shown, so a later list replacement does
		// not change what is deleted.
		final ArrayList<LogItem> selected = new ArrayList<LogItem>();
		for (MonitorLogInfo info : logList) {
			if (info instanceof LogItem && ((LogItem) info).selected) {
				selected.add((LogItem) info);
			}
		}
		if (selected.size() == 0) {
			ToastUtil.show(this, getString(R.string.log_delete_none));
			return;
		}
		final AlertDialog_Message msgDia = new AlertDialog_Message(this);
		msgDia.setTitle(R.string.comment);
		msgDia.setMessage(R.string.log_delete_confirm);
		msgDia.setPositiveButton(R.string.ok, new OnClickListener() {
			@Override
			public void onClick(View v) {
				msgDia.dismiss();
				// If the row now playing is being deleted, playback is stopped before the task
				// runs.
				if (selected.contains(playingItem)) {
					stopPlaying();
				}
				new DeleteTask(DemoApplication.getInstance().deviceId, selected).execute();
			}
		});
		msgDia.setNegativeButton(R.string.cancel, new OnClickListener() {
			@Override
			public void onClick(View v) {
				msgDia.dismiss();
			}
		});
	}

	/**
	 * 播放记录中的录音(ConstantParams.recordPath下)；本地没有时先下载
	 */
	private void playRecord(LogItem item) {
		List<AudioRec> audioList = item.getAudioList();
		// The last audio entry is played; readDatabase builds a one-element list, and the play
		// button is hidden when the list is empty.
		AudioRec rec = audioList.get(audioList.size() - 1);
		String path = ConstantParams.recordPath + rec.getPath();
		// If the file is missing it is downloaded into recordPath, and handler calls this method
		// again when the download succeeds.
		if (!new File(path).exists()) {
			ToastUtil.show(this, getString(R.string.log_downloading));
			downloadingItem = item;
			DownloadFileRunnable downloadRunnable = new DownloadFileRunnable(getBaseContext(), handler);
			downloadRunnable.setParams(loadedDeviceId, rec.getPath(), rec.getReceipt(), "16");
			downloadRunnable.setPrifixPath(ConstantParams.recordPath);
			EventHandlingPoolUtils.newInstance().execute(downloadRunnable);
			return;
		}
		MessageWindow.stopRecordAnim();
		// The broadcast is delivered after this method returns, when playingPlayer already equals
		// the shared player, so this screen's own receiver keeps the new state while other screens
		// drop theirs.
		sendBroadcast(new Intent("refresh_or_stop_record"));
		AudioUtils.newInstance().playAudio(path);
		playingPlayer = AudioUtils.getMediaPlayer();
		playingItem = item;
		playingPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Clears the state only if this listener's player is still current, so a player
				// that finishes after being replaced does not reset newer playback.
				if (playingPlayer == mp) {
					playingItem = null;
					playingPlayer = null;
					adapter.notifyDataSetChanged();
				}
			}
		});
		adapter.notifyDataSetChanged();
	}

	private void stopPlaying() {
		if (playingItem != null) {
			// Releases the player only if it is still ours; otherwise only the row state is reset.
			if (playingPlayer == AudioUtils.getMediaPlayer()) {
				AudioUtils.newInstance().releaseMediaPlayer();
			}
			playingItem = null;
			playingPlayer = null;
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 用消息弹窗在地图上查看记录发生的位置(最后一个定位点)
	 */
	private void lookPlace(LogItem item) {
		ArrayList<GPS> gpsList = item.getGpsList();
		// Uses the last point of the list; the look button is hidden when the item has no points.
		GPS gps = gpsList.get(gpsList.size() - 1);
		MessageWindow msgWindow = new MessageWindow(TakeCareDaily.this);
		msgWindow.setWindowStyle(1);
		msgWindow.setLookClickListener(gps.getLatitude(), gps.getLongitude(), gps.getRange(),
				gps.getTimeStamp(), item.getT(), item.getC());
		msgWindow.showMessageWindow(item.getT(), ConvertUtil.convertToTime(item.ts), item.getC());
	}

	/**
	 * 读取数据库中当前手表的记录和提醒，倒序排列并加入日期行；fromService时先取服务器的记录存入数据库
	 */
	class GetLogsTask extends AsyncTask<Void, Void, ArrayList<MonitorLogInfo>> {
		private String deviceId;
		private boolean fromService;
		/**
		 * Set on the worker thread and read in onPostExecute; a failed sync still lets the local
		 * data load.
		 */
		private boolean serviceFailed;

		GetLogsTask(String deviceId, boolean fromService) {
			this.deviceId = deviceId;
			this.fromService = fromService;
		}

		@Override
		protected ArrayList<MonitorLogInfo> doInBackground(Void... params) {
			// Without a watch id no query runs and an empty list is shown.
			if (TextUtils.isEmpty(deviceId)) {
				return new ArrayList<MonitorLogInfo>();
			}
			if (fromService) {
				CSSResult<Integer, String> result = HttpUtils.newInstance(getBaseContext()).getLogs(deviceId);
				if (result.getStatus() == 200) {
					// 尚未存过的记录(按logid)存入remote_monitor_msg_table
					ArrayList<MonitorLogInfo> serverLogs = new ArrayList<MonitorLogInfo>();
					new ParseJsonData().parseLogs(getBaseContext(), result.getResp(), serverLogs, false);
					for (MonitorLogInfo info : serverLogs) {
						if (info.getDateOnly() != 1) {
							// Date-only rows are skipped; the content is cached by server id
							// because the table does not store it.
							logContents.put(info.getId(), info.getC());
						}
					}
				} else {
					serviceFailed = true;
				}
			}
			return readDatabase(deviceId);
		}

		@Override
		protected void onPostExecute(ArrayList<MonitorLogInfo> result) {
			// Drops the result if the watch changed after this task started.
			if (!deviceId.equals(loadedDeviceId)) {
				return;
			}
			if (serviceFailed) {
				ToastUtil.show(TakeCareDaily.this, getString(R.string.log_get_failed));
			}
			// Replacing the list now would lose the current selection, so the result is discarded
			// and read again after editing.
			if (isEdit) {
				// 编辑中不替换列表，退出编辑后再读
				if (pendingRefresh == null) {
					pendingRefresh = "getFromDatabase";
				}
				return;
			}
			logList.clear();
			logList.addAll(result);
			// Playback stops because the playing item object is not in the new list.
			if (playingItem != null) {
				stopPlaying();
			}
			adapter.notifyDataSetChanged();
			tvEmpty.setVisibility(logList.size() == 0 ? View.VISIBLE : View.GONE);
		}
	}

	private ArrayList<MonitorLogInfo> readDatabase(String deviceId) {
		ArrayList<LogItem> items = new ArrayList<LogItem>();
		HashMap<Integer, LogItem> tokenItems = new HashMap<Integer, LogItem>();
		SQLiteDBHelper helper = SQLiteDBHelper.getInstance(getBaseContext());

		// Rows come newest first, so the first row of a token creates its item and gives it its ts
		// and title. Token 0 means no merging. Example: rows tk=5 at 10:05 and 10:00 give one item
		// with ts 10:05 and two rowIds.
		Cursor cur = helper.rawQuery("select * from " + RemoteMonitorMessage.TABLE_NAME + " where "
				+ RemoteMonitorMessage.DID + "=? order by " + RemoteMonitorMessage.DATETIME + " desc",
				new String[] { deviceId });
		while (cur.moveToNext()) {
			int tk = cur.getInt(cur.getColumnIndex(RemoteMonitorMessage.TOKEN));
			int logid = cur.getInt(cur.getColumnIndex(RemoteMonitorMessage.LOGID));
			String fn = cur.getString(cur.getColumnIndex(RemoteMonitorMessage.AUDIOFILE));
			String addr = cur.getString(cur.getColumnIndex(RemoteMonitorMessage.ADDRESS));
			LogItem item = tk != 0 ? tokenItems.get(tk) : null;
			if (item == null) {
				item = new LogItem();
				item.ts = cur.getLong(cur.getColumnIndex(RemoteMonitorMessage.DATETIME));
				item.setT(cur.getString(cur.getColumnIndex(RemoteMonitorMessage.TITLE)));
				item.setTk(tk);
				item.setTime(ConvertUtil.convertToTime(item.ts));
				items.add(item);
				if (tk != 0) {
					tokenItems.put(tk, item);
				}
			}
			item.rowIds.add(cur.getString(cur.getColumnIndex(RemoteMonitorMessage.ID)));
			if (logid != 0) {
				item.logIds.add(logid);
				// logIds keeps every server id for deletion; setId ends with the last nonzero
				// logid read, which is the oldest such row.
				item.setId(logid);
				// Cached server content overrides earlier content and can be replaced by an older
				// row's content; the address only fills an empty content.
				if (!TextUtils.isEmpty(logContents.get(logid))) {
					item.setC(logContents.get(logid));
				}
			}
			if (TextUtils.isEmpty(item.getC()) && !TextUtils.isEmpty(addr)) {
				item.setC(addr);
			}
			// Only the first row with an audio file gives the item its recording.
			if (item.getAudioList() == null && !TextUtils.isEmpty(fn)) {
				AudioRec rec = new AudioRec();
				rec.setPath(fn);
				rec.setReceipt(cur.getString(cur.getColumnIndex(RemoteMonitorMessage.RECEIPT)));
				rec.setLen(cur.getInt(cur.getColumnIndex(RemoteMonitorMessage.LEN)));
				List<AudioRec> audioList = new ArrayList<AudioRec>();
				audioList.add(rec);
				item.setAudioList(audioList);
			}
			// The first row whose GPS array has at least one usable point supplies the item's
			// locations.
			if (item.getGpsList() == null) {
				ArrayList<GPS> gpsList = parseGps(cur.getString(cur.getColumnIndex(RemoteMonitorMessage.GPSARRAY)), addr);
				if (gpsList.size() > 0) {
					item.setGpsList(gpsList);
				}
			}
		}
		cur.close();

		// Each alert row becomes its own item with a single point built from the row's coordinates
		// and address.
		cur = helper.rawQuery("select * from " + PushMessage.TABLE_NAME + " where " + PushMessage.DEVID + "=?",
				new String[] { deviceId });
		while (cur.moveToNext()) {
			LogItem item = new LogItem();
			item.isAlert = true;
			item.rowIds.add(cur.getString(cur.getColumnIndex(PushMessage.ID)));
			item.ts = cur.getLong(cur.getColumnIndex(PushMessage.DATETIME));
			item.setT(cur.getString(cur.getColumnIndex(PushMessage.TITLE)));
			item.setC(cur.getString(cur.getColumnIndex(PushMessage.MESSAGE)));
			item.setTime(ConvertUtil.convertToTime(item.ts));
			GPS gps = new GPS();
			gps.setLatitude(cur.getDouble(cur.getColumnIndex(PushMessage.LATITUDE)));
			gps.setLongitude(cur.getDouble(cur.getColumnIndex(PushMessage.LONGITUDE)));
			gps.setRange(cur.getInt(cur.getColumnIndex(PushMessage.RANGE)));
			gps.setTimeStamp(item.ts);
			gps.setAddr(cur.getString(cur.getColumnIndex(PushMessage.ADDRESS)));
			ArrayList<GPS> gpsList = new ArrayList<GPS>();
			gpsList.add(gps);
			item.setGpsList(gpsList);
			items.add(item);
		}
		cur.close();

		// Sorted newest first. Collections.sort is stable, so items with equal ts keep read order,
		// with monitor items before alerts.
		Collections.sort(items, new Comparator<LogItem>() {
			@Override
			public int compare(LogItem lhs, LogItem rhs) {
				return lhs.ts < rhs.ts ? 1 : (lhs.ts > rhs.ts ? -1 : 0);
			}
		});
		// 日期变化时先加入一条只含日期的记录
		ArrayList<MonitorLogInfo> list = new ArrayList<MonitorLogInfo>();
		// A header is added whenever the date text differs from the previous item's. For example,
		// days A, A, B give header A, item, item, header B, item.
		String dateRecord = "";
		for (LogItem item : items) {
			String date = ConvertUtil.convertToDate(item.ts);
			if (!dateRecord.equals(date)) {
				dateRecord = date;
				MonitorLogInfo dateInfo = new MonitorLogInfo();
				dateInfo.setDateOnly(1);
				dateInfo.setDate(date);
				list.add(dateInfo);
			}
			item.setDate(date);
			list.add(item);
		}
		return list;
	}

	/**
	 * 记录中的定位数组：服务器的记录含addr，本地定位结果是手表上报的原始数据(from为1时需纠偏)
	 */
	private ArrayList<GPS> parseGps(String gpsArray, String addr) {
		ArrayList<GPS> gpsList = new ArrayList<GPS>();
		if (TextUtils.isEmpty(gpsArray)) {
			return gpsList;
		}
		try {
			JSONArray jsonArray = new JSONArray(gpsArray);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				// Entries lacking either coordinate are skipped; other missing fields fall back to
				// 0 or the row's address.
				if (!jsonObject.has("latitude") || !jsonObject.has("longitude")) {
					continue;
				}
				double latitude = jsonObject.optDouble("latitude");
				double longitude = jsonObject.optDouble("longitude");
				if (jsonObject.optInt("from") == 1) {
					// transform returns the corrected pair as [latitude, longitude].
					double[] transfered = new GpsCorrect().transform(latitude, longitude);
					latitude = transfered[0];
					longitude = transfered[1];
				}
				GPS gps = new GPS();
				gps.setLatitude(latitude);
				gps.setLongitude(longitude);
				gps.setTimeStamp(jsonObject.optLong("timestamp"));
				gps.setRange(jsonObject.optInt("range"));
				gps.setAddr(jsonObject.optString("addr", addr));
				gpsList.add(gps);
			}
		} catch (JSONException e) {
			// On a parse error, the points parsed before the failing entry are still returned.
			e.printStackTrace();
		}
		return gpsList;
	}

	/**
	 * 删除选中的记录：服务器上的先在服务器删除，成功后删除本地的行
	 */
	class DeleteTask extends AsyncTask<Void, Void, Boolean> {
		private String deviceId;
		private ArrayList<LogItem> selected;

		DeleteTask(String deviceId, ArrayList<LogItem> selected) {
			this.deviceId = deviceId;
			this.selected = selected;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Builds a comma-joined list of every server id. For example, logIds [12,15] and [20]
			// give "12,15,20".
			StringBuilder ids = new StringBuilder();
			for (LogItem item : selected) {
				for (Integer logId : item.logIds) {
					if (ids.length() > 0) {
						ids.append(",");
					}
					ids.append(logId);
				}
			}
			// With no server ids, as when only alerts are selected, the network call is skipped.
			if (ids.length() > 0) {
				CSSResult<Integer, String> result = HttpUtils.newInstance(getBaseContext()).deleteLogs(deviceId,
						ids.toString());
				if (result.getStatus() != 200) {
					// Returning before any local delete keeps the local rows when the server
					// refuses.
					return false;
				}
			}
			SQLiteDatabase db = SQLiteDBHelper.getInstance(getBaseContext()).getWritableDatabase();
			for (LogItem item : selected) {
				for (String rowId : item.rowIds) {
					if (item.isAlert) {
						db.delete(PushMessage.TABLE_NAME, PushMessage.ID + "=?", new String[] { rowId });
					} else {
						db.delete(RemoteMonitorMessage.TABLE_NAME, RemoteMonitorMessage.ID + "=?",
								new String[] { rowId });
					}
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) {
				ToastUtil.show(TakeCareDaily.this, getString(R.string.log_delete_failed));
				return;
			}
			// Queues a database read, unless a refresh is already pending, and leaves edit mode,
			// which runs it.
			if (isEdit) {
				if (pendingRefresh == null) {
					pendingRefresh = "getFromDatabase";
				}
				setEditMode(false);
			} else {
				refresh("getFromDatabase");
			}
		}
	}

	class LogAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return logList.size();
		}

		@Override
		public Object getItem(int position) {
			return logList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types keep recycled date rows from being reused for records, and the
			// reverse.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return logList.get(position).getDateOnly() == 1 ? 0 : 1;
		}

		@Override
		public boolean isEnabled(int position) {
			// Date rows cannot be clicked.
			return getItemViewType(position) == 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MonitorLogInfo info = logList.get(position);
			if (info.getDateOnly() == 1) {
				if (convertView == null) {
					convertView = LayoutInflater.from(TakeCareDaily.this).inflate(R.layout.item_take_care_date,
							parent, false);
				}
				((TextView) convertView.findViewById(R.id.tv_log_date)).setText(info.getDate());
				return convertView;
			}
			if (convertView == null) {
				convertView = LayoutInflater.from(TakeCareDaily.this).inflate(R.layout.item_take_care_log, parent,
						false);
			}
			final LogItem item = (LogItem) info;
			CheckBox cbSelect = (CheckBox) convertView.findViewById(R.id.cb_log_select);
			TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_log_title);
			TextView tvTime = (TextView) convertView.findViewById(R.id.tv_log_time);
			TextView tvContent = (TextView) convertView.findViewById(R.id.tv_log_content);
			TextView tvPlace = (TextView) convertView.findViewById(R.id.tv_log_place);
			LinearLayout llPlay = (LinearLayout) convertView.findViewById(R.id.ll_log_play);
			ImageView ivPlay = (ImageView) convertView.findViewById(R.id.iv_log_play);
			TextView tvPlay = (TextView) convertView.findViewById(R.id.tv_log_play);
			TextView tvLook = (TextView) convertView.findViewById(R.id.tv_log_look);

			// 编辑时点一条记录即选中或取消选中
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isEdit) {
						toggleSelected(item);
					}
				}
			});
			cbSelect.setVisibility(isEdit ? View.VISIBLE : View.GONE);
			cbSelect.setChecked(item.selected);
			tvTitle.setText(item.getT());
			tvTime.setText(item.getTime());
			tvContent.setText(item.getC());

			ArrayList<GPS> gpsList = item.getGpsList();
			boolean hasPlace = gpsList != null && gpsList.size() > 0;
			String addr = hasPlace ? gpsList.get(gpsList.size() - 1).getAddr() : null;
			// The address is shown only when it differs from the content, since readDatabase may
			// already have used the address as content.
			if (!TextUtils.isEmpty(addr) && !addr.equals(item.getC())) {
				tvPlace.setText(addr);
				tvPlace.setVisibility(View.VISIBLE);
			} else {
				tvPlace.setVisibility(View.GONE);
			}
			tvLook.setVisibility(hasPlace ? View.VISIBLE : View.GONE);
			tvLook.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isEdit) {
						toggleSelected(item);
					} else {
						lookPlace(item);
					}
				}
			});

			boolean hasRecord = item.getAudioList() != null && item.getAudioList().size() > 0;
			llPlay.setVisibility(hasRecord ? View.VISIBLE : View.GONE);
			// Only the playing row gets the animated icon and stop label; every other row is
			// reset, because views are reused.
			if (item == playingItem) {
				AnimationDrawable anim = (AnimationDrawable) getResources().getDrawable(R.drawable.anim_record_play);
				ivPlay.setImageDrawable(anim);
				anim.start();
				tvPlay.setText(R.string.log_stop);
			} else {
				ivPlay.setImageResource(R.drawable.record_play_3);
				tvPlay.setText(R.string.log_play);
			}
			llPlay.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// In edit mode, taps on the row buttons also toggle selection instead of
					// playing.
					if (isEdit) {
						toggleSelected(item);
					} else if (item == playingItem) {
						stopPlaying();
					} else {
						playRecord(item);
					}
				}
			});
			return convertView;
		}
	}
}
