/*
 * Opens the single bangbangbear.db database and creates its seven tables. Table and column names
 * come from constants on the classes that use each table, so the create statements and the insert,
 * update and query code share one spelling. getInstance hands every caller the same helper.
 * rawQuery runs a parameterized select on its readable handle.
 */
package com.belratro.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database. Every table the app reads or writes is created here.
 */
public class SQLiteDBHelper extends SQLiteOpenHelper {

	public static final String DB_NAME = "bangbangbear.db";
	/**
	 * Android calls onUpgrade on an existing database only when this value is raised.
	 */
	public static final int DB_VERSION = 1;

	// 亲子英语单词表 (EnglishWordDBManager)，列对应LearningBean的字段
	public static final String TABLE_ENGLISH_WORD = "english_word_table";
	/**
	 * EnglishWordDBManager reads and writes this table through these constants, so a renamed
	 * column must keep matching them.
	 */
	public static final String WORD_ID = "id";
	public static final String WORD_EN = "en";
	public static final String WORD_CHS = "chs";
	public static final String WORD_SYM = "sym";
	public static final String WORD_THUMB_REF = "thumb_ref";
	public static final String WORD_THUMB_FN = "thumb_fn";
	public static final String WORD_ORG_REF = "org_ref";
	public static final String WORD_ORG_FN = "org_fn";
	public static final String WORD_SOUND_REF = "sound_ref";
	public static final String WORD_SOUND_FN = "sound_fn";

	private static SQLiteDBHelper mInstance;

	private SQLiteDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Keeps the application context rather than the caller's, so the singleton does not hold on to
	 * an Activity. Synchronized so that concurrent first calls make only one helper.
	 */
	public synchronized static SQLiteDBHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new SQLiteDBHelper(context.getApplicationContext());
		}
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every statement uses if not exists. Running onCreate again, as onUpgrade does, therefore
		// adds missing tables and leaves existing tables and their data untouched.
		db.execSQL("create table if not exists " + UserAccount.TABLE_USER + " ("
				+ UserAccount.ID + " integer primary key autoincrement, "
				+ UserAccount.ACCOUNTNAME + " text, "
				+ UserAccount.DEVICES + " text, "
				+ UserAccount.GRAPHIC_PASSWORD + " text, "
				+ UserAccount.HASGRAPHICLOCK + " integer, "
				+ UserAccount.IFRECIEVENOTIFICATION + " integer, "
				+ UserAccount.SOUNDSWITCH + " integer, "
				+ UserAccount.VIBRATESWITCH + " integer, "
				+ UserAccount.RECEIPT + " text)");

		// Here len, ts and isread are declared text, unlike the integer columns with those names
		// in other tables. SQLite converts numbers written to a text column into text.
		db.execSQL("create table if not exists " + TimeLineDBManager.TABLE_NAME + " ("
				+ TimeLineDBManager.ID + " integer primary key autoincrement, "
				+ TimeLineDBManager.PID + " text, "
				+ TimeLineDBManager.TEXT_MSG + " text, "
				+ TimeLineDBManager.CMD + " text, "
				+ TimeLineDBManager.BY + " text, "
				+ TimeLineDBManager.TOKEN + " text, "
				+ TimeLineDBManager.FN + " text, "
				+ TimeLineDBManager.REF + " text, "
				+ TimeLineDBManager.LEN + " text, "
				+ TimeLineDBManager.TS + " text, "
				+ TimeLineDBManager.ISSEND + " integer, "
				+ TimeLineDBManager.ISREAD + " text)");

		db.execSQL("create table if not exists " + Device.TABLE_NAME + " ("
				+ Device.ID + " integer primary key autoincrement, "
				+ Device.DEVID + " text, "
				+ Device.DEVNAME + " text, "
				+ Device.BIRTHDAY + " text, "
				+ Device.GRADE + " text, "
				+ Device.MTYPE + " integer, "
				+ Device.ADMINACC + " text, "
				+ Device.QR_CODE + " text, "
				+ Device.SIM_CODE + " text, "
				+ Device.IMG_R + " text)");

		db.execSQL("create table if not exists " + RemoteMonitorMessage.TABLE_NAME + " ("
				+ RemoteMonitorMessage.ID + " integer primary key autoincrement, "
				+ RemoteMonitorMessage.DID + " text, "
				+ RemoteMonitorMessage.TOKEN + " integer, "
				+ RemoteMonitorMessage.LOGID + " integer, "
				+ RemoteMonitorMessage.AUDIOFILE + " text, "
				+ RemoteMonitorMessage.DATETIME + " integer, "
				+ RemoteMonitorMessage.ADDRESS + " text, "
				+ RemoteMonitorMessage.GPSARRAY + " text, "
				+ RemoteMonitorMessage.RECEIPT + " text, "
				+ RemoteMonitorMessage.TITLE + " text, "
				+ RemoteMonitorMessage.LATITUDE + " real, "
				+ RemoteMonitorMessage.LONGITUDE + " real, "
				+ RemoteMonitorMessage.LEN + " integer, "
				+ RemoteMonitorMessage.RANGE + " integer)");

		db.execSQL("create table if not exists " + PushMessage.TABLE_NAME + " ("
				+ PushMessage.ID + " integer primary key autoincrement, "
				+ PushMessage.DEVID + " text, "
				+ PushMessage.TITLE + " text, "
				+ PushMessage.MESSAGE + " text, "
				+ PushMessage.ADDRESS + " text, "
				+ PushMessage.BATTERY + " text, "
				+ PushMessage.DATETIME + " integer, "
				+ PushMessage.LATITUDE + " real, "
				+ PushMessage.LONGITUDE + " real, "
				+ PushMessage.FROM + " integer, "
				+ PushMessage.RANGE + " integer)");

		db.execSQL("create table if not exists " + BabyInteraction.TABLE_NAME + " ("
				+ BabyInteraction.ID + " integer primary key autoincrement, "
				+ BabyInteraction.DID + " text, "
				+ BabyInteraction.DATETIME + " integer, "
				+ BabyInteraction.TEXT + " text, "
				+ BabyInteraction.FEEDBACK + " text, "
				+ BabyInteraction.AUDIOPATH + " text, "
				+ BabyInteraction.LEN + " integer, "
				+ BabyInteraction.TOKEN + " text, "
				+ BabyInteraction.CMD + " text, "
				+ BabyInteraction.NATIVETIME + " integer, "
				+ BabyInteraction.ISREAD + " integer)");

		// id here is a plain integer primary key without autoincrement. Rows keep the id given in
		// each LearningBean, and a second insert with the same id is rejected.
		db.execSQL("create table if not exists " + TABLE_ENGLISH_WORD + " ("
				+ WORD_ID + " integer primary key, "
				+ WORD_EN + " text, "
				+ WORD_CHS + " text, "
				+ WORD_SYM + " text, "
				+ WORD_THUMB_REF + " text, "
				+ WORD_THUMB_FN + " text, "
				+ WORD_ORG_REF + " text, "
				+ WORD_ORG_FN + " text, "
				+ WORD_SOUND_REF + " text, "
				+ WORD_SOUND_FN + " text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Adds only tables that do not exist yet. No alter or drop runs here, so a column added to
		// an existing create statement never reaches a database created at an earlier version.
		onCreate(db);
	}

	/**
	 * 直接执行查询语句，参数用?占位。调用者负责关闭Cursor
	 */
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		// Runs on the readable handle, and selectionArgs bind to each ? in order as strings.
		return getReadableDatabase().rawQuery(sql, selectionArgs);
	}
}
