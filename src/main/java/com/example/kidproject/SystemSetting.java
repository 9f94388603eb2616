/*
 * Keeps the new-message sound and vibration switches in a preferences file per account, hosts the
 * pattern-lock setup in an overlay panel, and leads to logout through a confirm dialog. Each
 * switch change is written at once. The panel is opened from its own entry and closed by its inner
 * back button or the hardware Back key; Back with the panel hidden behaves as usual.
 */
package com.example.kidproject;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.custom.util.LogoutAccount;
import com.example.customerAlertDialog.AlertDialog_Message;
import com.example.secondbracelet.fragment.SettingLocker;
import com.example.welcome.SharedConfig;

/**
 * 系统设置：新消息的声音、振动提醒（MainPage和推送接收器读取），图形密码，退出帐号
 */
public class SystemSetting extends FragmentActivity implements OnClickListener, OnCheckedChangeListener {

	private SharedPreferences sp;
	private View llLocker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_setting);
		String username = new SharedConfig(this).GetConfig().getString("UserI", null);
		// The file name is the stored user id followed by "system_setting", so each account keeps
		// its own switches.
		sp = getSharedPreferences(username + "system_setting", Context.MODE_PRIVATE);

		TextView tvTitle = (TextView) findViewById(R.id.titlebar_title);
		tvTitle.setText(R.string.more_setting);
		findViewById(R.id.titlebar_back).setOnClickListener(this);

		CheckBox cbVoice = (CheckBox) findViewById(R.id.cb_voice);
		CheckBox cbVibrate = (CheckBox) findViewById(R.id.cb_vibrate);
		// Unsaved switches default to on, and the saved state is restored before the listeners are
		// attached, so restoring does not write anything back.
		cbVoice.setChecked(sp.getBoolean("voice", true));
		cbVibrate.setChecked(sp.getBoolean("vibrate", true));
		cbVoice.setOnCheckedChangeListener(this);
		cbVibrate.setOnCheckedChangeListener(this);

		findViewById(R.id.tv_locker).setOnClickListener(this);
		findViewById(R.id.btn_logout).setOnClickListener(this);

		// llLocker is the overlay panel; its visibility is what hideLocker and onKeyDown use to
		// tell whether the lock setup is open.
		llLocker = findViewById(R.id.ll_locker);
		View lockerTitle = findViewById(R.id.titlebar_locker);
		((TextView) lockerTitle.findViewById(R.id.titlebar_title)).setText(R.string.more_locker);
		// The panel's title bar reuses the titlebar ids, so its views are looked up inside
		// lockerTitle; its back button closes only the panel, not the activity.
		lockerTitle.findViewById(R.id.titlebar_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideLocker();
			}
		});
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.cb_voice:
			// commit writes synchronously, so the new value is on disk before the handler returns.
			sp.edit().putBoolean("voice", isChecked).commit();
			break;
		case R.id.cb_vibrate:
			sp.edit().putBoolean("vibrate", isChecked).commit();
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back:
			finish();
			break;
		case R.id.tv_locker:
			showLocker();
			break;
		case R.id.btn_logout:
			showLogoutDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * 图形密码：SettingLocker两次画出相同图形后保存
	 */
	private void showLocker() {
		// replace installs a fresh SettingLocker each time, so any half-drawn pattern from an
		// earlier opening is dropped.
		getSupportFragmentManager().beginTransaction().replace(R.id.fl_locker, new SettingLocker()).commit();
		llLocker.setVisibility(View.VISIBLE);
	}

	private void hideLocker() {
		// The fragment transaction commits asynchronously, so a fragment added just before may not
		// be found yet; in that case only the panel is hidden.
		Fragment locker = getSupportFragmentManager().findFragmentById(R.id.fl_locker);
		if (locker != null) {
			getSupportFragmentManager().beginTransaction().remove(locker).commit();
		}
		llLocker.setVisibility(View.GONE);
	}

	private void showLogoutDialog() {
		final AlertDialog_Message dialog = new AlertDialog_Message(this);
		dialog.setTitle("退出帐号");
		dialog.setMessage("确定要退出当前帐号吗？");
		dialog.setNegativeButton("取消", new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setPositiveButton("退出", new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				LogoutAccount.logoutAccount(SystemSetting.this);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open lock panel and consumes the key; only when the panel is hidden
		// does the activity handle it normally.
		if (keyCode == KeyEvent.KEYCODE_BACK && llLocker.getVisibility() == View.VISIBLE) {
			hideLocker();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
