/*
 * Edits one safe zone and hands it back to the caller as result extras instead of storing it.
 * onCreate picks edit or add mode from the STARTFROM extra, loads the zone from the intent or from
 * defaults, and fills the views. Map clicks, the radius bar, the name dialog and the time pickers
 * then change the fields, while drawZone and searchAddress keep the marker, circle and address in
 * step. save checks the name and days, then packs every field under the keys the intent used.
 */
package com.example.secondbracelet.activity;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TimePicker;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.OnMapClickListener;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.example.customerAlertDialog.AlertDialog_GroundName;
import com.example.kidproject.Constant;
import com.example.kidproject.R;
import com.example.kidproject.ToastUtil;
import com.example.welcome.SharedConfig;

/**
 * 添加或修改一个安全区域：地图上的位置、半径、名称、日期和到达/离开时间。结果交回SafeZoneList保存
 */
public class SafeZoneEditActivity extends Activity implements Constant, OnClickListener, OnMapClickListener,
		OnGeocodeSearchListener {

	/**
	 * Smallest radius in meters; the seek bar's progress is the radius minus this value.
	 */
	private static final int MIN_RADIUS = 100;
	/**
	 * Order matters: the box at position i stands for bit i of the days mask, in both onCreate and
	 * save.
	 */
	private static final int[] DAY_IDS = { R.id.cb_day_1, R.id.cb_day_2, R.id.cb_day_3, R.id.cb_day_4,
			R.id.cb_day_5, R.id.cb_day_6, R.id.cb_day_7 };

	private MapView mapView;
	private AMap aMap;
	private Marker marker;
	private Circle circle;
	private GeocodeSearch geocoderSearch;
	private TextView tvName, tvAddr, tvRadius, tvInTime, tvOutTime;
	private CheckBox[] cbDays = new CheckBox[7];

	/**
	 * Position of the zone in the caller's list, returned unchanged on save; a new zone uses -1.
	 */
	private int index;
	private LatLng latLng;
	private int zoneRadius;
	private String zoneName;
	private String zoneAddr;
	private int inTs;
	private int outTs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_safe_zone_edit);
		mapView = (MapView) findViewById(R.id.map_safe_zone);
		mapView.onCreate(savedInstanceState);
		aMap = mapView.getMap();
		aMap.setOnMapClickListener(this);
		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(this);

		Intent intent = getIntent();
		boolean isEdit = SAFEGROUND_EDIT.equals(intent.getStringExtra(STARTFROM));
		initTitleBar(isEdit);
		initView();

		int zoneDays;
		if (isEdit) {
			// These keys are constants from the Constant interface, the same ones save writes
			// back.
			index = intent.getIntExtra(ITEMINDEX, -1);
			latLng = new LatLng(intent.getDoubleExtra(lat, 0), intent.getDoubleExtra(lng, 0));
			zoneRadius = intent.getIntExtra(radius, MIN_RADIUS);
			zoneName = intent.getStringExtra(ZONENAME);
			zoneAddr = intent.getStringExtra(SAFEADDRESS);
			zoneDays = intent.getIntExtra(days, 0);
			inTs = intent.getIntExtra(INZONETIME, 0);
			outTs = intent.getIntExtra(OUTZONETIME, 0);
		} else {
			// 新区域：从地图页最后显示的位置开始，默认工作日 8:00 到达、17:00 离开
			index = -1;
			latLng = getLastMapLoc();
			zoneRadius = 200;
			zoneName = "";
			zoneAddr = "";
			// 0x1F is 31, bits 0 to 4, which checks the first five boxes of DAY_IDS.
			zoneDays = 0x1F;
			inTs = 8 * 3600;
			outTs = 17 * 3600;
			// An edited zone keeps the address it came with; only a new zone looks one up at
			// start.
			searchAddress();
		}
		for (int i = 0; i < cbDays.length; i++) {
			cbDays[i].setChecked((zoneDays & (1 << i)) != 0);
		}
		SeekBar sbRadius = (SeekBar) findViewById(R.id.sb_radius);
		// The default of 200 m gives progress 100; the bar's own maximum caps the radius at that
		// maximum plus 100.
		sbRadius.setProgress(zoneRadius - MIN_RADIUS);
		sbRadius.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Redraws the circle on every change, so the map follows the bar while it is
				// dragged.
				zoneRadius = progress + MIN_RADIUS;
				tvRadius.setText(zoneRadius + getString(R.string.meter));
				drawZone();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		tvName.setText(zoneName);
		tvAddr.setText(zoneAddr);
		tvRadius.setText(zoneRadius + getString(R.string.meter));
		tvInTime.setText(toTime(inTs));
		tvOutTime.setText(toTime(outTs));
		drawZone();
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
	}

	private void initTitleBar(boolean isEdit) {
		TextView tvTitle = (TextView) findViewById(R.id.titlebar_title);
		tvTitle.setText(isEdit ? "修改安全区域" : "添加安全区域");
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		TextView save = (TextView) findViewById(R.id.titlebar_add);
		save.setText(R.string.more_save);
		save.setVisibility(View.VISIBLE);
		save.setOnClickListener(this);
	}

	private void initView() {
		tvName = (TextView) findViewById(R.id.tv_zone_name);
		tvAddr = (TextView) findViewById(R.id.tv_zone_addr);
		tvRadius = (TextView) findViewById(R.id.tv_radius);
		tvInTime = (TextView) findViewById(R.id.tv_in_time);
		tvOutTime = (TextView) findViewById(R.id.tv_out_time);
		for (int i = 0; i < DAY_IDS.length; i++) {
			cbDays[i] = (CheckBox) findViewById(DAY_IDS[i]);
		}
		tvName.setOnClickListener(this);
		tvInTime.setOnClickListener(this);
		tvOutTime.setOnClickListener(this);
	}

	/**
	 * 地图页保存的最后显示位置（"纬度,经度"），没有时用地图页的默认位置
	 */
	private LatLng getLastMapLoc() {
		// The prefs file name is the saved user name followed by "firstLoc", so each account keeps
		// its own last position.
		String username = new SharedConfig(this).GetConfig().getString("UserI", null);
		SharedPreferences share = getSharedPreferences(username + "firstLoc", Context.MODE_PRIVATE);
		// Double.parseDouble trims spaces, so the space after the comma in the default text still
		// parses.
		String[] loc = share.getString("loc", "39.90403, 116.407525").split(",");
		return new LatLng(Double.parseDouble(loc[0]), Double.parseDouble(loc[1]));
	}

	/**
	 * 时间：当天0点起的秒数 → "HH:mm"
	 */
	public static String toTime(int seconds) {
		// For example 30600 seconds is 8 hours with 1800 left, which is 30 minutes, giving
		// "08:30"; 86400 or more prints an hour of 24 or higher.
		return String.format("%02d:%02d", seconds / 3600, seconds % 3600 / 60);
	}

	private void drawZone() {
		if (marker == null) {
			marker = aMap.addMarker(new MarkerOptions().position(latLng)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_safe_zone)));
		} else {
			marker.setPosition(latLng);
		}
		// The new circle is added before the old one is removed, and after each call only one
		// circle is left on the map.
		Circle addCircle = aMap.addCircle(new CircleOptions().center(latLng).radius(zoneRadius)
				.strokeColor(0xFFD3ECD4).fillColor(0x3366AAEE).strokeWidth(1));
		if (circle != null) {
			circle.remove();
		}
		circle = addCircle;
	}

	private void searchAddress() {
		// Reverse lookup within 50 meters of the point; the answer comes back in
		// onRegeocodeSearched.
		RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(latLng.latitude, latLng.longitude), 50,
				GeocodeSearch.AMAP);
		geocoderSearch.getFromLocationAsyn(query);
	}

	@Override
	public void onMapClick(LatLng point) {
		latLng = point;
		// The old address is cleared at once, so if the lookup fails the field stays empty rather
		// than naming the previous place.
		zoneAddr = "";
		tvAddr.setText(zoneAddr);
		drawZone();
		searchAddress();
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// Only a reply with code 0 and a formatted address replaces the address; any other reply
		// leaves it as it was.
		if (rCode == 0 && result != null && result.getRegeocodeAddress() != null
				&& result.getRegeocodeAddress().getFormatAddress() != null) {
			zoneAddr = result.getRegeocodeAddress().getFormatAddress();
			tvAddr.setText(zoneAddr);
		}
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back:
			finish();
			break;
		case R.id.titlebar_add:
			save();
			break;
		case R.id.tv_zone_name:
			showNameDialog();
			break;
		case R.id.tv_in_time:
			showTimeDialog(true);
			break;
		case R.id.tv_out_time:
			showTimeDialog(false);
			break;
		default:
			break;
		}
	}

	private void showNameDialog() {
		final AlertDialog_GroundName dialog = new AlertDialog_GroundName(this);
		dialog.setName(zoneName);
		dialog.setListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog's text, trimmed, becomes the name, so a name of only spaces fails the
				// check in save.
				zoneName = dialog.getAddress().trim();
				tvName.setText(zoneName);
				dialog.dismiss();
			}
		});
		dialog.setNegativeButton("取消", new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	private void showTimeDialog(final boolean isIn) {
		int ts = isIn ? inTs : outTs;
		// Opens at the stored time in 24-hour form; the chosen time is stored as hour*3600 +
		// minute*60, so 17:05 becomes 61500.
		new TimePickerDialog(this, new OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				int seconds = hourOfDay * 3600 + minute * 60;
				if (isIn) {
					inTs = seconds;
					tvInTime.setText(toTime(inTs));
				} else {
					outTs = seconds;
					tvOutTime.setText(toTime(outTs));
				}
			}
		}, ts / 3600, ts % 3600 / 60, true).show();
	}

	private void save() {
		// Rebuilds the mask from the boxes; for example, the first and third checked give 1 | 4 =
		// 5.
		int zoneDays = 0;
		for (int i = 0; i < cbDays.length; i++) {
			if (cbDays[i].isChecked()) {
				zoneDays |= 1 << i;
			}
		}
		// A result is returned only with a name and at least one day; otherwise a toast explains
		// and the screen stays open.
		if ("".equals(zoneName)) {
			ToastUtil.show(this, "请输入安全区域名称");
			return;
		}
		if (zoneDays == 0) {
			ToastUtil.show(this, "请至少选择一天");
			return;
		}
		Intent data = new Intent();
		data.putExtra(ITEMINDEX, index);
		data.putExtra(ZONENAME, zoneName);
		data.putExtra(SAFEADDRESS, zoneAddr);
		data.putExtra(lat, latLng.latitude);
		data.putExtra(lng, latLng.longitude);
		data.putExtra(radius, zoneRadius);
		data.putExtra(days, zoneDays);
		data.putExtra(INZONETIME, inTs);
		data.putExtra(OUTZONETIME, outTs);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Lifecycle calls are passed on to the MapView, which needs them to run and free its map.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
}
