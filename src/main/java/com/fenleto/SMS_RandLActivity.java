/*
 * Handles account login, SMS-code registration and password reset, with setMode switching one form
 * between the three. APP2SVSrgister replies arrive on handler, where msg.what names the request
 * and obj carries "<http code>l<state>"; login runs in LoginTask. Getting a register code takes
 * two requests in a row: isRegister first, then sendNum2SVS only if the account is free, with
 * checkingRegister telling their what 0 replies apart. A successful registration logs in at once.
 * A successful login stores the account in SharedConfig and opens MainPage.
 */
package com.fenleto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.custom.util.HttpUtils;
import com.example.kidproject.R;
import com.example.kidproject.ToastUtil;
import com.example.secondbracelet.activity.MainPage;
import com.example.welcome.SharedConfig;
import com.zendatro.API.CSSResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 短信验证码注册与登录页面：登录、注册（验证码 + 密码）、找回密码（验证码 + 新密码）。
 * The APP2SVSrgister tasks answer through the handler with "<http code>l<state>"; state 0 means
 * the server accepted the request.
 */
public class SMS_RandLActivity extends Activity implements OnClickListener {

	/**
	 * login() appends this to the typed account; the APP2SVSrgister calls here get the bare
	 * account.
	 */
	private static final String ACCOUNT_SUFFIX = "@vendor.example";
	/**
	 * Checked for register and reset passwords only, not for login.
	 */
	private static final int MIN_PASSWORD = 6;

	private static final int MODE_LOGIN = 0;
	private static final int MODE_REGISTER = 1;
	private static final int MODE_FORGET = 2;
	/**
	 * Read by onClick to pick which request each button sends.
	 */
	private int mode = MODE_LOGIN;

	private TextView tvTitle, tvToRegister, tvToForget, tvToLogin;
	private EditText etAccount, etCode, etPassword;
	private Button btnGetCode, btnSubmit;
	private View llCode, llLinks;
	private ProgressDialog progressDialog;

	/**
	 * isRegister and sendNum2SVS both answer with what 0; true while the isRegister check runs.
	 */
	private boolean checkingRegister = false;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String result = (String) msg.obj;
			Log.e("SMS_RandLActivity", "what:" + msg.what + " result:" + result);
			// Example: "200l0" splits on the letter l into response 200 and state 0.
			String[] rs = result.split("l");
			int response = Integer.parseInt(rs[0]);
			int state = Integer.parseInt(rs[1]);
			// Read when the reply arrives, so it is the account field's current text.
			String user = etAccount.getText().toString().trim();
			// Any status other than 200 ends the flow here. A pending isRegister check is cleared,
			// so a later what 0 is read as a code reply.
			if (response != 200) {
				checkingRegister = false;
				dismissProgress();
				ToastUtil.show(SMS_RandLActivity.this, R.string.randl_network_fail);
				return;
			}
			switch (msg.what) {
			case 0:
				if (checkingRegister) {
					// 账号是否已注册
					checkingRegister = false;
					if (state == 0) {
						// The dialog stays open through the chained request; its reply arrives as
						// what 0 with checkingRegister now false.
						APP2SVSrgister.newInstance(SMS_RandLActivity.this).sendNum2SVS(user, handler);
						return;
					}
					dismissProgress();
					if (state == 1) {
						ToastUtil.show(SMS_RandLActivity.this, R.string.randl_already_registered);
					} else {
						showState(state);
					}
				} else {
					// 注册验证码
					dismissProgress();
					if (state == 0) {
						ToastUtil.show(SMS_RandLActivity.this, R.string.randl_code_sent);
					} else if (state == 1) {
						ToastUtil.show(SMS_RandLActivity.this, R.string.randl_already_registered);
					} else {
						showState(state);
					}
				}
				break;
			case 10:
				// 注册
				if (state == 0) {
					ToastUtil.show(SMS_RandLActivity.this, R.string.randl_register_success);
					// The dialog stays open through the login, and LoginTask dismisses it. The
					// password is re-read from the field, which has not been cleared because the
					// mode has not changed.
					login(user, etPassword.getText().toString());
					return;
				}
				dismissProgress();
				if (state == 1) {
					ToastUtil.show(SMS_RandLActivity.this, R.string.randl_wrong_code);
				} else if (state == 2) {
					ToastUtil.show(SMS_RandLActivity.this, R.string.randl_already_registered);
				} else {
					showState(state);
				}
				break;
			case 20:
				// 找回密码的验证码
				dismissProgress();
				if (state == 0) {
					ToastUtil.show(SMS_RandLActivity.this, R.string.randl_code_sent);
				} else if (state == 1) {
					ToastUtil.show(SMS_RandLActivity.this, R.string.randl_not_registered);
				} else {
					showState(state);
				}
				break;
			case 11:
				// 设置新密码
				dismissProgress();
				if (state == 0) {
					ToastUtil.show(SMS_RandLActivity.this, R.string.randl_reset_success);
					// setMode also clears the code and password fields; the account stays.
					setMode(MODE_LOGIN);
				} else if (state == 1) {
					ToastUtil.show(SMS_RandLActivity.this, R.string.randl_wrong_code);
				} else if (state == 2) {
					ToastUtil.show(SMS_RandLActivity.this, R.string.randl_not_registered);
				} else {
					showState(state);
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms_randl);
		tvTitle = (TextView) findViewById(R.id.tv_randl_title);
		etAccount = (EditText) findViewById(R.id.et_account);
		etCode = (EditText) findViewById(R.id.et_code);
		etPassword = (EditText) findViewById(R.id.et_password);
		btnGetCode = (Button) findViewById(R.id.btn_get_code);
		btnSubmit = (Button) findViewById(R.id.btn_submit);
		llCode = findViewById(R.id.ll_code);
		llLinks = findViewById(R.id.ll_links);
		tvToRegister = (TextView) findViewById(R.id.tv_to_register);
		tvToForget = (TextView) findViewById(R.id.tv_to_forget);
		tvToLogin = (TextView) findViewById(R.id.tv_to_login);
		btnGetCode.setOnClickListener(this);
		btnSubmit.setOnClickListener(this);
		tvToRegister.setOnClickListener(this);
		tvToForget.setOnClickListener(this);
		tvToLogin.setOnClickListener(this);
		setMode(MODE_LOGIN);
	}

	private void setMode(int mode) {
		this.mode = mode;
		// Every mode switch clears the code and password but keeps the account.
		etCode.setText("");
		etPassword.setText("");
		if (mode == MODE_LOGIN) {
			tvTitle.setText(R.string.randl_title_login);
			llCode.setVisibility(View.GONE);
			llLinks.setVisibility(View.VISIBLE);
			tvToLogin.setVisibility(View.GONE);
			etPassword.setHint(R.string.randl_hint_password);
			btnSubmit.setText(R.string.randl_login);
		} else {
			tvTitle.setText(mode == MODE_REGISTER ? R.string.randl_title_register : R.string.randl_title_forget);
			llCode.setVisibility(View.VISIBLE);
			llLinks.setVisibility(View.GONE);
			tvToLogin.setVisibility(View.VISIBLE);
			etPassword.setHint(mode == MODE_REGISTER ? R.string.randl_hint_password
					: R.string.randl_hint_new_password);
			btnSubmit.setText(mode == MODE_REGISTER ? R.string.randl_register : R.string.randl_reset);
		}
	}

	@Override
	public void onClick(View v) {
		// The account is trimmed but the password is not, so spaces in a password count.
		String user = etAccount.getText().toString().trim();
		String code = etCode.getText().toString().trim();
		String password = etPassword.getText().toString();
		switch (v.getId()) {
		case R.id.tv_to_register:
			setMode(MODE_REGISTER);
			break;
		case R.id.tv_to_forget:
			setMode(MODE_FORGET);
			break;
		case R.id.tv_to_login:
			setMode(MODE_LOGIN);
			break;
		case R.id.btn_get_code:
			if (TextUtils.isEmpty(user)) {
				ToastUtil.show(this, R.string.randl_empty_account);
				return;
			}
			showProgress();
			if (mode == MODE_REGISTER) {
				// Set before the request so that its what 0 reply is read as the isRegister
				// answer.
				checkingRegister = true;
				APP2SVSrgister.newInstance(this).isRegister(user, handler);
			} else {
				// Any mode other than register asks for the password-reset code.
				APP2SVSrgister.newInstance(this).reLosePsw(user, handler);
			}
			break;
		case R.id.btn_submit:
			if (TextUtils.isEmpty(user)) {
				ToastUtil.show(this, R.string.randl_empty_account);
				return;
			}
			if (mode == MODE_LOGIN) {
				if (TextUtils.isEmpty(password)) {
					ToastUtil.show(this, R.string.randl_empty_password);
					return;
				}
				showProgress();
				login(user, password);
				return;
			}
			if (TextUtils.isEmpty(code)) {
				ToastUtil.show(this, R.string.randl_empty_code);
				return;
			}
			// Example: with MIN_PASSWORD 6, a 5-character password is refused before any request.
			if (password.length() < MIN_PASSWORD) {
				ToastUtil.show(this, getString(R.string.randl_short_password, MIN_PASSWORD));
				return;
			}
			showProgress();
			if (mode == MODE_REGISTER) {
				APP2SVSrgister.newInstance(this).register(user, password, code, handler);
			} else {
				APP2SVSrgister.newInstance(this).reSetPsw(user, password, code, handler);
			}
			break;
		}
	}

	private void login(String user, String password) {
		// Example: typed "user1" logs in as "user1" followed by ACCOUNT_SUFFIX, and that suffixed
		// form is what LoginTask stores.
		new LoginTask(user + ACCOUNT_SUFFIX, password).execute();
	}

	/**
	 * 登录成功后记下当前账号与登录状态，进入主界面
	 */
	class LoginTask extends AsyncTask<Void, Void, CSSResult<Integer, String>> {
		private String account;
		private String password;

		LoginTask(String account, String password) {
			this.account = account;
			this.password = password;
		}

		@Override
		protected CSSResult<Integer, String> doInBackground(Void... params) {
			return HttpUtils.newInstance(getApplicationContext()).login(account, password);
		}

		@Override
		protected void onPostExecute(CSSResult<Integer, String> result) {
			dismissProgress();
			int status = result.getStatus();
			Log.e("login", "status:" + status + " resp:" + result.getResp());
			if (status == 200) {
				// Stores the suffixed account as "UserI" and sets "<account>logoin" to true.
				// commit writes these synchronously before MainPage starts.
				SharedPreferences.Editor editor = new SharedConfig(SMS_RandLActivity.this).GetConfig().edit();
				editor.putString("UserI", account);
				editor.putBoolean(account + "logoin", true);
				editor.commit();
				Intent intent = new Intent(SMS_RandLActivity.this, MainPage.class);
				intent.putExtra("user", account);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				finish();
			} else if (status == 401) {
				// 服务器拒绝：显示它给出的原因 {"state":..,"msg":".."}
				String refusal = "";
				if (result.getResp() != null) {
					try {
						refusal = new JSONObject(result.getResp()).optString("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (TextUtils.isEmpty(refusal)) {
					ToastUtil.show(SMS_RandLActivity.this, R.string.randl_wrong_password);
				} else {
					ToastUtil.show(SMS_RandLActivity.this, refusal);
				}
			} else {
				ToastUtil.show(SMS_RandLActivity.this, R.string.randl_network_fail);
			}
		}
	}

	private void showState(int state) {
		// Used for any state number the handler's branches do not name; the number is formatted
		// into randl_refused.
		ToastUtil.show(this, getString(R.string.randl_refused, state));
	}

	private void showProgress() {
		// The dialog is created once and reused, so repeated calls do not stack dialogs.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage(getString(R.string.wait_please));
		}
		progressDialog.show();
	}

	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissProgress();
		// Drops queued handler messages so that no reply is handled after the activity is
		// destroyed.
		handler.removeCallbacksAndMessages(null);
	}
}
