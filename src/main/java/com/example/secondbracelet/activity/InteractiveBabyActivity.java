/*
 * Shows the message timeline between this app and the currently selected watch, with text, emoji
 * and voice messages held in one list that backs a RecyclerView adapter. Items enter the list from
 * a local database task, from a server polling task repeated every loopTime milliseconds, and from
 * broadcasts, and these report back through mHandler, which updates the adapter, the scroll
 * position and the progress flags. Outgoing text goes through SendMsgTask or, for watches matched
 * by PidJudgeUtils.isAnHuiTel, by SMS, whose result returns as a broadcast carrying the list
 * position. Voice is recorded while the press button is held, checked for length, file size and a
 * slide-up cancel, then inserted, stored and uploaded. onResume reloads the list when the selected
 * watch changes and restarts polling, and onPause stops recording, playback and polling.
 */
package com.example.secondbracelet.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belratro.db.TimeLineDBManager;
import com.belratro.runnable.DownLoadFnRTask;
import com.belratro.runnable.DownLoadMultiFilesRunnable;
import com.belratro.runnable.SendMsgTask;
import com.belratro.runnable.UploadFileRunnable;
import com.ccl.view.MySwipeRefreshLayout;
import com.custom.util.ConstantParams;
import com.custom.util.EventHandlingPoolUtils;
import com.custom.util.PidJudgeUtils;
import com.custom.util.SDcardTools;
import com.example.customerAlertDialog.AlertDialog_Message;
import com.example.kidproject.R;
import com.example.kidproject.ToastUtil;
import com.example.push.DemoApplication;
import com.example.welcome.SharedConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 亲子互动
 */
@SuppressLint({ "HandlerLeak", "ClickableViewAccessibility", "Recycle" })
@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class InteractiveBabyActivity extends FragmentActivity implements SwipeRefreshLayout.OnRefreshListener,
		OnClickListener, InteractiveAdapter.OnGetRecyclerPosition {
	// Static so other screens can request a reload; onResume reads it, reloads from the database
	// when it is true, and resets it.
	public static boolean needReFresh = false; // 重新刷新列表标识
	private TimeLineServerTask mTimeLineTask;
	// The single list shared by the adapter, the database and server tasks, the handler and the
	// receiver; uploads, sends and SMS bundles refer to items by their index in it.
	private ArrayList<TimeLineBean> beanList;

	private MySwipeRefreshLayout mSwipeRefreshLayout;
	private RecyclerView  rvInteractive;
	private InteractiveAdapter mAdapter;
	private ProgressDialog mProgressDialog;
	private long firstTime;
	// Set only by refresh(); when the server then reports LIST_EMPTY, the spinner is kept for two
	// more seconds instead of vanishing at once.
	private boolean isRefreshServer; // 判断是否是服务器刷新消息列表

	private File dir; // 录音的文件夹
	protected boolean isChangeProRunning; // 是否正在刷新录音界面进度条相关标识
	private boolean isRecording; // 是否开始录音相关标识
	// Static flag read when a recording stops: true means discard. It is set by a press shorter
	// than two seconds, by sliding up, and by PAGECHANG, and it is cleared at each new press and
	// when the countdown runs out.
	private static boolean isGiveUp;
	// =====================输入框，发送按钮
	private InputMethodManager imm;
	private LinearLayout llLayoutInput;
	private EditText edit_input;
	private ImageView ivExpression, imageRecord;
	// 显示表情的fragment
	private Fragment expFragment;
	// 是否显示表情标识
	private boolean showExPress;
	private View layoutSend;
	private TextView sendText;
	private TextView wordsPromise;

	// Maximum number of input characters. onResume sets it to 32 for voice-capable watches and 18
	// otherwise, and mTextWatcher enforces it.
	private int textLimit = 18;// 输入字数限制
	// True from sendMessageBySms until the SMS result broadcast arrives; while set, the send
	// button only shows a wait toast.
	private boolean isSendSms;

	private MediaRecorder mediaRecorder; // 录音的话筒
	private View btn_press;
	// True while a finger is down on the record button; refresh, cleanList and onClick all ignore
	// input while it is set.
	public static boolean isTouch = false;
	private View showRecord2User;
	private View layout_showVoice;
	private ImageView image_animspeek;
	private TextView text_up2gu;
	private AnimationDrawable animaDrawble; // 录音动画
	private boolean canUseNewApi; // 高版本判断手指上滑代替方法标识

	// Poll interval in milliseconds: 20000 means one server request every 20 seconds while the
	// loop runs.
	private static int loopTime = 20000; // 多长时间读取一次服务器数据
	private View layout_giveup;
	// Guards against scheduling loopingRunable twice; it is cleared on pause, while the adapter is
	// playing, and by the runnable itself after a pause.
	private boolean isLooping;
	private String fileAudioName; // 录音文件名称
	// Set in onPause and consumed by loopingRunable, which stops the loop and resets the flag if a
	// run was still pending.
	private boolean isActivityPause;

	private String record_name; // 录音名称
	// Message codes handled by mHandler. The first three drive recorder start, stop and turning
	// the file into a message; PAGECHANG marks that the page is leaving, so a pending recording is
	// not sent.
	public final int RECORD_START = 1000;
	public final int RECORD_STOP = 1001;
	public final int RECORD_SHOW = 1002;
	public final int PAGECHANG = -100;

	private boolean needReadDb; // 如果切换手表,需要从新从从数据库读数据
	private String currentDeviceId = ""; // 当前手表的标识ID
	private boolean showProgress; // 切换手表,是否需要加载进度条
	private long timeLeftInS; // 录音剩余时间(秒)
	private Chronometer timedown;

	// Event time of the ACTION_DOWN that began recording, compared with ACTION_UP to reject
	// recordings under 2000 ms; reset to 0 by record_stop.
	private long mFlagTime = 0;
	// Y position of the previous touch event, so record_slide measures movement between
	// consecutive events rather than from the first press.
	private float mFlagAxi = 0;
	// Put into the SMS bundle as "tag"; the receiver only handles SMS result broadcasts whose tag
	// equals this value.
	private static final String SMS_TAG = "interactive";

	// 跳转到系统detail设置页面的包名
	private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
	// 跳转到系统detail设置页面的类名
	private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
	// 调用系统InstalledAppDetails界面所需的Extra名称(ApiLevel 8以下)
	private static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
	// 调用系统InstalledAppDetails界面所需的Extra名称(ApiLevel 8)
	private static final String APP_PKG_NAME_22 = "pkg";
	// URI scheme for the package URI passed to the application details settings screen on API 9
	// and above.
	private static final String SCHEME = "package";

	// List size at the last scroll to the bottom; handler cases compare it with the current size
	// so the list only jumps when the item count actually changed.
	private int currentListSize = 0;

	// Runs on the main thread. Every background task and the adapter are given this handler, so
	// all list and view changes from their results happen here.
	private Handler mHandler = new Handler() {
		// Whether the last RECORD_START actually started the recorder. RECORD_STOP deletes a
		// discarded file only when it is true, RECORD_SHOW acts only when it is true, and
		// PAGECHANG clears it.
		private boolean canrecord;

		public void handleMessage(Message msg) {
			// Read before any case changes the list, so in DB_CLEAN_SUCCESS it is the old count
			// used to announce how many rows were removed.
			int size = beanList.size();
			switch (msg.what) {

			// Sent by the adapter; looping() does nothing if a poll is already scheduled.
			case InteractiveAdapter.RESTART_LOOP: // 时间轨迹定时刷新
				looping();
				break;
			case InteractiveAdapter.RESEND_MSG_RECORD: // 录音上传任务开始异步执行
				// arg1 is the position of the voice item to send again. The upload reuses the
				// stored file name under the record folder, and passing the bean and position lets
				// the result messages point back to this row.
				TimeLineBean beanRecord = beanList.get(msg.arg1);
				UploadFileRunnable audioRunnable = new UploadFileRunnable(InteractiveBabyActivity.this
						.getBaseContext(), mHandler);
				audioRunnable.setPrifixPath(ConstantParams.recordPath);
				audioRunnable.setParams(DemoApplication.getInstance().deviceId, beanRecord.getFn(),
						"voice", "4");
				// 设置需要更新的对象和更新的position;
				audioRunnable.setBean(beanRecord, msg.arg1);
				EventHandlingPoolUtils.newInstance().execute(audioRunnable);
				break;
			case InteractiveAdapter.RESEND_MSG_TEXT: // 重新发送文本消息
				int position = msg.arg1;
				// The same position is handed to the sender so its success or failure message can
				// update this row.
				TimeLineBean beanText = beanList.get(position);

				// 特定手表通过短信发送
				if (PidJudgeUtils.isAnHuiTel(currentDeviceId)) {
					beanText.setNeedProgress(true);
					mAdapter.notifyItemChanged(position);
					sendMessageBySms(beanText.getText().toString(), false, position);

				} else {
					SendMsgTask sendMsgTask = new SendMsgTask(getBaseContext(), mHandler);
					sendMsgTask.setMessageBean(beanText, position);
					sendMsgTask.execute();
				}
				break;
			// Upload outcome; arg1 is the position given to setBean, and the adapter refreshes
			// that row's state.
			case UploadFileRunnable.UPLOAD_FAILER:
				// 录音上传状态回调
				mAdapter.notifyItemChangeState(msg.arg1);
				break;
			case UploadFileRunnable.UPLOAD_SUCCESS:
				mAdapter.notifyItemChangeState(msg.arg1);
				break;
			case TimeLineDBManager.DB_CLEAN_SUCCESS:
				// 清除列表消息
				currentListSize = 0;
				beanList.clear();
				mAdapter.notifyItemRangeRemoved(0, size);

				dismissProgressDialog();
				break;
			// A pull-down history load found nothing older, so the spinner stops and the user is
			// told.
			case TimeLineDbTask.DB_EMPTY:
				if (mSwipeRefreshLayout.isRefreshing()) {
					mSwipeRefreshLayout.setRefreshing(false);
				}
				ToastUtil.show(getBaseContext(), "已经没有历史记录了");
				break;
			// arg1 is passed to the adapter's shiftPlayingPosition before the list is rebound. obj
			// says whether this load should end at the bottom, and the jump happens only if the
			// size changed: for example, a first load of 30 rows after a reset to 0 scrolls to row
			// 29.
			case TimeLineDbTask.DB_FINISH_LOAD: // 数据库数据获取完毕回调.
				if (mSwipeRefreshLayout.isRefreshing()) {
					mSwipeRefreshLayout.setRefreshing(false);
				}
				mAdapter.shiftPlayingPosition(msg.arg1);
				mAdapter.setList(beanList);

				boolean isScrollButtom = (Boolean) msg.obj;
				if (isScrollButtom && currentListSize != size) {
					rvInteractive.scrollToPosition(size - 1);
				}
				currentListSize = size;

				break;
			case RECORD_START:
				// The animation is taken from the background after setting it, because the
				// drawable instance is created by setBackgroundResource.
				image_animspeek.setBackgroundResource(R.drawable.anim_speek);
				animaDrawble = (AnimationDrawable) image_animspeek.getBackground();
				// The recorder starts here on the main thread, after record_start has made the
				// overlay visible.
				canrecord = startAudio();
				if (canrecord) {
					animaDrawble.start();
				} else {
					ToastUtil.show(getBaseContext(), "录音失败");
				}

				break;
			case RECORD_STOP:
				Log.wtf("record_stop", "RECORD_STOP3");
				stopAudion();
				// A discarded recording's file is removed only if the recorder really started;
				// otherwise record_name may still name an older file.
				if (isGiveUp && canrecord) {
					new File(record_name).delete();
				}
				if (animaDrawble != null) {
					animaDrawble.stop();
				}
				break;
			case RECORD_SHOW:
				// A file of 100 bytes or less is taken as a blocked microphone. It gets the
				// permission dialog instead of being sent, and a missing name is treated the same
				// way.
				boolean canShow = true;
				if (record_name == null) {
					canShow = false;
				} else {
					long fileSizes = getFileSizes(new File(record_name));
					if (fileSizes <= 100) {
						canShow = false;
					}
				}

				if (canrecord) {
					if (canShow) {
						showRecordList();
					} else {
						final AlertDialog_Message dialog_Message = new AlertDialog_Message(
								InteractiveBabyActivity.this);
						dialog_Message.setTitle("录音权限被限制");
						dialog_Message.setMessage("无法录制,请在'权限管理'下开启录音权限");
						dialog_Message.setPositiveButton("知道了", new OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog_Message.dismiss();
							}
						});
					}
				}
				break;
			case SendMsgTask.SEND_FAILER:
				// 消息状态变化回调
				mAdapter.notifyItemChangeState(msg.arg1);
				break;
			case SendMsgTask.SEND_SUCCESS:
				mAdapter.notifyItemChangeState(msg.arg1);
				break;
			// List results from the server task: any dialog and spinner are closed and the adapter
			// is rebound to the shared list.
			case TimeLineServerTask.LIST_EXIST:
				// 数据库读取数据完毕
				dismissProgressDialog();
				if (mSwipeRefreshLayout.isRefreshing()) {
					mSwipeRefreshLayout.setRefreshing(false);
				}

				mAdapter.setList(beanList);

				// 如果最后一条是服务器发来的,则用震动提示
				if (size > 0) {
					String by = beanList.get(size - 1).getBy();
					if ("".equals(by) || by == null) {
						MainPage.setVoiceVibrator(getBaseContext());
					}
				}

				if (currentListSize != size) {
					rvInteractive.scrollToPosition(size - 1);
					currentListSize = size;
				}

				break;
			// After a manual refresh the spinner is kept for two seconds so it is visible even
			// when the request returns quickly.
			case TimeLineServerTask.LIST_EMPTY: // 服务器请求完毕
				dismissProgressDialog();
				if (mSwipeRefreshLayout.isRefreshing()) {
					if (isRefreshServer) {
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								mSwipeRefreshLayout.setRefreshing(false);
								isRefreshServer = false;
							}
						}, 2000);
					} else {
						mSwipeRefreshLayout.setRefreshing(false);
					}
				}
				break;
			// Starts one 60-second timer, with isChangeProRunning preventing a second. When it
			// fires, each item still showing progress has its progress cleared and a
			// DownLoadFnRTask started for it with this handler.
			case TimeLineServerTask.LIST_CHANGE_PRO: // 最新消息的进度条标识自动取消
				if (!isChangeProRunning) {
					isChangeProRunning = true;
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							boolean needNotify = false;
							for (int i = 0; i < beanList.size(); i++) {
								TimeLineBean bean2 = beanList.get(i);
								if (bean2.isNeedProgress()) {
									needNotify = true;
									bean2.setNeedProgress(false);
									// 启动后台下载任务
									DownLoadFnRTask fnRTask = new DownLoadFnRTask(getBaseContext(),
											currentDeviceId, bean2);
									// 下载失败的情况下,回调更新进度条
									fnRTask.setHandler(mHandler);
									fnRTask.execute();
								}
							}

							// The adapter is rebound only if at least one item changed.
							if (needNotify) {
								mAdapter.setList(beanList);
							}
							isChangeProRunning = false;
						}
					}, 60000);
				}
				break;
			case TimeLineDBManager.DB_CLEAN_FAILERD:
				// 清除列表消息失败
				dismissProgressDialog();
				ToastUtil.show(getBaseContext(), "数据清除失败,请重试");
				break;
			// onPause queues this before the RECORD_STOP and RECORD_SHOW sent by record_stop, so
			// when RECORD_SHOW runs canrecord is already false and an interrupted recording is not
			// turned into a message.
			case PAGECHANG:
				isGiveUp = true;
				canrecord = false;

				break;
			// The batch download returned nothing: every item's progress is cleared in one pass
			// and the list is rebound once.
			case DownLoadMultiFilesRunnable.DOWNLOAD_EMPTY:
				Log.e("DownLoadMultiFilesRunnable", "批量下载为空");
				ToastUtil.show(getBaseContext(), "录音文件获取失败");
				if (size > 0) {
					// 分立变化状态, 一次搞定
					for (int i = 0; i < size; i++) {
						TimeLineBean bean1 = beanList.get(i);
						if (bean1.isNeedProgress()) {
							bean1.setNeedProgress(false);
						}
					}
				}
				mAdapter.setList(beanList);
				break;
			// For voice-type commands whose length is still "0", the length is measured from the
			// downloaded file and written back to the database so it is not measured again.
			case DownLoadMultiFilesRunnable.DOWNLOAD_FINISH: // 录音文件获取完毕,补全录音时长
				for (int i = 0; i < size; i++) {
					TimeLineBean bean1 = beanList.get(i);
					String cmd = bean1.getCmd();
					if ("hello_record".equals(cmd) || "sos_record".equals(cmd) || "voice".equals(cmd)
							|| "record".equals(cmd)) {
						String len = bean1.getLen();
						if ("0".equals(len)) {
							len = getRecordLen(getBaseContext(), ConstantParams.recordPath + bean1.getFn());
							bean1.setLen(len);
							// 更新录音长度到数据库
							TimeLineDBManager.getInstance(getBaseContext()).updateUploadRcordMessage(
									currentDeviceId, bean1);
						}
					}
				}
				mAdapter.setList(beanList);
				break;
			default:
				break;
			}
		}
	};

	// Clears the list and the adapter state for the current watch, then starts a database load.
	// The task fills beanList itself and reports DB_FINISH_LOAD or DB_EMPTY through mHandler.
	private void readDataFromDB() {
		currentListSize = 0;
		beanList.clear();
		// The head icon cache is cleared because the list may now belong to a different watch.
		mAdapter.cleanHeadIconMap();

		mAdapter.setDeviceId(currentDeviceId);
		mAdapter.setList(beanList);

		TimeLineDbTask lineDbTask = new TimeLineDbTask(getBaseContext(), mHandler);
		lineDbTask.setList(beanList, true);
		lineDbTask.execute();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_interactive_baby);
		// This choice decides whether the touch handler reads Y through getAxisValue or getY.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			canUseNewApi = true;
		} else {
			canUseNewApi = false;
		}
		mSwipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swipeRefresh_interactive);
		rvInteractive = (RecyclerView) findViewById(R.id.recycler_interactive);

		// Binds the input and record views that onResume and the touch listener use, so it must
		// run before them.
		initViewOfRecor();

		// 实现刷新,更改颜色, 监听
		mSwipeRefreshLayout.setColorSchemeResources(R.color.blue_bright, R.color.green_light,
				R.color.orange_light, R.color.red_light);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		LinearLayoutManager llm = new LinearLayoutManager(this);
		// Stacking from the end keeps the newest messages at the bottom and anchors short lists
		// there.
		llm.setStackFromEnd(true);

		// 录音倒计时
		timedown = (Chronometer) findViewById(R.id.timedown);

		llm.setOrientation(LinearLayoutManager.VERTICAL);
		rvInteractive.setLayoutManager(llm);
		rvInteractive.setItemAnimator(new DefaultItemAnimator());
		rvInteractive.setHasFixedSize(true);

		// The list is created once here, and all later loads clear and refill this same instance
		// the adapter was given.
		beanList = new ArrayList<TimeLineBean>();
		mAdapter = new InteractiveAdapter(this);
		mAdapter.setOnGetRecyclerPosition(this);
		mAdapter.setHandler(mHandler);
		rvInteractive.setAdapter(mAdapter);
		IntentFilter filter = new IntentFilter();
		filter.addAction("recordMessage");
		filter.addAction("remote_monitor");
		filter.addAction("getImage");
		filter.addAction("action_msm_send");
		filter.addAction("refresh_or_stop_record");
		filter.addAction("action_msm_delivered");
		filter.addAction("stop_record_progress");
		// On API 33 and above the receiver is registered as not exported, so only this app's own
		// broadcasts reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-enabled each time the screen shows. A clickable view keeps receiving MOVE and UP
		// events even though the touch listener returns false.
		btn_press.setClickable(true);
		isActivityPause = false; // activity是否暂停
		String deviceId = DemoApplication.getInstance().deviceId;

		// currentDeviceId starts as "", so the first resume always counts as a watch change, shows
		// the progress dialog and reads the database.
		if (currentDeviceId.equals(deviceId)) {
			needReadDb = false;
		} else {
			showProgress = true;
			needReadDb = true;
			// 切换了手表
			currentDeviceId = deviceId;
			edit_input.getText().clear();
			// The watcher is removed before it is added again, so it stays attached only once
			// across watch switches.
			edit_input.removeTextChangedListener(mTextWatcher);
			// 手表支持语音时才会显示录音,否则不可以录音
			int support = DemoApplication.getInstance().getDeviceSupport(currentDeviceId);

			// Voice-capable watches get a 32-character limit. Others have the record view hidden
			// and an 18-character limit.
			if (support == PidJudgeUtils.SUPPORT_ALL || support == PidJudgeUtils.SUPPORT_ENGLISH_VOICE) {
				textLimit = 32;
				edit_input.addTextChangedListener(mTextWatcher);
			} else {
				// 手表输入字符限制18
				hideRecordView();
				textLimit = 18;
				edit_input.addTextChangedListener(mTextWatcher);
			}
			edit_input.setHint("请最多输入" + textLimit + "个字符");
		}

		// Reloads on a watch change or when needReFresh was set elsewhere; the progress dialog is
		// shown only for a watch change.
		if (needReadDb || needReFresh) {
			needReFresh = false;
			if (showProgress) {
				showProgressDialog("加载中...");
				showProgress = false;
			}

			// 从数据库取出数据,初始化适配器之后
			readDataFromDB();
		}

		looping();
	}

	// Starts the poll loop one second later, unless a loop is already scheduled.
	public void looping() {
		if (!isLooping) {
			isLooping = true;
			mHandler.postDelayed(loopingRunable, 1000);
		}
	}

	// Each run starts one TimeLineServerTask on the shared list and reschedules itself after
	// loopTime. It stops without rescheduling when the page paused, when the loop flag was
	// cleared, or while the adapter is playing; RESTART_LOOP later resumes it.
	private Runnable loopingRunable = new Runnable() {
		@Override
		public void run() {
			// The pause flag is consumed here so a later onResume can start a new loop.
			if (isActivityPause) {
				Log.e("***********looping", "looping stop, activity pause|");
				isActivityPause = false;
				isLooping = false;
			} else if (!isLooping) {
				Log.e("***********looping", "looping stop");
			} else {
				if (mAdapter.isPlaying()) {
					Log.e("***********looping", "mAdapter isPlaying record");
					isLooping = false;
				} else {
					Log.e("looping***********", "looping one time");
					mTimeLineTask = new TimeLineServerTask(getBaseContext(), beanList, mHandler);
					mTimeLineTask.execute();
					mHandler.postDelayed(this, loopTime);
				}
			}
		}

	};

	@Override
	protected void onPause() {
		super.onPause();

		// Exceptions from stopping a recording are swallowed so the rest of the pause cleanup
		// still runs.
		try {
			mHandler.sendEmptyMessage(PAGECHANG);
			record_stop();
		} catch (Exception e) {
		}

		// Playback is released so audio does not continue after the screen leaves.
		if (mAdapter.isPlaying()) {
			mAdapter.releaseRecord(false, true);
		}
		isLooping = false;
		isActivityPause = true;
		// Removing the pending runnable together with clearing isLooping ensures no poll fires
		// while paused, and the running server task is cancelled too.
		mHandler.removeCallbacks(loopingRunable);

		if (mTimeLineTask != null) {
			mTimeLineTask.cancel(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}

		if (mHandler != null) {
			// Passing null drops every pending post and message, including the 60-second progress
			// timer and the 2-second spinner delay.
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action == null) {
				return;
			}

			// 服务器推送消息对应的广播
			if (action.equals("recordMessage")) {
				String how = intent.getStringExtra("how");
				if ("addRecord".equals(how)) {
					String fn = intent.getStringExtra("fn");
					String len = intent.getStringExtra("len");
					String ts = intent.getStringExtra("ts");
					String tk = intent.getStringExtra("tk");
					String cmd = intent.getStringExtra("cmd");
					Long tsValue;
					try {
						tsValue = Long.valueOf(ts);
					} catch (NumberFormatException e) {
						return;
					}
					TimeLineBean bean = new TimeLineBean();
					bean.setFn(fn);
					bean.setBy("");
					bean.setCmd(cmd);
					bean.setLen(len);
					bean.setToken(tk);
					bean.setSendFailer(false);
					bean.setText(TimeLineServerTask.getTextMsg(cmd));
					bean.setTs(tsValue);

					beanList.add(bean);

					int size = beanList.size();
					// Kept in step so the next list load does not see a size change and scroll
					// again.
					currentListSize = size;
					int position = size - 1;
					mAdapter.notifyItemInserted(position);
					rvInteractive.scrollToPosition(position);
					MainPage.setVoiceVibrator(getBaseContext());

				} else if ("changeFeedback".equals(how)) {
					// 按token更新对应消息的已读反馈
					String token = intent.getStringExtra("token");
					String feedback = intent.getStringExtra("feedback");
					if ("".equals(token) || token == null) {
						return;
					}
					int size = beanList.size();
					TimeLineBean bean;
					for (int i = size - 1; i >= 0; i--) {
						bean = beanList.get(i);
						String tk = bean.getToken();
						if (!"".equals(tk) && tk != null) {
							if (tk.equals(token)) {
								bean.setIsRead(feedback);
								mAdapter.notifyItemChanged(i);
								break;
							}
						}
					}
				}
			} else if (action.equals("remote_monitor")) {

				String tk = intent.getStringExtra("tk");
				String fn = intent.getStringExtra("fn");
				String ref = intent.getStringExtra("ref");
				int size = beanList.size();
				TimeLineBean bean;
				for (int i = size - 1; i >= 0; i--) {
					bean = beanList.get(i);
					String token = bean.getToken();
					if (token != null && token.equals(tk)) {
						bean.setFn(fn);
						bean.setRef(ref);
						bean.setLen("10");
						bean.setNeedProgress(false);
						TimeLineDBManager.getInstance(getBaseContext()).updateDownloadRcordMessage(
								currentDeviceId, bean);
						mAdapter.notifyDataSetChanged();
						break;
					}
				}
			} else if (action.equals("getImage")) {
				// An emoji chosen in the expression fragment arrives with its drawable id and text
				// code, and either one missing ends handling.
				int drawable = intent.getIntExtra("image", -1);
				String code = intent.getStringExtra("code");
				if (code == null || code.length() == 0) {
					return;
				}
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawable);
				if (bitmap == null) {
					return;
				}

				ImageSpan imageSpan = new ImageSpan(getApplicationContext(), bitmap);

				// 动态在光标处插入文本
				int selectionStart = edit_input.getSelectionStart();
				Editable editable = edit_input.getText();
				SpannableString spanString = new SpannableString(code);
				// The image covers only the first character of code, so a one-character code shows
				// entirely as the image while any longer code keeps its remaining characters as
				// text.
				spanString.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				editable.insert(selectionStart, spanString);

			} else if (action.equals("action_msm_send") || action.equals("action_msm_delivered")) {

				Log.e("NewInteractiveBaby_MSM", "BroadCast_Action:" + action);

				// SMS results are handled only for SMS watches and only for broadcasts tagged by
				// this screen. pos must be a valid index in the current list, or the broadcast is
				// ignored.
				if (PidJudgeUtils.isAnHuiTel(currentDeviceId)) {
					Bundle bundle = intent.getExtras();
					if (bundle == null) {
						return;
					}
					String tag = bundle.getString("tag");
					if (SMS_TAG.equals(tag)) {
						// 短信通知手表
						int pos = bundle.getInt("pos", -1);
						if (pos < 0 || pos >= beanList.size()) {
							return;
						}
						// RESULT_OK on the sent action marks the item sent and stores it, and
						// RESULT_OK on the delivered action is only logged. Any other result code
						// on either action marks the item failed and clears isSendSms.
						switch (getResultCode()) {
						case Activity.RESULT_OK:
							// 短信主发送成功
							if ("action_msm_send".equals(action)) {
								isSendSms = false;
								Log.wtf("sms_state", "**发送成功");
								// 发送成功
								ToastUtil.show(getBaseContext(), "信息发送成功");
								TimeLineBean bean = beanList.get(pos);
								bean.setNeedProgress(false);
								bean.setSendFailer(false);
								TimeLineDBManager.getInstance(getBaseContext()).updateTextMessage(currentDeviceId,
										bean);
								mAdapter.notifyItemChanged(pos);
							} else {
								// 短信已送达
								Log.wtf("sms_state", "**已送达");

							}

							break;
						default:
							// 发送失败
							isSendSms = false;
							Log.wtf("sms_state", "****failer");
							ToastUtil.show(getBaseContext(), "信息发送失败");
							TimeLineBean bean = beanList.get(pos);
							bean.setNeedProgress(false);
							bean.setSendFailer(true);
							TimeLineDBManager.getInstance(getBaseContext()).updateTextMessage(currentDeviceId,
									bean);
							mAdapter.notifyItemChanged(pos);

							break;
						}
					}
				}

			} else if (action.equals("refresh_or_stop_record")) {
				// 刷新停止语音的状态
				mAdapter.releaseRecord(true, false);

			} else if (action.equals("stop_record_progress")) {

				// Clears the progress flag on all items and redraws once; an empty list returns
				// immediately.
				int size = beanList.size();
				if (size == 0) {
					return;
				}
				// 分立变化状态, 一次搞定
				for (int i = 0; i < size; i++) {
					TimeLineBean bean1 = beanList.get(i);
					if (bean1.isNeedProgress()) {

						bean1.setNeedProgress(false);
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		}

	};

	/**
	 * 录音布局的控件初始化和Click触发
	 */
	private void initViewOfRecor() {
		// The record folder is created up front so both the test recording and real recordings can
		// write into it.
		dir = new File(ConstantParams.recordPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		llLayoutInput = (LinearLayout) findViewById(R.id.ll_layout_input);
		edit_input = (EditText) findViewById(R.id.edit_input);
		ivExpression = (ImageView) findViewById(R.id.iv_expression);
		imageRecord = (ImageView) findViewById(R.id.imageRecord);

		// 获取fragment中的控件
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		expFragment = fm.findFragmentById(R.id.fragment_expression);
		ft.hide(expFragment);
		ft.commit();
		// ==============================================
		layoutSend = findViewById(R.id.ll_layout_send);
		sendText = (TextView) findViewById(R.id.send_text);
		wordsPromise = (TextView) findViewById(R.id.tv_words_promise);
		// 录音按住按钮
		btn_press = findViewById(R.id.btn_press);
		btn_press.setOnTouchListener(onTouchListener);

		showRecord2User = findViewById(R.id.showRecord2User); // 显示录音页面
		layout_showVoice = findViewById(R.id.layout_showVoice);
		image_animspeek = (ImageView) findViewById(R.id.animspeek);
		layout_giveup = findViewById(R.id.layout_giveup);
		text_up2gu = (TextView) findViewById(R.id.text_up2gu);

		// ===============
		ivExpression.setOnClickListener(this);
		sendText.setOnClickListener(this);
		edit_input.setOnClickListener(this);
		imageRecord.setOnClickListener(this);
	}

	/**
	 * 显示录音页面
	 */
	@SuppressLint("InlinedApi")
	private void showRecordView() {

		boolean hasRecordPerm = false;
		boolean canRecord = true;
		String testPath = ConstantParams.recordPath + "audiotest";
		// The permission is checked for a fixed package name rather than through the context.
		// Granted permission alone is not trusted: a short test recording must also prepare and
		// start.
		int permission = getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO,
				"com.example.kidproject");
		if (PackageManager.PERMISSION_DENIED == permission) {
			hasRecordPerm = false;
		} else {
			hasRecordPerm = true;
		}

		if (hasRecordPerm) {
			// 试录一次,检测是否真的能录音
			try {
				MediaRecorder mediaRecTest = new MediaRecorder();
				mediaRecTest.setAudioSource(MediaRecorder.AudioSource.MIC);
				mediaRecTest.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				mediaRecTest.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				mediaRecTest.setOutputFile(testPath);
				mediaRecTest.prepare();
				mediaRecTest.start();

				// stop can throw when nothing was captured; it is ignored so release still runs
				// and the test file is scheduled for deletion.
				try {
					mediaRecTest.stop();
				} catch (Exception e) {
				}
				mediaRecTest.release();
				File file = new File(testPath);
				file.deleteOnExit();
			} catch (Exception e) {
				e.printStackTrace();
				canRecord = false;
			}
			// Only after the test succeeds is the keyboard hidden and the text row replaced by the
			// press-to-record button; otherwise a dialog explains that recording is blocked.
			if (canRecord) {
				imageRecord.setImageResource(R.drawable.icon_type_text_msg);
				imm.hideSoftInputFromWindow(edit_input.getApplicationWindowToken(), 0);
				llLayoutInput.setVisibility(View.GONE);
				layoutSend.setVisibility(View.GONE);
				btn_press.setVisibility(View.VISIBLE);
			} else {
				final AlertDialog_Message dialog_Message = new AlertDialog_Message(InteractiveBabyActivity.this);
				dialog_Message.setTitle("录音权限被限制");
				dialog_Message.setMessage("无法录制,请在'权限管理'下开启录音权限");
				dialog_Message.setPositiveButton("知道了", new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog_Message.dismiss();
					}
				});
			}
		} else {
			final AlertDialog_Message dialog_Message = new AlertDialog_Message(InteractiveBabyActivity.this);
			dialog_Message.setTitle("录音权限被限制");
			dialog_Message.setMessage("无法录制,请在'权限管理'下开启录音权限,如果有安装类似360软件管家,请到相应应用中打开录音权限");
			dialog_Message.setPositiveButton("知道了", new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog_Message.dismiss();
				}
			});
		}

	}

	/**
	 * 隐藏语音布局,显示录音布局
	 */
	private void hideRecordView() {
		imageRecord.setImageResource(R.drawable.icon_type_record_msg);
		// 隐藏录音布局,显示输入框布局
		btn_press.setVisibility(View.GONE);
		llLayoutInput.setVisibility(View.VISIBLE);
		layoutSend.setVisibility(View.VISIBLE);
		// 输入框内容不为空时弹出软键盘
		if (!(edit_input.getText().toString() == null || "".equals(edit_input.getText().toString().trim()))) {
			imm.showSoftInput(edit_input, 0);
		}
	}

	/**
	 * 开始录音
	 */
	private void record_start(long down, float y) {
		// Stores the press time and Y position for the length and slide checks, shows the overlay
		// and queues RECORD_START, so the recorder starts on a later handler pass.
		mFlagTime = down;
		mFlagAxi = y;
		showRecord2User.setVisibility(View.VISIBLE);
		mHandler.sendEmptyMessage(RECORD_START);
	}

	/**
	 * 完成或放弃录音
	 */
	private void record_stop() {
		Log.wtf("record_stop", "RECORD_STOP1");
		// RECORD_STOP is queued rather than run directly, so it executes after anything already
		// waiting in the handler, such as PAGECHANG.
		mHandler.sendEmptyMessage(RECORD_STOP);
		showRecord2User.setVisibility(View.GONE);
		mFlagTime = 0;

		// Callers clear isRecording only after this returns, so a recording that is not discarded
		// always queues RECORD_SHOW, which then checks canrecord and the file size.
		if (isGiveUp) {
			dir.deleteOnExit();
		} else {
			if (isRecording) {
				mHandler.sendEmptyMessage(RECORD_SHOW);
			}

		}
		// The overlay is reset to its normal prompt so the next press does not start in the
		// discard state.
		showRecordVoice();
		mFlagAxi = 0;
		Log.wtf("record_stop", "RECORD_STOP2");
	}

	/**
	 * 显示录音列表
	 */
	private void showRecordList() {
		Log.e("record_stop", "isGiveUp:" + isGiveUp);

		// Builds the outgoing voice item marked as failed and in progress. The upload result later
		// updates both flags through notifyItemChangeState at this position.
		String username = new SharedConfig(this).GetConfig().getString("UserI", null);
		// The duration is measured from the finished file, for example "4" for a 3.4-second clip.
		String len = getRecordLen(getBaseContext(), ConstantParams.recordPath + fileAudioName);
		TimeLineBean bean = new TimeLineBean();
		bean.setBy(username);
		bean.setCmd("voice");
		SpannableStringBuilder textMsg = TimeLineServerTask.getTextMsg(bean.getCmd());
		bean.setText(textMsg);
		bean.setFn(fileAudioName);
		bean.setLen(len);
		// Timestamps are stored in seconds, the same unit the pushed "ts" value is parsed into.
		bean.setTs(System.currentTimeMillis() / 1000);
		bean.setSendFailer(true);
		bean.setNeedProgress(true);

		beanList.add(bean);

		int size = beanList.size();
		currentListSize = beanList.size();
		int position = size - 1;
		// 刷新页面

		mAdapter.notifyItemInserted(position);
		// 滑动listview到底部
		rvInteractive.scrollToPosition(position);
		// 将录音数据保存到数据库
		TimeLineDBManager.getInstance(getBaseContext()).insert(currentDeviceId, bean);

		// 上传录音
		UploadFileRunnable audioRunnable = new UploadFileRunnable(getBaseContext(), mHandler);
		audioRunnable.setPrifixPath(ConstantParams.recordPath);
		audioRunnable.setParams(DemoApplication.getInstance().deviceId, fileAudioName,
				"voice", "4");
		// 设置需要更新的对象和更新的position;
		audioRunnable.setBean(bean, position);

		EventHandlingPoolUtils.newInstance().execute(audioRunnable);

	}

	/**
	 * 获取录音时长(秒)
	 * 
	 * @param context
	 * @param filePath
	 * @return
	 */
	public static String getRecordLen(Context context, String filePath) {
		// Returns whole seconds rounded up by one, or "" when MediaPlayer cannot open the file.
		// For example, 3400 ms becomes 3400 / 1000 = 3, plus 1 gives "4"; exactly 3000 ms also
		// gives "4".
		String s = "";
		MediaPlayer mp = MediaPlayer.create(context, Uri.parse(filePath));
		if (mp == null)
			return s;
		else {
			int duration = mp.getDuration() / 1000;// 录音时长, 单位s
			mp.release();
			s = String.valueOf(duration + 1);
		}
		return s;
	}

	/**
	 * 开始录音
	 */
	private boolean startAudio() {
		boolean canRecord = true;
		// The file name is "audio" followed by the start time in epoch seconds, and record_name
		// keeps the full path for the size check and deletion.
		long startSeconds = System.currentTimeMillis() / 1000; // 录音开始的时间
		fileAudioName = "audio" + startSeconds;
		try {
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			record_name = ConstantParams.recordPath + fileAudioName;
			mediaRecorder.setOutputFile(record_name);
			// Any failure while setting up, preparing or starting returns false, which
			// RECORD_START reports as a failed recording.
			try {
				mediaRecorder.prepare();
				mediaRecorder.start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				canRecord = false;
			} catch (IOException e) {
				e.printStackTrace();
				canRecord = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			canRecord = false;
		}

		return canRecord;
	}

	/**
	 * 停止录音
	 */
	private void stopAudion() {
		if (mediaRecorder != null) {
			try {
				// stop may throw if the recorder never captured data or was already stopped, and
				// it is ignored so release and the null reset always happen.
				mediaRecorder.stop();
			} catch (Exception e) {
				// 录音可能收到两次stop,忽略异常
			}
			mediaRecorder.release();
			mediaRecorder = null;
		}

	}

	/**
	 * 获取音频的文件大小
	 * 
	 * @param f
	 * @return
	 */
	public long getFileSizes(File f) {
		// Uses the stream's available() count as the size and returns 0 when the file is missing
		// or cannot be read; RECORD_SHOW treats 100 or less as no usable audio.
		long s = 0;
		if (f.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
				s = fis.available();
				fis.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return s;
	}

	/**
	 * 长按录音操作，发送录音成功的Handler
	 */
	private OnTouchListener onTouchListener = new OnTouchListener() {
		@SuppressLint("NewApi")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				isTouch = true;
				// Without an SD card the press is refused before any recording state changes.
				if (!SDcardTools.isHaveSDcard()) {
					ToastUtil.show(getApplicationContext(), R.string.nosdcard);
					return false;
				}
				// 判断当前录音是否开启

				if (!isRecording) {
					isRecording = true;
					isGiveUp = false;
					if (canUseNewApi) {
						// 高版本调用
						record_start(event.getEventTime(), event.getAxisValue(MotionEvent.AXIS_Y));
					} else {
						// 低版本调用
						record_start(event.getEventTime(), event.getY());
					}

					// Arms the 10-second countdown listener before the chronometer starts ticking.
					initTimer(10); // 录音最长10秒

					timedown.start(); // 启动倒计时
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				isTouch = false;
				if (isRecording) {
					// 当前有录音执行,我要关闭,并完成页面UPDATE
					// 限制最短录音
					if (Math.round(event.getEventTime() - mFlagTime) < 2000) {
						// 小于两秒原因放弃录音
						isGiveUp = true;
						ToastUtil.show(getApplicationContext(), "录音时间太短");
					}
					// 关闭timeDwon组件,关闭录音功能
					timedown.stop();
					record_stop();
					isRecording = false;
				}

			}
			// Runs for every event while recording, including MOVE. After UP, isRecording is
			// already false, so no slide check follows the release.
			if (isRecording) {
				// 根据手指滑动判断是否放弃录音
				if (canUseNewApi) {
					record_slide(event.getAxisValue(MotionEvent.AXIS_Y));
				} else {
					record_slide(event.getY());
				}
			}
			// Returning false lets the view's own touch handling run; because btn_press is
			// clickable, it still receives the MOVE and UP events.
			return false;
		}
	};

	/**
	 * 长按录音操作中的上滑判断录音的细腻操作
	 * 
	 * @param y
	 */
	private void record_slide(float y) {
		// Compares against the previous event, not the start. Moving up 10 px or more between two
		// events, for example Y 500 to 488, arms discard; moving down 12 px or more cancels it;
		// smaller moves change nothing.
		float offset = y - mFlagAxi;
		mFlagAxi = y;
		if (offset <= -10) {
			// 手指上滑,放弃录音
			isGiveUp = true;
			warnningGiveUp();

		} else if ((offset >= 12)) {
			// 继续录音
			isGiveUp = false;
			showRecordVoice();
		}
	}

	// Swaps the voice animation for the discard layout and shows the release-to-cancel prompt in
	// red.
	private void warnningGiveUp() {
		layout_showVoice.setVisibility(View.GONE);
		layout_giveup.setVisibility(View.VISIBLE);
		text_up2gu.setText(R.string.warnningfinishrecord);
		text_up2gu.setBackgroundColor(Color.RED);
		text_up2gu.setTextColor(Color.WHITE);
	}

	private void showRecordVoice() {
		layout_showVoice.setVisibility(View.VISIBLE);
		layout_giveup.setVisibility(View.GONE);
		text_up2gu.setText(R.string.warnningmovefigure);
		// Fully transparent background, undoing the red set by warnningGiveUp.
		text_up2gu.setBackgroundColor(Color.parseColor("#00ffffff"));
		text_up2gu.setTextColor(Color.WHITE);
	}

	public void refresh(View v) {
		// Ignored while recording. Otherwise it starts a server request with isRefreshServer set,
		// so an empty result keeps the spinner for two seconds.
		if (!isTouch) {
			isRefreshServer = true;
			mSwipeRefreshLayout.setRefreshing(true);
			mTimeLineTask = new TimeLineServerTask(this, beanList, mHandler);
			mTimeLineTask.execute();
		}
	}

	/**
	 * 清除消息列表
	 * 
	 * @param v
	 */
	public void cleanList(View v) {
		if (!isTouch) {
			// An empty list only shows a toast; otherwise clearing happens after confirmation.
			if (beanList.size() == 0) {
				ToastUtil.show(getBaseContext(), "没有可清除的消息");
			} else {
				final AlertDialog_Message msgDia = new AlertDialog_Message(this);
				msgDia.setTitle(getString(R.string.comment));
				msgDia.setMessage(getString(R.string.comment_detail_delete_all_message));
				msgDia.setPositiveButton(getString(R.string.ok), new OnClickListener() {

					@Override
					public void onClick(View v) {
						// 先显示加載中
						showProgressDialog("清除中...");
						if (mAdapter.isPlaying()) {
							// 删除正在播放的录音,则释放
							mAdapter.releaseRecord(true, true);
						}

						// The clear runs with mHandler, and its result arrives as
						// DB_CLEAN_SUCCESS, which empties the list and closes the dialog, or as
						// DB_CLEAN_FAILERD.
						TimeLineDBManager.getInstance(getBaseContext()).clean(currentDeviceId, mHandler);
						msgDia.dismiss();
					}
				});
				msgDia.setNegativeButton(getString(R.string.cancel), new OnClickListener() {
					@Override
					public void onClick(View v) {
						msgDia.dismiss();
					}
				});
			}
		}
	}

	private void showProgressDialog(String message) {
		// One dialog instance is created on first use and reused with a new message afterwards.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.setMessage(message);
		mProgressDialog.show();
	}

	private void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.interactive_baby, menu);

		return true;
	}

	@Override
	public void onRefresh() {
		// 从本地数据库读取历史消息
		TimeLineDbTask lineDbTask = new TimeLineDbTask(getBaseContext(), mHandler);
		lineDbTask.setList(beanList, false);
		lineDbTask.execute();
	}

	// Adjusts gravity, shows the remaining-character hint and trims input beyond textLimit. The
	// trim calls setText, which runs this watcher again on the shortened text.
	private TextWatcher mTextWatcher = new TextWatcher() {

		private int editStart;
		private int editEnd;
		private CharSequence temp;

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			temp = s;
		}

		public void afterTextChanged(Editable s) {
			editStart = edit_input.getSelectionStart();
			editEnd = edit_input.getSelectionEnd();

			// An empty field is centered vertically and a non-empty one is aligned to the top.
			int length = temp.length();
			if (length == 0) {
				edit_input.setGravity(Gravity.CENTER_VERTICAL);
			} else {
				edit_input.setGravity(Gravity.TOP);
			}

			// The hint appears within 8 characters of the limit. With a limit of 18 it appears at
			// 10 characters as "还剩8字", and at 19 characters it shows "还剩-1字" just before trimming.
			if (length >= (textLimit - 8)) {
				String remainHint = "还剩" + (textLimit - length) + "字";
				wordsPromise.setVisibility(View.VISIBLE);
				wordsPromise.setText(remainHint);
			} else {
				wordsPromise.setVisibility(View.GONE);
			}
			if (length > textLimit) {
				ToastUtil.show(getBaseContext(), "输入的字数超过了限制");
				ToastUtil.reset();
				// Removes the character just before the cursor, through the selection end. Typing
				// a 19th character at the end of an 18-limit field deletes range 18 to 19, and the
				// cursor is then put back at the old selection start.
				s.delete(editStart - 1, editEnd);
				int tempSelection = editStart;
				edit_input.setText(s);
				edit_input.setSelection(tempSelection);
			}
		}
	};

	@Override
	public void onClick(View v) {
		// All clicks are ignored while a recording is in progress.
		if (!isTouch) {
			switch (v.getId()) {
			case R.id.iv_expression:
				imm.hideSoftInputFromWindow(edit_input.getApplicationWindowToken(), 0);
				// 获取fraggment的对象
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();

				// Hiding the keyboard first keeps it from covering the emoji panel; each click
				// toggles the panel and its icon.
				if (showExPress) {
					showExPress = false;
					ivExpression.setImageResource(R.drawable.icon_expression_off);
					ft.hide(expFragment);
				} else {
					showExPress = true;
					ivExpression.setImageResource(R.drawable.icon_expression_on);
					ft.show(expFragment);
				}
				ft.commit();
				break;
			case R.id.send_text:
				if (isSendSms) {
					ToastUtil.show(getBaseContext(), "短信息正在发送中，请稍后");
				} else {
					sendTextMsg();
				}

				break;
			case R.id.edit_input:
				if (showExPress) {
					showExPress = false;
					ivExpression.setImageResource(R.drawable.icon_expression_off);
					FragmentManager fmExp = getSupportFragmentManager();
					FragmentTransaction ftExp = fmExp.beginTransaction();
					ftExp.hide(expFragment);
					ftExp.commit();
				}
				break;
			case R.id.imageRecord:
				int deviceSupport = DemoApplication.getInstance().getDeviceSupport(currentDeviceId);
				if ((deviceSupport == PidJudgeUtils.SUPPORT_ENGLISH_VOICE || deviceSupport == PidJudgeUtils.SUPPORT_ALL)) {
					// The record view opens only when the text row is visible and the record
					// button is not, and an open emoji panel is closed first. Otherwise the click
					// switches back to text input.
					if (!btn_press.isShown() && edit_input.isShown()) {
						// 显示录音界面
						if (showExPress) {
							showExPress = false;
							ivExpression.setImageResource(R.drawable.icon_expression_off);
							FragmentManager fmExp = getSupportFragmentManager();
							FragmentTransaction ftExp = fmExp.beginTransaction();
							ftExp.hide(expFragment);
							ftExp.commit();
						}
						showRecordView();
					} else {
						// 录音显示状态显示文字编辑
						hideRecordView();
					}
				} else {
					ToastUtil.show(getBaseContext(), "当前手表不支持语音功能");
				}

				break;
			}
		}
	}

	/**
	 * 发送文本消息
	 */
	private void sendTextMsg() {
		Editable text = edit_input.getText();
		final String sendTextMsg = text.toString();
		// Empty text and text containing characters outside the allowed set are rejected before
		// any item is created.
		if (sendTextMsg.length() == 0) {
			ToastUtil.show(getBaseContext(), "发送内容不能为空");
		} else if (isCharIllegal(sendTextMsg)) {
			ToastUtil.show(getBaseContext(), "输入的文字包含非法字符");
		} else {
			// On the SMS path the input is cleared only after the user confirms the dialog; on the
			// network path it is cleared at once.
			if (PidJudgeUtils.isAnHuiTel(currentDeviceId)) {
				// 特定手表通过短信方式
				sendMsgBySms(text, sendTextMsg);

			} else {
				text.clear();
				sendMsgByNet(sendTextMsg);
			}

		}
	}

	/**
	 * 通过短信方式发送信息
	 * 
	 * @param text
	 * @param textmsg
	 */
	private void sendMsgBySms(final Editable text, final String textmsg) {
		// After confirmation, the item is added at the bottom marked as failed and in progress,
		// stored, and then sent by SMS; the result broadcast clears the flags at its position.
		final AlertDialog_Message adMsg = new AlertDialog_Message(this);
		adMsg.setTitle("提示");
		adMsg.setMessage("星宝将以短信形式发送互动信息！");
		adMsg.setPositiveButton("确定", new OnClickListener() {
			public void onClick(View v) {
				String username = new SharedConfig(getApplicationContext()).GetConfig().getString("UserI",
						null);
				TimeLineBean bean = new TimeLineBean();
				bean.setBy(username);

				bean.setText(convertToEmoj(getBaseContext(), textmsg));
				bean.setCmd("hello_lt");
				bean.setTs(System.currentTimeMillis() / 1000);
				bean.setSendFailer(true);
				bean.setNeedProgress(true);
				// An empty token means later changeFeedback and remote_monitor broadcasts never
				// match this item.
				bean.setToken("");

				beanList.add(bean);

				int size = beanList.size();
				currentListSize = size;
				int position = size - 1;
				// 刷新页面
				mAdapter.notifyItemInserted(position);
				// 滑动listview到底部
				rvInteractive.scrollToPosition(position);

				// 获取手表当前simcode
				String currentSimCode = DemoApplication.getInstance().simCode;
				Log.e("currentSimCode", "" + currentSimCode);
				// 将当前数据加到数据库
				TimeLineDBManager.getInstance(getBaseContext()).insert(currentDeviceId, bean);

				// 发送短信
				text.clear();
				sendMessageBySms(textmsg, false, position);
				adMsg.dismiss();

			}
		});
		adMsg.setNegativeButton("取消", new OnClickListener() {
			public void onClick(View v) {
				adMsg.dismiss();
			}
		});
	}

	// Adds the item as failed and in progress, stores it, then sends it through SendMsgTask.
	// SEND_SUCCESS or SEND_FAILER at this position updates its state.
	private void sendMsgByNet(final String textmsg) {
		String username = new SharedConfig(this).GetConfig().getString("UserI", null);
		TimeLineBean bean = new TimeLineBean();
		bean.setBy(username);

		bean.setText(convertToEmoj(getBaseContext(), textmsg));
		bean.setCmd("hello_lt");
		bean.setTs(System.currentTimeMillis() / 1000);
		bean.setSendFailer(true);
		bean.setNeedProgress(true);

		beanList.add(bean);

		int size = beanList.size();
		currentListSize = size;
		int position = size - 1;
		// 刷新页面
		mAdapter.notifyItemInserted(position);
		// 滑动listview到底部
		rvInteractive.scrollToPosition(position);

		// 将当前数据加到数据库
		TimeLineDBManager.getInstance(getBaseContext()).insert(currentDeviceId, bean);

		// 发送数据
		SendMsgTask sendMsgTask = new SendMsgTask(getBaseContext(), mHandler);
		sendMsgTask.setMessageBean(bean, position);
		sendMsgTask.execute();
	}

	/**
	 * 通过短信发送文本消息给手表
	 * 
	 * @param msg
	 *            短信内容
	 */
	private void sendMessageBySms(String msg, boolean isReSend, int pos) {
		// Marks an SMS as pending until the result broadcast arrives. The bundle carries the tag
		// and position that the receiver uses to find the item to update.
		isSendSms = true;
		String currentSimCode = DemoApplication.getInstance().simCode;

		Bundle bundle = new Bundle();
		bundle.putString("tag", SMS_TAG); // 表示怎么处理广播
		bundle.putBoolean("resend", isReSend); // 用来确定是否需要写入数据库
		bundle.putString("msg", msg);
		bundle.putInt("pos", pos);

		// 发送短信
		PidJudgeUtils.sendSmsToWatch(this, currentSimCode, msg, bundle);

	}

	/**
	 * 返回键的监听,连续按两次退出程序
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// A first back press shows a toast and starts a 2000 ms window, and a second press within
		// that window closes all activities through the application. Other keys go to the
		// superclass.
		boolean b = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			long secondTime = System.currentTimeMillis();
			if (secondTime - firstTime > 2000) {
				ToastUtil.show(this, "再按一次退出程序");
				firstTime = secondTime;// 更新firstTime
				b = true;
			} else {
				DemoApplication.getInstance().finishActivities();
				b = super.onKeyUp(keyCode, event);
			}
			break;
		default:
			b = super.onKeyUp(keyCode, event);
			break;
		}

		return b;
	}

	/**
	 * 是否包含非法字符,文字过滤
	 * 
	 * @param text
	 * @return
	 */
	private boolean isCharIllegal(String text) {
		/** 构造一个正则表达式 **/
		String regEx = "[^\u4E00-\u9FA5\\w\u2615\u273f\u2665\u266b\u2708\u263b\u2605\u2600\u2614\u270c\\p{Punct}\\p{Space}]+";
		Pattern p = Pattern.compile(regEx);
		Matcher mat = p.matcher(text);
		return mat.find();
	}

	@Override
	public void currentNewShowPosition(int position) {
		// Pull-down is enabled only when the adapter reports position 0, so history loading starts
		// only from the top of the list.
		boolean canSwipe = false;
		if (position == 0) {
			canSwipe = true;
		}
		mSwipeRefreshLayout.setCanSwipe(canSwipe);
	}

	/**
	 * 保存token到固定文件
	 * 
	 * @param context
	 * @param pid
	 * @param token
	 */
	public static void savePushTk(final Context context, final String pid, String token) {
		// Stores tokens in a per-pid preference file that is cleared whenever the stored day of
		// month differs from today's. For example, a stored day of 5 and a current day of 6 wipes
		// all tokens before saving the new one.
		int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		SharedPreferences share = context.getSharedPreferences("timline_tk_" + pid, Context.MODE_PRIVATE);
		int storeDay = share.getInt("day", -1);
		SharedPreferences.Editor edit = share.edit();
		if (storeDay == currentDay) {
			edit.putBoolean(token, true);
		} else {
			edit.clear();
			edit.putInt("day", currentDay);
			edit.putBoolean(token, true);
		}
		edit.commit();

	}

	/**
	 * 判断token是否已存在
	 * 
	 * @param context
	 * @param pid
	 * @param token
	 * @return
	 */
	public static boolean isExistTk(final Context context, final String pid, String token) {
		// Returns true only for tokens saved by savePushTk since the file was last cleared.
		SharedPreferences share = context.getSharedPreferences("timline_tk_" + pid, Context.MODE_PRIVATE);
		return share.getBoolean(token, false);
	}

	/**
	 * 显示InstalledAppDetails界面
	 * 
	 * @param context
	 *            相应的Context对象
	 * @param packageName
	 *            要查看应用的包名
	 */
	public static void showInstalledAppDetails(Context context, String packageName) {
		// API 9 and above use the public details action with a package URI. Older levels open the
		// settings class directly, with the package passed under "pkg" on FROYO and under the
		// other extra name below it.
		Intent intent = new Intent();
		final int apiLevel = Build.VERSION.SDK_INT;
		if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) { // ApiLevel 9以上，使用SDK提供的接口
			intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts(SCHEME, packageName, null);
			intent.setData(uri);
		} else { // ApiLevel 9以下，使用非公开的接口
			// ApiLevel 8和更低版本中，InstalledAppDetails使用的APP_PKG_NAME不同。
			final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? APP_PKG_NAME_22 : APP_PKG_NAME_21);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName(APP_DETAILS_PACKAGE_NAME, APP_DETAILS_CLASS_NAME);
			intent.putExtra(appPkgName, packageName);
		}
		context.startActivity(intent);
	}

	// charList and drawableList are parallel arrays: the symbol at index j is drawn with the
	// drawable at index j.
	private static String[] charList = { "☕", "✿", "♥", "♫", "✈", "☻", "★", "☀",
			"☔", "✌" };
	private static int[] drawableList = { R.drawable.emoj_coffee2615,
			R.drawable.emoj_flower273f, R.drawable.emoj_heart2665,
			R.drawable.emoj_music_266b, R.drawable.emoj_plane2708,
			R.drawable.emoj_smile263b, R.drawable.emoj_start2605,
			R.drawable.emoj_sun2600, R.drawable.emoj_umbra2614,
			R.drawable.emoj_ye270c };

	/**
	 * 将字符串转化为SpannableStringBuilder类型 文字转图片
	 * 
	 * @param context
	 * @param text
	 * @return
	 */
	public static SpannableStringBuilder convertToEmoj(Context context, String text) {
		// Copies the text one char at a time and puts an image span over each char equal to a
		// charList symbol, all of which are single UTF-16 units. Null input returns null, and
		// empty input returns an empty builder.
		if (text == null) {
			return null;
		}
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		for (int i = 0; i < text.length(); i++) {
			String temp = text.substring(i, i + 1);
			ssb.append(temp);
			for (int j = 0; j < charList.length; j++) {
				if (charList[j].equals(temp)) {
					Bitmap emojiBitmap = BitmapFactory.decodeResource(context.getResources(), drawableList[j]);
					ImageSpan emojiSpan = new ImageSpan(context.getApplicationContext(), emojiBitmap);
					ssb.setSpan(emojiSpan, i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		return ssb;
	}

	// Sets a countdown consumed by the chronometer's ticks. Starting from 10, ten ticks count down
	// to 0 and the next tick stops the timer and the recording as a kept, not discarded, message.
	private void initTimer(long timeLeft) {
		timeLeftInS = timeLeft;
		timedown.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
			@Override
			public void onChronometerTick(Chronometer chronometer) {
				if (timeLeftInS <= 0) {
					ToastUtil.show(getApplicationContext(), "录音时间到");
					timedown.stop();
					isGiveUp = false;
					record_stop();
					isRecording = false;
				} else {
					timeLeftInS--;
				}
			}
		});
	}

}
