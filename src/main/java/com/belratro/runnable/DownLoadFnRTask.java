/*
 * Fetches the file name and ref of one recorded message, saves them into the message and its
 * database row, and then downloads the file. doInBackground asks the server for the record info by
 * the message's token. onPostExecute runs on the main thread. It either sends DOWNLOAD_EMPTY to
 * the handler, or hands a single DownloadParam to DownLoadMultiFilesRunnable on the pool, which
 * then reports DOWNLOAD_FINISH or DOWNLOAD_EMPTY itself. setHandler must be called before execute.
 */
package com.belratro.runnable;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.belratro.db.TimeLineDBManager;
import com.custom.util.ConstantParams;
import com.custom.util.EventHandlingPoolUtils;
import com.custom.util.HttpUtils;
import com.example.secondbracelet.activity.TimeLineBean;
import com.zendatro.API.CSSResult;
import com.zendatro.requestParam.DownloadParam;
import com.zendatro.requestParam.FileEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 重新获取一条录音消息的fn和ref并下载录音文件, 结果通过handler回调71(成功)或70(失败)
 */
public class DownLoadFnRTask extends AsyncTask<Void, Void, DownloadParam> {

	private Context mContext;
	private String mPid;
	private TimeLineBean mBean;
	private Handler mHandler;

	public DownLoadFnRTask(Context context, String deviceId, TimeLineBean bean) {
		mContext = context;
		mPid = deviceId;
		mBean = bean;
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	@Override
	protected DownloadParam doInBackground(Void... params) {
		String tk = mBean.getToken();
		CSSResult<Integer, String> result = HttpUtils.newInstance(mContext).getRecordFileInfos(mPid, tk);
		// Any status other than 200 ends here with null, which onPostExecute turns into
		// DOWNLOAD_EMPTY.
		if (result.getStatus() != 200) {
			return null;
		}
		DownloadParam param = null;
		try {
			JSONObject jsonObj = new JSONObject(result.getResp());
			// A reply without this token's key leaves param null, which is handled the same as a
			// failure.
			if (jsonObj.has(tk)) {
				// 每个token对应的值为包含fn, r, len的json字符串
				JSONObject jo = new JSONObject(jsonObj.optString(tk));
				param = new DownloadParam();
				param.fn = jo.optString("fn");
				param.r = jo.optString("r");
				param.share = FileEnum.SHAREDFILE;
				param.deviId = mPid;
				param.devType = "pt30";
				if ("voice".equals(mBean.getCmd())) {
					param.src = "4"; // 语音文件
				} else {
					param.src = "16"; // 其他录音文件
				}
				// The bean and its row get the new fn, ref and len before the download starts, so
				// they stay stored even if the download later fails.
				mBean.setFn(param.fn);
				mBean.setRef(param.r);
				mBean.setLen(jo.optString("len"));
				TimeLineDBManager.getInstance(mContext).updateDownloadRcordMessage(mPid, mBean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			param = null;
		}
		return param;
	}

	@Override
	protected void onPostExecute(DownloadParam param) {
		super.onPostExecute(param);
		if (param == null) {
			// 没有获取到录音文件信息
			mHandler.sendEmptyMessage(DownLoadMultiFilesRunnable.DOWNLOAD_EMPTY);
		} else {
			// 下载录音文件, 完成后回调71, 失败回调70
			List<DownloadParam> list = new ArrayList<DownloadParam>();
			list.add(param);
			HashMap<String, DownloadParam> map = new HashMap<String, DownloadParam>();
			// The map holds this one param under its ref, which DownLoadMultiFilesRunnable
			// requires before it will download the param.
			map.put(param.r, param);
			DownLoadMultiFilesRunnable runnable = new DownLoadMultiFilesRunnable(mContext, mHandler);
			runnable.setRefMap(map);
			runnable.setParamsList(list);
			runnable.setPrifixPath(ConstantParams.recordPath);
			EventHandlingPoolUtils.newInstance().execute(runnable);
		}
	}

}
