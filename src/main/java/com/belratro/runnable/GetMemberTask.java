package com.belratro.runnable;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.custom.util.HttpUtils;
import com.custom.util.MemberBean;
import com.example.welcome.SharedConfig;
import com.zendatro.API.CSSResult;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets the people of one watch from the server: the accounts bound to it and the watch's own
 * contact entries. The result goes to OnGetMembers on the main thread as a map keyed by account,
 * with the logged-in account ("UserI") as currentAccount.
 */
public class GetMemberTask extends AsyncTask<String, Void, CSSResult<Integer, String>> {

	private Context mContext;
	private String mPid;
	private String mCurrentAccount;
	private OnGetMembers mOnGetMembers;
	private HashMap<String, MemberBean> mMemberMap = new HashMap<String, MemberBean>();

	public GetMemberTask(Context context, String pid) {
		mContext = context;
		mPid = pid;
		mCurrentAccount = new SharedConfig(context).GetConfig().getString("UserI", null);
	}

	public void setOnGetMembers(OnGetMembers onGetMembers) {
		mOnGetMembers = onGetMembers;
	}

	@Override
	protected CSSResult<Integer, String> doInBackground(String... params) {
		CSSResult<Integer, String> result = HttpUtils.newInstance(mContext).getMembers(mPid);
		if (result.getStatus() == 200) {
			parseMembers(result.getResp());
		}
		return result;
	}

	/**
	 * Reply: [{"account","relation","flag","canEdit"}, ...]. flag: 0 me, 1 main account, 2 me and
	 * main account, 3 own contact entry (canEdit), 4 other guardian.
	 */
	private void parseMembers(String resp) {
		try {
			JSONArray jsonArray = new JSONArray(resp);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.getJSONObject(i);
				MemberBean bean = new MemberBean();
				bean.setAccount(item.getString("account"));
				bean.setRelation(item.optString("relation"));
				bean.setFlag(item.optInt("flag"));
				bean.setCanEdit(item.optBoolean("canEdit"));
				mMemberMap.put(bean.getAccount(), bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPostExecute(CSSResult<Integer, String> result) {
		super.onPostExecute(result);
		int status = result.getStatus();
		Log.e("GetMemberTask", mPid + " status " + status + " members " + mMemberMap.size());
		// The listener must be set before execute.
		mOnGetMembers.getMember(status, mPid, mCurrentAccount, mMemberMap);
	}

	public static interface OnGetMembers {
		public void getMember(int status, String pid, String currentAccount,
				HashMap<String, MemberBean> map);
	}
}
