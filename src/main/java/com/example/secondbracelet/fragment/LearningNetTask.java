/*
 * Fetches vocabulary metadata for the app's device id over HTTP on a background thread. On status
 * 200 the caller's list is cleared and refilled from the JSON array in the response, and each word
 * whose id is not yet in the local database is inserted there. A message with STATE_OK, or
 * STATE_FAILER for any other status, then goes to the handler if one was given.
 */
package com.example.secondbracelet.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.belratro.db.EnglishWordDBManager;
import com.custom.util.HttpUtils;
import com.example.push.DemoApplication;
import com.zendatro.API.CSSResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LearningNetTask extends AsyncTask<String, Void, CSSResult<Integer, String>>{
	
	public static final int STATE_OK = 200;
	public static final int STATE_FAILER = 50;
	
	private String deviceId ;
	private Handler mHandler;
	private ArrayList<LearningBean> beanList;
	private Context mContext;
	
	public LearningNetTask(Context context, ArrayList<LearningBean> list, Handler handler) {
		mContext = context;
		beanList = list;
		mHandler = handler;
		// Read once here, so the request uses the device id current at construction.
		deviceId = DemoApplication.getInstance().deviceId;
	}

	@Override
	protected CSSResult<Integer, String> doInBackground(String... arg0) {
		return HttpUtils.newInstance(mContext).voc_metas(deviceId,null);
	}
	
	@Override
	protected void onPostExecute(CSSResult<Integer, String> result) {
		super.onPostExecute(result);
		int status = result.getStatus();
		Message msg = new Message();
		
		switch (status) {
		case STATE_OK: //success
			msg.what = STATE_OK;
			// 详细返回结果
			String resp = result.getResp();
			// Cleared before refilling so that repeated runs do not add each word twice.
			beanList.clear();//清除数据，预防数据重复现象
			doResult(resp);//数据处理规则
			break;
		default://failure
			// On any status other than 200 the list is left as it was.
			msg.what = STATE_FAILER;
			break;
		}
		
		// Without a handler the list is still updated but no one is told.
		if (mHandler!=null) {
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * 结果处理
	 * @param resp
	 */
	private void doResult(String resp) {
		try {
			// A parse error partway through keeps the beans already added, skips the rest, and
			// still reports STATE_OK.
			JSONArray jsonArr = new JSONArray(resp);
			int length = jsonArr.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObj = jsonArr.getJSONObject(i);
				// optInt gives 0 and optString gives an empty string when a key is missing.
				int id = jsonObj.optInt("id");
				String engWord = jsonObj.optString("en");
				String chsMeans = jsonObj.optString("chs");
				String symbol = jsonObj.optString("sym");
				String thumb_ref = jsonObj.optString("thumb_ref");
				String thumb_fn = jsonObj.optString("thumb_fn");
				String org_ref = jsonObj.optString("org_ref");
				String org_fn = jsonObj.optString("org_fn");
				String sound_ref = jsonObj.optString("sound_ref");
				String sound_fn = jsonObj.optString("sound_fn");
				
				LearningBean.Builder builder = new LearningBean.Builder();
				LearningBean bean = builder.
						setChoice(false).
						setId(id).
						setEngWord(engWord).
						setChsMeans(chsMeans).
						setSymbol(symbol).
						setThumb_ref(thumb_ref).
						setThumb_fn(thumb_fn).
						setOrg_ref(org_ref).
						setOrg_fn(org_fn).
						setSound_ref(sound_ref).
						setSound_fn(sound_fn).build();
				
				//数据库中不存在时插入
				boolean  isExist = EnglishWordDBManager.getInstance(mContext).checkWordExist(id);
				// Words already stored are not updated, but the bean is added to the list either
				// way.
				if (!isExist) {
					EnglishWordDBManager.getInstance(mContext).insert(bean);
				}
				beanList.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
