/*
 * Downloads each listed file to prifixPath plus its fn and reports the outcome as one empty
 * handler message. setPrifixPath, setParamsList and setRefMap must all be called before run. run
 * goes through the list, skips duplicates by ref, downloads each file, checks the target path and
 * writes the bytes. DOWNLOAD_FINISH means at least one file was saved, and DOWNLOAD_EMPTY means
 * none were.
 */
package com.belratro.runnable;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.custom.util.HttpUtils;
import com.zendatro.requestParam.DownloadParam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * 批量下载文件到prifixPath + fn, 有文件下载成功回调71, 一个都没有下载到回调70
 */
public class DownLoadMultiFilesRunnable implements Runnable {

	public static final int DOWNLOAD_EMPTY = 70;
	public static final int DOWNLOAD_FINISH = 71;

	private Context mContext;
	private Handler mHandler;
	private String prifixPath;
	private List<DownloadParam> paramsList;
	private HashMap<String, DownloadParam> refMap;

	public DownLoadMultiFilesRunnable(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	public void setPrifixPath(String prifixPath) {
		this.prifixPath = prifixPath;
	}

	public void setParamsList(List<DownloadParam> paramsList) {
		this.paramsList = paramsList;
	}

	/**
	 * @param refMap 以ref为key, 同一个ref的文件只下载一次
	 */
	public void setRefMap(HashMap<String, DownloadParam> refMap) {
		this.refMap = refMap;
	}

	@Override
	public void run() {
		int count = 0;
		int size = paramsList.size();
		for (int i = 0; i < size; i++) {
			DownloadParam param = paramsList.get(i);
			// 同一个ref只下载refMap里保留的那一个
			if (refMap.get(param.r) != param) {
				continue;
			}
			byte[] bytes = HttpUtils.newInstance(mContext).download(param);
			String path = prifixPath + param.fn;
			// A file counts only if bytes arrived, the path stays inside the folder and the write
			// succeeded. Any failure is logged and the loop moves on to the next file.
			if (bytes != null && isInsidePrefixFolder(path) && saveFile(path, bytes)) {
				count++;
			} else {
				Log.e("DownLoadMultiFilesRunnable", "download failed:" + param.fn);
			}
		}

		// An empty list also ends here and sends DOWNLOAD_EMPTY.
		if (count == 0) {
			mHandler.sendEmptyMessage(DOWNLOAD_EMPTY); // 批量下载为空
		} else {
			mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
		}
	}

	/**
	 * 文件名解析后必须仍在保存目录下
	 */
	private boolean isInsidePrefixFolder(String path) {
		try {
			// The trailing separator stops a sibling folder such as /rec2 from matching a base of
			// /rec. A name like ../x resolves outside the folder and returns false.
			String basePath = new File(prifixPath).getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean saveFile(String path, byte[] b) {
		boolean isSaved = false;
		FileOutputStream fos = null;
		try {
			File file = new File(path);
			// Creates the save folder on first use.
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			fos = new FileOutputStream(file);
			fos.write(b, 0, b.length);
			fos.flush();
			isSaved = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing in finally releases the stream even when the write fails, and a close error
			// does not change the result.
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return isSaved;
	}

}
