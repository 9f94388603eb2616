/*
 * Turns server JSON into model objects and builds JSON text from ordered maps. parseLogs walks a
 * log array and adds a date-only MonitorLogInfo before the first item of each new day. Unless it
 * is called for the message center, it also saves each log to remote_monitor_msg_table when
 * getDataRemote finds no row with that logid for the current device. The static insert flag
 * carries getDataRemote's answer back to parseLogs, so the lookup must run right before the flag
 * is read. The map helpers either build an object string by hand or go through JSONStringer.
 */
package com.custom.util;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.belratro.db.RemoteMonitorMessage;
import com.belratro.db.SQLiteDBHelper;
import com.belratro.serverdata.model.AudioRec;
import com.belratro.serverdata.model.GPS;
import com.belratro.serverdata.model.MonitorLogInfo;
import com.belratro.serverdata.model.SafeZoneServer;
import com.example.push.DemoApplication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ParseJsonData {
	/**
	 * Result of the most recent getDataRemote call: true when no stored row matched.
	 */
	public static boolean insert;

	public void parseLogs(Context context, String result,
			ArrayList<MonitorLogInfo> logInfo, boolean isMessageCenter) {

		try {
			if (result != null) {

				// These persist across items; dateRecord holds the date of the last header added.
				long timeStamp = 0;
				String dateRecord = "";

				JSONArray jsonArray = new JSONArray(result);
				for (int i = 0; i < jsonArray.length(); i++) {

					// These are reset for each item, so an item without "gps" is stored with no
					// position and gps array, and one without "rec" with a null file and receipt
					// and a len of -1.
					double longitude = 0;
					double latitude = 0;
					String addr = "";
					int range = -1;
					JSONArray jsonArray_gps = null;
					String audioFile = null;
					String receipt = null;
					int len = -1;
					JSONObject monitorItem = jsonArray.getJSONObject(i);

					int logid = 0;
					int token = -1;
					String title = "";
					MonitorLogInfo monitorLogInfo = new MonitorLogInfo();

					logid = monitorItem.getInt("id");
					monitorLogInfo.setId(logid);
					long ts = monitorItem.getLong("ts");

					String currentCursorDate = ConvertUtil.convertToDate(ts);
					Log.e(currentCursorDate + "",
							monitorItem.toString() + "");
					// 日期变化时先插入一条只含日期的记录，再重新处理当前项
					if (!dateRecord.equals(currentCursorDate)) {
						dateRecord = currentCursorDate;
						monitorLogInfo.setDateOnly(1);
						monitorLogInfo.setDate(dateRecord);
						// Example: items dated A, A, B give header A, item 0, item 1, header B,
						// item 2, because each header pass steps back and parses the same item
						// again.
						i--;
						logInfo.add(monitorLogInfo);
						continue;
					} else {
						monitorLogInfo.setDate(currentCursorDate);
					}

					// getString, getInt and getJSONObject throw on a missing key, and the catch
					// below then ends the whole loop, keeping only the entries added so far.
					title = monitorItem.getString("t");
					monitorLogInfo.setT(title);
					String c = monitorItem.getString("c");
					monitorLogInfo.setC(c);

					monitorLogInfo.setTime(ConvertUtil.convertToTime(ts));
					token = monitorItem.getInt("tk");
					monitorLogInfo.setTk(token);

					JSONObject paramsObject = monitorItem.getJSONObject("p");
					if (paramsObject.has("gps")) {
						jsonArray_gps = paramsObject.getJSONArray("gps");

						ArrayList<GPS> gpsList = new ArrayList<GPS>();
						for (int j = 0; j < jsonArray_gps.length(); j++) {

							GPS gps = new GPS();
							JSONObject jsonObject = jsonArray_gps
									.getJSONObject(j);

							// These locals keep the last point's values after the loop, so the
							// database row gets the final point's position, time, range and
							// address, while the whole array goes in as gpsArray.
							longitude = jsonObject.getDouble("longitude");
							gps.setLongitude(longitude);

							latitude = jsonObject.getDouble("latitude");
							gps.setLatitude(latitude);

							timeStamp = jsonObject.getLong("timestamp");
							gps.setTimeStamp(timeStamp);

							range = jsonObject.getInt("range");
							gps.setRange(range);

							addr = jsonObject.getString("addr");
							gps.setAddr(addr);

							gpsList.add(gps);

						}
						monitorLogInfo.setGpsList(gpsList);
					}

					/**
					 * 关于录音存储
					 */
					if (paramsObject.has("rec")) {

						JSONArray jsonArray_rec = paramsObject
								.getJSONArray("rec");
						List<AudioRec> listRec = new ArrayList<AudioRec>();

						for (int k = 0; k < jsonArray_rec.length(); k++) {
							JSONObject jsonObject = jsonArray_rec
									.getJSONObject(k);

							AudioRec audioRec = new AudioRec();

							// As with gps, the database row gets the last recording's file,
							// receipt and length.
							audioFile = jsonObject.getString("fn");
							audioRec.setPath(audioFile);

							receipt = jsonObject.getString("r");
							audioRec.setReceipt(receipt);

							len = jsonObject.getInt("len");
							audioRec.setLen(len);

							listRec.add(audioRec);
						}
						// 如果录音不为空值则保存，否则默认为空
						if (jsonArray_rec.length() != 0) {
							monitorLogInfo.setAudioList(listRec);
						}

					}

					logInfo.add(monitorLogInfo);

					// The raw gps JSON text is stored, not the parsed list.
					String gpsArray = jsonArray_gps == null ? null : jsonArray_gps.toString();

					if (!isMessageCenter) {
						RemoteMonitorMessage message = new RemoteMonitorMessage.Builder(
								context, DemoApplication.getInstance().deviceId)
								.logid(logid).latitude(latitude).len(len)
								.audioFile(audioFile).longitude(longitude)
								.dateTime(ts).address(addr).range(range)
								.gpsArray(gpsArray).receipt(receipt)
								.title(title).token(token).build();

						// Sets the static insert flag read on the next lines.
						getDataRemote(context, logid);
						Log.e("insert", String.valueOf(insert) + logid);
						if (insert)
							message.insert();

					}

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * 根据logid查找有没有这个字段
	 */

	private static boolean getDataRemote(Context context, int logid) {
		SQLiteDBHelper instance = SQLiteDBHelper.getInstance(context);

		Cursor cursor = instance
				.rawQuery(
						"select * from remote_monitor_msg_table where did = ? and logid=?",
						new String[] {
								DemoApplication.getInstance().deviceId,
								logid + "" });
		if (cursor.getCount() > 0) {
			insert = false;
		} else {
			insert = true;
		}
		cursor.close();
		return insert;

	}

	/**
	 * by is read from the object under the first key that keys() returns, and the zone fields from
	 * p; any missing key skips the add, so safeZone gains at most one entry per call.
	 */
	public static void parseSafeZoneData(String result,
			ArrayList<SafeZoneServer> safeZone) {

		try {
			JSONObject jsonObject = new JSONObject(result);
			
			SafeZoneServer safeZoneTemp = new SafeZoneServer();
			String by = jsonObject.getJSONObject(jsonObject.keys().next()).getString("by");
			safeZoneTemp.setBy(by);
			
			JSONObject zoneParams = jsonObject.getJSONObject("p");
			safeZoneTemp.setAddr(zoneParams.getString("addr"));
			safeZoneTemp.setAlias(zoneParams.getString("alias"));
			safeZoneTemp.setDays(zoneParams.getInt("days"));
			safeZoneTemp.setInt_ts(zoneParams.getInt("in_ts"));
			safeZoneTemp.setOut_ts(zoneParams.getInt("out_ts"));
			safeZoneTemp.setLongitude(zoneParams.getDouble("longitude"));
			safeZoneTemp.setLatitude(zoneParams.getDouble("latitude"));
			safeZoneTemp.setRadius(zoneParams.getInt("radius"));
			safeZone.add(safeZoneTemp);
				
		} catch (JSONException e) {
			e.printStackTrace();
		}

		
	}

	/**
	 * 构建json字符串
	 * 
	 * @param map
	 * @return
	 */
	public static String makeJsonString(LinkedHashMap<String, Object> map) {

		// Returns null if writeTo throws, for example when numberToString rejects a NaN or
		// infinite number.
		String json_str = null;
		try {
			json_str = writeTo(map).toString();
		} catch (JSONException e) {
		}
		return json_str;

	}

	/**
	 * 构建json对象字符串
	 * 
	 * @param map
	 * @return
	 */
	public static Object makeJsonObject(LinkedHashMap<String, Object> map) {

		// The returned object is the same String that makeJsonString produces, not a JSONObject.
		Object json_obj = null;
		try {
			json_obj = writeTo(map);
		} catch (JSONException e) {
		}
		return json_obj;

	}

	/**
	 * Strings are placed between quotes, numbers go through numberToString, and other values are
	 * appended via toString, so a nested JSONObject shows up as JSON and null as null. Example:
	 * {a="x", b=2, c=true} gives {"a":"x","b":2,"c":true}.
	 */
	static Object writeTo(LinkedHashMap<String, Object> map)
			throws JSONException {
		StringBuilder jsonHash = new StringBuilder();

		jsonHash.append("{");

		int doneSoFar = 0;
		int size = map.entrySet().size();

		for (Map.Entry<String, Object> entry : map.entrySet()) {

			jsonHash.append("\"");
			jsonHash.append(entry.getKey());
			jsonHash.append("\":");

			Object value = entry.getValue();
			if (value instanceof String) {
				jsonHash.append("\"");
				jsonHash.append(value.toString());
				jsonHash.append("\"");
			} else if (value instanceof Number) {
				jsonHash.append(JSONObject.numberToString((Number) value));
			} else {
				jsonHash.append(value);
			}
			// Counting entries leaves no comma after the last one; an empty map gives {}.
			if (++doneSoFar != size) {
				jsonHash.append(",");
			}
		}

		jsonHash.append("}");

		return jsonHash.toString();
	}

	/**
	 * Returns null when JSONStringer throws, for instance on a null key.
	 */
	public String toString(LinkedHashMap<String, Object> map) {
		String string = null;
		try {
			JSONStringer jsonStringer = new JSONStringer();
			writeTo(jsonStringer, map);
			string = jsonStringer.toString();
		} catch (JSONException e) {
		}
		return string;
	}

	/**
	 * object and endObject must bracket the pairs, or JSONStringer throws.
	 */
	static void writeTo(JSONStringer object, LinkedHashMap<String, Object> map)
			throws JSONException {
		object.object();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			object.key(entry.getKey()).value(entry.getValue());
		}
		object.endObject();
	}

}
