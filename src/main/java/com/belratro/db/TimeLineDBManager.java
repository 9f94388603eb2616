/*
 * Stores and reads timeline message rows for a given pid in table_timeline through one shared
 * instance. getInstance creates the manager once and opens writable and readable handles from
 * SQLiteDBHelper, and the other methods then work through those handles. insert writes a
 * TimeLineBean as a row. The update methods patch selected columns of an existing row found by pid
 * plus token, fn or ts, and query reads rows back into beans one page at a time. clean removes all
 * rows of a pid off the calling thread and reports the outcome to a Handler as DB_CLEAN_SUCCESS or
 * DB_CLEAN_FAILERD.
 */
package com.belratro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;

import com.example.kidproject.R;
import com.example.secondbracelet.activity.InteractiveBabyActivity;
import com.example.secondbracelet.activity.TimeLineBean;

import java.util.ArrayList;

/**
 * 标题：TimeLineDBManager
 */
public class TimeLineDBManager {

    /**
     * Created on the first getInstance call and then reused, so the Context passed on that first
     * call is the one query and updateStatus use for resources.
     */
    private static TimeLineDBManager mInstance;
    private SQLiteDatabase mDBwrite;
    private SQLiteDatabase mDBRead;
    private Context context;
    public static final String TABLE_NAME = "table_timeline";
    public static final String ID = "id";
    public static final String PID = "pid";
    public static final String TEXT_MSG = "text_msg";
    public static final String CMD = "cmd";
    public static final String BY = "bywho";
    public static final String TOKEN = "tk";
    public static final String FN = "fn";
    public static final String REF = "ref";
    public static final String LEN = "len";
    public static final String TS = "ts";
    public static final String ISSEND = "issend";
    public static final String ISREAD = "isread";

    /**
     * Message codes posted to the Handler given to clean; they do not clash with row counts
     * because they are negative.
     */
    public static final int DB_CLEAN_SUCCESS = -200;
    public static final int DB_CLEAN_FAILERD = -201;

    public TimeLineDBManager(Context context) {
        this.context = context;
        SQLiteDBHelper helper = SQLiteDBHelper.getInstance(context);
        if (helper != null) {
            mDBwrite = helper.getWritableDatabase();
            mDBRead = helper.getReadableDatabase();
        }
    }

    /**
     * synchronized so two threads calling at once cannot create two managers; the context argument
     * of any later call is ignored.
     */
    public synchronized static TimeLineDBManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new TimeLineDBManager(context);
        }
        return mInstance;
    }

    // 分页查询，当查询的数量少于size时，向上全部取出

    public ArrayList<TimeLineBean> query(String pid, int listSize) {
        // listSize is how many rows of this pid the caller already holds, counted back from the
        // last row; each call returns the next older page of up to 10.
        ArrayList<TimeLineBean> list = new ArrayList<>();
        String sql = "select * from " + TABLE_NAME + " where " + PID + "=?";
        Cursor mCursor = mDBRead.rawQuery(sql, new String[]{String.valueOf(pid)});
        int columnIndex_msg = mCursor.getColumnIndex(TEXT_MSG);
        int columnIndex_cmd = mCursor.getColumnIndex(CMD);
        int columnIndex_by = mCursor.getColumnIndex(BY);
        int columnIndex_tk = mCursor.getColumnIndex(TOKEN);
        int columnIndex_fn = mCursor.getColumnIndex(FN);
        int columnIndex_ref = mCursor.getColumnIndex(REF);
        int columnIndex_len = mCursor.getColumnIndex(LEN);
        int columnIndex_ts = mCursor.getColumnIndex(TS);
        int columnIndex_issend = mCursor.getColumnIndex(ISSEND);
        int columnIndex_isread = mCursor.getColumnIndex(ISREAD);

        boolean hasRow;
        // Chooses the page counting back from the end: with 25 rows and listSize 0, position 15 is
        // the start and rows 15 to 24 are read; with listSize 20 only 5 remain, so count becomes 5
        // and reading starts at row 0. When listSize is at least rowCount, count is zero or
        // negative, the loop breaks at once and an empty list is returned. Positions follow the
        // cursor's order, as the query has no ORDER BY.
        int rowCount = mCursor.getCount();
        int count = 10; // 默认的一次查询的数量
        if ((rowCount - listSize) < count) {
            count = rowCount - listSize;
            hasRow = mCursor.moveToFirst();
        } else {
            hasRow = mCursor.moveToPosition(rowCount - listSize - count);
        }
        int i = 0;

        while (hasRow) {
            if (i >= count) { // 分页读取时，默认数量的限制
                break;
            }
            String msg = mCursor.getString(columnIndex_msg);
            String cmd = mCursor.getString(columnIndex_cmd);
            String by = mCursor.getString(columnIndex_by);
            String tk = mCursor.getString(columnIndex_tk);
            String fn = mCursor.getString(columnIndex_fn);
            String ref = mCursor.getString(columnIndex_ref);
            String len = mCursor.getString(columnIndex_len);
            String ts = mCursor.getString(columnIndex_ts);
            int isSend = mCursor.getInt(columnIndex_issend);
            String isRead = mCursor.getString(columnIndex_isread);
            TimeLineBean bean = new TimeLineBean();

            // Text is stored plain and passed through convertToEmoj on every read.
            bean.setText(InteractiveBabyActivity.convertToEmoj(context, msg));
            bean.setCmd(cmd);
            bean.setBy(by);
            bean.setToken(tk);
            bean.setFn(fn);
            bean.setRef(ref);
            bean.setLen(len);
            // ts holds the decimal string that insert writes; Long.valueOf parses it back and
            // throws NumberFormatException for a null or non-numeric value.
            bean.setTs(Long.valueOf(ts));
            bean.setIsRead(isRead);
            // An issend value of 1 marks the bean as failed to send, matching how insert encodes
            // isSendFailer.
            bean.setSendFailer(isSend == 1);
            list.add(bean);
            hasRow = mCursor.moveToNext();
            i++;
        }
        mCursor.close();

        return list;
    }

    /**
     * ISREAD is not written here, so it keeps the table's default until updateStatus sets it.
     */
    public void insert(String pid, TimeLineBean bean) {
        ContentValues cv = new ContentValues();
        cv.put(PID, pid);
        cv.put(TEXT_MSG, bean.getText().toString());
        cv.put(CMD, bean.getCmd());
        cv.put(BY, bean.getBy());
        cv.put(TOKEN, bean.getToken());
        cv.put(FN, bean.getFn());
        cv.put(REF, bean.getRef());
        cv.put(LEN, bean.getLen());
        cv.put(TS, String.valueOf(bean.getTs()));
        cv.put(ISSEND, bean.isSendFailer() ? 1 : 0);
        mDBwrite.insert(TABLE_NAME, null, cv);
    }

    /**
     * Rewrites fn, ref and len on every row matching pid and the bean's token.
     */
    public void updateDownloadRcordMessage(String pid, TimeLineBean bean) {
        ContentValues cv = new ContentValues();
        cv.put(FN, bean.getFn());
        cv.put(REF, bean.getRef());
        cv.put(LEN, bean.getLen());
        mDBwrite.update(TABLE_NAME, cv, PID + "=? and " + TOKEN + "=?", new String[]{pid, String.valueOf(bean.getToken())});
    }

    /**
     * Writes the flag as 1 or 0 into the issend column of rows matching pid and token, the same
     * column query reads as the send-failure flag.
     */
    public void updateDownloadRcordMessage(String pid, String token, boolean isRead) {

        ContentValues cv = new ContentValues();
        cv.put(ISSEND, isRead ? 1 : 0);
        mDBwrite.update(TABLE_NAME, cv, PID + "=? and " + TOKEN + "=?", new String[]{pid, token});
    }

    /**
     * The row is found by pid and fn rather than by token, because token is one of the columns
     * being set here.
     */
    public void updateUploadRcordMessage(String pid, TimeLineBean bean) {
        ContentValues cv = new ContentValues();
        cv.put(TOKEN, bean.getToken());
        cv.put(REF, bean.getRef());
        cv.put(ISSEND, bean.isSendFailer() ? 1 : 0);
        mDBwrite.update(TABLE_NAME, cv, PID + "=? and " + FN + "=?",
                new String[]{pid, String.valueOf(bean.getFn())});
    }

    /**
     * Found by pid and ts, which insert fills from getTs, because token is among the columns being
     * written.
     */
    public void updateTextMessage(String pid, TimeLineBean bean) {
        ContentValues cv = new ContentValues();
        cv.put(TOKEN, bean.getToken());
        cv.put(ISSEND, bean.isSendFailer() ? 1 : 0);
        mDBwrite.update(TABLE_NAME, cv, PID + "=? and " + TS + "=?",
                new String[]{pid, String.valueOf(bean.getTs())});
    }


    /**
     * Every row of this pid that shares the bean's timestamp is removed, not just one.
     */
    public void delete(String pid, TimeLineBean lineBean) {
        String ts = String.valueOf(lineBean.getTs());
        mDBwrite.delete(TABLE_NAME, PID + "=? and " + TS + "=?", new String[]{pid, ts});
    }

    /**
     * The delete runs in doInBackground off the calling thread, and onPostExecute posts the result
     * code on the main thread. A delete of zero rows, as for a pid with no rows, is reported as
     * DB_CLEAN_FAILERD. Nothing is posted when handle is null.
     */
    public void clean(final String pid, final Handler handle) {
        new AsyncTask<String, Void, Integer>() {
            @Override
            protected Integer doInBackground(String... strings) {

                return mDBwrite.delete(TABLE_NAME, PID + "=?", new String[]{pid});
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (handle != null) {
                    if (result != 0) {
                        handle.sendEmptyMessage(DB_CLEAN_SUCCESS);
                    } else {
                        handle.sendEmptyMessage(DB_CLEAN_FAILERD);
                    }
                }
            }
        }.execute();
    }

    /**
     * Returns true only when a row matches pid and token, after setting isread on all matching
     * rows; otherwise nothing is written.
     */
    public boolean updateStatus(String pid, String token, String op) {
        String sql = "select * from " + TABLE_NAME + " where " + PID + "=?" + " and " + TOKEN + "=?";
        Cursor mCursor = mDBRead.rawQuery(sql, new String[]{String.valueOf(pid), String.valueOf(token)});
        if (mCursor.moveToFirst()) {
            ContentValues cv = new ContentValues();

            // "0" and "1" are replaced by the had_read and had_reached string resources; any other
            // op is stored as given.
            if ("0".equals(op)) {
                op = context.getString(R.string.had_read);
            } else if ("1".equals(op)) {
                op = context.getString(R.string.had_reached);
            }
            cv.put(ISREAD, op);
            mDBwrite.update(TABLE_NAME, cv, PID + "=? and " + TOKEN + "=?", new String[]{pid, token});
            mCursor.close();
            return true;
        }
        mCursor.close();
        return false;
    }

}
