/*
 * Shows a title bar over a LearninglFragment and switches it between browsing and an edit mode for
 * pushing words to the watch. The first push tap enters edit mode and the second tap calls the
 * fragment's push. Cancel leaves edit mode again. On every resume, a dialog suggests raising the
 * volume when the media stream is muted.
 */
package com.example.secondbracelet.activity;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.customerAlertDialog.AlertDialog_Message2;
import com.example.kidproject.R;
import com.example.kidproject.ToastUtil;
import com.example.push.DemoApplication;
import com.example.secondbracelet.fragment.LearninglFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

public class LearningActivity extends FragmentActivity implements View.OnClickListener {

	private LearninglFragment learninglFragment;
	private ImageView ivBack;
	private TextView tvCancel, tvPush;
	/**
	 * False while browsing. When true, the push button confirms and the back icon is replaced by
	 * cancel.
	 */
	private boolean isPushEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_learning);
		initTitleBar();

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		learninglFragment = new LearninglFragment();
		// Put into fl_fragment on every onCreate, in place of one restored there.
		ft.replace(R.id.fl_fragment, learninglFragment);
		ft.commit();
	}

	/**
	 * 初始化Titlebar
	 */
	private void initTitleBar() {
		tvCancel = (TextView) findViewById(R.id.titlebar_cancel);
		TextView tvTitle = (TextView) findViewById(R.id.titlebar_title);
		tvPush = (TextView) findViewById(R.id.titlebar_push);
		ivBack = (ImageView) findViewById(R.id.titlebar_back);
		tvTitle.setText("亲子英语");
		ivBack.setImageResource(R.drawable.icon_back);

		ivBack.setOnClickListener(this);
		tvCancel.setOnClickListener(this);
		tvPush.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Checked on each resume, so the hint appears again every time the user returns with media
		// volume at zero.
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (currentVolume == 0) {
			final AlertDialog_Message2 dialog = new AlertDialog_Message2(LearningActivity.this);
			dialog.setTitle(R.string.hint);
			dialog.setMessage("检测到您的手机当前媒体音量为静音，建议提高音量以更好地和孩子一起学习英语！");
			dialog.setPositiveButton("我知道了", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.learning, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_cancel:
			cancelPush();
			break;
		case R.id.titlebar_back:
			finish();
			break;
		case R.id.titlebar_push:
			int currentDeviceMode = DemoApplication.getInstance().getDeviceSupport(DemoApplication.getInstance().deviceId);
			// Only device modes 2 and 3 allow pushing; any other mode just shows a toast.
			if (currentDeviceMode == 2 || currentDeviceMode == 3) {
				// The second tap, made while editing, performs the push. The first tap turns the
				// title bar into the edit state and opens the fragment's edit view.
				if (isPushEdit) {
					learninglFragment.pushWordsToWatch();
				} else {
					isPushEdit = true;
					ivBack.setVisibility(View.GONE);
					tvCancel.setVisibility(View.VISIBLE);
					tvPush.setText("确定");
					learninglFragment.showEdit();
				}

			} else {
				ToastUtil.show(getBaseContext(), "当前手表不支持该功能");
			}

			break;
		default:
			break;
		}
	}

	/**
	 * 取消推送
	 */
	public void cancelPush() {
		ivBack.setVisibility(View.VISIBLE);
		tvCancel.setVisibility(View.GONE);
		tvPush.setText("推送");
		isPushEdit = false;
		learninglFragment.hideEdit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the image loader's in-memory cache and any pending toast when the activity is
		// destroyed.
		ImageLoader.getInstance().clearMemoryCache();
		ToastUtil.cancelToast();
	}

}
