/*
 * Shows a chat-style history with the current device: outgoing text messages on the right and
 * incoming voice recordings on the left. Rows are read from the local BabyInteraction table for
 * the current deviceId, five at a time, through the shared cursor and GetDataFromDatabase. Text is
 * sent either over HTTP by UpdateMessage or as an SMS by sendMessageBySms when
 * PidJudgeUtils.isAnHuiTel matches the device. SMS results come back through the broadcast
 * receiver, which stores the outcome and updates the item at the position the bundle carries.
 * While resumed, doLoop polls the server every five seconds through getHelloRecordFromService, and
 * the isDownload and isGetData flags make polls and reloads skip while a download or database load
 * is flagged as running.
 */
package com.example.kidproject;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belratro.db.BabyInteraction;
import com.custom.util.AudioUtils;
import com.custom.util.ConstantParams;
import com.custom.util.ConvertUtil;
import com.custom.util.EventHandlingPoolUtils;
import com.custom.util.HttpUtils;
import com.custom.util.PidJudgeUtils;
import com.custom.util.SDcardTools;
import com.custom.util.VibratorUtil;
import com.custom.util.VoiceUtil;
import com.example.customerAlertDialog.AlertDialog_Message;
import com.example.push.DemoApplication;
import com.example.secondbracelet.activity.MainPage;
import com.example.welcome.SharedConfig;
import com.zendatro.API.CSSResult;
import com.zendatro.requestParam.DownloadParam;
import com.zendatro.requestParam.FileEnum;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
@SuppressLint({ "ClickableViewAccessibility", "InflateParams" })
public class NewInteractiveBaby extends FragmentActivity {
	protected static final int AXIS_X = 0;
	private ListView mListView;
	private MyAdapter mAdapter;
	private InputMethodManager imm;
	// Items drawn by MyAdapter. Pages read from the cursor are placed oldest first. Positions into
	// this list are captured by UpdateMessage, by SMS bundles and by row listeners, and those
	// results update whatever item sits at that position.
	ArrayList<Bean_InteractiveMesage> message = new ArrayList<Bean_InteractiveMesage>();
	private AutoCompleteTextView mEt_input;
	private Fragment emotion;
	private Button mSend;// 绑定的按钮控件
	private ImageView btnEmotion;// 控制表情的显示
	// Set while a text send is in flight, either in UpdateMessage.onPreExecute or in
	// sendMessageBySms, and cleared when its result arrives; the send button and reSend start
	// nothing new while it is true.
	private boolean isUpload = false;
	private ImageView cleanmsg;
	private boolean isVoice;
	private boolean isVibrate;
	AnimationDrawable currentAnimation;
	// List position of the recording now playing, or -1; getView restarts the animation for this
	// position whenever rows are rebuilt and points currentAnimation at that row's drawable.
	int currentPlaying = -1;
	// Index of the item the send button just appended, passed on so the send result updates that
	// entry.
	private int currentMessagePos;
	private SwipeRefreshLayout refresh;

	// Device whose history is loaded; the "mainPage" refresh compares it with the application's
	// deviceId to detect an account or device switch.
	private String currentDeviceId;

	// Receives every action registered in onCreate. The first two checks key on the action; the
	// later branches key on the "from" extra, so any registered action can carry one of those.
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@SuppressLint("ResourceAsColor")
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Reloads the newest five rows unless a database load is flagged. The old cursor is
			// closed first because getCursor replaces the field with a new query.
			if ("refresh_or_stop_record".equals(action)) {
				if (!isGetData) {
					if (cursor != null) {
						cursor.close();
					}
					new GetDataFromDatabase(5,0,false).execute();
				}
			}
			// SMS sent or delivered results are acted on only for devices matching isAnHuiTel, and
			// only when the bundle carries SMS_TAG, which sendMessageBySms adds; SMS results sent
			// from other screens return here.
			if ("action_msm_send".equals(action)|| "action_msm_delivered".equals(action)) {
				Log.e("NewInteractiveBaby_MSM", "BroadCast_Action:" + action);
				if (PidJudgeUtils.isAnHuiTel(currentDeviceId )) {//安徽
					Bundle bundle = intent.getExtras();
					String tag = bundle.getString("tag");
					if (!SMS_TAG.equals(tag)) {
						return;
					}
					int pos = bundle.getInt("pos");
					// getResultCode is the code the SMS sender attached to this broadcast;
					// RESULT_OK means the message was sent, or was delivered for the delivered
					// action.
					switch (getResultCode()) {
					case Activity.RESULT_OK:
						if ("action_msm_send".equals(action)) {
							ToastUtil.show(NewInteractiveBaby.this,"信息发送成功");
							isUpload = false;
							boolean isResend=bundle.getBoolean("resend");
							String msg=bundle.getString("msg");
							message.get(pos).feedback=getString(R.string.send_success);
							// A resent item already has a row keyed by its nativeTime, so only the
							// feedback changes. A first send inserts a row stamped with the
							// current second and gives the item that same time, so later updates
							// and deletes can find the row by nativeTime.
							if (isResend) {
								updateToDatabase(message.get(pos).getNativeTime(),getString(R.string.send_success),"");
							}else {
								writeToDatabase(0, msg, getString(R.string.send_success), null, -1, DemoApplication.getInstance().deviceId, "", "", getCurrentTimeInSeconds());
								message.get(pos).setNativeTime(getCurrentTimeInSeconds());
							}
							Log.wtf("sms_state", "**发送成功");
						} else {
							message.get(pos).feedback=getString(R.string.had_reached);
							updateToDatabase(message.get(pos).getNativeTime(),getString(R.string.had_reached),"");
							Log.wtf("sms_state", "**已送达");
						}
						mAdapter.notifyDataSetChanged();

						break;
					// Any code other than RESULT_OK counts as failed. A first-time failure inserts
					// the row under the nativeTime the bubble was created with, which is what a
					// later resend matches on.
					default:
						String msg = bundle.getString("msg");
						Log.wtf("sms_state", "****failer");
						message.get(pos).feedback=getString(R.string.send_failed);
						boolean isResend=bundle.getBoolean("resend");
						if (isResend) {
							updateToDatabase(message.get(pos).getNativeTime(), getString(R.string.send_failed), "");
						}else {
							writeToDatabase(0, msg, getString(R.string.send_failed), null, -1, DemoApplication.getInstance().deviceId, null, null, message.get(pos).getNativeTime());
						}
						ToastUtil.show(NewInteractiveBaby.this,"信息发送失败");
						isUpload = false;
						break;
					}
					mAdapter.notifyDataSetChanged();
				}
			}
			// "Message" replaces the input text outright.
			if ("Message".equals(intent.getStringExtra("from"))) {
				mEt_input.setText(intent.getStringExtra("message"));
			} else if ("Emotion".equals(intent.getStringExtra("from"))) {
				int imageRes = intent.getIntExtra("image", -1);
				String code = intent.getStringExtra("code");
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
						imageRes);
				ImageSpan imageSpan = new ImageSpan(getApplicationContext(),
						bitmap);
				int selectionStart = mEt_input.getSelectionStart();
				Editable editable = mEt_input.getText();
				SpannableString spanString = new SpannableString(code);
				spanString.setSpan(imageSpan, 0, 1,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				editable.insert(selectionStart, spanString);
			} else if ("broadcast".equals(intent.getStringExtra("from"))) {
				String token = intent.getStringExtra("token");
				String feedback = intent.getStringExtra("feedback");
				String how = intent.getStringExtra("how");
				if ("addRecord".equals(how)) {
					String fn = intent.getStringExtra("fn");
					String len = intent.getStringExtra("len");
					String ts = intent.getStringExtra("ts");
					String tk = intent.getStringExtra("tk");
					String cmd = intent.getStringExtra("cmd");
					Log.wtf("1", ""+cmd);
					if (message != null) {
						message.add(new Bean_InteractiveMesage(fn, null,
								Integer.parseInt(len), null, Long.parseLong(ts),
								null, Long.parseLong(ts), 0, tk, cmd));
						Collections.sort(message);
					}
					setVoiceVibrator();
				} else if ("changeFeedback".equals(how)) {
					addFeedbackAndSerachToken(token, feedback);
				}
				mAdapter.notifyDataSetChanged();
				// Scrolls the list to its last row whenever the data changes.
				mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			} else if ("mainPage".equals(intent.getStringExtra("from"))) {
				String how = intent.getStringExtra("how");
				// Runs only when the application's device differs from currentDeviceId. The old
				// header bitmap is parked in tempBitmap before reloading, and
				// GetDataFromDatabase.onPostExecute recycles it after the new page is shown.
				if ("refresh".equals(how)) {
					if( !currentDeviceId.equals(DemoApplication.getInstance().deviceId)) {
						Log.e("当前执行切换账号", "-------------------------------");
						if (bitmap != null) {
							tempBitmap = bitmap;
							getBitmapIcon();
						}

						progress.setVisibility(View.VISIBLE);
						if (isGetData) {

						} else {
							if (cursor != null) {
								cursor.close();
							}
							new GetDataFromDatabase(5, 0, false).execute();
						}
						currentDeviceId = DemoApplication.getInstance().deviceId;
					}
				}else if ("onRefresh".equals(how)) {
					if (isGetData) {
						
					}else {
						if (cursor != null) {
							cursor.close();
						}
						new GetDataFromDatabase(currentOffset+5,0,false).execute();
					}
				}else if ("notification".equals(how)) {
					if (bitmap != null) {
						tempBitmap = bitmap;
						getBitmapIcon();
					}

					if (isGetData) {
						
					} else {
						if (cursor != null) {
							cursor.close();
						}
						new GetDataFromDatabase(currentOffset+5,0,false).execute();
					}
					currentDeviceId = DemoApplication.getInstance().deviceId;
				}
			} else if ("BabyInfoActivity".equals(intent.getStringExtra("from"))) {
				if(DemoApplication.getInstance().deviceId.equals(currentDeviceId)) {
					if(bitmap != null){
						bitmap.recycle();
						getBitmapIcon();
					}
					mAdapter.notifyDataSetChanged();
				}
			}

		}
	};
	// Whether the emotion fragment is visible; each path that hides the fragment also resets this
	// flag and the button icon.
	private boolean isEmotionShow = false;

	// Checks run in this order: a visible download progress refuses, a pending send only shows a
	// toast, then the keyboard and emotion panel close, the length is checked, then the
	// characters, and finally the send is routed by device type.
	private OnClickListener mSendMessage = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if (progress.getVisibility() == View.VISIBLE) {
				ToastUtil.show(NewInteractiveBaby.this,"正在下载录音文件,无法执行信息发送!");
				return;
			}
			if (!isUpload) {
				isEmotionShow = false;
				imm.hideSoftInputFromWindow(
						mEt_input.getApplicationWindowToken(),
						0);
				getSupportFragmentManager().beginTransaction().hide(emotion).commit();
				btnEmotion.setImageResource(R.drawable.icon_emotion_normal);
				final String str = mEt_input.getText().toString();
				char[] c=str.toCharArray();
				for (int i = 0; i < c.length; i++) {
					Log.e("当前输入", c[i]+" ");
				}

				if (isLengthLegal(str)) {
					if (isCharIllegal(str)) {
						ToastUtil.show(NewInteractiveBaby.this,"包含不合法字符!请检查之后再发送");
						return;
					}else {
						// The SMS route asks for confirmation first. The bubble is added only on
						// confirm, and the text sent is str as captured at the click.
						if (PidJudgeUtils.isAnHuiTel(currentDeviceId)) {
							//安徽直接发送短信
							final AlertDialog_Message adMsg=new AlertDialog_Message(NewInteractiveBaby.this);
							adMsg.setTitle("提示");
							adMsg.setMessage("邦邦熊将以短信形式发送互动信息！");
							adMsg.setPositiveButton("确定", new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Outgoing items pass null where recordings pass their file
									// name (compare addRecord). getView draws a row whose getUrl
									// is null with the right-hand text layout.
									message.add(new Bean_InteractiveMesage(null,mEt_input.getText(), -1,
											getResources().getString(R.string.sending_message_), 0, null, getCurrentTimeInSeconds(), 0, null,null));
									mAdapter.notifyDataSetChanged();
									mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
									// The new item is last, so its index is size-1; the SMS bundle
									// carries it back to the receiver.
									currentMessagePos = message.size() - 1;
									String currentSimCode=DemoApplication.getInstance().simCode;
									Log.e("currentSimCode", currentSimCode+"");
									sendMessageBySms(str,false,currentMessagePos);
									adMsg.dismiss();
									mEt_input.setText("");
								}
							});
							adMsg.setNegativeButton("取消", new OnClickListener() {
								@Override
								public void onClick(View v) {
									adMsg.dismiss();
								}
							});
						}else {
							// HTTP route: the bubble shows the sending text at once, and
							// UpdateMessage replaces it with the result.
							message.add(new Bean_InteractiveMesage(null,mEt_input.getText(), -1,
									getResources().getString(R.string.sending_message_), 0, null, getCurrentTimeInSeconds(), 0, null,null));
							mAdapter.notifyDataSetChanged();
							mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
							currentMessagePos = message.size() - 1;
							new UpdateMessage(str, false, currentMessagePos).execute();
							mEt_input.setText("");
						}
						return;
					}

				}else {
					ToastUtil.show(NewInteractiveBaby.this,getString(R.string.sendMessageIllegalMessage));
					ToastUtil.reset();
					return;
				}
			} else {
				ToastUtil.show(getApplicationContext(),R.string.sending_message_);
			}
		}

	};

	// Hides the keyboard first, then flips the emotion fragment, its icon and isEmotionShow
	// together.
	private OnClickListener mShowEmotion = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			imm.hideSoftInputFromWindow(
					mEt_input.getApplicationWindowToken(),
					0);
			if (isEmotionShow) {
				getSupportFragmentManager().beginTransaction().hide(emotion)
						.commit();
				btnEmotion.setImageResource(R.drawable.icon_emotion_normal);
				isEmotionShow = false;
			} else {
				getSupportFragmentManager().beginTransaction().show(emotion)
						.commit();
				btnEmotion.setImageResource(R.drawable.icon_emotion_pressed);
				isEmotionShow = true;
			}

		}
	};
	private File dir;
	private String filePath;
	private LinearLayout progress;
	private TextView showDownloadProgress;

	// Closes the emotion panel when the text field is tapped.
	private OnClickListener mEditOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			isEmotionShow = false;
			btnEmotion.setImageResource(R.drawable.icon_emotion_normal);
			getSupportFragmentManager().beginTransaction().hide(emotion)
					.commit();
		}
	};

	// Caps the input at 18 characters, the same limit isLengthLegal enforces on trimmed text.
	TextWatcher mTextWatcher = new TextWatcher() {

		private CharSequence temp;
		private int editStart;
		private int editEnd;

		@Override
		public void beforeTextChanged(CharSequence s, int arg1, int arg2,
				int arg3) {
			// temp keeps the CharSequence given before the change; afterTextChanged reads its
			// length.
			temp = s;
		}

		@Override
		public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			editStart = mEt_input.getSelectionStart();
			editEnd = mEt_input.getSelectionEnd();
			// Past 18 characters, the character just before the caret is removed. For example,
			// typing a 19th character at the end gives editStart 19 and deletes 18..19. setText
			// runs this watcher again with the shortened text, which is then within the limit.
			if (temp.length() > 18) {
				ToastUtil.show(NewInteractiveBaby.this,"你的字数超过了限制");
				ToastUtil.reset();
				s.delete(editStart - 1, editEnd);
				int tempSelection = editStart;
				mEt_input.setText(s);
				mEt_input.setSelection(tempSelection);
			}
		}
	};
	// Query over this device's rows, newest first. getCursor replaces it, and getMoreData moves
	// through it for paging. Callers close it before a fresh query, and cleanmsg sets it to null.
	private Cursor cursor;
	// Set in GetDataFromDatabase.doInBackground and cleared in its onPostExecute; every reload
	// trigger checks it and skips when true.
	private boolean isGetData = false;

	// Marks SMS bundles from this screen so the receiver can tell its own results apart.
	private static final String SMS_TAG = "newinteractive";


	// Rereads the current device's header image file into bitmap; when the file is missing, bitmap
	// keeps its previous value.
	private void getBitmapIcon() {
		File file = new File(ConstantParams.imagePath
				+ DemoApplication.getInstance().deviceId);
		FileInputStream in;
		try {
			if (file.exists()) {
				in = new FileInputStream(file);
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// The adapter is created before initView sets it on the list. The receiver is registered
	// before the first load starts.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_new_interactive_baby);
		mAdapter = new MyAdapter();
		initTitle();
		initView();
		IntentFilter filter = new IntentFilter();
		filter.addAction("recordMessage");
		filter.addAction("getMessage");
		filter.addAction("getImage");
		filter.addAction("com.NewInteractiveBaby.getFromDatabase");
		filter.addAction("changeImage");
		filter.addAction("changeBitmap");
		filter.addAction("refresh_or_stop_record");
		filter.addAction("action_msm_send");
		filter.addAction("action_msm_delivered");
		// From API 33 on, a runtime receiver must state whether it is exported;
		// RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}

		currentDeviceId = DemoApplication.getInstance().deviceId;
		if (isGetData) {

		} else {
			// First page: the newest five rows.
			new GetDataFromDatabase(5,0,false).execute();
		}
		setProgressBar();
	}

	// isVoice and isVibrate are read from the user's settings in onResume.
	private void setVoiceVibrator() {
		if (isVoice) {
			VoiceUtil.voice(this);
		}

		if (isVibrate) {
			long[] pattern = { 100, 200, 100, 200 }; // 停止 开启 停止 开启
			VibratorUtil.vibrate(this, pattern, false);
		}
	}

	// Looks up the progress views that the send click, refresh and receiver branches use.
	private void setProgressBar() {

		progress = (LinearLayout) findViewById(R.id.progressLayout);
		showDownloadProgress = (TextView) findViewById(R.id.progressLog);
	}

	// Item id 1 resends and id 2 deletes the row at the menu's list position.
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case 1: {
			reSend(info.position);
		}
			break;
		case 2: {
			deleteCurrentMessage(info.position);
		}
			break;
		default:
			break;
		}

		return super.onContextItemSelected(item);
	}

	// Walks from the newest end and updates every item carrying the token, not just the first
	// match; token must be non-null because equals is called on it.
	private void addFeedbackAndSerachToken(String token, String feedback){
		for(int i = message.size() - 1; i >= 0; i--){
			if(message.get(i).getToken() != null && token.equals(message.get(i).getToken())){
				message.get(i).setFeedback(feedback);
			}
		}
	}

	// Deletes the row whose nativeTime equals the item's time field, then drops the item from the
	// list.
	private void deleteCurrentMessage(int position) {
		deleteFromDatabase(message.get(position).time);
		message.remove(position);
	}

	// Ignored while a send is pending. Items loaded from the database hold their text in
	// readFromDatabase with a null message, while items typed in this session hold message. The
	// true flag makes the result update the existing row instead of inserting one.
	private void reSend(final int position) {
		if (!isUpload) {
			if (PidJudgeUtils.isAnHuiTel(currentDeviceId)) {
				//安徽直接发短信
				if(message.get(position).message == null){
					sendMessageBySms(message.get(position).readFromDatabase.toString(), true, position);
				}else {
					//直接发送文字短信，给手表接收
					sendMessageBySms(message.get(position).message.toString(), true, position);
				}
			}else {
				if(message.get(position).message == null){
					new UpdateMessage(message.get(position).readFromDatabase.toString(), true, position)
							.execute();
				}else {
					new UpdateMessage(message.get(position).message.toString(), true, position)
							.execute();
				}
			}

		}
	}

	/**
	 * 初始化标题
	 */
	private void initTitle() {
		// 清空
		cleanmsg = (ImageView) findViewById(R.id.iv_garbage);
		// The garbage icon asks before wiping the whole history.
		cleanmsg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				cleanMsgDialog();
			}
		});

		// Shows progress and fetches the server list unless a download is flagged;
		// autoDownloadTemp is emptied so only this fetch's items are merged.
		ImageView btn_refresh = (ImageView) findViewById(R.id.iv_refresh);
		btn_refresh.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				progress.setVisibility(View.VISIBLE);
				if (!isDownload) {
					autoDownloadTemp.clear();
					getHelloRecordFromService(true);
				}
			}
		});
	}

	// Coming back to the screen redraws the list and, unless a load is flagged, reloads the header
	// image and the newest five rows.
	@Override
	protected void onRestart() {
		super.onRestart();

		mAdapter.notifyDataSetChanged();
		if (isGetData) {

		}else {
			if (bitmap != null) {
				tempBitmap = bitmap;
				getBitmapIcon();
			}

			if (cursor != null) {
				cursor.close();
			}
			new GetDataFromDatabase(5,0,false).execute();
		}

		currentDeviceId = DemoApplication.getInstance().deviceId;
		Log.wtf("NewInteractiveBaby==size:" + message.size(),
				"onRestart:" + message.toString());
	}

	// The character class lists what is allowed, and the leading ^ negates it, so find() reports
	// any other character. Allowed are CJK ideographs U+4E00 to U+9FA5, ASCII word characters,
	// ASCII punctuation, whitespace, and the ten charList symbols. For example, "你好!" passes,
	// while "你好，" fails because the full-width comma is outside ASCII \p{Punct}, and "é" fails
	// because \w is ASCII-only here.
	private boolean isCharIllegal(String str) {
		Pattern p = Pattern.compile("[^\u4e00-\u9fa5\\w\u2615\u273f\u2665\u266b\u2708\u263b\u2605\u2600\u2614\u270c\\p{Punct}\\p{Space}]+");
		Matcher mat = p.matcher(str);
		return mat.find();
	}

	// Sets up the widgets and their listeners and makes sure the audio folder exists.
	@SuppressWarnings("deprecation")
	private void initView() {
		refresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		refresh.setColorScheme(R.color.blue_bright, R.color.green_light,
				R.color.orange_light, R.color.red_light);
		// Pulling down loads older rows; while a download is flagged it only stops the spinner.
		refresh.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (isDownload) {
					refresh.setRefreshing(false);
				} else {
					if (isGetData) {

					} else {
						// isRefresh true continues from the cursor's current position instead of
						// querying again, so the cursor from an earlier load must still be open.
						new GetDataFromDatabase(5,currentOffset,true)
						.execute();
					}
				}
			}
		});

		mListView = (ListView) findViewById(R.id.listView1);
		mEt_input = (AutoCompleteTextView) findViewById(R.id.editText1);
		mSend = (Button) findViewById(R.id.rl_send);
		btnEmotion = (ImageView) findViewById(R.id.rl_show_normal_message);
		emotion = getSupportFragmentManager().findFragmentById(
				R.id.fragment2);
		// The emotion fragment starts hidden; isEmotionShow starts false to match.
		getSupportFragmentManager().beginTransaction().hide(emotion).commit();
		mListView.setAdapter(mAdapter);
		mEt_input.setOnClickListener(mEditOnClickListener);
		mEt_input.addTextChangedListener(mTextWatcher);
		imm = (InputMethodManager) getApplicationContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		mSend.setOnClickListener(mSendMessage);
		btnEmotion.setOnClickListener(mShowEmotion);
		// mkdir creates only the last folder level, so the SD path itself must already exist.
		filePath = SDcardTools.getSDPath() + "/" + "BangBangAudio";
		dir = new File(filePath);
		if (!dir.exists()) {
			dir.mkdir();
		}

	}

	// Accepts trimmed text of 1 to 18 characters. For example, "   " trims to "" and is rejected,
	// and 19 characters are rejected.
	private boolean isLengthLegal(String str) {
		return (str.trim().length()<19 && !str.trim().equals("")) ? true : false;
	}

	// Returns the response's integer "tk" as a string. Malformed JSON gives "0", and so does a
	// missing tk, since optInt then returns 0.
	private String getToken(String json) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
			return "0";
		}

		return String.valueOf(jsonObject.optInt("tk"));
	}

	// 当前时间（秒）
	private long getCurrentTimeInSeconds() {
		Calendar cal = Calendar.getInstance();
		long time = cal.getTimeInMillis() / 1000;
		return time;
	}

	// Decodes the header file once into the shared bitmap and reuses it for every left row; when
	// the file is absent, the ImageView keeps its layout image.
	private void showBabyPicture(ImageView managebaby_image_headimage) {
		File file = new File(ConstantParams.imagePath
				+ DemoApplication.getInstance().deviceId);
		FileInputStream in;
		try {
			if (file.exists()) {
				if (bitmap == null) {
					in = new FileInputStream(file);
					bitmap = BitmapFactory.decodeStream(in);
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				managebaby_image_headimage.setImageBitmap(bitmap);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	// 停止录音
	private void stopRecord() {

		// Releases the player held by AudioUtils, which ends any playback.
		AudioUtils audio = AudioUtils.newInstance();
		audio.releaseMediaPlayer();
	}

	// 播放录音
	private void playRecord(String path) {
		// Starts playback first, then attaches a completion listener to the player AudioUtils
		// holds. On completion the listener uses currentAnimation, which the row click sets right
		// after this returns, and shows frame 2, the idle frame used throughout.
		AudioUtils audio = AudioUtils.newInstance();

		audio.playAudio(path);
		Log.e("当前URL", path);
		AudioUtils.getMediaPlayer().setOnCompletionListener(
				new OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.stop();
						currentPlaying = -1;
						currentAnimation.stop();
						currentAnimation.selectDrawable(2);
						mAdapter.notifyDataSetChanged();
					}
				});
	}

	// Long press asks for confirmation. Deleting the playing row stops audio and the animation
	// first. The row is then deleted by nativeTime for the current device and the item is removed
	// at the position captured when the row was drawn.
	private void deleteMsg(View view, final int position, final long time) {
		view.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				final AlertDialog_Message msgDia=new AlertDialog_Message(NewInteractiveBaby.this);
				msgDia.setTitle(getString(R.string.comment));
				msgDia.setMessage(getString(R.string.comment_detail));
				msgDia.setPositiveButton(getString(R.string.ok),
						new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (currentPlaying == position) {
							currentAnimation.stop();
							stopRecord();
							currentPlaying = -1;
							currentAnimation = null;

						}
						deleteFromDatabase(time);
						message.remove(position);
						mAdapter.notifyDataSetChanged();
						msgDia.dismiss();
					}
				});	
				msgDia.setNegativeButton(getString(R.string.cancel), new OnClickListener() {

					@Override
					public void onClick(View v) {
						msgDia.dismiss();
					}
				});

				return true;
			}
		});
	}

	// Unregisters the receiver registered in onCreate and closes the shared cursor.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		if (cursor != null) {
			cursor.close();
		}
		ToastUtil.cancelToast();
	}

	// Inserts one row. Text sends pass dateTime 0 and len -1, while recordings pass the server ts
	// as both dateTime and nativeTime.
	private void writeToDatabase(long dateTime, String text, String feedback,
			String audio_path, int len, String deviceID, String token,
			String cmd, long nativeTime) {
		BabyInteraction data = new BabyInteraction(getApplicationContext(),
				dateTime, text, feedback, audio_path, len, deviceID, token,
				cmd, nativeTime, 0);
		data.insert();
	}


	// Row count that the "onRefresh" and "notification" reloads extend by five. getMoreData adds
	// five when it is below the list size at the start of a load. For example, after a five-row
	// first page it stays 5 on the next swipe, which brings the list to 10, and it becomes 10 on
	// the load after that.
	int currentOffset=5;
	// Reads up to limit rows from the shared cursor. A plain load starts at the newest row, and a
	// refresh steps past the last row read. Rows arrive newest first, and after the first one each
	// row is inserted at index 0, so the result is oldest first. For example, rows t5..t1 come
	// back as [t1..t5]. The loop ends when limit counts down to 0 or the cursor runs out; a null
	// or empty cursor gives an empty list.
	public ArrayList<Bean_InteractiveMesage> getMoreData(boolean isRefresh,int limit,int offset) {
		ArrayList<Bean_InteractiveMesage> tempMessage = new ArrayList<Bean_InteractiveMesage>();
		if (currentOffset<message.size()) {
			currentOffset+=5;
		}
		if (cursor == null) {
			return tempMessage;
		} else if(cursor.getCount() == 0) {
			return tempMessage;
		}
		boolean isHasData;
		if (!isRefresh) {//不是刷新
			isHasData=cursor.moveToFirst();
		}else {//是刷新
			isHasData=cursor.moveToNext();
		}
		if (isHasData) {
			do {
				if (tempMessage.size() == 0) {
					tempMessage.add(getDataFromCursor(cursor));
				} else {
					tempMessage.add(0, getDataFromCursor(cursor));
				}
			} while (--limit!=0&&cursor.moveToNext());
			return tempMessage;
		} else {
			return tempMessage;
		}
	}

	// Maps one row to an item by column name; stored text goes through convertToEmoj, and the
	// message slot stays null.
	private Bean_InteractiveMesage getDataFromCursor(Cursor cursor) {
		int index_audio = cursor.getColumnIndex("audiopath");
		int index_audioLen = cursor.getColumnIndex("len");
		int index_msg = cursor.getColumnIndex("text");
		int index_date = cursor.getColumnIndex("dateTime");
		int index_feedback = cursor.getColumnIndex("feedback");
		int index_nativeTime = cursor.getColumnIndex("nativeTime");
		int index_token = cursor.getColumnIndex("token");
		int index_cmd = cursor.getColumnIndex("cmd");
		int index_isRead = cursor.getColumnIndex("isread");
		String audio = cursor.getString(index_audio);
		int len = cursor.getInt(index_audioLen);
		String msg = cursor.getString(index_msg);
		long date = cursor.getLong(index_date);
		long nativeTime = cursor.getLong(index_nativeTime);
		String feedback = cursor.getString(index_feedback);
		String token = cursor.getString(index_token);
		String cmd = cursor.getString(index_cmd);
		int isRead = cursor.getInt(index_isRead);
		return new Bean_InteractiveMesage(audio, null, len, feedback, date,
				convertToEmoj(msg), nativeTime,isRead, token, cmd);
	}

	// Queries every row of the current device, newest first, into the cursor field. The old cursor
	// is not closed here, which is why callers close it first.
	private boolean getCursor() {
		Log.e("getCursor ", "设备id "+DemoApplication.getInstance().deviceId);
		String selection = "did=?";
		String[] selectionArgs = new String[] { DemoApplication.getInstance().deviceId };
		String orderby = "nativeTime desc ";
		cursor = BabyInteraction.selectWithQuery(getApplicationContext(), null, 
				selection, selectionArgs, orderby);
		if (cursor != null && !cursor.isClosed()){
			return cursor.moveToFirst();
		} else {
			return false;
		}
	}

	// Finds the row by nativeTime and device and sets its feedback and token, with dateTime reset
	// to now. A failed resend passes a null token.
	private void updateToDatabase(long dateTime, String feedback, String token) {
		BabyInteraction data = new BabyInteraction(getApplicationContext());
		data.setFeedback(feedback);
		data.setToken(token);
		data.setDateTime(getCurrentTimeInSeconds());
		String whereClause = "nativeTime=? and did=?";
		String[] whereArgs = new String[] {String.valueOf(dateTime),DemoApplication.getInstance().deviceId};

		data.update(whereClause, whereArgs);
	}

	// Removes the current device's row with this nativeTime.
	private void deleteFromDatabase(long dateTime) {
		BabyInteraction data = new BabyInteraction(getApplicationContext());
		String whereClause = "nativeTime=? and did=?";
		String[] whereArgs = new String[] {String.valueOf(dateTime),DemoApplication.getInstance().deviceId};

		data.delete(whereClause, whereArgs);
	}

	// Copies the string one UTF-16 unit at a time, and each unit equal to a charList entry gets an
	// ImageSpan of the drawable at the same index. For example, "hi☕" gets the coffee image over
	// index 2. A null string returns null. Every charList symbol is a single unit, so the one-unit
	// comparison can match them.
	private SpannableStringBuilder convertToEmoj(String str) {

		SpannableStringBuilder ssb=null;

		if (str==null) {
		}else {
			ssb = new SpannableStringBuilder();
			for (int pos = 0; pos < str.length(); pos++) {
				//当某个字符被放进来的时候
				String temp = str.substring(pos, pos + 1);
				ssb.append(temp);
				//需要取出image并组装spannable
				for (int i = 0; i < charList.length; i++) {
					if (charList[i].equals(temp)) {
						Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawableList[i]);
						ImageSpan emojiSpan = new ImageSpan(getApplicationContext(), bitmap);
						ssb.setSpan(emojiSpan, pos, pos +1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}
		return ssb;
	}

	// Stops any playback before clearing, since the playing row is about to disappear.
	protected void cleanMsgDialog() {
		final AlertDialog_Message msgDia=new AlertDialog_Message(NewInteractiveBaby.this);
		msgDia.setTitle(getString(R.string.comment));
		msgDia.setMessage(getString(R.string.comment_detail_delete_all_message));
		msgDia.setPositiveButton(getString(R.string.ok),
				new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentPlaying != -1) {
					currentAnimation.stop();
					stopRecord();
					currentPlaying = -1;
					currentAnimation = null;
				}
				cleanmsg();
				msgDia.dismiss();

			}
		});
		msgDia.setNegativeButton(getString(R.string.cancel),new OnClickListener() {
			@Override
			public void onClick(View v) {
				msgDia.dismiss();
			}
		});
	}

	// Deletes all of the device's rows off the main thread. Afterwards the cursor is closed and
	// set to null, so a later swipe refresh gets an empty page from getMoreData.
	protected void cleanmsg() {
		new AsyncTask<String, Void, String>(){
			@Override
			protected String doInBackground(String... params) {
				BabyInteraction data = new BabyInteraction(getApplicationContext());
				String whereClause = "did=?";
				String[] whereArgs = new String[] {DemoApplication.getInstance().deviceId};
				data.delete(whereClause, whereArgs);
				return "ok";
			}

			@Override
			protected void onPostExecute(String result) {
				if ("ok".equals(result)) {
					if (cursor != null) {
						cursor.close();
					}
					cursor = null;
					message.clear();
					mAdapter.notifyDataSetChanged();
				}else if ("false".equals(result)) {
					Toast.makeText(getApplicationContext(), R.string.delete_failed_retry, Toast.LENGTH_SHORT).show();
				}

			}
		}.execute();

	}

	// Kept so onPause can cancel a running fetch.
	AsyncTask<String, Void, String> currentAsyncTask;
	// Fetches the device's recording list. isDownload is set on the background thread. With
	// isAutoRefresh and HTTP 200 the list is parsed and "autoRefresh" is returned, and
	// onPostExecute then merges autoDownloadTemp, re-sorts and alerts. Any other result only hides
	// progress and clears isDownload.
	private void getHelloRecordFromService(final boolean isAutoRefresh) {
		currentAsyncTask=new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				Log.e("当前线程名------------------------",
						"------------"+Thread.currentThread().getName());
				isDownload = true;
				CSSResult<Integer, String> cssResult = HttpUtils
						.newInstance(getApplicationContext()).getRecList(
								DemoApplication.getInstance().deviceId);
				if (isAutoRefresh) {
					if (cssResult.getStatus().intValue() == 200) {
						parseHelloRecordListJSON(cssResult.getResp(), true);
						return "autoRefresh";
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				progress.setVisibility(View.GONE);
				if ("ok".equals(result)) {
					if (MainPage.currentTab != 1) {
						Intent intent = new Intent();
						intent.setAction("mainPage");
						intent.putExtra("NewInteractiveBaby", "ShowPoint");
						sendBroadcast(intent);
					}

					mAdapter.notifyDataSetChanged();
					mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				} else if ("autoRefresh".equals(result)) {
					if (autoDownloadTemp.size() != 0) {
						setVoiceVibrator();
						message.addAll(autoDownloadTemp);
						Collections.sort(message);
						mAdapter.notifyDataSetChanged();
						mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					}
				}
				isDownload = false;

			}

		}.execute();
	}

	// A parse failure counts as zero entries. Each entry's "cb" is split on ":" and needs at least
	// three parts; for example, "a:hello_record:123" gives cmd "hello_record" and tk "123". This
	// runs inside doInBackground, so the progress views are reset through post on the UI thread.
	private void parseHelloRecordListJSON(String json, boolean isAutoRefresh) {
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(json);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		int tempArrayLength = jsonArray == null ? 0 : jsonArray.length();
		for (int i = 0; i < tempArrayLength; i++) {
			String callback = jsonArray.optJSONObject(i).optString("cb");
			String cmd = callback.split(":")[1];
			String tk = callback.split(":")[2];
		}
		progress.post(new Runnable() {

			@Override
			public void run() {
				showDownloadProgress.setText("");
				progress.setVisibility(View.GONE);
			}
		});
	}

	// Marks every row with this token as read; the row click runs it on the pool thread.
	private void updateDatabase(String token) {
		BabyInteraction baby = new BabyInteraction(getApplicationContext());
		baby.setIsRead(1);
		String where = "token=?";
		String[] whereArgs = new String[] { token };
		baby.update(where, whereArgs);
	}

	// Asks the server for a recording's details by token. "fn", "r", "len" and "ts" must all be
	// present, or the JSONException is caught and nothing is stored. The bytes are written only
	// when the target path resolves inside the audio folder. The row is then inserted with ts as
	// both times, and for auto refresh the item is queued for merging.
	private void doDownloadRecord(String cmd, String tk, boolean isAutoRefresh) {
		CSSResult<Integer, String> cssResult = HttpUtils
				.newInstance(getApplicationContext()).getAudioResource(
						DemoApplication.getInstance().deviceId, tk, true);
		if (cssResult.getStatus().intValue() == 200) {
			try {
				JSONObject jsonObject = new JSONObject(
						cssResult.getResp());
				String fn = jsonObject.getString("fn");
				String r = jsonObject.getString("r");
				String len = jsonObject.getString("len");
				long ts = jsonObject.getLong("ts");
				DownloadParam downloadParam = new DownloadParam();
				downloadParam.deviId = DemoApplication.getInstance().deviceId;
				downloadParam.fn = fn;
				downloadParam.r = r;
				downloadParam.share = FileEnum.SHAREDFILE;
				downloadParam.src = "4";
				byte[] downloadFile = HttpUtils
						.newInstance(getApplicationContext())
						.download(downloadParam);
				if (downloadFile != null && isInAudioDir(ConstantParams.audioPath + fn)) {
					AudioUtils.newInstance().downloadAudioFile(
							ConstantParams.audioPath + fn, downloadFile);
					writeToDatabase(ts, null, null, fn,
							Integer.parseInt(len),
							DemoApplication.getInstance().deviceId, tk, cmd, ts);
					if (isAutoRefresh) {
						autoDownloadTemp.add(new Bean_InteractiveMesage(fn,
								null, Integer.parseInt(len), null, ts,
								null, ts, 0, tk, cmd));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	// Builds the folder from audioPath+"x", so when audioPath ends with a separator the parent is
	// that folder itself. Both paths are made canonical, which resolves ".." and links. For
	// example, with audioPath "/sd/audio/", "a.amr" resolves to "/sd/audio/a.amr" and passes,
	// while "../a" resolves to "/sd/a" and fails. An IOException counts as outside.
	private boolean isInAudioDir(String path) {
		try {
			File base = new File(ConstantParams.audioPath + "x").getAbsoluteFile()
					.getParentFile().getCanonicalFile();
			File target = new File(path).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	// Builds each row fresh on every call without reusing convertView. isEnabled returns false, so
	// taps reach only the child views that have listeners.
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return message.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			
			View view;
			// A null getUrl selects the right-hand text layout; any other value selects the
			// left-hand recording layout.
			if (message.get(position).getUrl() == null) {
				view = getLayoutInflater().inflate(
						R.layout.item_right_new_interactive_baby, null);
				String day = ConvertUtil.convertToDate(message.get(
						position).getNativeTime());
				TextView tv_day = (TextView) view
						.findViewById(R.id.textView4);
				// The date header shows on the first row and wherever the day differs from the
				// previous row's; otherwise it keeps its inflated visibility.
				if (position == 0) {
					tv_day.setText(day);
					tv_day.setVisibility(View.VISIBLE);
				} else if (position < message.size()) {
					String day2 = ConvertUtil.convertToDate(message.get(
							position - 1).getNativeTime());
					if (!day2.equals(day)) {
						tv_day.setVisibility(View.VISIBLE);
						tv_day.setText(day);
					}
				}
				TextView time = (TextView) view
						.findViewById(R.id.tv_msg_time_right);
				TextView message_ = (TextView) view
						.findViewById(R.id.tv_msg_right);
				TextView feedback = (TextView) view
						.findViewById(R.id.tv_feedback);
				ImageView mResend = (ImageView) view
						.findViewById(R.id.iv_resend);
				mResend.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						reSend(position);
					}
				});

				if(message.get(position).message == null){
					message_.setText(message.get(position).readFromDatabase);
				}else {
					message_.setText(message.get(position).message);
				}
				time.setText(ConvertUtil.convertToTime(message.get(
						position).nativeTime));
				String strFeedBack = message.get(position).feedback;
				feedback.setText(strFeedBack);
				// Failed sends show the resend icon. Sent, read and delivered states turn the
				// feedback text green; any other text keeps the layout's color.
				if (getResources().getString(R.string.send_failed).equals(strFeedBack)) {
					mResend.setVisibility(View.VISIBLE);
				} else if (getResources().getString(R.string.send_success).equals(strFeedBack)
						|| getResources().getString(R.string.had_read).equals(strFeedBack)
						|| getResources().getString(R.string.had_reached).equals(strFeedBack)) {
					feedback.setTextColor(Color.parseColor("#7dd43b"));
				}

				// Long press on the bubble offers deletion by the item's nativeTime.
				deleteMsg(message_, position,
						message.get(position).nativeTime);
			} else {

				view = getLayoutInflater().inflate(
						R.layout.item_left_new_interactive_baby, null);
				String day = ConvertUtil.convertToDate(message.get(
						position).getNativeTime());
				TextView tv_day = (TextView) view
						.findViewById(R.id.textView4);
				if (position == 0) {
					tv_day.setText(day);
					tv_day.setVisibility(View.VISIBLE);
				} else if (position < message.size()) {
					String day2 = ConvertUtil.convertToDate(message.get(
							position - 1).getNativeTime());
					if (!day2.equals(day)) {
						tv_day.setVisibility(View.VISIBLE);
						tv_day.setText(day);
					}
				}

				View ll = view.findViewById(R.id.ll_len);
				TextView tv = (TextView) view
						.findViewById(R.id.textView1);
				TextView tv2 = (TextView) view
						.findViewById(R.id.textView2);
				TextView sos = (TextView) view
						.findViewById(R.id.textView3);
				ImageView baby_picture = (ImageView) view
						.findViewById(R.id.imageView1);
				showBabyPicture(baby_picture);
				final ImageView smallPoint = (ImageView) view
						.findViewById(R.id.iv_samll_point);
				// The unread dot hides once isRead is 1.
				if (message.get(position).isRead == 1) {
					smallPoint.setVisibility(View.GONE);
				}

				// equals is called on cmd, so every left row needs a non-null cmd; rows from
				// addRecord and downloads pass the server's cmd.
				if (message.get(position).cmd.equals("hello_record")) {
					sos.setVisibility(View.GONE);
				}

				tv.setText(message.get(position).len + "'");
				tv2.setText(ConvertUtil.convertToTime(message.get(
						position).nativeTime));
				ImageView iv_record = (ImageView) view
						.findViewById(R.id.iv_record);
				AnimationDrawable ad;
				// Rows are rebuilt on every notify, so the playing row's animation is restarted
				// here and currentAnimation is pointed at the new drawable. Other rows show idle
				// frame 2.
				if (position == currentPlaying) {
					ad = (AnimationDrawable) iv_record.getDrawable();
					ad.start();
					currentAnimation = ad;
				} else {
					ad = (AnimationDrawable) iv_record.getDrawable();
					ad.stop();
					ad.selectDrawable(2);
				}
				final AnimationDrawable playingDrawable = ad;
				// Tapping the playing row stops it. Tapping another row stops the current one and
				// plays the new one. An unread item is marked read in memory at once and in the
				// database on the pool thread. Playback starts only when the file exists under the
				// audio folder.
				ll.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (currentPlaying != -1) {
							if (currentPlaying == position) {
								stopRecord();
								currentAnimation.stop();
								currentAnimation.selectDrawable(2);
								currentPlaying = -1;
								return;
							} else {
								currentAnimation.stop();
								stopRecord();
								currentAnimation.selectDrawable(2);
							}
						}
						if (message.get(position).getIsRead() == 0) {
							message.get(position).setIsRead(1);
							Runnable runnable = new Runnable() {

								@Override
								public void run() {
									updateDatabase(message.get(
											position).getToken());
								}
							};
							EventHandlingPoolUtils.newInstance().execute(
									runnable);
							smallPoint.setVisibility(View.GONE);
						}
						String path = ConstantParams.audioPath
								+ message.get(position).url;
						File file = new File(path);
						if (file.exists()) {
							playRecord(path);
							playingDrawable.start();
							currentPlaying = position;
							currentAnimation = playingDrawable;
						} else {
							ToastUtil.show(NewInteractiveBaby.this,"找不到该录音文件，可能已被删除");
						}
					}
				});

				// Bar width is max(len, 6) × 10 dp. For example, len 3 at density 2 gives 6×10×2 =
				// 120 px, and len 12 gives 240 px.
				DisplayMetrics dm = getResources().getDisplayMetrics();
				ViewGroup.LayoutParams lp = ll.getLayoutParams();
				int len = message.get(position).len;
				if (len < 6)
					len = 6;
				lp.width = (int) (len * 10 * dm.density);
				deleteMsg(ll, position,
						message.get(position).nativeTime);
			}

			return view;
		}
	}

	// Filled by doDownloadRecord on the background thread and merged into message in
	// onPostExecute; emptied before each fetch.
	ArrayList<Bean_InteractiveMesage> autoDownloadTemp = new ArrayList<Bean_InteractiveMesage>();

	// Sends text over HTTP. The item's feedback and token and the database write are done in
	// doInBackground, while the toast and redraw happen in onPostExecute. A 200 status counts as
	// sent, with the token taken from the response; anything else counts as failed. A resend
	// updates the row by nativeTime, and a first send inserts one.
	class UpdateMessage extends AsyncTask<String, Void, CSSResult<Integer,String>> {
		String text;
		boolean isReSend;
		int pos;

		public UpdateMessage(String text, boolean isReSend, int pos) {
			this.text = text;
			this.isReSend = isReSend;
			this.pos = pos;
		}

		@Override
		protected void onPreExecute() {
			// Blocks further sends until onPostExecute clears the flag.
			isUpload = true;
		}

		@Override
		protected CSSResult<Integer, String> doInBackground(String... params) {
			CSSResult<Integer, String> cssResult = HttpUtils
					.newInstance(NewInteractiveBaby.this).babyInteraction(
							DemoApplication.getInstance().deviceId, text);
			if (cssResult.getStatus().intValue() == 200) {
				message.get(pos).feedback = getString(R.string.send_success);
				if (isReSend) {
					updateToDatabase(message.get(pos).getNativeTime(),
							getString(R.string.send_success),
							getToken(cssResult.getResp()));
					message.get(pos)
							.setToken(getToken(cssResult.getResp()));
				} else {
					writeToDatabase(0, text,
							getString(R.string.send_success), null, -1,
							DemoApplication.getInstance().deviceId, getToken(cssResult.getResp()), "", getCurrentTimeInSeconds());
					message.get(pos).setToken(getToken(cssResult.getResp()));
					message.get(pos)
							.setNativeTime(getCurrentTimeInSeconds());
				}
			} else {
				message.get(pos).feedback = getString(R.string.send_failed);
				if (isReSend) {
					updateToDatabase(message.get(pos).getNativeTime(),
							getString(R.string.send_failed), null);
				}else {
					writeToDatabase(0, text, getString(R.string.send_failed), null, -1,
							DemoApplication.getInstance().deviceId, null, "", message.get(pos).getNativeTime());
				}
			}
			return cssResult;
		}

		@Override
		protected void onPostExecute(CSSResult<Integer, String> result) {
			super.onPostExecute(result);
			mEt_input.setText("");
			if (result.getStatus().intValue() == 200) {
				ToastUtil.show(NewInteractiveBaby.this,"信息发送成功");
			} else {
				ToastUtil.show(NewInteractiveBaby.this,"信息发送失败");
			}
			mAdapter.notifyDataSetChanged();
			isUpload = false;

		}
	}

	// A plain load queries again and replaces the list. A refresh continues the open cursor, puts
	// the older rows in front and stops the spinner. isGetData covers the whole run.
	class GetDataFromDatabase extends AsyncTask<String, Void, ArrayList<Bean_InteractiveMesage>>{
		private int limit;
		private int offset;
		private boolean isRefresh;
		public GetDataFromDatabase(int limit,int offset, boolean isRefresh) {
			this.limit = limit;
			this.offset = offset;
			this.isRefresh = isRefresh;
		}

		@Override
		protected ArrayList<Bean_InteractiveMesage> doInBackground(String... params) {
			Log.e("  doInBackground  ",cursor+"  cursor");
			isGetData = true;
			if (!isRefresh) {
				getCursor();
			}
			return getMoreData(isRefresh, limit, offset);
		}

		@Override
		protected void onPostExecute(ArrayList<Bean_InteractiveMesage> result) {
			if (isRefresh) {
				refresh.setRefreshing(false);
				message.addAll(0, result);
			} else {
				message.clear();
				message.addAll(result);
			}
			if ("true".equals(result)) {
				Collections.sort(message);
			}

			mAdapter.notifyDataSetChanged();
			Log.e("  onPostExecute  ",message.hashCode()+"  "+result.hashCode());
			isGetData = false;
			// Frees the header bitmap swapped out before this reload.
			if (tempBitmap != null) {
				tempBitmap.recycle();
			}
		}
	}

	// Parallel arrays: the symbol at index i is drawn with the drawable at index i. The same ten
	// symbols are the extra characters isCharIllegal allows.
	String charList[] = {"☕","✿","♥","♫","✈","☻","★","☀","☔","✌"};
	int drawableList[] = {R.drawable.emoj_coffee2615,R.drawable.emoj_flower273f,R.drawable.emoj_heart2665,R.drawable.emoj_music_266b,R.drawable.emoj_plane2708,R.drawable.emoj_smile263b,R.drawable.emoj_start2605,R.drawable.emoj_sun2600,R.drawable.emoj_umbra2614,R.drawable.emoj_ye270c};

	// Header image shared by all left rows; showBabyPicture loads it lazily, and getBitmapIcon
	// rereads it.
	Bitmap bitmap = null;
	private Bitmap tempBitmap;
	// Set during a server fetch and cleared in its onPostExecute or in onPause; polling, the
	// refresh button and swipe refresh skip while it is true.
	boolean isDownload = false;
	// True from onResume to onPause; the polling runnable reschedules itself only while it is
	// true.
	boolean isLoop = false;
	Handler handler = new Handler();

	// First run after 2 s. Each later run reschedules itself 5 s ahead before doing any work, and
	// it skips the fetch while a download or database load is flagged.
	private void doLoop() {
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (isLoop) {
					handler.postDelayed(this, 5000);
					if (isDownload) {
						// 当前正在下载，跳过
					}else {
						if (isGetData) {
							
						}else {
							Log.e("", "执行一次下载");
							autoDownloadTemp.clear();
							getHelloRecordFromService(true);
						}
					}
				}
			}
		}, 2000);
	}

	// Time of the last back press that showed the exit toast.
	private long firstTime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			long secondTime = System.currentTimeMillis();
			if (secondTime - firstTime > 2000) {
				ToastUtil.show(NewInteractiveBaby.this,"再按一次退出程序");
				firstTime = secondTime;
				return true;
			} else {
				
				DemoApplication.getInstance().finishActivities();
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops playback and resets the animation to its idle frame when leaving the screen.
		if (currentAnimation != null) {
			stopRecord();
			currentAnimation.stop();
			currentAnimation.selectDrawable(2);
			currentPlaying = -1;
		}
		// Cancels a running fetch and hides progress; the flag is cleared here because a cancelled
		// task may not reach the onPostExecute that clears it.
		if (currentAsyncTask != null) {
			if (isDownload) {
				Log.e("停止下载------------------------",
						"-------------------------");
				currentAsyncTask.cancel(true);
				progress.setVisibility(View.GONE);
				isDownload = false;

			}

		}
		// Stops the poll from rescheduling.
		isLoop = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Settings live in a preferences file named after the stored user id plus
		// "system_setting"; sound and vibration both default to on.
		String username = new SharedConfig(this).GetConfig().getString( "UserI", null);
		SharedPreferences sp = this.getSharedPreferences(username + "system_setting", Activity.MODE_PRIVATE);
		isVibrate = sp.getBoolean("vibrate", true);
		isVoice = sp.getBoolean("voice", true);
		isLoop = true;
		doLoop();
	}
	// The bundle carries the tag, resend flag, text and list position;
	// PidJudgeUtils.sendSmsToWatch sends the SMS, and the receiver reads these values back from
	// the sent and delivered results and clears isUpload there.
	private void sendMessageBySms(String msg,boolean isReSend, int pos){
		isUpload = true;

		String currentSimCode=DemoApplication.getInstance().simCode;
		Bundle bundle = new Bundle();
		//标记此条短信来自NewInteractiveBaby页面
		bundle.putString("tag", SMS_TAG);
		bundle.putBoolean("resend", isReSend);
		bundle.putString("msg", msg);
		bundle.putInt("pos", pos);
		PidJudgeUtils.sendSmsToWatch(this, currentSimCode, msg, bundle);
	}

}
