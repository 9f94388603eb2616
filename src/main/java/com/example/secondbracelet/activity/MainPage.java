/*
 * Runs a four-tab home screen and turns push intents and in-app broadcasts into tab switches,
 * red-dot badges and popup message windows. onCreate builds the tabs and starts a background
 * thread that binds the push registration id to the account, storing whether that succeeded. It
 * then handles the launching intent, attaches a click handler to each tab indicator, and registers
 * the receiver. Later intents from onNewIntent or the "mainPage" broadcast go through the same
 * initIntent routing. onResume reloads the sound and vibration flags and the current device id
 * from per-user preferences. An edit mode, switched by the "takecaredaily" broadcast, makes
 * onTabChanged keep the selection on tab 2 and remember the tab the user asked for.
 */
package com.example.secondbracelet.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.ccl.view.MessageWindow;
import com.ccl.view.SystemBarTintManager;
import com.custom.util.AudioUtils;
import com.custom.util.ConvertUtil;
import com.custom.util.FilePreferenceStoreUtil;
import com.custom.util.HttpUtils;
import com.custom.util.VibratorUtil;
import com.custom.util.VoiceUtil;
import com.example.customerAlertDialog.AlertDialog_Message;
import com.example.kidproject.R;
import com.example.kidproject.TakeCareDaily;
import com.example.kidproject.ToastUtil;
import com.example.push.DemoApplication;
import com.example.push.LocBean;
import com.example.welcome.SharedConfig;
import com.zendatro.API.CSSResult;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each tab's content is an activity started from an Intent in addTab, so tab index 0 to 3 follows
 * the order of the calls in setTabs.
 */
@SuppressWarnings("deprecation")
public class MainPage extends TabActivity implements android.widget.TabHost.OnTabChangeListener {
	private TabHost tabHost;
	/**
	 * Static flags, loaded in onResume and read by the static setVoiceVibrator, so they hold the
	 * settings from the most recent resume.
	 */
	private static boolean isVibrate;
	private static boolean isVoice;
	/**
	 * Kept in step by hand next to each setCurrentTab call made by this class.
	 */
	public static int currentTab = 0;
	/**
	 * Counts clicks on tab 0 so that even counts hide the command panel and odd counts above 1
	 * show it.
	 */
	private int clickCount = 1;
	/**
	 * Both are looked up lazily on the first tab 0 click and then reused.
	 */
	private ConstantlymonitorActivity currentActivity = null;
	private View commandBar = null;
	/**
	 * Keys are "tab" plus the label, the same tag addTab gives each spec, so a tag passed to
	 * onTabChanged can be turned back into an index.
	 */
	private HashMap<String, Integer> tabNamesMap = new HashMap<>();
	boolean isEdit;
	/**
	 * Tag of the tab the user tried to open while editing, used later by the "tab.change" handler.
	 */
	private String tabName;
	/**
	 * Each action is tested by its own if, so one intent only runs the branches whose action
	 * string matches.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("mainPage")) {
				Log.wtf("MainPage", "BroadcastReceiver");
				initIntent(intent);
			}
			if (action.equals("takecaredaily")) {
				isEdit = intent.getBooleanExtra("isEdit", false);
			}
			if (action.equals("tab.change")) {
				int tabIndex = intent.getIntExtra("change", -1);
				// An explicit index is honoured only when the current tab is not 0. Otherwise the
				// tab remembered by onTabChanged is restored, and nothing happens if none was
				// remembered.
				if (tabIndex != -1 && tabHost.getCurrentTab() != 0) {
					tabHost.setCurrentTab(tabIndex);
				} else {
					if (TextUtils.isEmpty(tabName)) {
						return;
					}
					int tabIndex1 = tabNamesMap.get(tabName);
					tabHost.setCurrentTab(tabIndex1);
					currentTab = tabIndex1;
				}
			}
			if (action.equals("message_center")) {
				// A null badge view is passed because a message-centre window has no red dot to
				// act on.
				showMessageWindow(intent, null);
			}
			
		}

	};
	/**
	 * Indicator views in the same order as the tabs, so indicator.get(i) is tab i's view and holds
	 * its red dot imageView2.
	 */
	ArrayList<View> indicator = new ArrayList<>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_mainpage);
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.blue);
		
		DemoApplication.getInstance().activities.add(this);
		// Read on the main thread before the worker starts so the anonymous Runnable can capture
		// it as a final local.
		final String registrationID = JPushInterface.getRegistrationID(getBaseContext());
		HttpUtils.newInstance(getBaseContext()).newCSSApi();
		
					// Bind the push registration id to the account in the background
					new Thread(new Runnable() {
						@Override
						public void run() {
							Log.e("sendPushPara --", " excuting ");
							CSSResult<Integer, String> sendPushParaResult = HttpUtils
									.newInstance(getBaseContext())
									.sendPushPara(registrationID);
							// Any non-null result counts as bound, whatever its status, and a null
							// result clears the flag.
							if(sendPushParaResult != null){
								FilePreferenceStoreUtil.getInstance(getBaseContext()).setBindPushBoolean(true);
							}else {
								FilePreferenceStoreUtil.getInstance(getBaseContext()).setBindPushBoolean(false);
							}
							if (sendPushParaResult != null) {
								Log.e("sendPushPara --" +sendPushParaResult.getStatus(),
										"sendPushPara_resp: " + sendPushParaResult.getResp());
							}
						}
					}).start();
		// The listener, tabs and indicator list must exist before initIntent runs, because it may
		// switch tabs and read badge views from indicator.
		tabHost = getTabHost();
		tabHost.setOnTabChangedListener(this);

		setTabs();
			Log.wtf("MainPage", "onCreat");
			initIntent(getIntent());
		// Replacing the indicator's click listener means each tab switch is done here by hand. All
		// four handlers do nothing while InteractiveBabyActivity.isTouch is set.
		getTabWidget().getChildAt(0).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!InteractiveBabyActivity.isTouch) {
					clickCount++;
					// When another tab is showing, the count is reset to 1 and tab 0 is selected.
					// The clickCount == 1 branch below then simply makes the panel visible.
					if (!getCurrentActivity().getClass().getName().contains("ConstantlymonitorActivity")) {
						clickCount = 1;
						Log.e("onClick", "onClick:" + getCurrentActivity().getClass().getName());
						tabHost.setCurrentTab(0);
					}
					if (!isEdit) {

						if (currentActivity == null) {
							// The cast holds because by this point tab 0, the
							// ConstantlymonitorActivity tab, is the one shown.
							currentActivity = (ConstantlymonitorActivity) getCurrentActivity();
						}
						if (commandBar == null) {
							commandBar = currentActivity.findViewById(R.id.co);
						}
						// Repeated clicks on the first tab toggle the panel open and closed
						if (clickCount % 2 == 0) {
							Log.e("1", "1");
							Animation anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.close_lrl);
							commandBar.setAnimation(anim);
							anim.start();
							commandBar.setVisibility(View.GONE);
						}
						// Worked trace: starting at 1, the first click gives 2, which is even, so
						// the panel closes. The next click gives 3, which is odd and not 1, so it
						// opens again.
						if (clickCount % 2 != 0 && clickCount != 1) {
							Log.e("2", "2");
							Animation anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.ope_lrl);
							commandBar.setAnimation(anim);
							anim.start();
							commandBar.setVisibility(View.VISIBLE);
						}
						if (clickCount == 1) {
							commandBar.setVisibility(View.VISIBLE);
						}
						tabHost.setCurrentTab(0);
						currentTab = 0;
					}
				}
			}
		});
		// A visible red dot means unseen messages, so the list is asked to refresh from the
		// server. Otherwise it reloads from the local database.
		getTabWidget().getChildAt(2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!InteractiveBabyActivity.isTouch) {
					View view = indicator.get(2);
					Intent intent = new Intent();
					ImageView redDot = (ImageView) view.findViewById(R.id.imageView2);
					if (redDot.getVisibility() == View.VISIBLE) {
						redDot.setVisibility(View.GONE);
						intent.setAction("refreshNewMessage");
						intent.putExtra("refresh", "getFromService");
						sendBroadcast(intent);
					} else {
						intent.setAction("refreshNewMessage");
						intent.putExtra("refresh", "getFromDatabase");
						sendBroadcast(intent);
					}
					tabHost.setCurrentTab(2);
					currentTab = 2;
				}
			}
		});
		// A visible dot asks the interaction tab for "onRefresh" and otherwise for "refresh".
		// Either way the dot ends up hidden before the broadcast is sent.
		getTabWidget().getChildAt(1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!InteractiveBabyActivity.isTouch) {
					View view = indicator.get(1);
					ImageView redDot = (ImageView) view.findViewById(R.id.imageView2);
					Intent intent = new Intent();
					intent.setAction("com.NewInteractiveBaby.getFromDatabase");
					intent.putExtra("from", "mainPage");
					if (redDot.getVisibility() == View.VISIBLE) {
						if ("ShowPoint".equals(intent.getStringExtra("NewInteractiveBaby"))) {
							redDot.setVisibility(View.GONE);
						} else {
							redDot.setVisibility(View.GONE);
							intent.putExtra("how", "onRefresh");
						}
					} else {
						intent.putExtra("how", "refresh");
					}
					sendBroadcast(intent);
					tabHost.setCurrentTab(1);
					currentTab = 1;
				}
			}
		});
		getTabWidget().getChildAt(3).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!InteractiveBabyActivity.isTouch){
					tabHost.setCurrentTab(3);
					currentTab = 3;
				}
			}
		});
		currentTab = 0;
		IntentFilter filter = new IntentFilter("mainPage");
		filter.addAction("mainPage");
		filter.addAction("takecaredaily");
		filter.addAction("tab.change");
		filter.addAction("message_center");
		// Only the app itself may send these actions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Android 13 and later take an export flag. The two-argument overload covers older
			// versions, where that constant does not exist.
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.wtf("MainPage", "onNewIntent");
		initIntent(intent);
	}

	/**
	 * Routes an intent by its extras. "devid" updates the stored current device.
	 * "NewInteractiveBaby" set to ShowPoint only badges tab 1. Otherwise "to" picks the target and
	 * "how" picks the action.
	 */
	private void initIntent(Intent intent) {
		if (intent != null) {
			String deviceId = intent.getStringExtra("devid");
			Log.e("deviceid  ","  "+deviceId);
			// The new id is saved under the current username and also put on the application
			// singleton, which onResume reads back from the same store.
			if (deviceId != null && deviceId != DemoApplication.getInstance().deviceId) {
				String username = FilePreferenceStoreUtil.getInstance(getBaseContext()).getUsername();
				FilePreferenceStoreUtil.getInstance(getBaseContext()).storeCurrentDeviceId(username, deviceId);
				DemoApplication.getInstance().deviceId = deviceId;
			}
			if ("ShowPoint".equals(intent.getStringExtra("NewInteractiveBaby"))) {
				View view = indicator.get(1);
				ImageView redDot = (ImageView) view.findViewById(R.id.imageView2);
				redDot.setVisibility(View.VISIBLE);
			} else {
				String startToActivity = intent.getStringExtra("to");
				String how = intent.getStringExtra("how");
				String type = intent.getStringExtra("type");
				if (startToActivity == null) {
					Log.e("initIntnet", "intent\u4e3a\u7a7a");
				}
				if (startToActivity != null && how != null) {
					Log.e("startToActivity", new StringBuilder(startToActivity).append(" ").append(how).toString());
				}
				if ("messageCenter".equals(startToActivity)) {
					// "showPoint" only badges the message tab, while "startActivity" selects it.
					if ("showPoint".equals(how)) {
						View view = indicator.get(2);
						ImageView redDot = (ImageView) view.findViewById(R.id.imageView2);
						redDot.setVisibility(View.VISIBLE);
					} else if ("startActivity".equals(how)) {
						Log.e("\u5f53\u524dtab", "tab");
						tabHost.setCurrentTab(2);
						currentTab = 2;
					}
				} else if ("interactiveBaby".equals(startToActivity)) {
					// The badge is shown first so it can be passed to the popup for a "record"
					// type. The user's sound and vibration settings then apply.
					if ("showPoint".equals(how)) {
						Log.e("", "showPoint");
						View view = indicator.get(1);
						ImageView redDot = (ImageView) view.findViewById(R.id.imageView2);
						redDot.setVisibility(View.VISIBLE);
						if (type.equals("record")) {
							showMessageWindow(intent, redDot);
						}
						setVoiceVibrator(this);
					} else if ("startActivity".equals(how)) {
						// After selecting tab 1, the broadcast asks that tab to reload from the
						// database with how set to "notification".
						tabHost.setCurrentTab(1);
						Intent intent1 = new Intent();
						intent1.setAction("com.NewInteractiveBaby.getFromDatabase");
						intent1.putExtra("from", "mainPage");
						intent1.putExtra("how", "notification");
						Log.e("", "startActivity");
						sendBroadcast(intent1);
						currentTab = 1;
					}
				} else if ("constant".equals(startToActivity)) {
					// The LocBean is forwarded unchanged in a broadcast limited to this package,
					// after switching to the monitor tab.
					if ("reflashactivity".equals(how)) {
						tabHost.setCurrentTab(0);
						currentTab = 0;
						LocBean locBean = (LocBean) intent.getSerializableExtra("bean");
						Log.e("mainpage", "constant" + locBean);
						Intent intent2 = new Intent();
						intent2.setAction("com.constant");
						intent2.putExtra("bean", locBean);
						intent2.setPackage(getPackageName());
						sendBroadcast(intent2);
					}
				}
			}
		}
	}

	/**
	 * Stops any playing audio, then fills one MessageWindow according to the intent's action.
	 * "mainPage" gives a recording alert, style 0, and "message_center" gives a location message,
	 * style 1. With any other action the window shows empty title, time and content.
	 */
	private void showMessageWindow(Intent intent, ImageView imageView) {
		AudioUtils.newInstance().releaseMediaPlayer();
		MessageWindow msgWindow = new MessageWindow(MainPage.this);
		String content = "";
		String time = "";
		String title = "";
		if (intent.getAction().equals("mainPage")) {
			msgWindow.setWindowStyle(0);
			String babyName = intent.getStringExtra("babyname");
			String ts = intent.getStringExtra("ts");
			String fn = intent.getStringExtra("fn");
			String tk = intent.getStringExtra("tk");
			String cmd = intent.getStringExtra("cmd");
			msgWindow.setRecordListener(fn, tk, imageView);
			title = "\u5f55\u97f3\u63d0\u9192";
			// ts arrives as a string of seconds. When it is missing or empty, the current time is
			// used, divided by 1000 to turn milliseconds into the same unit.
			if (!"".equals(ts) && ts != null) {
				time = ConvertUtil.convertToTime(Long.valueOf(ts));
			} else {
				time = ConvertUtil.convertToTime(System.currentTimeMillis() / 1000);
			}
			// A name equal to this fixed literal is blanked so it does not appear in the message
			// text.
			if ("\u5b9d\u8d1d".equals(babyName)) {
				babyName = "";
			}
			// Only these two cmd values set content, and only "sos_record" also switches the
			// window to its SOS form. Other values leave content empty.
			if ("hello_record".equals(cmd)) {
				content = new StringBuilder("\u60a8\u7684\u5b9d\u8d1d").append(babyName).append("\u53d1\u6765\u4e00\u6bb5\u6700\u65b0\u5f55\u97f3\u3002").toString();
			} else if ("sos_record".equals(cmd)) {
				content = new StringBuilder("\u60a8\u7684\u5b9d\u8d1d").append(babyName).append("\u53d1\u6765\u7d27\u6025\u6c42\u6551\u5f55\u97f3\u3002").toString();
				msgWindow.showSOS();
			}
		} else if (intent.getAction().equals("message_center")) {
			String pMsgTitle = intent.getStringExtra("pMsgTitle");
			String des = intent.getStringExtra("des");
			// Missing extras default to 0, so a message with no ts still formats the value 0.
			long ts = intent.getLongExtra("ts", 0);
			double latitude = intent.getDoubleExtra("latitude", 0);
			double longitude = intent.getDoubleExtra("longitude", 0);
			int radius = intent.getIntExtra("radius", 0);
			msgWindow.setWindowStyle(1);
			msgWindow.setLookClickListener(latitude, longitude, radius, ts, pMsgTitle, des);
			title = pMsgTitle;
			time = ConvertUtil.convertToTime(ts);
			content = des;
		}
		msgWindow.showMessageWindow(title, time, content);
	}

	/**
	 * Static so callers without an instance can use it. The pattern alternates 100 and 200 ms
	 * across four entries.
	 */
	public static void setVoiceVibrator(Context context) {
		if (isVoice) {
			VoiceUtil.voice(context);
		}
		if (isVibrate) {
			long[] pattern = { 100, 200, 100, 200 };
			VibratorUtil.vibrate(context, pattern, false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sends "window_close" to whatever listens for it, releases the shared media player and
		// unregisters the receiver that onCreate registered.
		sendBroadcast(new Intent("window_close"));
		AudioUtils.newInstance().releaseMediaPlayer();
		unregisterReceiver(receiver);
		ToastUtil.cancelToast();
	}

	/**
	 * Tags are built the same way here and in addTab, so every tabNamesMap key matches a real tab
	 * tag.
	 */
	private void setTabs() {
		addTab(getString(R.string.real_time_route),R.drawable.selector_message, ConstantlymonitorActivity.class);
		addTab(getString(R.string.baby_interaction),R.drawable.selector_interactive, InteractiveBabyActivity.class);
		addTab(getString(R.string.monitor_log),R.drawable.selector_constant, TakeCareDaily.class);
		addTab(getString(R.string.more),R.drawable.selector_more, MoreSetting.class);
		tabNamesMap.put("tab" + getString(R.string.real_time_route), 0);
		tabNamesMap.put("tab" + getString(R.string.baby_interaction), 1);
		tabNamesMap.put("tab" + getString(R.string.monitor_log), 2);
		tabNamesMap.put("tab" + getString(R.string.more), 3);
	}

	private void addTab(String label, int drawableId, Class<?> c) {
		Intent intent = new Intent(this, c);
		TabHost.TabSpec spec = tabHost.newTabSpec("tab" + label);

		// Inflated without attaching, because TabHost attaches the indicator itself when the spec
		// is added.
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tabindicator, getTabWidget(), false);
		ImageView icon = (ImageView) tabIndicator.findViewById(R.id.imageView1);
		TextView title = (TextView) tabIndicator.findViewById(R.id.textView1);
		title.setText(label);
		icon.setImageResource(drawableId);
		spec.setIndicator(tabIndicator);
		spec.setContent(intent);
		// Appended before tabHost.addTab so that the list index stays equal to the tab index.
		indicator.add(tabIndicator);
		tabHost.addTab(spec);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("mainpage", "onResume");
		SharedConfig sc = new SharedConfig(this);
		SharedPreferences sp_user = sc.GetConfig();
		// The settings file name is built from the username. If "UserI" is absent, string
		// concatenation makes it start with "null".
		String username = sp_user.getString("UserI", null);
		SharedPreferences sp = getSharedPreferences(username + "system_setting", Context.MODE_PRIVATE);
		// Both settings default to on when they have not been saved.
		isVibrate = sp.getBoolean("vibrate", true);
		isVoice = sp.getBoolean("voice", true);
		DemoApplication instance = DemoApplication.getInstance();
		// Reloaded on every resume, so a device change stored elsewhere is picked up. The SIM code
		// is looked up by the device id just read.
		String deviceid = FilePreferenceStoreUtil.getInstance(this).getCurrentDeviceId(username);
		instance.deviceId = deviceid;
		instance.simCode = FilePreferenceStoreUtil.getInstance(this).getCurrentDeviceSimCode(deviceid);
	}

	@Override
	protected void onUserLeaveHint() {

		super.onUserLeaveHint();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.e("mainpage", "onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.e("mainpage", "onStop");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e("mainpage", "onPause");
	}

	@Override
	protected void onRestart() {
		Log.e("mainpage", "onRestart");
		super.onRestart();
	}

	@Override
	public void onTabChanged(String tabName) {
		if (isEdit) {
			if (tabHost.getCurrentTab() != 2) {
				this.tabName = tabName;
				tabHost.setCurrentTab(2);
			} else {
				final AlertDialog_Message diaMsg = new AlertDialog_Message(this);
				diaMsg.setTitle("\u63d0\u793a");
				diaMsg.setMessage("\u786e\u5b9a\u8981\u9000\u51fa\u7f16\u8f91\u5417\uff1f");
				diaMsg.setCanceledOnTouchOutside(false);
				diaMsg.setPositiveButton("\u786e\u5b9a", new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent("cancel.edit");
						sendBroadcast(intent);
						diaMsg.dismiss();
					}
				});

				diaMsg.setNegativeButton("\u53d6\u6d88", new OnClickListener() {
					@Override
					public void onClick(View v) {
						currentTab = 2;
						diaMsg.dismiss();
					}
				});

			}
		}
	}
}
