/*
 * Sends a batch of whitelist member changes for one device to editWhiteListMulti in the
 * background, then hands the status and response to an OnCallBackResult listener. setParams and
 * setOnCallBackResult must both be called before execute: the first builds the request string, and
 * onPostExecute calls the second.
 */
package com.belratro.runnable;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.custom.util.HttpUtils;
import com.custom.util.MemberBean;
import com.zendatro.API.CSSResult;

import java.util.ArrayList;

public class EditWhiteListTask extends
		AsyncTask<String, Void, CSSResult<Integer, String>> {

	public static final int ACTION_DELETE = 1;
	public static final int ACTION_UPDATE = 2;
	private String mMemberParams;
	private Context mContxt;
	private String mPid;
	private OnCallBackResult mCallBackResult;

	public EditWhiteListTask(Context contxt, String pid) {
		mContxt = contxt;
		mPid = pid;
	}

	/**
	 * Each member becomes "action,account,relation", joined by "|", and the final "|" is removed;
	 * two members give "1,a,x|2,b,y". The list must not be empty, since substring(0, -1) throws.
	 */
	public void setParams(ArrayList<MemberBean> list) {
		StringBuffer buffer = new StringBuffer();
		int size = list.size();
		for (int i = 0; i < size; i++) {
			MemberBean bean = list.get(i);
			buffer.append(bean.getAction()).append(",");
			buffer.append(bean.getAccount()).append(",");
			buffer.append(bean.getRelation()).append("|");
		}
		String params = buffer.toString();
		mMemberParams = params.substring(0, params.length()-1);
		Log.wtf("mMemberParams", ""+mMemberParams);
	}

	@Override
	protected CSSResult<Integer, String> doInBackground(String... params) {
		return HttpUtils.newInstance(mContxt)
				.editWhiteListMulti(mPid, mMemberParams);
	}

	@Override
	protected void onPostExecute(CSSResult<Integer, String> result) {
		super.onPostExecute(result);
		int status = result.getStatus();
		String resp = result.getResp();
		mCallBackResult.editResult(status, resp);
	}

	public void setOnCallBackResult(OnCallBackResult callBackResult) {
		this.mCallBackResult = callBackResult;
	}

	public static interface OnCallBackResult {
		public void editResult(int status, String resp);
	}
}
