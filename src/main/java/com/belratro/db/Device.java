/*
 * Describes one watch and copies it either into device_table or into a JSON string. Objects are
 * made only through Builder, which takes the context and device id up front and the other fields
 * by chained calls. build() copies those fields into final fields. insert and update both write
 * the same nine columns from packData, and packDeviceFile gives the same data keyed by the same
 * column names.
 */
package com.belratro.db;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个设备(孩子手表)的资料，对应device_table中的一行
 */
public class Device {

	public static final String TABLE_NAME = "device_table";
	public static final String ID = "id";
	public static final String DEVID = "devID";
	public static final String DEVNAME = "devName";
	public static final String BIRTHDAY = "birthday";
	public static final String GRADE = "grade";
	public static final String MTYPE = "mtype";
	public static final String ADMINACC = "adminacc";
	public static final String QR_CODE = "qr_code";
	public static final String SIM_CODE = "sim_code";
	public static final String IMG_R = "img_r";

	/**
	 * Comes from the Builder, so a Device can write to the database without holding a context
	 * itself.
	 */
	private final SQLiteDBHelper sqliteDBHelper;
	private final String device_id;
	private final String nameOfKid;
	private final String birthday;
	private final String grade;
	/**
	 * Written to the mtype column, and 0 when the builder never set it.
	 */
	private final int modeType;
	private final String admin;
	private final String qrCode;
	private final String simCode;
	private final String receipt;

	private Device(Builder builder) {
		sqliteDBHelper = builder.sqliteDBHelper;
		device_id = builder.deviceid;
		nameOfKid = builder.nameOfKid;
		birthday = builder.birthday;
		grade = builder.grade;
		modeType = builder.modeType;
		admin = builder.admin;
		qrCode = builder.qrCode;
		simCode = builder.simCode;
		receipt = builder.receipt;
	}

	public String getDevice_id() {
		return device_id;
	}

	public String getNameOfKid() {
		return nameOfKid;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getGrade() {
		return grade;
	}

	public int getModeType() {
		return modeType;
	}

	public String getAdmin() {
		return admin;
	}

	public String getQrCode() {
		return qrCode;
	}

	public String getSimCode() {
		return simCode;
	}

	public String getReceipt() {
		return receipt;
	}

	/**
	 * Puts all nine columns, nulls included, so every write sets the whole row apart from id.
	 */
	private ContentValues packData() {
		ContentValues cv = new ContentValues();
		cv.put(DEVID, device_id);
		cv.put(DEVNAME, nameOfKid);
		cv.put(BIRTHDAY, birthday);
		cv.put(GRADE, grade);
		cv.put(MTYPE, modeType);
		cv.put(ADMINACC, admin);
		cv.put(QR_CODE, qrCode);
		cv.put(SIM_CODE, simCode);
		cv.put(IMG_R, receipt);
		return cv;
	}

	/**
	 * The row id returned by SQLite is dropped, so the caller never learns that an insert failed.
	 */
	public void insert() {
		sqliteDBHelper.getWritableDatabase().insert(TABLE_NAME, null, packData());
	}

	/**
	 * packData carries every field, so any field left unset on the Builder overwrites its column
	 * with null, or with 0 for mtype. The where clause decides which rows change, and a null
	 * clause means every row.
	 */
	public void update(String where, String[] whereArgs) {
		sqliteDBHelper.getWritableDatabase().update(TABLE_NAME, packData(), where, whereArgs);
	}

	/**
	 * 封装设备文件(json)，键名与device_table的列名相同，空值不写入
	 */
	public String packDeviceFile() {
		JSONObject jsonObject = new JSONObject();
		try {
			// putOpt skips a null value, so a field never set is left out of the JSON rather than
			// written as null. mtype goes through put and is always present, so a device with only
			// a name set gives just the devName and mtype keys.
			jsonObject.putOpt(BIRTHDAY, birthday);
			jsonObject.putOpt(DEVNAME, nameOfKid);
			jsonObject.putOpt(GRADE, grade);
			jsonObject.putOpt(IMG_R, receipt);
			jsonObject.putOpt(QR_CODE, qrCode);
			jsonObject.putOpt(SIM_CODE, simCode);
			jsonObject.put(MTYPE, modeType);
			jsonObject.putOpt(ADMINACC, admin);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	@Override
	public String toString() {
		return "Device [device_id=" + device_id + ", nameOfKid=" + nameOfKid
				+ ", birthday=" + birthday + ", grade=" + grade
				+ ", modeType=" + modeType + ", admin=" + admin
				+ ", qrCode=" + qrCode + ", simCode=" + simCode
				+ ", receipt=" + receipt + "]";
	}

	/**
	 * 建造者模式builder创建Device对象
	 */
	public static class Builder {
		private SQLiteDBHelper sqliteDBHelper;
		private String deviceid;
		private String nameOfKid;
		private String birthday;
		private String grade;
		private int modeType;
		private String admin;
		private String qrCode;
		private String simCode;
		private String receipt;

		/**
		 * Only the device id is required. Every other field stays null, or 0 for modeType, until
		 * its setter is called.
		 */
		public Builder(Context context, String deviceid) {
			sqliteDBHelper = SQLiteDBHelper.getInstance(context);
			this.deviceid = deviceid;
		}

		public Builder nameOfKid(String nameOfKid) {
			this.nameOfKid = nameOfKid;
			return this;
		}

		public Builder birthday(String birthday) {
			this.birthday = birthday;
			return this;
		}

		public Builder grade(String grade) {
			this.grade = grade;
			return this;
		}

		public Builder modeType(int modeType) {
			this.modeType = modeType;
			return this;
		}

		public Builder admin(String admin) {
			this.admin = admin;
			return this;
		}

		public Builder qrCode(String qrCode) {
			this.qrCode = qrCode;
			return this;
		}

		public Builder simCode(String simCode) {
			this.simCode = simCode;
			return this;
		}

		public Builder receipt(String receipt) {
			this.receipt = receipt;
			return this;
		}

		/**
		 * Each call makes a new Device from the builder's current fields, so one builder can
		 * produce several devices.
		 */
		public Device build() {
			return new Device(this);
		}
	}
}
