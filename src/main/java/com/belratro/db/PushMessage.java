/*
 * Builds one push message and inserts it as a row of push_message_table. The Builder takes the
 * context and device id and collects the other fields by chained calls. build() copies them into
 * final fields, and insert writes them all through packData. The class has no update or delete, so
 * it only ever adds messages.
 */
package com.belratro.db;

import android.content.ContentValues;
import android.content.Context;

/**
 * 消息中心的一条推送消息(到达、离开、低电量、陌生区域、考勤提醒)
 */
public class PushMessage {

	public static final String TABLE_NAME = "push_message_table";
	public static final String ID = "id";
	public static final String DEVID = "devID";
	public static final String TITLE = "title";
	public static final String MESSAGE = "message";
	public static final String ADDRESS = "address";
	public static final String BATTERY = "battery";
	public static final String DATETIME = "dateTime";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	/**
	 * A bare from is an SQL keyword and would break the unquoted create statement in
	 * SQLiteDBHelper, so the column is named loc_from.
	 */
	public static final String FROM = "loc_from";
	public static final String RANGE = "loc_range";

	private final SQLiteDBHelper sqliteDBHelper;
	private final String devId;
	private final String title;
	private final String message;
	private final String address;
	/**
	 * Stored as given by the caller, in a text column.
	 */
	private final String battery;
	private final long dateTime;
	private final double latitude;
	private final double longitude;
	private final int from;
	private final int range;

	private PushMessage(Builder builder) {
		sqliteDBHelper = builder.sqliteDBHelper;
		devId = builder.devId;
		title = builder.title;
		message = builder.message;
		address = builder.address;
		battery = builder.battery;
		dateTime = builder.dateTime;
		latitude = builder.latitude;
		longitude = builder.longitude;
		from = builder.from;
		range = builder.range;
	}

	/**
	 * All ten columns go in, so an unset field is stored as null for text or 0 for numbers.
	 */
	private ContentValues packData() {
		ContentValues cv = new ContentValues();
		cv.put(DEVID, devId);
		cv.put(TITLE, title);
		cv.put(MESSAGE, message);
		cv.put(ADDRESS, address);
		cv.put(BATTERY, battery);
		cv.put(DATETIME, dateTime);
		cv.put(LATITUDE, latitude);
		cv.put(LONGITUDE, longitude);
		cv.put(FROM, from);
		cv.put(RANGE, range);
		return cv;
	}

	/**
	 * 返回新行的id，失败时为-1
	 */
	public long insert() {
		// Every call adds a new row, so inserting the same object twice stores the message twice.
		return sqliteDBHelper.getWritableDatabase().insert(TABLE_NAME, null, packData());
	}

	/**
	 * 建造者模式builder创建PushMessage对象
	 */
	public static class Builder {
		private SQLiteDBHelper sqliteDBHelper;
		private String devId;
		private String title;
		private String message;
		private String address;
		private String battery;
		/**
		 * Unset numeric fields keep their Java defaults: dateTime 0, latitude and longitude 0.0,
		 * from and range 0. A stored 0 therefore cannot be told apart from a value that was never
		 * given.
		 */
		private long dateTime;
		private double latitude;
		private double longitude;
		private int from;
		private int range;

		public Builder(Context context, String devId) {
			sqliteDBHelper = SQLiteDBHelper.getInstance(context);
			this.devId = devId;
		}

		public Builder title(String title) {
			this.title = title;
			return this;
		}

		public Builder message(String message) {
			this.message = message;
			return this;
		}

		public Builder address(String address) {
			this.address = address;
			return this;
		}

		public Builder battery(String battery) {
			this.battery = battery;
			return this;
		}

		public Builder dateTime(long dateTime) {
			this.dateTime = dateTime;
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

		public Builder from(int from) {
			this.from = from;
			return this;
		}

		public Builder range(int range) {
			this.range = range;
			return this;
		}

		public PushMessage build() {
			return new PushMessage(this);
		}
	}
}
