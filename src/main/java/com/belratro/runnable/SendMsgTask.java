/*
 * Sends a parent's text message to the current watch and reports the result to a handler.
 * setMessageBean must be called before execute. The device id is read from DemoApplication when
 * the task is constructed. onPostExecute updates the bean and stores it through TimeLineDBManager.
 * It then sends SEND_SUCCESS or SEND_FAILER, with the list position in arg1.
 */
package com.belratro.runnable;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.belratro.db.TimeLineDBManager;
import com.custom.util.HttpUtils;
import com.example.push.DemoApplication;
import com.example.secondbracelet.activity.InteractiveBabyActivity;
import com.example.secondbracelet.activity.TimeLineBean;
import com.zendatro.API.CSSResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送文本互动消息给手表, 结果通过handler回调(arg1为消息在列表中的位置)
 */
public class SendMsgTask extends AsyncTask<Void, Void, CSSResult<Integer, String>> {

	public static final int SEND_FAILER = 900;
	public static final int SEND_SUCCESS = 901;

	private Context mContext;
	private Handler mHandler;
	private String deviceId;
	private TimeLineBean mBean;
	private int position;

	public SendMsgTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
		deviceId = DemoApplication.getInstance().deviceId;
	}

	public void setMessageBean(TimeLineBean bean, int position) {
		this.mBean = bean;
		this.position = position;
	}

	@Override
	protected CSSResult<Integer, String> doInBackground(Void... params) {
		return HttpUtils.newInstance(mContext).babyInteraction(deviceId, mBean.getText().toString());
	}

	@Override
	protected void onPostExecute(CSSResult<Integer, String> result) {
		super.onPostExecute(result);
		Message msg = new Message();
		msg.arg1 = position;
		// Failure is the default, and only a 200 reply that parses as JSON switches the result to
		// success.
		msg.what = SEND_FAILER;
		if (result.getStatus() == 200) {
			try {
				JSONObject jo = new JSONObject(result.getResp());
				// A reply without tk still counts as success and stores an empty token.
				String token = jo.optString("tk");
				mBean.setToken(token);
				mBean.setSendFailer(false);
				// 保存token, 轮询时不会再显示一次, 已读回执也按token查找
				InteractiveBabyActivity.savePushTk(mContext, deviceId, token);
				msg.what = SEND_SUCCESS;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (msg.what == SEND_FAILER) {
			mBean.setSendFailer(true);
		}
		// 更新发送状态和token到数据库
		TimeLineDBManager.getInstance(mContext).updateTextMessage(deviceId, mBean);
		mHandler.sendMessage(msg);
	}

}
