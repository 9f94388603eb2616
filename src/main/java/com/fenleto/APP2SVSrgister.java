/*
 * Client for account registration and password recovery. Each public method starts an AsyncTask
 * that POSTs a form to an endpoint on the host from CSSApi.getGetTokenHost and reports back
 * through the caller's Handler. Every task ends with a Message whose obj is the HTTP status and
 * the parsed "state" joined by the letter l. Its what tells the tasks apart: 0 for the account
 * check and the code request, 10 for registration, 11 for reset and 20 for the lost-password
 * request. newInstance stores the Context that the code-request and account-check tasks read, so
 * it must run first. Only the account check retries other hosts after a failure.
 */
package com.fenleto;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.custom.util.FilePreferenceStoreUtil;
import com.example.push.DemoApplication;
import com.zendatro.API.CSSApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class APP2SVSrgister {
	/**
	 * Created eagerly; newInstance only updates the static context and returns this same object.
	 */
	private static APP2SVSrgister instance = new APP2SVSrgister();
	private static final String HTTP_PREFIX = "http://";
	/**
	 * Set by newInstance and read on background threads by SendNum2SVSTask and IsRegisterTask for
	 * FilePreferenceStoreUtil.
	 */
	private static Context c;

	private APP2SVSrgister() {

	}

	public static APP2SVSrgister newInstance(Context c) {
		// Storing the application context rather than the caller's keeps this static field from
		// holding on to an Activity.
		APP2SVSrgister.c = c.getApplicationContext();
		return instance;
	}

	/**
	 * Returns the running task so the caller can later pass it to finishTask; the result arrives
	 * as message 0.
	 */
	public IsRegisterTask isRegister(String user, Handler handler) {
		IsRegisterTask task = new IsRegisterTask(user, handler);
		task.execute(HTTP_PREFIX+"api.example:8102/valid_acc_new");
		return task;
	}

	public void finishTask(IsRegisterTask register) {
		// cancel(true) also interrupts the worker thread; a cancelled AsyncTask skips
		// onPostExecute, so the Handler then gets no message.
		register.cancel(true);
	}

	public void finishRegister2SVSTask(Register2SVSTask register) {
		// Skips cancelling a task that has already been cancelled.
		if (!register.isCancelled()) {
			register.cancel(true);
		}
	}

	/**
	 * No task is returned, so this request can't be cancelled through this class. Its result also
	 * arrives as message 0, like isRegister, so a shared Handler can't tell the two apart by what
	 * alone.
	 */
	public void sendNum2SVS(String user, Handler handler) {
		SendNum2SVSTask num2svsTask = new SendNum2SVSTask(user, handler);
		num2svsTask.execute();

	}

	public Register2SVSTask register(String user, String psw, String numCode, Handler handler) {
		Register2SVSTask register2svsTask = new Register2SVSTask(user, psw, numCode, handler);
		register2svsTask.execute();
		return register2svsTask;
	}

	public ReLoseTask reLosePsw(String user, Handler handler) {
		Log.e("user:"+user, "pwd_lost");
		ReLoseTask reLoseTask = new ReLoseTask(user, handler);
		reLoseTask.execute();
		return reLoseTask;
	}

	public ReSetTask reSetPsw(String user, String psw, String num, Handler handler) {
		ReSetTask reSetTask = new ReSetTask(user, psw, num, handler);
		reSetTask.execute();
		return reSetTask;
	}

	/**
	 * Requests a password-recovery code for the account; the result arrives as message 20.
	 */
	class ReLoseTask extends AsyncTask<String, Void, String> {
		private String user;
		private Handler handler;

		public ReLoseTask(String user, Handler handler) {
			this.user = user;
			this.handler = handler;
		}

		private String getPost() {
			// The account is the user name plus a fixed suffix, URL-encoded through
			// RegisterInteface.encode.
			return "account=" + RegisterInteface.encode(user+"@vendor.example");
		}

		@Override
		protected String doInBackground(String... path) {
			String path1 ;
			HttpURLConnection httpURLConnection;
			InputStream inputStream = null;
			OutputStream outputStream = null;
			String json = null;
			// Stays 0 if the connection fails before a status is read, so the result then starts
			// with "0".
			int response = 0;
			// -1 means no state was parsed: the status wasn't 200, the body was missing, or it
			// wasn't JSON.
			int state = -1;
			path1 = HTTP_PREFIX+ CSSApi.getGetTokenHost()+"/pwd_lost";

			try {
				URL url = new URL(path1);
				httpURLConnection = (HttpURLConnection) url.openConnection();
				httpURLConnection.setConnectTimeout(8000);
				httpURLConnection.setReadTimeout(8000);
				httpURLConnection.setDoInput(true);
				httpURLConnection.setDoOutput(true);
				httpURLConnection.setRequestMethod("POST");
				httpURLConnection.setUseCaches(false);
				// Getting the output stream opens the connection; the status is read only after
				// the body is written and closed.
				outputStream = httpURLConnection.getOutputStream();
				outputStream.write(getPost().getBytes());
				outputStream.close();
				response = httpURLConnection.getResponseCode();
				inputStream = httpURLConnection.getInputStream();
				Log.e("response", "response:" + response);
				StringBuffer stringBuffer = new StringBuffer();
				// The body is read in 4096-byte chunks until end of stream and joined into one
				// string.
				byte[] buffer = new byte[4096];
				int len = -1;
				while ((len = inputStream.read(buffer)) != -1) {
					stringBuffer.append(new String(buffer, 0, len));
				}

				json = new String(stringBuffer);

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The JSON is parsed only for a 200 response; any other status leaves state at -1.
			if (HttpURLConnection.HTTP_OK == response) {
				if (json != null) {
					try {
						JSONObject object = new JSONObject(json);

						String st = object.optString("state");
						state = Integer.parseInt(st);
						Log.e("st", "1:" + st);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			// For example, a 200 response with {"state":"1"} gives "200l1", and a failed
			// connection gives "0l-1".
			return response + "l" + state;

		}

		@Override
		protected void onPostExecute(String result) {

			Message msg = new Message();
			msg.what = 20;
			msg.obj = result;
			handler.sendMessage(msg);
		};
	}

	/**
	 * Sets a new password with the code sent earlier; the result arrives as message 11.
	 */
	class ReSetTask extends AsyncTask<String, Void, String> {
		private String user;
		private String psw;
		private String num;
		private Handler handler;

		public ReSetTask(String user, String psw, String num, Handler handler) {
			this.user = user;
			this.psw = psw;
			this.num = num;
			this.handler = handler;
		}

		private String getPostUPN() {
			// The account, new password and code are each URL-encoded and joined as form fields.
			return "account=" + RegisterInteface.encode(user+"@vendor.example")+"&pwd="+RegisterInteface.encode(psw)+"&val="+RegisterInteface.encode(num);
		}

		@Override
		protected String doInBackground(String... path) {
			HttpURLConnection httpURLConnection;
			InputStream inputStream = null;
			OutputStream outputStream = null;
			String json = null;
			int response = 0;
			int state = -1;

			String path1 = HTTP_PREFIX+ CSSApi.getGetTokenHost()+"/pwd_new";
			try {
				URL url = new URL(path1);
				httpURLConnection = (HttpURLConnection) url.openConnection();
				httpURLConnection.setConnectTimeout(8000);
				httpURLConnection.setReadTimeout(8000);
				httpURLConnection.setDoInput(true);
				httpURLConnection.setDoOutput(true);
				httpURLConnection.setRequestMethod("POST");
				httpURLConnection.setUseCaches(false);
				outputStream = httpURLConnection.getOutputStream();
				outputStream.write(getPostUPN().getBytes());
				outputStream.close();
				response = httpURLConnection.getResponseCode();
				inputStream = httpURLConnection.getInputStream();
				Log.e("response", "response:" + response);
				StringBuffer stringBuffer = new StringBuffer();
				byte[] buffer = new byte[4096];
				int len = -1;
				while ((len = inputStream.read(buffer)) != -1) {
					stringBuffer.append(new String(buffer, 0, len));
				}

				json = new String(stringBuffer);

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (HttpURLConnection.HTTP_OK == response) {
				if (json != null) {
					try {
						Log.e("json\t", "j:" + json);
						JSONObject object = new JSONObject(json);
						state = Integer.parseInt(object.optString("state"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			return response + "l" + state;

		}

		@Override
		protected void onPostExecute(String result) {

			Message msg = new Message();
			msg.what = 11;
			msg.obj = result;
			handler.sendMessage(msg);
		};
	}

	/**
	 * Completes registration with the received code; the result arrives as message 10.
	 */
	class Register2SVSTask extends AsyncTask<String, Void, String> {
		private String user;
		private String psw;
		private String numCode;
		private Handler handler;

		public Register2SVSTask(String user, String psw, String numCode, Handler handler) {
			this.user = user;
			this.psw = psw;
			this.numCode = numCode;
			this.handler = handler;
		}

		private String getPostapv() {
			return "account=" + user+"@vendor.example"+"&pwd="+psw+"&val="+numCode;
		}

		@Override
		protected String doInBackground(String... path) {
			HttpURLConnection httpURLConnection;
			InputStream inputStream = null;
			OutputStream outputStream = null;
			String json = null;
			int response = 0;
			int state = -1;
			String path1 = HTTP_PREFIX+ CSSApi.getGetTokenHost()+"/active/sms";
			try {
				URL url = new URL(path1);
				httpURLConnection = (HttpURLConnection) url.openConnection();
				httpURLConnection.setConnectTimeout(8000);
				httpURLConnection.setReadTimeout(8000);
				httpURLConnection.setDoInput(true);
				httpURLConnection.setDoOutput(true);
				httpURLConnection.setRequestMethod("POST");
				httpURLConnection.setUseCaches(false);

				outputStream = httpURLConnection.getOutputStream();
				// Unlike the other tasks, this body comes from RegisterInteface.register, built
				// from DemoApplication's app key and secret plus the user, code and password, and
				// is turned into bytes by charToByteArray.
				outputStream.write(RegisterInteface.charToByteArray(RegisterInteface
						.register(DemoApplication.getInstance().appKey,
								DemoApplication.getInstance().appSecret,
								user,
								numCode,
								psw
						).toCharArray()
				));
				outputStream.close();
				response = httpURLConnection.getResponseCode();
				inputStream = httpURLConnection.getInputStream();
				Log.e("response", "response:" + response);
				StringBuffer stringBuffer = new StringBuffer();
				byte[] buffer = new byte[4096];
				int len = -1;
				while ((len = inputStream.read(buffer)) != -1) {
					stringBuffer.append(new String(buffer, 0, len));
				}

				json = new String(stringBuffer);
				Log.e("j", "json:" + json);

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (HttpURLConnection.HTTP_OK == response) {
				if (json != null) {
					try {
						JSONObject object = new JSONObject(json);
						state = Integer.parseInt(object.optString("state"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			return response + "l" + state;

		}

		@Override
		protected void onPostExecute(String result) {

			Message msg = new Message();
			msg.what = 10;
			msg.obj = result;
			handler.sendMessage(msg);
		};
	}

	/**
	 * Requests a registration code for the account; the result arrives as message 0.
	 */
	class SendNum2SVSTask extends AsyncTask<String, Void, String> {
		private String user;
		private Handler handler;

		public SendNum2SVSTask(String user, Handler handler) {
			this.user = user;
			this.handler = handler;
		}

		private String getPost() {
			return "account=" + RegisterInteface.encode(user+"@vendor.example");
		}

		@Override
		protected String doInBackground(String... path) {

			HttpURLConnection httpURLConnection;
			InputStream inputStream = null;
			OutputStream outputStream = null;
			String json = null;
			FilePreferenceStoreUtil filePreferenceStoreUtil = FilePreferenceStoreUtil.getInstance(APP2SVSrgister.c);
			filePreferenceStoreUtil.getHostNumber();
			String path1 = HTTP_PREFIX+ CSSApi.getGetTokenHost()+"/req_reg_val_code";

			int response = 0;
			int state = -1;
			try {
				URL url = new URL(path1);
				httpURLConnection = (HttpURLConnection) url.openConnection();
				httpURLConnection.setConnectTimeout(8000);
				httpURLConnection.setReadTimeout(8000);
				httpURLConnection.setDoInput(true);
				httpURLConnection.setDoOutput(true);
				httpURLConnection.setRequestMethod("POST");
				httpURLConnection.setUseCaches(false);
				outputStream = httpURLConnection.getOutputStream();
				outputStream.write(getPost().getBytes());
				outputStream.close();
				Log.e("response", "response:");
				response = httpURLConnection.getResponseCode();
				inputStream = httpURLConnection.getInputStream();
				Log.e("response", "response:" + response);
				StringBuffer stringBuffer = new StringBuffer();
				byte[] buffer = new byte[4096];
				int len = -1;
				while ((len = inputStream.read(buffer)) != -1) {
					stringBuffer.append(new String(buffer, 0, len));
				}

				json = new String(stringBuffer);

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (HttpURLConnection.HTTP_OK == response) {
				if (json != null) {
					try {
						JSONObject object = new JSONObject(json);
						state = Integer.parseInt(object.optString("state"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			return response + "l" + state;

		}

		@Override
		protected void onPostExecute(String result) {

			Message msg = new Message();
			msg.what = 0;
			msg.obj = result;
			handler.sendMessage(msg);
		};
	}

	/**
	 * Checks an account against the server, moving on to other hosts until one answers with HTTP
	 * 200 or the switching helper reports that all were tried.
	 */
	class IsRegisterTask extends AsyncTask<String, Void, String> {
		private String user;
		private Handler handler;
		/**
		 * Path segment appended to the host for every attempt.
		 */
		private String SMS_VALID_ACC_NEW = "valid_acc_new";
		private int switchHost = 0;

		public IsRegisterTask(String user, Handler handler) {
			this.user = user;
			this.handler = handler;
		}

		private String getPost() {
			return "account=" + RegisterInteface.encode(user+"@vendor.example");
		}

		@Override
		protected String doInBackground(String... path) {
			HttpURLConnection httpURLConnection;
			InputStream inputStream = null;
			OutputStream outputStream = null;
			String json = null;
			// Starts at -1 here, so a failure before any status is read yields "-1l-1".
			int response = -1;
			int state = -1;
			String path1 ;
			FilePreferenceStoreUtil filePreferenceStoreUtil = FilePreferenceStoreUtil.getInstance(APP2SVSrgister.c);
			// Read once before the loop; this number is what gets stored as the working host on
			// success.
			int hostNumer = filePreferenceStoreUtil.getHostNumber();
			path1 = HTTP_PREFIX+ CSSApi.getGetTokenHost()+"/"+SMS_VALID_ACC_NEW;
			// Each pass makes one request; a 200 response or a stop signal from the switching
			// helper ends the loop.
			do {
				Log.e("path:", "path:=========" + path1);
				try {
					URL url = new URL(path1);
					httpURLConnection = (HttpURLConnection) url.openConnection();
					httpURLConnection.setRequestMethod("POST");
					httpURLConnection.setConnectTimeout(8000);
					httpURLConnection.setReadTimeout(8000);
					httpURLConnection.setDoInput(true);
					httpURLConnection.setDoOutput(true);
					// connect is called before getOutputStream here; the other tasks let
					// getOutputStream open the connection.
					httpURLConnection.connect();

					outputStream = httpURLConnection.getOutputStream();
					outputStream.write(getPost().getBytes());
					outputStream.close();

					response = httpURLConnection.getResponseCode();
					inputStream = httpURLConnection.getInputStream();
					StringBuffer stringBuffer = new StringBuffer();
					byte[] buffer = new byte[4096];
					int len = -1;
					while ((len = inputStream.read(buffer)) != -1) {
						stringBuffer.append(new String(buffer, 0, len));
					}

					json = new String(stringBuffer);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (outputStream != null) {
							outputStream.close();
						}
						if (inputStream != null) {
							inputStream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The host is stored before the body is parsed, so it stays recorded even when the
				// JSON can't be read.
				if (HttpURLConnection.HTTP_OK == response) {
					//当前的hostNumber为可用，将其重设为可用的host
					filePreferenceStoreUtil.setWhichHost(hostNumer);
					if (json != null) {
						try {
							JSONObject object = new JSONObject(json);
							state = Integer.parseInt(object.optString("state"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				} else {
					// 请求失败时切换到下一个host重试
					CSSApi.SwichedHost swichedHost = new CSSApi.SwichedHost(path1, hostNumer, response+"");
					swichedHost.setContext(APP2SVSrgister.c);
					swichedHost.invoke();
					// When the helper reports that every host has been tried, the last status is
					// returned at once with state -1.
					if(swichedHost.isLoopDone()){
						return response + "l" + state;
					}
					// If the helper picked another host, the loop retries with the path it built.
					if(swichedHost.isSwiching()){
						path1 = swichedHost.getPath();
						continue;
					}
					// If the helper is neither done nor switching, the loop ends and the last
					// failure is returned.
					break;
				}
			} while (true);
			Log.e("response:" + response, "state:" + state);
			return response + "l" + state;
		}

		@Override
		protected void onPostExecute(String result) {

			Message msg = new Message();
			// Same what code as SendNum2SVSTask.
			msg.what = 0;
			msg.obj = result;
			handler.sendMessage(msg);
		};
	}

}
