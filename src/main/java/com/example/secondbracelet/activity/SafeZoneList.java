/*
 * Lists the watch's safe zones and lets the user add, edit, delete and push them to the watch.
 * Each server call runs in a ZoneTask behind a progress dialog. After a successful add, update or
 * delete, the task starts a fresh list request, and parseZones refills safeZone and zoneIds
 * together so that one list position indexes both. Adding and editing go through
 * SafeZoneEditActivity with startActivityForResult, and onActivityResult picks add or update from
 * the returned index. Pushing to the watch is handed to WhiteListTask, which reports back through
 * mHandler.
 */
package com.example.secondbracelet.activity;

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
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belratro.serverdata.model.SafeZoneServer;
import com.custom.util.ConvertUtil;
import com.custom.util.HttpUtils;
import com.custom.util.ParseJsonData;
import com.custom.util.WhiteListTask;
import com.example.customerAlertDialog.AlertDialog_Message;
import com.example.kidproject.Constant;
import com.example.kidproject.R;
import com.example.kidproject.ToastUtil;
import com.example.push.DemoApplication;
import com.zendatro.API.CSSResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 安全区域：手表的安全区域列表，添加、修改、删除，下发到手表
 */
@SuppressLint("HandlerLeak")
public class SafeZoneList extends Activity implements Constant, OnClickListener, OnItemClickListener,
		OnItemLongClickListener {

	/**
	 * These codes choose the request in doInBackground, where any code other than ADD, UPDATE or
	 * DELETE gets the list request. In onPostExecute, any code other than LIST or DELETE is
	 * treated as a save.
	 */
	private static final int ACTION_LIST = 0;
	private static final int ACTION_ADD = 1;
	private static final int ACTION_UPDATE = 2;
	private static final int ACTION_DELETE = 3;
	/**
	 * Add and edit share this request code; onActivityResult tells them apart by ITEMINDEX.
	 */
	private static final int REQUEST_EDIT = 102;

	private String pid;
	/**
	 * Rows shown by ZoneAdapter in the order parseZones appended them; the list is replaced as a
	 * whole on each successful list request.
	 */
	private ArrayList<SafeZoneServer> safeZone = new ArrayList<SafeZoneServer>();
	/**
	 * 与safeZone一一对应的服务器端区域id
	 */
	private ArrayList<String> zoneIds = new ArrayList<String>();
	private ZoneAdapter adapter;
	private TextView tvEmpty;
	/**
	 * Holds only the newest dialog, because startTask and the send button each create a new one,
	 * so dismissProgress closes only that one.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_safe_zone_list);
		// pid must be set before the first startTask, since every doInBackground request is made
		// for it.
		pid = DemoApplication.getInstance().deviceId;
		initTitleBar();
		tvEmpty = (TextView) findViewById(R.id.tv_zone_empty);
		ListView lvZone = (ListView) findViewById(R.id.lv_zone);
		adapter = new ZoneAdapter();
		lvZone.setAdapter(adapter);
		lvZone.setOnItemClickListener(this);
		lvZone.setOnItemLongClickListener(this);
		findViewById(R.id.btn_send_zone).setOnClickListener(this);
		// First load; its reply is handled by the ACTION_LIST branch of onPostExecute.
		startTask(new ZoneTask(ACTION_LIST, null, null), "获取安全区域...");
	}

	private void initTitleBar() {
		TextView tvTitle = (TextView) findViewById(R.id.titlebar_title);
		tvTitle.setText(R.string.more_safe_zone);
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		View add = findViewById(R.id.titlebar_add);
		// The add button is made visible here; clicking it opens the editor without ITEMINDEX,
		// which later leads to an add.
		add.setVisibility(View.VISIBLE);
		add.setOnClickListener(this);
	}

	/**
	 * Shows the dialog first and then runs the task; onPostExecute dismisses it when the reply
	 * arrives.
	 */
	private void startTask(ZoneTask task, String progress) {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage(progress);
		mProgressDialog.show();
		task.execute();
	}

	private void dismissProgress() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * 安全区域的获取、添加、修改、删除
	 */
	private class ZoneTask extends AsyncTask<Void, Void, CSSResult<Integer, String>> {
		private int action;
		/**
		 * 修改、删除的区域id；添加时为null
		 */
		private String zoneId;
		/**
		 * 编辑页交回的区域信息（添加、修改）
		 */
		private Intent data;

		public ZoneTask(int action, String zoneId, Intent data) {
			this.action = action;
			this.zoneId = zoneId;
			this.data = data;
		}

		@Override
		protected CSSResult<Integer, String> doInBackground(Void... params) {
			HttpUtils httpUtils = HttpUtils.newInstance(getBaseContext());
			switch (action) {
			case ACTION_ADD:
			case ACTION_UPDATE:
				// ADD and UPDATE share editSafeZone, and zoneId is null for ADD. An extra the
				// editor left out reaches the server as 0 through the getXxxExtra defaults. Only
				// these two actions read data, which is null for LIST and DELETE.
				return httpUtils.editSafeZone(pid, zoneId, data.getStringExtra(ZONENAME),
						data.getStringExtra(SAFEADDRESS), data.getDoubleExtra(lat, 0),
						data.getDoubleExtra(lng, 0), data.getIntExtra(radius, 0), data.getIntExtra(days, 0),
						data.getIntExtra(INZONETIME, 0), data.getIntExtra(OUTZONETIME, 0));
			case ACTION_DELETE:
				return httpUtils.deleteSafeZone(pid, zoneId);
			default:
				return httpUtils.getSafeZones(pid);
			}
		}

		@Override
		protected void onPostExecute(CSSResult<Integer, String> result) {
			super.onPostExecute(result);
			dismissProgress();
			// Only status 200 counts as success; every other status takes the failure toast.
			boolean success = result.getStatus() == 200;
			switch (action) {
			case ACTION_LIST:
				if (success) {
					parseZones(result.getResp());
				} else {
					ToastUtil.show(getBaseContext(), "获取安全区域失败");
				}
				break;
			case ACTION_DELETE:
				ToastUtil.show(getBaseContext(), success ? "删除成功" : "删除失败，请重试");
				if (success) {
					// The list is reloaded rather than patched locally, so safeZone and zoneIds
					// take the server's ids again.
					startTask(new ZoneTask(ACTION_LIST, null, null), "获取安全区域...");
				}
				break;
			default:
				ToastUtil.show(getBaseContext(), success ? "保存成功" : "保存失败，请重试");
				if (success) {
					startTask(new ZoneTask(ACTION_LIST, null, null), "获取安全区域...");
				}
				break;
			}
		}
	}

	private void parseZones(String resp) {
		// Both lists are cleared before parsing. A JSONException stops the loop but keeps the
		// zones parsed before it.
		safeZone.clear();
		zoneIds.clear();
		try {
			JSONArray list = new JSONArray(resp);
			for (int i = 0; i < list.length(); i++) {
				JSONObject zone = list.getJSONObject(i);
				int size = safeZone.size();
				ParseJsonData.parseSafeZoneData(zone.toString(), safeZone);
				// An id is appended only when parseSafeZoneData grew safeZone, which keeps zoneIds
				// aligned with safeZone by index. Example: if element 1 adds nothing, elements 0
				// and 2 sit at positions 0 and 1 in both lists.
				if (safeZone.size() > size) {
					zoneIds.add(zone.getString(id));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The empty text shows whenever no zone was parsed, including after a parse error.
		tvEmpty.setVisibility(safeZone.size() == 0 ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 下发结果（WhiteListTask）
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			dismissProgress();
			if (msg.what == WhiteListTask.ORDER_SUCCESS) {
				ToastUtil.show(getBaseContext(), "下发成功");
			} else {
				ToastUtil.show(getBaseContext(), "下发失败，请重试");
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back:
			finish();
			break;
		case R.id.titlebar_add:
			Intent intent = new Intent(this, SafeZoneEditActivity.class);
			intent.putExtra(STARTFROM, SAFEGROUND_ADD);
			startActivityForResult(intent, REQUEST_EDIT);
			break;
		case R.id.btn_send_zone:
			// The setup is the same as in startTask, but WhiteListTask is not a ZoneTask, so
			// mHandler closes this dialog.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setMessage("正在下发到手表...");
			mProgressDialog.show();
			new WhiteListTask(this, pid, mHandler).execute();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
		// Every field of the row goes into extras so the editor opens prefilled. ITEMINDEX travels
		// back in the result so onActivityResult can find the row's server id.
		SafeZoneServer zone = safeZone.get(position);
		Intent intent = new Intent(this, SafeZoneEditActivity.class);
		intent.putExtra(STARTFROM, SAFEGROUND_EDIT);
		intent.putExtra(ITEMINDEX, position);
		intent.putExtra(ZONENAME, zone.getAlias());
		intent.putExtra(SAFEADDRESS, zone.getAddr());
		intent.putExtra(lat, zone.getLatitude());
		intent.putExtra(lng, zone.getLongitude());
		intent.putExtra(radius, zone.getRadius());
		intent.putExtra(days, zone.getDays());
		intent.putExtra(INZONETIME, zone.getInt_ts());
		intent.putExtra(OUTZONETIME, zone.getOut_ts());
		startActivityForResult(intent, REQUEST_EDIT);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long itemId) {
		final AlertDialog_Message dialog = new AlertDialog_Message(this);
		dialog.setTitle("删除安全区域");
		dialog.setMessage("确定要删除“" + safeZone.get(position).getAlias() + "”吗？");
		dialog.setNegativeButton("取消", new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setPositiveButton("删除", new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The id is looked up by list position, which relies on the alignment parseZones
				// keeps.
				startTask(new ZoneTask(ACTION_DELETE, zoneIds.get(position), null), "正在删除...");
			}
		});
		// Returning true consumes the long press, so onItemClick does not also fire.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK) {
			// -1 is the default when the result has no ITEMINDEX, and that means an add. Example:
			// editing row 2 returns ITEMINDEX 2, so zoneIds.get(2) is sent as the zone to update.
			int index = data.getIntExtra(ITEMINDEX, -1);
			if (index == -1) {
				startTask(new ZoneTask(ACTION_ADD, null, data), "正在保存...");
			} else {
				startTask(new ZoneTask(ACTION_UPDATE, zoneIds.get(index), data), "正在保存...");
			}
		}
	}

	/**
	 * Reads safeZone directly, so it shows changes only after notifyDataSetChanged, which
	 * parseZones calls.
	 */
	class ZoneAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return safeZone.size();
		}

		@Override
		public Object getItem(int position) {
			return safeZone.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A row is inflated only when there is no recycled view; the child views are
				// looked up again on each call.
				convertView = LayoutInflater.from(SafeZoneList.this).inflate(R.layout.item_safe_zone, parent, false);
			}
			SafeZoneServer zone = safeZone.get(position);
			TextView tvAlias = (TextView) convertView.findViewById(R.id.tv_zone_alias);
			TextView tvAddr = (TextView) convertView.findViewById(R.id.tv_zone_addr);
			TextView tvTime = (TextView) convertView.findViewById(R.id.tv_zone_time);
			// Example: alias "Home" with radius 200 shows as "Home（200米）".
			tvAlias.setText(zone.getAlias() + "（" + zone.getRadius() + "米）");
			tvAddr.setText(zone.getAddr());
			// Shows the days text from num2day, then the entry and exit times formatted by
			// SafeZoneEditActivity.toTime.
			tvTime.setText(ConvertUtil.num2day(zone.getDays()) + "  "
					+ SafeZoneEditActivity.toTime(zone.getInt_ts()) + " - "
					+ SafeZoneEditActivity.toTime(zone.getOut_ts()));
			return convertView;
		}
	}
}
