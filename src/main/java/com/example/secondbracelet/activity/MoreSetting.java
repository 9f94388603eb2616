/*
 * Shows the "more" menu screen for the current device and opens other screens from it. On each
 * resume it shows the cached head icon file, then loads device info on a pool; the result reaches
 * mHandler, which fills grade and birthday and starts an image load whose reply is rounded, shown
 * and saved. When the details screen returns result code 100, the texts are filled from its result
 * and a flag makes the next onResume skip reloading. Two back presses within 2000 ms finish every
 * activity registered with the application.
 */
package com.example.secondbracelet.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratro.db.Device;
import com.belratro.runnable.DownloadDevRunnable;
import com.belratro.runnable.DownloadImageRunnable;
import com.custom.util.BitmapUtil;
import com.custom.util.ConstantParams;
import com.custom.util.EventHandlingPoolUtils;
import com.example.customerAlertDialog.AlertDialog_Message;
import com.example.kidproject.ManageBabyActivity;
import com.example.kidproject.R;
import com.example.kidproject.StartAddNewDevice;
import com.example.kidproject.SystemSetting;
import com.example.kidproject.ToastUtil;
import com.example.push.DemoApplication;
import com.solvefen.util.UpdateStr;
import com.solvefen.util.UpgradeManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 更多
 */
@SuppressLint("HandlerLeak")
public class MoreSetting extends Activity implements OnClickListener{
	private ImageView ivHeadIcon;
	private TextView tvBirthday, tvGrade;
	/**
	 * Head icon currently shown; the handler recycles the old one before replacing it, and
	 * onDestroy recycles the last one.
	 */
	private Bitmap bitmap;
	/**
	 * Time in ms of the last back press that showed the exit prompt; it starts at 0, so the first
	 * press always prompts.
	 */
	private long firstTime;
	/**
	 * Device id re-read from the application on every initData; onActivityResult reuses it to
	 * reload the icon file.
	 */
	private String currentPid= "";
	/**
	 * Set when a result with code 100 arrives and cleared by the next initData, so the onResume
	 * that follows that result skips the reload.
	 */
	private boolean isOnActivityResult;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		// Registering here lets finishActivities, called on a double back press, close this screen
		// along with the others.
		DemoApplication.getInstance().activities.add(this);
		initTitleBar();
		initView();
	}
	
	private void initTitleBar() {
		TextView tvTitle = (TextView) findViewById(R.id.titlebar_title);
		tvTitle.setText(R.string.more);
	}

	private void initView() {
		TextView tvDetails = (TextView) findViewById(R.id.tv_details);
		ivHeadIcon = (ImageView) findViewById(R.id.iv_head_icon);
		tvGrade = (TextView) findViewById(R.id.tv_baby_grade);
		tvBirthday = (TextView) findViewById(R.id.tv_baby_birthday);
		
		// setFlags replaces the paint's whole flag set with the single underline flag.
		tvDetails.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
		tvDetails.setOnClickListener(this);
		findViewById(R.id.ll_manager).setOnClickListener(this);
		findViewById(R.id.tv_study).setOnClickListener(this);
		findViewById(R.id.tv_safty_zoon).setOnClickListener(this);
		findViewById(R.id.tv_award).setOnClickListener(this);
		findViewById(R.id.tv_run).setOnClickListener(this);
		findViewById(R.id.tv_group).setOnClickListener(this);
		findViewById(R.id.tv_card).setOnClickListener(this);
		findViewById(R.id.tv_add).setOnClickListener(this);
		findViewById(R.id.tv_member).setOnClickListener(this);
		findViewById(R.id.tv_setting).setOnClickListener(this);
		findViewById(R.id.tv_update).setOnClickListener(this);
		// 关于
		findViewById(R.id.tv_about_us).setOnClickListener(this);
	}
	
	/**
	 * 全局的Handler，后台从数据库或者服务器端下载操作数据返回时，进行显示
	 */
	private Handler mHandler = new Handler() {
		// Receives results posted by the pool tasks and updates the views on the main thread.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DownloadDevRunnable.DOWNLOAD_DEV_INFO: // 设备信息加载完成
				Device dev = (Device)msg.obj;
				// A null device still goes to downloadHeadIcon, which then shows the default texts
				// and the default icon.
				if (dev != null)
					DemoApplication.getInstance().simCode = dev.getSimCode();
				downloadHeadIcon(dev);
				break;
			case ConstantParams.DOWNLOAD_IMG_HANDLER: // 头像加载完成
				Bundle data = msg.getData();
				Bitmap bitmapSource = data.getParcelable("image");
				// With no image, the default head is shown and the previous bitmap field stays as
				// it was.
				if(bitmapSource == null){
					ivHeadIcon.setImageResource(R.drawable.icon_head);
					return;
				}
				// Recycles the old icon first, because the field is about to point at a new
				// bitmap.
				if(bitmap != null){
					bitmap.recycle();
				}
				// Only the rounded copy is shown and kept, so the source is recycled right after
				// copying.
				bitmap = BitmapUtil.getRoundedCornerBitmap(bitmapSource);
				bitmapSource.recycle();
				ivHeadIcon.setImageBitmap(bitmap);
				EventHandlingPoolUtils.newInstance().saveBitmap(bitmap);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		initData();
	}
	
	private void initData(){
		currentPid = DemoApplication.getInstance().deviceId;
		// The result handler has already filled the views, so this resume only clears the flag.
		if(isOnActivityResult){ // Activity返回数据已经在onActivityResult中做了初始化操作
			isOnActivityResult = false;
		}else{
			setHeadIcon(currentPid);
			// The device result comes back through mHandler as DOWNLOAD_DEV_INFO.
			DownloadDevRunnable downloadDevRunnable = new DownloadDevRunnable(this, mHandler, currentPid);
			downloadDevRunnable.setDataLocal(true);
			EventHandlingPoolUtils.newInstance().execute(downloadDevRunnable);
		}
	}
	
	/**
	 * 从本地文件加载头像
	 * @param pid
	 */
	private void setHeadIcon(String pid){
		// The cached icon file is named by the device id under imagePath; if it is missing, the
		// view keeps whatever it showed before.
		File file  =  new File(ConstantParams.imagePath + pid); 
		try {
			if(file.exists()){
				FileInputStream fis = new FileInputStream(file); 
				// decodeStream returns null for data it cannot decode, and setting null clears the
				// image.
				bitmap = BitmapFactory.decodeStream(fis);
				ivHeadIcon.setImageBitmap(bitmap);  
	    		try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills the grade and birthday texts, using the default strings for null fields, then starts
	 * the image load for this device.
	 */
	private void downloadHeadIcon(Device dev){
		if(dev !=  null){
			if(dev.getGrade() != null){
				tvGrade.setText(getString(R.string.baby_title_manage_baby)+dev.getGrade());
			}else{
				tvGrade.setText(getString(R.string.baby_default_grade));
			}
			
			if(dev.getBirthday() != null){
				tvBirthday.setText(getString(R.string.birth_title_manage_baby)+dev.getBirthday());
			}else{
				tvBirthday.setText(getString(R.string.baby_default_birthday));
			}
			// The image request uses the device's own id and receipt; its reply arrives as
			// DOWNLOAD_IMG_HANDLER.
			DownloadImageRunnable downloadImg = new DownloadImageRunnable(getBaseContext(), mHandler, dev.getDevice_id());
			downloadImg.setReceipt(dev.getReceipt());
			downloadImg.setLocalData(true);
			EventHandlingPoolUtils.newInstance().execute(downloadImg);
		}else{
			tvGrade.setText(getString(R.string.baby_default_grade));
			tvBirthday.setText(getString(R.string.baby_default_birthday));
			ivHeadIcon.setImageResource(R.drawable.icon_head);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_manager:
			openActivity(ManageBabyActivity.class);
			break;
		case R.id.tv_details:
			// onActivityResult checks only the result code, not this request code 101.
			startActivityForResult(new Intent(this, BabyInfoActivity.class), 101);
			break;
		case R.id.tv_study:
			openActivity(LearningActivity.class);
			break;
		case R.id.tv_safty_zoon:
			openActivity(SafeZoneList.class);
			break;
		case R.id.tv_award:
			openActivity(AwardActivity.class);
			break;
		case R.id.tv_run:
			openActivity(BabyRunnerActivity.class);
			break;
		case R.id.tv_group:
			openActivity(ContactListActivity.class);
			break;
		case R.id.tv_card:
			// Starts another app by explicit component; startActivity throws when that app is not
			// installed, and the catch then offers the download dialog.
			ComponentName componentName = new ComponentName("zendatro.com.cn", "zendatro.com.cn.UnityPlayerNativeActivity");
			try {
			    Intent intent = new Intent(); 
		        intent.setComponent(componentName);
				startActivity(intent);
			} catch (Exception e) {
				showDownloadDialog();
			}
			break;
		case R.id.tv_add:
			openActivity(StartAddNewDevice.class);
			break;
		case R.id.tv_member:
			openActivity(FamilymemberActivity.class);
			break;
		case R.id.tv_setting:
			openActivity(SystemSetting.class);
			break;
		case R.id.tv_update:
			updateMyApp();
			break;
		case R.id.tv_about_us:
			openActivity(AboutUsActivity.class);
			break;
		default:
			break;
		}
	}
	/**
	 * 下载对话框
	 */
	private void showDownloadDialog() {
		// The negative button closes the dialog; the positive button opens the download address
		// with an ACTION_VIEW intent.
		final AlertDialog_Message dialog = new AlertDialog_Message(this);
		dialog.setTitle("下载提示");
		dialog.setMessage("检测到您的手机未安装“AR奇幻卡”应用，是否下载？");
		dialog.setNegativeButton("取消",
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.setPositiveButton("下载",
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						String url = "http://www.vendor.example/download/AR card.apk";
						if (url.endsWith(".apk")) {
							Uri uri = Uri.parse(url);
							Intent viewIntent = new Intent(
									Intent.ACTION_VIEW, uri);
							startActivity(viewIntent);
						}
					}
				});
	}
	
	/**
	 * 更新
	 */
	private void updateMyApp() {
		// Skips the check while the activity is finishing; otherwise it shows a toast and passes
		// the address from UpdateStr to UpgradeManager.
		if (!isFinishing()) {
			ToastUtil.show(this, "后台检测中");
			UpgradeManager.autoUpgrade(this,
					UpdateStr.getInstance().uri, null);
		}
	}
	
	private void openActivity(Class<?> cls){
		startActivity(new Intent(this, cls));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(bitmap != null){
			bitmap.recycle();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For example, a grade extra of "3" shows the grade title string followed by 3.
		if(resultCode == 100){
			isOnActivityResult = true;
			String grade = data.getStringExtra("grade");
			String birthday = data.getStringExtra("birthday");
			
			setHeadIcon(currentPid);
			tvGrade.setText(getString(R.string.baby_title_manage_baby)+grade);
			tvBirthday.setText(getString(R.string.birth_title_manage_baby)+birthday);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For back: a press more than 2000 ms after the last prompt shows the prompt again and
		// records the time; a press 1500 ms after it finishes all registered activities. Other
		// keys get the default handling.
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			/** 连续两次按返回键退出程序 */
			long secondTime = System.currentTimeMillis();
			if (secondTime - firstTime > 2000){
				ToastUtil.show(this, "再按一次退出程序");
				firstTime = secondTime;
			}else {
				DemoApplication.getInstance().finishActivities();
				handled = super.onKeyUp(keyCode, event);
			}
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

}
