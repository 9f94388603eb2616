/*
 * Requests a white-list update for one device on a background thread and reports the outcome to a
 * Handler as a Message whose what is ORDER_SUCCESS or ORDER_FAILURE. Success needs status 200 and
 * a JSON body whose op field equals update_zone. A null result, a {} body or any other status
 * counts as failure. With a null handler nothing is sent.
 */
package com.custom.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zendatro.API.CSSResult;

import org.json.JSONException;
import org.json.JSONObject;

public class WhiteListTask extends AsyncTask<String, Void, CSSResult<Integer, String>> {
	public static final int ORDER_FAILURE = -2;
	public static final int ORDER_SUCCESS = 200;
	
	 private Context mContext;
     private String deviceId;
     private Handler mHandler;
	public WhiteListTask(Context context, String deviceId, Handler handler) {
        Log.wtf("**WhiteListTask","Update WhiteList");
        this.mContext = context;
        this.deviceId = deviceId;
        this.mHandler = handler;
    }
	
	@Override
	protected CSSResult<Integer, String> doInBackground(String... args) {
		// The execute arguments are not read; only the deviceId given to the constructor is passed
		// on.
		return HttpUtils.newInstance(mContext).updateWhiteList(
				deviceId);
	}

	@Override
	protected void onPostExecute(CSSResult<Integer, String> result) {
		super.onPostExecute(result);
		if (mHandler != null) {
			// Obtaining the message from mHandler sets its target, which sendToTarget relies on.
			Message msg = Message.obtain(mHandler);
			if (result == null) {
				msg.what = ORDER_FAILURE;
				msg.sendToTarget();
				return;
			}
			Log.e("WhiteListTask", "WhiteListTask" + result.getStatus()
					+ "---" + result.getResp());
			switch (result.getStatus()) {
				case 200:
					if("{}".equals(result.getResp())){
						msg.what = ORDER_FAILURE;
						break;
					}
					// If the JSON is unparsable, "op" is missing, or op has another value, it fails.
					msg.what = ORDER_FAILURE;
					try {
						JSONObject json = new JSONObject(result.getResp());
						if(json.getString("op").equals("update_zone")){
							msg.what = ORDER_SUCCESS;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					Log.e("White -- result.getStatus()", result.getStatus()+"");
					msg.what = ORDER_FAILURE;
					break;
			}
			msg.sendToTarget();
		}
		
		
	}

}
