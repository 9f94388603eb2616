/*
 * Lists the watches bound to the account and lets the user make one of them current. Each onResume
 * runs DevicesTask, which fetches the relation JSON off the main thread. On status 200,
 * parseDevices stores it in devices, rebuilds listDevid, records each relation in DemoApplication
 * and queues one DownloadDevRunnable per device on a shared pool. Each runnable reports back
 * through mHandler, which saves the kid name and SIM code and redraws the list. Tapping a row
 * makes that watch current in memory and in storage, then closes the screen.
 */
package com.example.kidproject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belratro.db.Device;
import com.belratro.runnable.DownloadDevRunnable;
import com.custom.util.EventHandlingPoolUtils;
import com.custom.util.FilePreferenceStoreUtil;
import com.custom.util.HttpUtils;
import com.custom.util.ManageBabyUtil;
import com.example.push.DemoApplication;
import com.example.welcome.SharedConfig;
import com.zendatro.API.CSSResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 宝贝管理：帐号下的手表、宝贝名字和我与宝贝的关系，选择当前手表，添加手表
 */
@SuppressLint("HandlerLeak")
public class ManageBabyActivity extends Activity implements OnItemClickListener, OnClickListener {

	private ListView lvBaby;
	private TextView tvEmpty;
	private BabyAdapter adapter;
	private ProgressDialog mProgressDialog;
	/**
	 * 帐号下的手表，格式同ManageBabyUtil：[{"deviceid":pid,"username":关系}]
	 */
	private String devices = "[]";
	/**
	 * Device ids in server order; list positions and adapter rows index into this list.
	 */
	private ArrayList<String> listDevid = new ArrayList<String>();
	/**
	 * SIM codes reported by the download runnables, keyed by device id; a device missing here
	 * falls back to its stored SIM code on click.
	 */
	private HashMap<String, String> simCodes = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_baby);
		initTitleBar();
		tvEmpty = (TextView) findViewById(R.id.tv_baby_empty);
		lvBaby = (ListView) findViewById(R.id.lv_baby);
		adapter = new BabyAdapter();
		lvBaby.setAdapter(adapter);
		lvBaby.setOnItemClickListener(this);
	}

	private void initTitleBar() {
		TextView tvTitle = (TextView) findViewById(R.id.titlebar_title);
		tvTitle.setText(R.string.more_manage_baby);
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		View add = findViewById(R.id.titlebar_add);
		add.setVisibility(View.VISIBLE);
		add.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 添加手表回来后重新获取列表
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("获取宝贝列表...");
		mProgressDialog.show();
		new DevicesTask().execute();
	}

	/**
	 * 设备信息加载完成（what 5，obj为Device）
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DownloadDevRunnable.DOWNLOAD_DEV_INFO:
				Device dev = (Device) msg.obj;
				DemoApplication.getInstance().setNameOfkid(dev.getDevice_id(), dev.getNameOfKid());
				simCodes.put(dev.getDevice_id(), dev.getSimCode());
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	private class DevicesTask extends AsyncTask<Void, Void, CSSResult<Integer, String>> {

		@Override
		protected CSSResult<Integer, String> doInBackground(Void... params) {
			return HttpUtils.newInstance(getBaseContext()).getDevRelations();
		}

		@Override
		protected void onPostExecute(CSSResult<Integer, String> result) {
			super.onPostExecute(result);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			// On any status other than 200, devices and the list keep their previous contents.
			if (result.getStatus() == 200) {
				devices = result.getResp();
				parseDevices();
			} else {
				ToastUtil.show(getBaseContext(), "获取宝贝列表失败");
			}
		}
	}

	private void parseDevices() {
		// Cleared first so each fetch rebuilds the list, and repeated resumes do not duplicate
		// ids.
		listDevid.clear();
		ManageBabyUtil util = ManageBabyUtil.newInstance();
		try {
			JSONArray jsonArr = new JSONArray(devices);
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject jsonObject = jsonArr.getJSONObject(i);
				String pid = jsonObject.getString("deviceid");
				listDevid.add(pid);
				String relation = util.findRelationShip(devices, pid);
				if (relation != null) {
					// 1 = 主帐号：我和主帐号是同一个人时flag为2，否则为0（我）
					DemoApplication.getInstance().setRelation(pid, relation, jsonObject.optInt("p") == 1 ? 2 : 0);
				}
				// 本地没有这块手表的信息时从服务器下载
				DownloadDevRunnable downloadDevRunnable = new DownloadDevRunnable(this, mHandler, pid);
				// Every device gets a runnable; this flag only tells it whether local data exists,
				// and results arrive through mHandler.
				downloadDevRunnable.setDataLocal(!util.isDeviceMissing(this, pid));
				EventHandlingPoolUtils.newInstance().execute(downloadDevRunnable);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs after the try block, so the empty hint and the list refresh even when parsing
		// fails.
		tvEmpty.setVisibility(listDevid.size() == 0 ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back:
			finish();
			break;
		case R.id.titlebar_add:
			startActivity(new Intent(this, StartAddNewDevice.class));
			break;
		default:
			break;
		}
	}

	/**
	 * 选择当前手表，和地图页切换手表时保存的一样
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String pid = listDevid.get(position);
		// Uses the SIM code loaded in this session when there is one, otherwise the one stored
		// earlier for this device.
		String simCode = simCodes.containsKey(pid) ? simCodes.get(pid)
				: FilePreferenceStoreUtil.getInstance(this).getCurrentDeviceSimCode(pid);
		// Null when no user is saved; the value is passed to storeCurrentDeviceId unchanged.
		String username = new SharedConfig(this).GetConfig().getString("UserI", null);
		// Updates the in-memory current device first, then stores the same id and SIM code through
		// FilePreferenceStoreUtil.
		DemoApplication.getInstance().deviceId = pid;
		DemoApplication.getInstance().simCode = simCode;
		FilePreferenceStoreUtil.getInstance(this).storeCurrentDeviceId(username, pid);
		FilePreferenceStoreUtil.getInstance(this).storeDeviceSimCode(pid, simCode);
		ToastUtil.show(this, "当前宝贝：" + getBabyName(pid));
		finish();
	}

	private String getBabyName(String pid) {
		String name = DemoApplication.getInstance().getNameOfkid(pid);
		// A name that is not loaded yet, or is blank, shows the default baby name.
		if (name == null || "".equals(name)) {
			name = getString(R.string.baby_default_name);
		}
		return name;
	}

	class BabyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return listDevid.size();
		}

		@Override
		public Object getItem(int position) {
			return listDevid.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ManageBabyActivity.this).inflate(R.layout.item_manage_baby, parent, false);
			}
			String pid = listDevid.get(position);
			TextView tvName = (TextView) convertView.findViewById(R.id.tv_baby_name);
			TextView tvRelation = (TextView) convertView.findViewById(R.id.tv_baby_relation);
			TextView tvCurrent = (TextView) convertView.findViewById(R.id.tv_baby_current);
			tvName.setText(getBabyName(pid));
			// Looks the relation up in devices each time a row is drawn; a missing relation leaves
			// only the label.
			String relation = ManageBabyUtil.newInstance().findRelationShip(devices, pid);
			tvRelation.setText(getString(R.string.more_my_relation) + (relation == null ? "" : relation));
			// INVISIBLE rather than GONE keeps the row layout the same whether or not the marker
			// shows.
			tvCurrent.setVisibility(pid.equals(DemoApplication.getInstance().deviceId) ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}
	}
}
