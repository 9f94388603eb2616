/*
 * Keeps a static list of TimeLineBean entries still waiting for recording files and polls to fetch
 * them. start posts a runnable on the given handler after one second. Each run with a non-empty
 * list starts a DownloadFnRMultiTask for the list and reposts itself after 20 seconds.
 */
package com.custom.util;

import android.content.Context;
import android.os.Handler;

import com.belratro.runnable.DownLoadMultiFilesRunnable;
import com.belratro.runnable.DownloadFnRMultiTask;
import com.example.secondbracelet.activity.TimeLineBean;
import com.zendatro.requestParam.DownloadParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RedownloadRecord {

	static ArrayList<TimeLineBean> list = new ArrayList<TimeLineBean>();
	static Context mContext;
	static Handler mHandler;

	public static void addToList(TimeLineBean timelinebean) {
		list.add(timelinebean);
	}

	public static void removeFromList(TimeLineBean timelinebean) {
		list.remove(timelinebean);
	}

	//开始进行fn或者R下载
	public static void start(Context context, Handler handler) {

		// The runnable reads these statics on each run, so a later start call also redirects an
		// earlier poll.
		mContext = context;
		mHandler = handler;
		Runnable r = new Runnable() {

			public void run() {

				if (list.size() != 0) {

					DownloadFnRMultiTask task = new DownloadFnRMultiTask(
							mContext, list);
					task.setOnGetDownloadResult(new DownloadFnRMultiTask.OnDownloadResult() {

						public void resultOfFn$R(List<DownloadParam> listParam,
								HashMap<String, DownloadParam> refMap,
								ArrayList<TimeLineBean> listNoFnR) {
							// A null listParam means nothing to download; the list is replaced by
							// listNoFnR only when that is non-empty, otherwise it stays unchanged.
							if (listParam == null) {
								// 未获取到fn或r的记录留在列表中，等待下次获取
								if (listNoFnR.size() != 0) {
									list.clear();
									list.addAll(listNoFnR);
								}
							} else {
								DownLoadMultiFilesRunnable runnable = new DownLoadMultiFilesRunnable(
										mContext, mHandler);
								runnable.setRefMap(refMap);
								runnable.setParamsList(listParam);
								// Downloaded files go under ConstantParams.recordPath.
								runnable.setPrifixPath(ConstantParams.recordPath);

								EventHandlingPoolUtils.newInstance().execute(
										runnable);
							}
						}

					});

					task.execute(new String[0]);
					// The runnable reposts only when the list was non-empty, so an empty list ends
					// polling until start is called again.
					mHandler.postDelayed(this, 20 * 1000);
				}
			}
		};
		mHandler.postDelayed(r, 1000);
	}

}
