/*
 * Fetches the device's timeline page from the server on a worker thread, then on the UI thread
 * turns each message not seen before into a TimeLineBean, appends it to the caller's list and the
 * local database, and reports LIST_EMPTY or LIST_EXIST to the caller's Handler. A paging cursor is
 * kept per user and device in SharedPreferences: the constructor reads it, the request sends it,
 * and the server's "end" value replaces it. Voice and recording messages are also collected in
 * tokenList, and a second thread asks the server for their file name and ref. That thread updates
 * those beans and the database, posts DOWNLOAD_FINISH and LIST_CHANGE_PRO, and queues the file
 * downloads.
 */
package com.example.secondbracelet.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.util.Log;

import com.belratro.db.TimeLineDBManager;
import com.belratro.runnable.DownLoadMultiFilesRunnable;
import com.custom.util.ConstantParams;
import com.custom.util.ConvertUtil;
import com.custom.util.EventHandlingPoolUtils;
import com.custom.util.HttpUtils;
import com.example.push.DemoApplication;
import com.example.welcome.SharedConfig;
import com.zendatro.API.CSSResult;
import com.zendatro.requestParam.DownloadParam;
import com.zendatro.requestParam.FileEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeLineServerTask extends AsyncTask<Void, Void, CSSResult<Integer, String>> {

	public static final String CMD_HELLO_LT = "hello_lt";
	public static final String CMD_HELLO_RECORD = "hello_record";
	public static final String CMD_RECORD = "record";
	public static final String CMD_SOS_RECORD = "sos_record";
	public static final String CMD_VOICE = "voice";

	/**
	 * Static so that the static getTextMsg can use it; every constructor overwrites it, and it
	 * holds the application context, not the context passed in.
	 */
	private static Context mContext;
	private static final int STATUS_OK = 200;
	private Handler mHandler;
	public static final int LIST_EMPTY = 10;
	public static final int LIST_EXIST = 11;
	public static final int LIST_CHANGE_PRO = 12;


	/**
	 * Owned by the caller; new beans are appended in server order on the UI thread, and the caller
	 * learns of it only through the Handler messages.
	 */
	private ArrayList<TimeLineBean> beanList;
	private SharedPreferences sp;
	/**
	 * Cursor sent with the request: 0 unless a value was saved under today's date string.
	 */
	private int start;
	private String username;

	private String deviceId = "";

	/**
	 * Beans whose files must be fetched; filled in doJson on the UI thread and read only
	 * afterwards by the file-info thread it starts.
	 */
	private ArrayList<TimeLineBean> tokenList = new ArrayList<TimeLineBean>();

 
	public TimeLineServerTask(Context context, ArrayList<TimeLineBean> beanList,Handler handler) {
		mContext = context.getApplicationContext();
		this.beanList = beanList;
		this.mHandler=handler;

		// deviceId and username are parts of the preference keys, so both must be set before
		// getStart runs.
		deviceId = DemoApplication.getInstance().deviceId;
		SharedConfig sconfig = new SharedConfig(mContext);
		SharedPreferences	mSharedPreferences = sconfig.GetConfig();
		username = mSharedPreferences.getString("UserI", "");
		start = getStart();
	}



	/**
	 * Runs on the worker thread with the cursor fixed in the constructor, so a cursor saved after
	 * construction is not used by this instance.
	 */
	@Override
	protected CSSResult<Integer, String> doInBackground(Void... params) {
		// 记录一天内开始查找的位置
		return HttpUtils.newInstance(mContext).timeline(deviceId, start, true);
	}

	@Override
	protected void onPostExecute(CSSResult<Integer, String> result) {
		super.onPostExecute(result);
		int status = result.getStatus();

		// Status 200 is parsed; any other status ends the request with LIST_EMPTY.
		switch (status) {
		case STATUS_OK:

			String json = result.getResp();
			doJson(json);
			break;
		default:
			mHandler.sendEmptyMessage(LIST_EMPTY);
		}
	}


	private void doJson(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			// optInt gives 0 when "end" is missing, so such a reply resets the saved cursor to 0.
			int end = jsonObj.optInt("end");
			String data = jsonObj.optString("list");

			// Saved before the list is parsed, so the cursor moves on even when "list" fails to
			// parse and LIST_EMPTY is sent.
			saveStart(end);

			// A missing "list" gives an empty string from optString, which JSONArray rejects with
			// a JSONException, ending in LIST_EMPTY.
			JSONArray ja = new JSONArray(data);

			int length = ja.length();

			if (length != 0) {
				// Comma-joined tokens of recording messages only, e.g. "a,b,"; the trailing comma
				// is trimmed before the file-info request.
				StringBuffer str = new StringBuffer();
				// Counts only new messages, so a page made only of known tokens still ends in
				// LIST_EMPTY.
				int newCount = 0;
				for (int i = 0; i < length; i++) {
					JSONObject jb1 = ja.getJSONObject(i);

					// 消息内容
					String text = jb1.optString("text");
					// 消息token
					final String token = jb1.optString("token");
					// 消息类型
					final String cmd = jb1.optString("cmd");
					long ts = jb1.optLong("ts");
					// 谁发的？
					String by = jb1.optString("by");

					//每个消息只会显示一次，如果有存在，就不显示了
					boolean isExist = InteractiveBabyActivity.isExistTk(mContext, deviceId,token);
					// Known tokens are skipped entirely: not added to the list, the database or
					// the downloads.
					if (!isExist) {
						TimeLineBean bean = new TimeLineBean();
						// For the four recording cmds this text is replaced below by the fixed
						// caption from getTextMsg.
						bean.setText(InteractiveBabyActivity.convertToEmoj(mContext, text));
						bean.setToken(token);
						bean.setCmd(cmd);
						bean.setBy(by);
						bean.setTs(ts);
						bean.setSendFailer(false);

						InteractiveBabyActivity.savePushTk(mContext, deviceId,token);// 保存消息token

						newCount++;
						// The same four cmd values getTextMsg handles; such beans keep
						// needProgress true until their file info arrives.
						if (cmd.equals("voice") || cmd.equals("record") ||cmd.equals("hello_record") ||cmd.equals("sos_record") ) {

							bean.setText(getTextMsg(cmd));
							bean.setNeedProgress(true);
							tokenList.add(bean);
							str.append(token).append(",");
						}
						// Each new bean is inserted before its file info is known; the file-info
						// thread later updates the same bean object with fn, ref and len.
						beanList.add(bean);
						TimeLineDBManager.getInstance(mContext).insert(deviceId, bean);
					}
				}

				if (newCount != 0) {
					String tokens = str.toString();
					final int bufferLenth = tokens.length();
					/**
					 * 1.筛选出最近一次的录音、语音(type 为record、voice、hello_record、sos_record)
					 * 2.根据tokens 查询文件名和ref值
					 * 3.将结果通过token来匹配，便已知道那个它需要下载录音文件(有可能已经存在)
					 */
					if(bufferLenth>1){
						final String tokens2 = tokens.substring(0,bufferLenth-1);
						new Thread(new Runnable() {
							@Override
							public void run() {
								//保存文件下载信息的集合
								HashMap<String, DownloadParam> map = new HashMap<String, DownloadParam>();

								// Blocking request, hence the separate thread; Handler messages
								// sent from it are delivered on the Handler's own looper.
								CSSResult<Integer, String> cssResult = HttpUtils.newInstance(mContext).getRecordFileInfos(deviceId,tokens2);
								int fstatus = cssResult.getStatus();
								try {
									if(fstatus==STATUS_OK){
										JSONObject jo = new JSONObject(cssResult.getResp());
										int size = tokenList.size();
										List<DownloadParam> list = new ArrayList<DownloadParam>();

										for(int i=0;i<size;i++){
											TimeLineBean tokenBean = tokenList.get(i);
											String tk = tokenBean.getToken();

											// The reply maps each token to a JSON string holding
											// fn, r and len; tokens absent from it keep
											// needProgress true and get no download.
											if(jo.has(tk)){
												String msg = jo.optString(tk);
												JSONObject jo2 = new JSONObject(msg);
												Log.wtf("jo2", "jo2:"+jo2);
												String fn = jo2.optString("fn");
												String ref = jo2.optString("r");
												String len = jo2.optString("len");
												DownloadParam param = new DownloadParam();
												param.fn = fn;
												param.r = ref;
												param.share = FileEnum.SHAREDFILE;
												param.deviId = deviceId;
												param.devType = "pt30";

												String cmd = tokenBean.getCmd();

												if(cmd.equals("voice")){
													//语音文件
													param.src= "4";
												}else{
													//其他录音文件，统一为16
													param.src= "16";
												}

												list.add(param);
												// Keyed by ref, so two tokens with the same ref
												// leave one map entry while the list keeps both
												// params.
												map.put(param.r, param);
												//更新数据库
												tokenBean.setFn(fn);
												tokenBean.setRef(ref);
												tokenBean.setLen(len);
												tokenBean.setNeedProgress(false);

												TimeLineDBManager.getInstance(mContext).updateDownloadRcordMessage(deviceId, tokenBean);
											}else{
												Log.wtf("no fn&r token", "tk="+tk);
												tokenBean.setNeedProgress(true);
											}
										}
										// Sent once after the loop, even if no token matched, but
										// only when the status was 200 and the reply parsed.
										mHandler.sendEmptyMessage(DownLoadMultiFilesRunnable.DOWNLOAD_FINISH);//获取录音文件ref  fn 成功
										mHandler.sendEmptyMessage(LIST_CHANGE_PRO);

										//开启线程下载录音文件
										DownLoadMultiFilesRunnable vmfr = new DownLoadMultiFilesRunnable(mContext,mHandler);
										vmfr.setRefMap(map);
										vmfr.setParamsList(list);
										vmfr.setPrifixPath(ConstantParams.recordPath);// 设置文件保存的目录
										EventHandlingPoolUtils.newInstance().execute(vmfr);

										// Only ends run; on another status or a JSONException this
										// thread sends no message.
										return ;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}).start();
					}
					// Sent from the UI thread without waiting for the file-info thread; its order
					// relative to DOWNLOAD_FINISH and LIST_CHANGE_PRO is not fixed.
					mHandler.sendEmptyMessage(LIST_EXIST);
				} else {
					mHandler.sendEmptyMessage(LIST_EMPTY);
				}
			} else {
				mHandler.sendEmptyMessage(LIST_EMPTY);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(LIST_EMPTY);
		}
	}


	/**
	 * 获取start
	 * 
	 * @return
	 */
	private int getStart() {
		// Also assigns sp for saveStart. The cursor counts only on the day it was saved: the
		// stored date string must equal ConvertUtil.convertToDate of the current epoch seconds,
		// otherwise 0.
		sp = mContext.getSharedPreferences("timeline_start", Context.MODE_PRIVATE);
		int start = 0;

		// 存取的时间
		String date = sp.getString("start_date" + username + "_" + deviceId, "");
		// 当前时间
		long d = System.currentTimeMillis() / 1000;
		String currentTime = ConvertUtil.convertToDate(d);

		if (date.equals(currentTime)) {
			// Keys must match saveStart exactly: the date key has no underscore after
			// "start_date", the cursor key has one after "start".
			start = sp.getInt("start_" + username + "_" + deviceId, 0);
		}
		return start;
	}

	/**
	 * 保存start
	 * 
	 * @param start
	 */
	private void saveStart(int start) {

		if (sp == null) {
			sp = mContext.getSharedPreferences("timeline_start", Context.MODE_PRIVATE);
		}

		// Today's date string is stored beside the cursor so getStart can discard the cursor on a
		// later day.
		long d = System.currentTimeMillis() / 1000;
		String timeLineDate = ConvertUtil.convertToDate(d);

		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("start_" + username + "_" + deviceId, start);// start
		editor.putString("start_date" + username + "_" + deviceId, timeLineDate);// String date
		// commit writes synchronously, so a task constructed afterwards reads the new cursor.
		editor.commit();
	}

	/**
	 * 根据cmd内容转换文本
	 *
	 * @param cmd
	 *            收到的cmd
	 */
	public static SpannableStringBuilder getTextMsg(String cmd) {
		// Returns null for any other cmd; depends on mContext, so a task must have been
		// constructed first.
		SpannableStringBuilder msg = null;

		// 信息内容,
		if (cmd.equals("voice")) {
			msg = InteractiveBabyActivity.convertToEmoj(mContext, "发送了一段语音");
		}
		if(cmd.equals("record")){
			msg = InteractiveBabyActivity.convertToEmoj(mContext, "发起一次远程监听");
		}
		if(cmd.equals("hello_record")){
			msg = InteractiveBabyActivity.convertToEmoj(mContext, "发来一段最新录音");
		}
		if(cmd.equals("sos_record")){
			msg = InteractiveBabyActivity.convertToEmoj(mContext, "发来紧急求救录音");
		}
		return msg;
	}

}
