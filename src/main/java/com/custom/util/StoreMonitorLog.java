package com.custom.util;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.belratro.db.RemoteMonitorMessage;
import com.belratro.db.SQLiteDBHelper;
import com.example.push.DemoApplication;

import org.json.JSONArray;

/**
 * Keeps one process-wide instance built from the first caller's context. Only the application
 * context is stored, so no activity is held.
 */
public class StoreMonitorLog {
	private Context context;
	private static StoreMonitorLog storeMonitorLog = null;

	public StoreMonitorLog(Context context) {
		this.context = context.getApplicationContext();
	}

	public static StoreMonitorLog getInstance(Context context) {
		if (storeMonitorLog == null) {
			storeMonitorLog = new StoreMonitorLog(context);
		}
		return storeMonitorLog;
	}

	public void storeLocationDataToRemoteMonitor(String deviceid,
			int server_token, long timestamp, String addr, String op,
			String fn, String receipt, boolean isStart, boolean isEmergency,
			JSONArray jsonArray, CMD_TYPE cmdType) {
		if (deviceid == null) {
			deviceid = DemoApplication.getInstance().deviceId;
		}

		// Entries are stored only for a start, an emergency, or a pending refresh. The refresh
		// flag is cleared once an entry is stored, so one refresh request leads to one store.
		if (isStart || isEmergency || PublicMember.needToRefreshDB) {
			Log.e("storeLocationDataToRemoteMonitor ", isStart + " "
					+ timestamp + PublicMember.needToRefreshDB);
			// 如果条目不存在于数据库中，则插入一条数据
			switch (cmdType) {
			case NORMAL_LOC:
				storeToDB(deviceid, server_token, null, timestamp,
						addr, jsonArray, null, "主动定位");
				break;
			case RECORD:
				if ("record_manifest".equals(op)) {
					storeToDB(deviceid, server_token, fn, timestamp,
							addr, jsonArray, receipt, "主动录音");
				} else {
					// A recording event other than a manifest stores nothing and leaves
					// both flags as they are.
					return;
				}
				break;
			case EMERGENCY_LOC:
				storeToDB(deviceid, server_token, null, timestamp,
						addr, jsonArray, null, "紧急定位");
				break;
			default:
				break;
			}
			PublicMember.needToRefreshDB = false;
			PublicMember.refreshRemoteMonitor = true;
		}
	}

	private void storeToDB(String devid, int server_token, String fn, long ts,
			String addr, JSONArray jsonArray, String r, String title) {
		// A zero timestamp means there is nothing to store.
		if (ts == 0)
			return;
		RemoteMonitorMessage rmm = new RemoteMonitorMessage.Builder(
				context, devid)
				.token(server_token)
				.logid(0)
				.audioFile(fn)
				.dateTime(ts)
				.address(addr)
				.gpsArray(jsonArray.toString())
				.receipt(r)
				.title(title)
				.build();

		// Inserts when no row exists for this device and token; otherwise it overwrites every row
		// with the same token.
		if (checkLocalData(context, devid, server_token)) {
			rmm.insert();
		} else {
			rmm.update("tk=?", new String[] { String.valueOf(server_token) });
		}
	}

	/**
	 * Returns true when an insert is needed.
	 */
	private boolean checkLocalData(Context context, String did, int tk) {
		boolean insert;
		String sql = "select * from remote_monitor_msg_table where did = ? and tk=?";
		SQLiteDBHelper helper = SQLiteDBHelper.getInstance(context);

		Cursor cur = helper.rawQuery(sql, new String[] {
				did, String.valueOf(tk) });

		if (cur.getCount() > 0) {
			insert = false;
		} else {
			insert = true;
		}
		cur.close();
		Log.e("getDataRemote  ", " insert " + insert);
		return insert;
	}

}
