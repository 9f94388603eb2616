/*
 * Gates entry to MainPage behind the drawn pattern: the pattern view reports each finished drawing
 * to onComplete, which checks it for the account in the "user" extra and then either moves on or
 * flags the error.
 */
package com.example.secondbracelet.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.custom.util.LocusPassWordView;
import com.example.kidproject.R;
import com.example.kidproject.ToastUtil;

/**
 * 图形锁解锁页面。WelcomeActivity 在当前账号设置了图形锁时打开它（extra "user" 为账号），
 * 图形与 SettingLocker 保存的一致才进入主界面。
 */
public class LokerActivity extends Activity {

	private LocusPassWordView patternView;
	private String user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loker);
		user = getIntent().getStringExtra("user");
		patternView = (LocusPassWordView) findViewById(R.id.mLocusPassWordView);
		patternView.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {

			@Override
			public void onComplete(String password) {
				if (patternView.verifyPassword(password, user)) {
					Intent intent = new Intent(LokerActivity.this, MainPage.class);
					intent.putExtra("user", user);
					// The account is passed on to MainPage, and finish removes the lock screen so
					// back does not return to it.
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					finish();
				} else {
					// 错误的图形保持红色，下次绘制时清除
					patternView.markError();
					ToastUtil.show(LokerActivity.this, R.string.locker_wrong_pattern);
				}
			}
		});
	}
}
