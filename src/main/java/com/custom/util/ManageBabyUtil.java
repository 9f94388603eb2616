/*
 * Helpers for a JSON array of device-to-username entries, plus a check for whether a device row
 * exists in the local device_table. The class is a lazily created singleton that holds no state of
 * its own.
 */
package com.custom.util;

import android.content.Context;
import android.database.Cursor;

import com.belratro.db.SQLiteDBHelper;
import com.example.push.DemoApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageBabyUtil {

	private static ManageBabyUtil manageBabyUtil;

	private ManageBabyUtil() {
		super();
	}

	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static ManageBabyUtil newInstance() {
		if (manageBabyUtil == null) {
			manageBabyUtil = new ManageBabyUtil();
		}
		return manageBabyUtil;
	}

	/**
	 * Returns the username of the first entry whose deviceid matches, or null when none matches or
	 * the JSON can't be parsed; a null deviceid throws NullPointerException as soon as there is an
	 * entry to compare.
	 */
	public String findRelationShip(String devices, String deviceid) {

		String relation = null;
		try {
			JSONArray jsonArr = new JSONArray(devices);
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject jsonObject = new JSONObject(jsonArr.getString(i));
				if (deviceid.equals(jsonObject.getString("deviceid"))) {
					relation = jsonObject.getString("username");
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return relation;
	}

	/**
	 * With index -1, devices is ignored and a one-entry array for the current device is returned.
	 * Otherwise the entry at index is overwritten in place with the current device id and
	 * relation. If parsing fails, an empty array is returned because the edited object is never
	 * added.
	 */
	public JSONArray addRelation(String devices, String relation, int index) {

		JSONArray jsonArr = new JSONArray();
		JSONObject jsonObject = new JSONObject();

		if (index != -1) {
			try {
				jsonArr = new JSONArray(devices);
				jsonObject = jsonArr.getJSONObject(index);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		try {

			jsonObject.put("deviceid", DemoApplication.getInstance().deviceId);
			jsonObject.put("username", relation);
			if (index == -1) {
				jsonArr.put(jsonObject);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArr;
	}

	/**
	 * Returns true when no device_table row has devID equal to deviceid; the cursor is closed on
	 * both branches.
	 */
	public boolean isDeviceMissing(Context context, String deviceid) {
		boolean isNotExist = false;
		SQLiteDBHelper instance = SQLiteDBHelper.getInstance(context);
		Cursor cursor = instance.rawQuery("select * from device_table where devID=?", new String[] { deviceid });
		if (cursor.getCount() > 0) {
			cursor.close();
		}else{
			cursor.close();
			isNotExist = true;
		}
		
		return isNotExist;

	}
}
