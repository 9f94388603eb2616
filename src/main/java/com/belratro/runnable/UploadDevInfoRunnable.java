package com.belratro.runnable;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.belratro.db.Device;
import com.custom.util.ConstantParams;
import com.custom.util.HttpUtils;
import com.zendatro.API.CSSResult;

import java.io.UnsupportedEncodingException;

/**
 * Uploads a device file (the JSON of Device.packDeviceFile) to the server as that watch's file, the
 * counterpart of the syncFromServer in DownloadDevRunnable. On success the row in device_table is
 * inserted or updated, and the handler, when given, gets UPLOAD_DEV_HANDLER_SUC; otherwise
 * UPLOAD_DEV_HANDLER_FAIL.
 */
public class UploadDevInfoRunnable implements Runnable {

	private Context context;
	private Device dev;
	private boolean insert;
	private Handler mHandler;

	public UploadDevInfoRunnable(Context context, Device dev, boolean insert, Handler handler) {
		super();
		this.context = context;
		this.dev = dev;
		this.insert = insert;
		this.mHandler = handler;
	}

	@Override
	public void run() {
		String deviceid = dev.getDevice_id();
		boolean success = false;
		try {
			CSSResult<Integer, Boolean> result = HttpUtils.newInstance(context).syncToServer(deviceid,
					deviceid, dev.packDeviceFile().getBytes("UTF-8"), 1);
			success = result.getStatus() == 200 && result.getResp() != null && result.getResp();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.e("UploadDevInfoRunnable", deviceid + " upload " + success);
		if (success) {
			if (insert) {
				dev.insert();
			} else {
				dev.update("devID = ?", new String[] { deviceid });
			}
		}
		if (mHandler != null) {
			mHandler.sendEmptyMessage(success ? ConstantParams.UPLOAD_DEV_HANDLER_SUC
					: ConstantParams.UPLOAD_DEV_HANDLER_FAIL);
		}
	}
}
