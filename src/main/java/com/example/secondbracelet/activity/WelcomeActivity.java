/*
 * Shows the splash layout with a fade animation while two checks run: a host check through
 * CSSApi.checkHostports on a worker thread, and UpgradeManager, which reports back through
 * handler. The flags animationEnd, stopThere, upgradeHolds, checkExpireTime and checkingHost
 * decide whether the animation end, the host-check result or handler message 2 calls
 * leaveWelcomeAct. leaveWelcomeAct picks the next screen from stored first-run, login and
 * per-account key flags, starts it and finishes this Activity.
 */
package com.example.secondbracelet.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.example.kidproject.R;
import com.example.kidproject.ToastUtil;
import com.example.welcome.NetManager;
import com.example.welcome.SharedConfig;
import com.zendatro.API.CSSApi;
import com.fenleto.SMS_RandLActivity;
import com.solvefen.util.UpdateStr;
import com.solvefen.util.UpgradeManager;

import java.lang.ref.WeakReference;

public class WelcomeActivity extends Activity {

	/**
	 * Delay in milliseconds for postDelayed in leaveWelcomeAct.
	 */
	private static int TIME =40;

	private View view;
	private Context context;
	private Animation animation;
	private WeakReference<Context> baseContext;
	private NetManager netManager;
	/**
	 * Result of the host check; each leaving path other than a bare animation end needs it true.
	 */
	private boolean checkExpireTime;

	// 用来判断是否是第一次的i存储器
	private boolean first;

	private SharedPreferences shared;

	private String account;

	protected Process process;

	// 是否登录了的标志
	private boolean loggedIn =false;

	/**
	 * Static so the host-check thread can tell whether onDestroy has run before posting back to
	 * the UI thread.
	 */
	public static boolean isWelcomAtyFinished = false;

	/**
	 * Stays true until checkHostports returns; a message with what 2 leaves only after it succeeded.
	 */
	boolean checkingHost = true;
	/**
	 * While true, the animation end does not leave; set by the host-check thread and by message 0,
	 * cleared only when the host check succeeds with no upgrade hold.
	 */
	boolean stopThere = false;
	// Message 0 came before the animation ended: the splash waits for message 2.
	boolean upgradeHolds = false;

	/**
	 * Set in onAnimationEnd; a later message 0 no longer holds the splash, and a successful host
	 * check then leaves directly.
	 */
	boolean animationEnd = false;

	/**
	 * Created on the UI thread, so handleMessage runs there; it acts on what 0 and 2 only, and
	 * this handler is given to UpgradeManager.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0 && !animationEnd)
				stopThere = upgradeHolds = true;
			else if(msg.what == 2){
				upgradeHolds = false;
				if (checkExpireTime)
					leaveWelcomeAct();
				else if (checkingHost)
					ToastUtil.show(getApplicationContext(), "正在检测网络状况， 请稍后");
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = View.inflate(this, R.layout.welcome, null);
		setContentView(view);
		isWelcomAtyFinished = false;
		context = this;
		shared = new SharedConfig(context).GetConfig();
		netManager = new NetManager(context);
		checkHostPorts();
		// 欢迎页面启动后跳转到不同的页面判断
		into();

		// 进行更新判断
		updateMyApp();
		
	}

	private void checkHostPorts() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				baseContext = new WeakReference<Context>(getBaseContext()); 
				// Set before the network call so that an animation ending during the check does
				// not leave; the result callback decides instead.
				stopThere = true;
				if(baseContext.get()!=null){
					// Blocking call; checkingHost is cleared after it returns, whatever the
					// result.
					checkExpireTime = CSSApi.checkHostports(baseContext.get());
					checkingHost =false;
					// Skips the UI post once onDestroy has run.
					if(!isWelcomAtyFinished){
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (checkExpireTime) {
									if (animationEnd && !upgradeHolds)
										leaveWelcomeAct();
									// Cleared so that an animation ending later can leave, unless a newer version holds the splash.
									stopThere = upgradeHolds;
								} else {
									// After a failure stopThere stays true and checkExpireTime
									// false, so neither a later animation end nor message 2 leaves
									// the splash.
									if(baseContext.get() != null)
										Toast.makeText(baseContext.get(), "网络出错， 请检查您的网络", Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}
			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops queued messages of this handler; it is set to null, so nothing may use it after
		// onDestroy.
		handler.removeCallbacksAndMessages(null);
		handler=null;
		isWelcomAtyFinished = true;
		ToastUtil.cancelToast();
	}

	private void updateMyApp() {
		// No upgrade check once the Activity is finishing.
		if (isFinishing())
			return;
		UpgradeManager.autoUpgrade(this, UpdateStr.getInstance().uri, handler);
	}

	private void into() {

		// 判断是否第一次
		first = shared.getBoolean("First", true);
		// 判断是否登录
		account = shared.getString("UserI", null);
		Log.e("WelcomeActivity", "value:" + account);
		// 当account不为空的时候判断他是在那个账号下进行登录的
		if(account!=null){
			// The login flag is stored per account under account + "logoin"; with no stored
			// account the user counts as logged out.
			loggedIn = shared.getBoolean(account+"logoin", false);	
		}else {
			loggedIn = false;
		}
		Log.e("WelcomeActivity", "logoin:" + loggedIn);
		// 开始加载动画
		animation = AnimationUtils.loadAnimation(this, R.anim.alpha);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// 保存动画效果结束的信号
				animationEnd = true;
					if(!stopThere)
						leaveWelcomeAct();
			}
		});
		view.startAnimation(animation);
	}

	private void leaveWelcomeAct() {
		// A new Handler on the calling thread; every caller here runs on the UI thread, so the
		// Activity is started from it.
		new Handler().postDelayed(new Runnable() {
			private Intent intent;

			@Override
			public void run() {
				 // First run goes to SpanlishActivity; otherwise logged-in users go to
				 // LokerActivity if the "key" preferences hold account + "key" as true, else
				 // MainPage; the rest go to SMS_RandLActivity.
				 if (first) {
					// 第一次进行的操作，这个时候要去判断程序引导页
					intent = new Intent(WelcomeActivity.this,SpanlishActivity.class);
				}else {
					if (loggedIn) {
						// With loggedIn true, account was non-null in into, but it is read again
						// here.
						account = shared.getString("UserI", null);
						// 判断账号
						if (account == null) {
							// 没登陆过账号 ，跳转短信验证页面
							intent = new Intent(WelcomeActivity.this,SMS_RandLActivity.class);
							intent.putExtra("user", account);
						} else {
							// 获取是哪个用户名在登陆
							SharedPreferences keyexist = getSharedPreferences("key", Activity.MODE_PRIVATE);
							boolean ex = keyexist.getBoolean(account + "key", false);
							if (ex) {
								intent = new Intent(WelcomeActivity.this,LokerActivity.class);
								intent.putExtra("user", account);
							} else {

								// 否则到主界面
								intent = new Intent(WelcomeActivity.this,MainPage.class);
								intent.putExtra("user", account);
							}
						}
					} else {
						// 进行登陆界面
						intent = new Intent(WelcomeActivity.this,SMS_RandLActivity.class);
					}
				
				}
				 startActivity(intent);
				// 设置动画效果
				overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
				// Finishing removes the splash from the back stack after the next screen starts.
				finish();
			}
		}, TIME);
	}
}
