/*
 * Looks up file name, reference and length for one or several timeline recordings by their tokens
 * through getRecordFileInfos in the background. In onPostExecute, the JSON reply, keyed by token,
 * becomes DownloadParam entries in a list and in a map keyed by r. The beans are updated and saved
 * through TimeLineDBManager, and beans without an entry are collected, then all three go to the
 * OnDownloadResult listener. setOnGetDownloadResult must be called before execute, since
 * onPostExecute calls the listener directly on any status-200 reply.
 */
package com.belratro.runnable;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.belratro.db.TimeLineDBManager;
import com.custom.util.HttpUtils;
import com.example.push.DemoApplication;
import com.example.secondbracelet.activity.TimeLineBean;
import com.zendatro.API.CSSResult;
import com.zendatro.requestParam.DownloadParam;
import com.zendatro.requestParam.FileEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadFnRMultiTask extends
		AsyncTask<String, Void, CSSResult<Integer, String>> {

	private Context mContext;
	private TimeLineBean mBean;
	/**
	 * Chosen by the constructor and decides between mBean and mAudioList throughout.
	 */
	private boolean isMulti = false;
	private ArrayList<TimeLineBean> mAudioList;
	private OnDownloadResult mDownloadResult;
	private String mPid;
	/**
	 * Beans the server had no entry for; passed to the listener so it can handle them separately.
	 */
	private ArrayList<TimeLineBean> noFnRlist=new ArrayList<TimeLineBean>();

	//For single
	public DownloadFnRMultiTask(Context context, TimeLineBean bean) {
		mContext = context;
		mPid=DemoApplication.getInstance().deviceId;
		mBean = bean;
	}
	
	//For multi
	public DownloadFnRMultiTask(Context context,
			ArrayList<TimeLineBean> audioList) {
		mContext = context;
		mPid=DemoApplication.getInstance().deviceId;
		isMulti = true;
		mAudioList = audioList;
	}

	@Override
	protected CSSResult<Integer, String> doInBackground(String... arg0) {
		CSSResult<Integer, String> result = null;
		if (isMulti) {
			String multiTk = getMultiTk();
			int length = multiTk.length();
			// An empty list yields "", so null is returned and onPostExecute reports nothing.
			if(length==0){
				return null;
			}
			// Drops the trailing comma from getMultiTk: "a,b," becomes "a,b".
			String tokens = multiTk.substring(0, length - 1);
			result = HttpUtils.newInstance(mContext).getRecordFileInfos(mPid,
					tokens);
		} else {
			result = HttpUtils.newInstance(mContext).getRecordFileInfos(mPid,
					mBean.getToken());
		}
		return result;
	}

	private String getMultiTk() {
		StringBuffer buffer = new StringBuffer();
		int size = mAudioList.size();
		for (int i = 0; i < size; i++) {
			String token = mAudioList.get(i).getToken();
			buffer.append(token).append(",");
		}
		return buffer.toString();
	}

	@Override
	protected void onPostExecute(CSSResult<Integer, String> result) {
		super.onPostExecute(result);
		// A null result or any status other than 200 means the listener is never called.
		if (result != null && result.getStatus() == 200) {
			String json = result.getResp();
			// "{}" means no token has an entry: every bean goes to noFnRlist, and the list and map
			// are passed as null.
			if("{}".equals(json)){
				if (isMulti) {
					noFnRlist.addAll(mAudioList);
				} else {
					noFnRlist.add(mBean);
				}
				mDownloadResult.resultOfFn$R(null,null,noFnRlist);
			}else{
			try {
				JSONObject jsonObj = new JSONObject(json);
				List<DownloadParam> paramList = new ArrayList<DownloadParam>();
				HashMap<String, DownloadParam> map = new HashMap<String, DownloadParam>();

				if (isMulti) {
					doMulti(jsonObj, paramList, map);
				} else {
					doSingle(jsonObj,paramList,map);
				}
				// Not reached on JSONException, so the listener gets no call in that case.
				mDownloadResult.resultOfFn$R(paramList,map,noFnRlist);
			} catch (JSONException e) {
				e.printStackTrace();
			}}
		}
	}

	private void doSingle(JSONObject jsonObj, List<DownloadParam> paramList,
			HashMap<String, DownloadParam> map) throws JSONException {
		// optString returns "" for a missing token, and new JSONObject("") throws, so the listener
		// is skipped.
		String tokenInfo = jsonObj.optString(mBean.getToken());
		JSONObject jo = new JSONObject(tokenInfo);
		String fn = jo.optString("fn");
		String ref = jo.optString("r");
		String len = jo.optString("len");
		DownloadParam param = new DownloadParam();
		param.fn = fn;
		param.r = ref;
		param.share = FileEnum.SHAREDFILE;
		param.deviId = mPid;
		param.devType = "pt30";
		// cmd "voice" selects source "4"; any other cmd selects "16".
		if(mBean.getCmd().equals("voice")){
			param.src = "4";
		}else{
			param.src = "16";
		}
		paramList.add(param);
		// Keyed by r, so a duplicate r replaces the earlier map entry while the list keeps both.
		map.put(param.r, param);
		if (mBean != null) {
			mBean.setFn(fn);
			mBean.setRef(ref);
			mBean.setLen(len);
			TimeLineDBManager.getInstance(mContext)
					.updateDownloadRcordMessage(mPid, mBean);
		}
	}

	private void doMulti(JSONObject jsonObj, List<DownloadParam> paramList,
			HashMap<String, DownloadParam> map) throws JSONException {
		int size = mAudioList.size();
		for (int i = 0; i < size; i++) {
			TimeLineBean bean = mAudioList.get(i);
			// A null bean is skipped and appears in neither the params nor noFnRlist.
			if (bean == null){
				continue;
			}

			String tk = bean.getToken();
			// Tokens missing from the reply go to noFnRlist instead of producing a DownloadParam.
			if (jsonObj.has(tk)) {
				String tkInfo = jsonObj.optString(tk);
				JSONObject jo = new JSONObject(tkInfo);
				String fn = jo.optString("fn");
				String ref = jo.optString("r");
				String len = jo.optString("len");
				DownloadParam param = new DownloadParam();
				param.fn = fn;
				param.r = ref;
				param.share = FileEnum.SHAREDFILE;
				param.deviId = mPid;
				param.devType = "pt30";
				if(bean.getCmd().equals("voice")){
					param.src = "4";
				}else{
					param.src = "16";
				}
				paramList.add(param);
				map.put(param.r, param);
				Log.wtf("param.r:"+param.r, "param:"+param);
				bean.setFn(fn);
				bean.setRef(ref);
				bean.setLen(len);
				TimeLineDBManager.getInstance(mContext)
						.updateDownloadRcordMessage(mPid, bean);
			}else{
				noFnRlist.add(bean);
			}

		}
	}

	public void setOnGetDownloadResult(OnDownloadResult downloadResult) {
		this.mDownloadResult = downloadResult;
	}

	public static interface OnDownloadResult{
		public void resultOfFn$R(List<DownloadParam> paramList,HashMap<String, DownloadParam> map,ArrayList<TimeLineBean> nofnRlist);
	}
}
