/*
 * Builds one remote monitoring record and writes it to remote_monitor_msg_table. The Builder takes
 * the context and device id up front, and the other twelve fields by chained calls. build() copies
 * them into final fields. insert and update both use packData, which writes every column except
 * id.
 */
package com.belratro.db;

import android.content.ContentValues;
import android.content.Context;

/**
 * 远程监护记录(主动定位、主动录音、紧急定位)，对应remote_monitor_msg_table中的一行
 */
public class RemoteMonitorMessage {

	public static final String TABLE_NAME = "remote_monitor_msg_table";
	public static final String ID = "id";
	public static final String DID = "did";
	public static final String TOKEN = "tk";
	public static final String LOGID = "logid";
	public static final String AUDIOFILE = "fn";
	public static final String DATETIME = "ts";
	public static final String ADDRESS = "addr";
	public static final String GPSARRAY = "gps";
	public static final String RECEIPT = "r";
	public static final String TITLE = "title";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String LEN = "len";
	public static final String RANGE = "loc_range";

	private final SQLiteDBHelper sqliteDBHelper;
	private final String deviceId;
	/**
	 * Kept as an int and stored in the integer column tk.
	 */
	private final int token;
	private final int logid;
	private final String audioFile;
	private final long dateTime;
	private final String address;
	private final String gpsArray;
	private final String receipt;
	private final String title;
	private final double latitude;
	private final double longitude;
	private final int len;
	private final int range;

	private RemoteMonitorMessage(Builder builder) {
		sqliteDBHelper = builder.sqliteDBHelper;
		deviceId = builder.deviceId;
		token = builder.token;
		logid = builder.logid;
		audioFile = builder.audioFile;
		dateTime = builder.dateTime;
		address = builder.address;
		gpsArray = builder.gpsArray;
		receipt = builder.receipt;
		title = builder.title;
		latitude = builder.latitude;
		longitude = builder.longitude;
		len = builder.len;
		range = builder.range;
	}

	/**
	 * Puts all thirteen columns, did included, and writes null for any text field left unset.
	 */
	private ContentValues packData() {
		ContentValues cv = new ContentValues();
		cv.put(DID, deviceId);
		cv.put(TOKEN, token);
		cv.put(LOGID, logid);
		cv.put(AUDIOFILE, audioFile);
		cv.put(DATETIME, dateTime);
		cv.put(ADDRESS, address);
		cv.put(GPSARRAY, gpsArray);
		cv.put(RECEIPT, receipt);
		cv.put(TITLE, title);
		cv.put(LATITUDE, latitude);
		cv.put(LONGITUDE, longitude);
		cv.put(LEN, len);
		cv.put(RANGE, range);
		return cv;
	}

	/**
	 * The returned row id is dropped, so a failed insert goes unreported.
	 */
	public void insert() {
		sqliteDBHelper.getWritableDatabase().insert(TABLE_NAME, null, packData());
	}

	/**
	 * Every column is written, so unset fields overwrite what the row held. Text becomes null,
	 * token and logid become 0, and len and range become -1. The where clause picks the rows, and
	 * null means every row.
	 */
	public void update(String where, String[] whereArgs) {
		sqliteDBHelper.getWritableDatabase().update(TABLE_NAME, packData(), where, whereArgs);
	}

	/**
	 * 建造者模式builder创建RemoteMonitorMessage对象
	 */
	public static class Builder {
		private SQLiteDBHelper sqliteDBHelper;
		private String deviceId;
		private int token;
		private int logid;
		private String audioFile;
		private long dateTime;
		private String address;
		private String gpsArray;
		private String receipt;
		private String title;
		private double latitude;
		private double longitude;
		/**
		 * len and range start at -1 rather than 0, so a stored row can show that no value was
		 * given. A record built without calling len() stores -1 in len.
		 */
		private int len = -1;
		private int range = -1;

		public Builder(Context context, String deviceId) {
			sqliteDBHelper = SQLiteDBHelper.getInstance(context);
			this.deviceId = deviceId;
		}

		public Builder token(int token) {
			this.token = token;
			return this;
		}

		public Builder logid(int logid) {
			this.logid = logid;
			return this;
		}

		public Builder audioFile(String audioFile) {
			this.audioFile = audioFile;
			return this;
		}

		public Builder dateTime(long dateTime) {
			this.dateTime = dateTime;
			return this;
		}

		public Builder address(String address) {
			this.address = address;
			return this;
		}

		public Builder gpsArray(String gpsArray) {
			this.gpsArray = gpsArray;
			return this;
		}

		public Builder receipt(String receipt) {
			this.receipt = receipt;
			return this;
		}

		public Builder title(String title) {
			this.title = title;
			return this;
		}

		public Builder latitude(double latitude) {
			this.latitude = latitude;
			return this;
		}

		public Builder longitude(double longitude) {
			this.longitude = longitude;
			return this;
		}

		public Builder len(int len) {
			this.len = len;
			return this;
		}

		public Builder range(int range) {
			this.range = range;
			return this;
		}

		public RemoteMonitorMessage build() {
			return new RemoteMonitorMessage(this);
		}
	}
}
