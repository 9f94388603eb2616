/*
 * Sends a comma-separated id list for the current device to the server off the main thread. It
 * reports the outcome to the given handler as PUSH_SUCCESS or PUSH_FAILER. setIds must be called
 * before execute, because doInBackground ignores its arguments.
 */
package com.example.secondbracelet.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.custom.util.HttpUtils;
import com.example.push.DemoApplication;
import com.zendatro.API.CSSResult;

import org.json.JSONException;
import org.json.JSONObject;

public class PushWordsTask extends AsyncTask<String,Void,CSSResult<Integer,String>> {
	private Context mContext;
	private Handler mHandler;
	private String deviceId,ids;
	public  static final int PUSH_FAILER=20,PUSH_SUCCESS=21;
	public PushWordsTask(Context context,Handler handler)
	{
		this.mContext=context;
		this.mHandler=handler;
		this.deviceId=DemoApplication.getInstance().deviceId;
	}
	public void setIds(String ids)
	{
		this.ids=ids;
	}
	@Override
	protected CSSResult<Integer, String> doInBackground(String... params) {
		return HttpUtils.newInstance(mContext).voc_study(deviceId, ids);
	}
	@Override
	protected void onPostExecute(CSSResult<Integer, String> result) {
		super.onPostExecute(result);
		// Success needs status 200 and a JSON body whose na is 0. optInt yields 0 when na is
		// absent, so such a body also counts as success. Unparsable JSON or any other status
		// leaves PUSH_FAILER.
		int status=result.getStatus();
		int msg=PUSH_FAILER;
		switch (status)
		{
		case 200:
			String getResp=result.getResp();
			Log.e("getResp",""+getResp);
			try {
				JSONObject jo=new JSONObject(getResp);
				int na=jo.optInt("na");
				if(na==0)
				{
					//推送成功
					msg=PUSH_SUCCESS;
				}
				else
				{
					//推送失败
					msg=PUSH_FAILER;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			msg=PUSH_FAILER;
			break;
		}
		mHandler.sendEmptyMessage(msg);
	}

	
}
