package com.custom.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.welcome.SharedConfig;

/**
 * The app's own store of backend state: the backend host in use, the log-in token, whether push is
 * bound, and per account / per watch values (current watch, SIM number, admin flag, relation,
 * head-image receipt). The logged-in account itself is the "UserI" entry of SharedConfig.
 */
public class FilePreferenceStoreUtil {
	private static final String FILE_NAME = "file_preference";
	private static FilePreferenceStoreUtil storeUtil = new FilePreferenceStoreUtil();
	private Context context;

	private FilePreferenceStoreUtil() {
	}

	public static FilePreferenceStoreUtil getInstance(Context context) {
		storeUtil.context = context.getApplicationContext();
		return storeUtil;
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Index into the base URIs of com.fenleto.STR of the host in use.
	 */
	public int getHostNumber() {
		return getPreferences().getInt("host_number", 0);
	}

	/**
	 * The host with this number answered: it stays the host in use and the switch count starts
	 * again.
	 */
	public void setWhichHost(int hostNumber) {
		storeSwitch(hostNumber, 0);
	}

	/**
	 * Switches made since a host last answered (see CSSApi.SwichedHost).
	 */
	public int getSwitchCount() {
		return getPreferences().getInt("switch_count", 0);
	}

	public void storeSwitch(int hostNumber, int switchCount) {
		getPreferences().edit().putInt("host_number", hostNumber)
				.putInt("switch_count", switchCount).commit();
	}

	/**
	 * The token the backend gave at log-in; null when logged out.
	 */
	public String getToken() {
		return getPreferences().getString("token", null);
	}

	public void storeToken(String token) {
		getPreferences().edit().putString("token", token).commit();
	}

	public boolean getBindPushBoolean() {
		return getPreferences().getBoolean("bind_push", false);
	}

	public void setBindPushBoolean(boolean bind) {
		getPreferences().edit().putBoolean("bind_push", bind).commit();
	}

	/**
	 * The logged-in account, the one stored under "UserI".
	 */
	public String getUsername() {
		return new SharedConfig(context).GetConfig().getString("UserI", null);
	}

	/**
	 * The watch last shown to this account, or "" when none was chosen yet.
	 */
	public String getCurrentDeviceId(String username) {
		return getPreferences().getString("current_device_" + username, "");
	}

	public void storeCurrentDeviceId(String username, String deviceId) {
		getPreferences().edit().putString("current_device_" + username, deviceId).commit();
	}

	/**
	 * The SIM number of the watch, or "" when not known.
	 */
	public String getCurrentDeviceSimCode(String deviceId) {
		return getPreferences().getString("sim_code_" + deviceId, "");
	}

	public void storeDeviceSimCode(String deviceId, String simCode) {
		getPreferences().edit().putString("sim_code_" + deviceId, simCode).commit();
	}

	public void setIsAdmin(String deviceId, boolean isAdmin) {
		getPreferences().edit().putBoolean("admin_" + deviceId, isAdmin).commit();
	}

	public void storeUserNDevRelation(String account, String pid, String relation) {
		getPreferences().edit().putString("relation_" + account + "_" + pid, relation).commit();
	}

	/**
	 * Receipt of the watch's head image on the file server.
	 */
	public void storeReceipt(String deviceId, String receipt) {
		getPreferences().edit().putString("receipt_" + deviceId, receipt).commit();
	}

	public String getReceipt(String deviceId) {
		return getPreferences().getString("receipt_" + deviceId, null);
	}
}
