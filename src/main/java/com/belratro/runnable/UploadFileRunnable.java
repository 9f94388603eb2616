/*
 * Reads one local file at prifixPath plus fn, uploads it through HttpUtils.uploadFile, and reports
 * the outcome to the handler in a Message whose arg1 is the list position. Callers must call
 * setPrifixPath, setParams and setBean before run, since run uses every one of them and writes to
 * mBean on every path. On status 200 the reply's "tk" and "r" go into the bean and the token is
 * saved. On any other outcome the bean is flagged as failed. Both cases then write the bean to the
 * database before the handler hears of it.
 */
package com.belratro.runnable;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.belratro.db.TimeLineDBManager;
import com.custom.util.HttpUtils;
import com.example.secondbracelet.activity.InteractiveBabyActivity;
import com.example.secondbracelet.activity.TimeLineBean;
import com.zendatro.API.CSSResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传语音文件(prifixPath + fn), 结果通过handler回调(arg1为消息在列表中的位置)
 */
public class UploadFileRunnable implements Runnable {

	public static final int UPLOAD_FAILER = 40;
	public static final int UPLOAD_SUCCESS = 41;

	private Context mContext;
	private Handler mHandler;
	private String prifixPath;
	private String deviceId;
	private String fn;
	private String cmd;
	private String src;
	private TimeLineBean mBean;
	private int position;

	public UploadFileRunnable(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	public void setPrifixPath(String prifixPath) {
		this.prifixPath = prifixPath;
	}

	/**
	 * @param deviceId 手表ID
	 * @param fn 文件名
	 * @param cmd 消息类型, 语音为voice
	 * @param src 文件来源, 语音为4
	 */
	public void setParams(String deviceId, String fn, String cmd, String src) {
		this.deviceId = deviceId;
		this.fn = fn;
		this.cmd = cmd;
		this.src = src;
	}

	public void setBean(TimeLineBean bean, int position) {
		this.mBean = bean;
		this.position = position;
	}

	@Override
	public void run() {
		Message msg = new Message();
		msg.arg1 = position;
		// The message starts as a failure and becomes UPLOAD_SUCCESS only once the reply parses,
		// so an unreadable file, a non-200 status and bad JSON all end in the failure branch.
		msg.what = UPLOAD_FAILER;
		byte[] file = readFile(prifixPath + fn);
		if (file != null) {
			CSSResult<Integer, String> result = HttpUtils.newInstance(mContext).uploadFile(deviceId, fn, file, cmd,
					src);
			if (result.getStatus() == 200) {
				try {
					JSONObject jo = new JSONObject(result.getResp());
					String token = jo.optString("tk");
					mBean.setToken(token);
					mBean.setRef(jo.optString("r"));
					mBean.setSendFailer(false);
					// 保存token, 轮询时不会再显示一次
					InteractiveBabyActivity.savePushTk(mContext, deviceId, token);
					msg.what = UPLOAD_SUCCESS;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		if (msg.what == UPLOAD_FAILER) {
			mBean.setSendFailer(true);
		}
		// 按文件名更新token,ref和发送状态
		TimeLineDBManager.getInstance(mContext).updateUploadRcordMessage(deviceId, mBean);
		mHandler.sendMessage(msg);
	}

	private byte[] readFile(String path) {
		File f = new File(path);
		byte[] b = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			b = new byte[(int) f.length()];
			int read = 0;
			// read may return fewer bytes than asked, so the loop keeps filling from the current
			// offset; a return of -1 ends it before the buffer is full.
			while (read < b.length) {
				int count = fis.read(b, read, b.length - read);
				if (count == -1) {
					break;
				}
				read += count;
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A read error yields null, and run then treats it as a failed upload without
			// contacting the server.
			b = null;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return b;
	}

}
