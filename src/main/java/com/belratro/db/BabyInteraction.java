/*
 * Stores and queries rows of baby_interaction_table through the shared SQLiteDBHelper. An instance
 * collects column values in a ContentValues. The full constructor fills every column for an
 * insert. The short constructor plus the setters fill only the columns that update should touch.
 * selectWithQuery reads the same table without needing an instance.
 */
package com.belratro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * 互动宝贝(旧版聊天)的一条记录：家长发出的文字，或手表发来的录音
 */
public class BabyInteraction {

	public static final String TABLE_NAME = "baby_interaction_table";
	public static final String ID = "id";
	public static final String DID = "did";
	public static final String DATETIME = "dateTime";
	public static final String TEXT = "text";
	public static final String FEEDBACK = "feedback";
	public static final String AUDIOPATH = "audiopath";
	public static final String LEN = "len";
	public static final String TOKEN = "token";
	public static final String CMD = "cmd";
	public static final String NATIVETIME = "nativeTime";
	public static final String ISREAD = "isread";

	private SQLiteDBHelper sqliteDBHelper;
	/**
	 * 只保存设置过的列，update只改这些列
	 */
	private ContentValues values = new ContentValues();

	/**
	 * Builds an empty record for partial updates. For example, setIsRead(1) followed by
	 * update("token=?", args) changes nothing but the isread column of the matching rows.
	 */
	public BabyInteraction(Context context) {
		sqliteDBHelper = SQLiteDBHelper.getInstance(context);
	}

	public BabyInteraction(Context context, long dateTime, String text,
			String feedback, String audioPath, int len, String did,
			String token, String cmd, long nativeTime, int isRead) {
		this(context);
		values.put(DATETIME, dateTime);
		values.put(TEXT, text);
		values.put(FEEDBACK, feedback);
		values.put(AUDIOPATH, audioPath);
		values.put(LEN, len);
		values.put(DID, did);
		values.put(TOKEN, token);
		values.put(CMD, cmd);
		values.put(NATIVETIME, nativeTime);
		values.put(ISREAD, isRead);
	}

	public void setFeedback(String feedback) {
		values.put(FEEDBACK, feedback);
	}

	public void setToken(String token) {
		values.put(TOKEN, token);
	}

	public void setDateTime(long dateTime) {
		values.put(DATETIME, dateTime);
	}

	public void setIsRead(int isRead) {
		values.put(ISREAD, isRead);
	}

	/**
	 * Returns the new row id, or -1 if SQLite rejects the row. An instance from the short
	 * constructor with no setter called has no values to insert.
	 */
	public long insert() {
		return sqliteDBHelper.getWritableDatabase().insert(TABLE_NAME, null, values);
	}

	/**
	 * Returns the number of rows changed. The values must hold at least one column, because
	 * SQLiteDatabase.update throws on an empty set.
	 */
	public int update(String whereClause, String[] whereArgs) {
		return sqliteDBHelper.getWritableDatabase().update(TABLE_NAME, values, whereClause, whereArgs);
	}

	/**
	 * The collected values play no part here, and a null whereClause deletes every row in the
	 * table.
	 */
	public int delete(String whereClause, String[] whereArgs) {
		return sqliteDBHelper.getWritableDatabase().delete(TABLE_NAME, whereClause, whereArgs);
	}

	/**
	 * 调用者负责关闭Cursor
	 */
	public static Cursor selectWithQuery(Context context, String[] columns,
			String selection, String[] selectionArgs, String orderBy) {
		return SQLiteDBHelper.getInstance(context).getReadableDatabase()
				.query(TABLE_NAME, columns, selection, selectionArgs, null, null, orderBy);
	}
}
