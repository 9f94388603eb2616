/*
 * Loads one page of stored messages for the current device off the UI thread and merges it into
 * the caller's list, then tells the handler what happened. setList must be called before execute,
 * because doInBackground reads list.size() as the offset.
 */
package com.example.secondbracelet.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.belratro.db.TimeLineDBManager;
import com.example.push.DemoApplication;

import java.util.ArrayList;

/**
 * 从数据库分页读取互动消息
 */
public class TimeLineDbTask extends AsyncTask<Void, Void, ArrayList<TimeLineBean>> {

	/**
	 * Message what values sent to the handler given in the constructor.
	 */
	public static final int DB_EMPTY = 43; // 没有更多的历史记录
	public static final int DB_FINISH_LOAD = 44; // 数据库数据获取完毕

	private Context mContext;
	private Handler mHandler;
	private ArrayList<TimeLineBean> list;
	private boolean isFirstPage; // true:最新一页,加到列表后面并滚动到底部; false:更早的一页,加到列表前面
	private String deviceId;

	public TimeLineDbTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
		deviceId = DemoApplication.getInstance().deviceId;
	}

	/**
	 * The list is changed in place in onPostExecute on the UI thread, so the handler must refresh
	 * whatever adapter shows it.
	 */
	public void setList(ArrayList<TimeLineBean> list, boolean isFirstPage) {
		this.list = list;
		this.isFirstPage = isFirstPage;
	}

	@Override
	protected ArrayList<TimeLineBean> doInBackground(Void... params) {
		// 已经显示的条数之前的10条
		return TimeLineDBManager.getInstance(mContext).query(deviceId, list.size());
	}

	@Override
	protected void onPostExecute(ArrayList<TimeLineBean> result) {
		super.onPostExecute(result);
		Message msg = new Message();
		// An empty page sends DB_EMPTY only, with no arg1 or obj.
		if (result.size() == 0) {
			msg.what = DB_EMPTY;
		} else {
			if (isFirstPage) {
				list.addAll(result);
			} else {
				// Inserting at 0 keeps older messages above the ones already shown.
				list.addAll(0, result);
			}
			msg.what = DB_FINISH_LOAD;
			msg.arg1 = result.size(); // 新加的条数,播放位置要往后移
			msg.obj = Boolean.valueOf(isFirstPage); // 是否滚动到底部
		}
		mHandler.sendMessage(msg);
	}

}
