package com.example.kidproject;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.custom.util.HttpUtils;
import com.example.secondbracelet.activity.MainPage;
import com.zendatro.API.CSSResult;

/**
 * 添加手表: binds a watch to the account by its id, with the user's relation to the child. The
 * server accepts the request, then a "bind" push arrives and MyPushMessageReceiver broadcasts
 * BIND_SUCCESS, which ends this screen. Started with "nodevice"=true when the account has no
 * watch yet: then the main page is started anew on success, so the map tab loads the device list
 * with the new watch.
 */
public class StartAddNewDevice extends Activity implements OnClickListener {

	private static final String BIND_SUCCESS = "BIND_SUCCESS";

	private boolean nodevice;
	private EditText etId, etRelation;
	private ProgressDialog mProgressDialog;
	// Set once a request is sent, so only a bind push that answers it ends the screen.
	private boolean waitBind;

	private BroadcastReceiver bindReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (waitBind) {
				waitBind = false;
				mProgressDialog.dismiss();
				ToastUtil.show(StartAddNewDevice.this, getString(R.string.adddev_success));
				if (nodevice) {
					Intent main = new Intent(StartAddNewDevice.this, MainPage.class);
					main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(main);
				}
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_new_device);
		nodevice = getIntent().getBooleanExtra("nodevice", false);
		etId = (EditText) findViewById(R.id.adddev_id);
		etRelation = (EditText) findViewById(R.id.adddev_relation);
		if (nodevice) {
			findViewById(R.id.adddev_tip).setVisibility(View.VISIBLE);
		}
		findViewById(R.id.adddev_back).setOnClickListener(this);
		findViewById(R.id.adddev_add).setOnClickListener(this);
		mProgressDialog = new ProgressDialog(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(bindReceiver, new IntentFilter(BIND_SUCCESS), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(bindReceiver, new IntentFilter(BIND_SUCCESS));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.adddev_back:
			finish();
			break;
		case R.id.adddev_add:
			String pid = etId.getText().toString().trim();
			if ("".equals(pid)) {
				ToastUtil.show(this, getString(R.string.adddev_id_empty));
				return;
			}
			mProgressDialog.setMessage(getString(R.string.adddev_adding));
			mProgressDialog.show();
			waitBind = true;
			new AddDeviceTask().execute(pid, etRelation.getText().toString().trim());
			break;
		default:
			break;
		}
	}

	class AddDeviceTask extends AsyncTask<String, Void, CSSResult<Integer, String>> {

		@Override
		protected CSSResult<Integer, String> doInBackground(String... params) {
			return HttpUtils.newInstance(StartAddNewDevice.this).addDevice(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(CSSResult<Integer, String> result) {
			super.onPostExecute(result);
			// The bind push may already have ended the screen.
			if (isFinishing()) {
				return;
			}
			if (result.getStatus() == 200) {
				if (waitBind) {
					mProgressDialog.setMessage(getString(R.string.adddev_wait_bind));
				}
			} else {
				waitBind = false;
				mProgressDialog.dismiss();
				ToastUtil.show(StartAddNewDevice.this, getString(R.string.adddev_fail) + "(" + result.getStatus() + ")");
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mProgressDialog.dismiss();
		unregisterReceiver(bindReceiver);
	}
}
