package com.zendatro.API;

/**
 * Receives the replies of the asynchronous HttpUtils calls, on the main thread. op names the call:
 * "list", "gps_loc", "normal_loc", "record", "urgent_loc", "record_manifest".
 */
public interface HttpAsyncCallBack {
	void onGetResult(String op, CSSResult<Integer, String> result);

	void onGetSyncToResult(String op, CSSResult<Integer, Boolean> result);

	void onGetSyncFromResult(String op, CSSResult<Integer, byte[]> result);
}
