/*
 * Queries the local word database for the given ids on a background thread, then on the UI thread
 * appends any found beans to the caller's list and sends DB_EMPTY or DB_FINISH_LOAD to the
 * handler. The caller's list is not cleared first, and it stays unchanged when nothing is found.
 */
package com.example.secondbracelet.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.belratro.db.EnglishWordDBManager;

import java.util.ArrayList;

/**
 * 数据库异步操作
 *
 */
public class LearningDbTask extends AsyncTask<Void, Void, ArrayList<LearningBean>> {
	public static final int DB_EMPTY = 10;
	public static final int DB_FINISH_LOAD = 11;
	private Context mContext;
	private int ids[];
	private Handler mHandler;
	private ArrayList<LearningBean> list;

	
	public LearningDbTask(Context context,  int ids[],ArrayList<LearningBean> list, Handler mHandler) {
		mContext = context;
		this.ids = ids;
		this.list = list;
		this.mHandler = mHandler;
	}

	@Override
	protected ArrayList<LearningBean> doInBackground(Void... arg0) {
		//查询
		return EnglishWordDBManager.getInstance(mContext).query(ids);
	}
	
	@Override
	protected void onPostExecute(ArrayList<LearningBean> result) {
		super.onPostExecute(result);
		Message msg = new Message();
		if (result.size() == 0) { //数据库中没有数据
			msg.what = DB_EMPTY;
		}else{
			msg.what  = DB_FINISH_LOAD;//异步数据库查询完毕
			list.addAll(result);//更新数据源
		}
		mHandler.sendMessage(msg);
	}

}
