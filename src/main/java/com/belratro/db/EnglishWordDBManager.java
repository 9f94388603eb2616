/*
 * Caches English words from LearningBean objects in english_word_table and reads them back by id.
 * One shared instance opens a writable and a readable handle from SQLiteDBHelper once and reuses
 * them for every call. checkWordExist lets a caller skip words that are already stored before
 * calling insert. query takes an array of saved ids and rebuilds the beans in that order.
 */
package com.belratro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.example.secondbracelet.fragment.LearningBean;

import java.util.ArrayList;

/**
 * 亲子英语单词表：服务器给的单词存在这里，下次打开时按保存的单词id取回当前这一组
 */
public class EnglishWordDBManager {

	private static EnglishWordDBManager mInstance;
	private SQLiteDatabase mDBwrite;
	private SQLiteDatabase mDBRead;

	public EnglishWordDBManager(Context context) {
		SQLiteDBHelper helper = SQLiteDBHelper.getInstance(context);
		mDBwrite = helper.getWritableDatabase();
		mDBRead = helper.getReadableDatabase();
	}

	/**
	 * Synchronized, so two threads that call first at the same moment cannot each create an
	 * instance. The first caller's context is the one used.
	 */
	public synchronized static EnglishWordDBManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new EnglishWordDBManager(context);
		}
		return mInstance;
	}

	/**
	 * 按ids的顺序取出单词，-1（未保存的位置）和库里没有的id跳过；什么都没有时返回空列表
	 */
	public ArrayList<LearningBean> query(int[] ids) {
		ArrayList<LearningBean> list = new ArrayList<LearningBean>();
		// One parameterized statement is reused for every id, with the id bound as an argument
		// rather than joined into the SQL.
		String sql = "select * from " + SQLiteDBHelper.TABLE_ENGLISH_WORD + " where "
				+ SQLiteDBHelper.WORD_ID + "=?";
		// One query per id keeps the result in the order of ids. For {5, -1, 9} with 9 not stored,
		// only the bean for 5 comes back, and a repeated id gives a repeated bean.
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == -1) {
				continue;
			}
			Cursor mCursor = mDBRead.rawQuery(sql, new String[] { String.valueOf(ids[i]) });
			// Only the first row is read, and since id is the primary key there is at most one.
			if (mCursor.moveToFirst()) {
				// Every bean starts unselected, and the remaining fields copy the columns one to
				// one.
				LearningBean bean = new LearningBean.Builder()
						.setChoice(false)
						.setId(mCursor.getInt(mCursor.getColumnIndex(SQLiteDBHelper.WORD_ID)))
						.setEngWord(mCursor.getString(mCursor.getColumnIndex(SQLiteDBHelper.WORD_EN)))
						.setChsMeans(mCursor.getString(mCursor.getColumnIndex(SQLiteDBHelper.WORD_CHS)))
						.setSymbol(mCursor.getString(mCursor.getColumnIndex(SQLiteDBHelper.WORD_SYM)))
						.setThumb_ref(mCursor.getString(mCursor.getColumnIndex(SQLiteDBHelper.WORD_THUMB_REF)))
						.setThumb_fn(mCursor.getString(mCursor.getColumnIndex(SQLiteDBHelper.WORD_THUMB_FN)))
						.setOrg_ref(mCursor.getString(mCursor.getColumnIndex(SQLiteDBHelper.WORD_ORG_REF)))
						.setOrg_fn(mCursor.getString(mCursor.getColumnIndex(SQLiteDBHelper.WORD_ORG_FN)))
						.setSound_ref(mCursor.getString(mCursor.getColumnIndex(SQLiteDBHelper.WORD_SOUND_REF)))
						.setSound_fn(mCursor.getString(mCursor.getColumnIndex(SQLiteDBHelper.WORD_SOUND_FN)))
						.build();
				list.add(bean);
			}
			mCursor.close();
		}
		return list;
	}

	public boolean checkWordExist(int id) {
		Cursor mCursor = mDBRead.rawQuery("select " + SQLiteDBHelper.WORD_ID + " from "
				+ SQLiteDBHelper.TABLE_ENGLISH_WORD + " where " + SQLiteDBHelper.WORD_ID + "=?",
				new String[] { String.valueOf(id) });
		// Only the row count is needed, so the query selects just the id column.
		boolean isExist = mCursor.getCount() > 0;
		mCursor.close();
		return isExist;
	}

	public void insert(LearningBean bean) {
		ContentValues cv = new ContentValues();
		cv.put(SQLiteDBHelper.WORD_ID, bean.getId());
		cv.put(SQLiteDBHelper.WORD_EN, bean.getEngWord());
		cv.put(SQLiteDBHelper.WORD_CHS, bean.getChsMeans());
		cv.put(SQLiteDBHelper.WORD_SYM, bean.getSymbol());
		cv.put(SQLiteDBHelper.WORD_THUMB_REF, bean.getThumb_ref());
		cv.put(SQLiteDBHelper.WORD_THUMB_FN, bean.getThumb_fn());
		cv.put(SQLiteDBHelper.WORD_ORG_REF, bean.getOrg_ref());
		cv.put(SQLiteDBHelper.WORD_ORG_FN, bean.getOrg_fn());
		cv.put(SQLiteDBHelper.WORD_SOUND_REF, bean.getSound_ref());
		cv.put(SQLiteDBHelper.WORD_SOUND_FN, bean.getSound_fn());
		// id is the table's primary key, so inserting a word that is already stored fails.
		// SQLiteDatabase.insert then returns -1 instead of throwing, and that result is not
		// checked here.
		mDBwrite.insert(SQLiteDBHelper.TABLE_ENGLISH_WORD, null, cv);
	}
}
