/*
 * Shows one day of a watch's position history. onCreate reads the "deviceID" and "today" extras,
 * builds that day's start and end stamps with dayStart and dayEnd, and runs HistoryTask.
 * HistoryTask fetches on a background thread and, back on the main thread, parses the reply with
 * parseHistory and either draws it with drawHistory or shows a toast. The MapView is driven by the
 * activity's lifecycle callbacks.
 */
package com.example.secondbracelet.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.belratro.serverdata.model.GPS;
import com.custom.util.ConvertUtil;
import com.custom.util.GpsCorrect;
import com.custom.util.HttpUtils;
import com.example.kidproject.R;
import com.example.kidproject.ToastUtil;
import com.zendatro.API.CSSResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 历史轨迹: the positions the watch "deviceID" reported on the day "today" ("yyyy-MM-dd"), fetched
 * from the server and drawn on the map as dots joined by a line, the last one with the big marker.
 */
public class HistoryActivity extends Activity {

	private MapView mapView;
	private AMap aMap;
	private String deviceID;
	private String today;
	private ProgressDialog mProgressDialog;
	/**
	 * One converter reused for every GPS-sourced point in parseHistory.
	 */
	private GpsCorrect gpsChange = new GpsCorrect();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		mapView = (MapView) findViewById(R.id.history_map);
		// The MapView must receive onCreate with the saved state before getMap is used.
		mapView.onCreate(savedInstanceState);
		aMap = mapView.getMap();

		deviceID = getIntent().getStringExtra("deviceID");
		today = getIntent().getStringExtra("today");

		TextView title = (TextView) findViewById(R.id.history_title);
		title.setText(getString(R.string.map_history) + " " + today);
		findViewById(R.id.history_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.history_loading));
		// Shown until HistoryTask posts its result; dismissed there or in onDestroy.
		mProgressDialog.show();
		new HistoryTask().execute(dayStart(), dayEnd());
	}

	/**
	 * The server takes the range as "yyyy-MM-ddTHH:mm:ss" strings: 00:00:00 to 23:59:59 of the
	 * day.
	 */
	private String dayStart() {
		return ConvertUtil.convertToSvsHistory(dayCalendar().getTimeInMillis());
	}

	/**
	 * Midnight plus one day minus one second is 23:59:59 of the same day; adding through Calendar
	 * rolls month and year over, so a month's last day also ends right.
	 */
	private String dayEnd() {
		Calendar calendar = dayCalendar();
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		calendar.add(Calendar.SECOND, -1);
		return ConvertUtil.convertToSvsHistory(calendar.getTimeInMillis());
	}

	private Calendar dayCalendar() {
		Calendar calendar = Calendar.getInstance();
		try {
			// If "today" cannot be parsed the calendar keeps the current time, so the range falls
			// back to the current day.
			Date date = new SimpleDateFormat("yyyy-MM-dd").parse(today);
			calendar.setTime(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Clearing hour through millisecond puts the calendar at 00:00:00.000, the start that both
		// ends of the range are built from.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	class HistoryTask extends AsyncTask<String, Void, CSSResult<Integer, String>> {

		/**
		 * Runs off the main thread; params[0] and params[1] are the start and end passed in
		 * onCreate.
		 */
		@Override
		protected CSSResult<Integer, String> doInBackground(String... params) {
			return HttpUtils.newInstance(HistoryActivity.this).getHistoryLoc(deviceID, params[0], params[1]);
		}

		@Override
		protected void onPostExecute(CSSResult<Integer, String> result) {
			super.onPostExecute(result);
			// A screen closed while the request ran gets no dialog or map updates.
			if (isFinishing()) {
				return;
			}
			mProgressDialog.dismiss();
			// Status 200 with no usable points, for example every entry at 0 or an unreadable
			// first entry, gives the empty-history toast rather than the failure one.
			if (result.getStatus() == 200) {
				ArrayList<GPS> gpsList = parseHistory(result.getResp());
				if (gpsList.size() == 0) {
					ToastUtil.show(HistoryActivity.this, getString(R.string.history_empty));
				} else {
					drawHistory(gpsList);
				}
			} else {
				ToastUtil.show(HistoryActivity.this, getString(R.string.history_fail));
			}
		}
	}

	/**
	 * Reply: [{"longitude","latitude","timestamp","range","addr","from"}] in time order. As on the
	 * map tab, a source 1 (GPS) position is corrected with GpsCorrect; positions at 0 are no fix.
	 */
	private ArrayList<GPS> parseHistory(String resp) {
		ArrayList<GPS> gpsList = new ArrayList<GPS>();
		try {
			JSONArray jsonArray = new JSONArray(resp);
			// A malformed entry throws out of the loop, and the points parsed before it are still
			// returned.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				double latitude = jsonObject.getDouble("latitude");
				double longitude = jsonObject.getDouble("longitude");
				if (latitude == 0 || longitude == 0) {
					continue;
				}
				// An entry without "from" counts as source 1 and is corrected too.
				if (jsonObject.optInt("from", 1) == 1) {
					double[] transform = gpsChange.transform(latitude, longitude);
					latitude = transform[0];
					longitude = transform[1];
				}
				GPS gps = new GPS();
				gps.setLatitude(latitude);
				gps.setLongitude(longitude);
				gps.setTimeStamp(jsonObject.optLong("timestamp"));
				gps.setRange(jsonObject.optInt("range"));
				gps.setAddr(jsonObject.optString("addr"));
				gpsList.add(gps);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return gpsList;
	}

	/**
	 * Called only with a non-empty list, so the last point used for the camera always exists.
	 */
	private void drawHistory(ArrayList<GPS> gpsList) {
		ArrayList<LatLng> latLngs = new ArrayList<LatLng>();
		int size = gpsList.size();
		for (int i = 0; i < size; i++) {
			GPS gps = gpsList.get(i);
			LatLng latLng = new LatLng(gps.getLatitude(), gps.getLongitude());
			latLngs.add(latLng);
			// Earlier positions are small dots; the last one keeps the big marker.
			int icon = i == size - 1 ? R.drawable.info1 : R.drawable.other_234;
			aMap.addMarker(new MarkerOptions().position(latLng).draggable(false)
					.title(ConvertUtil.convertToT(gps.getTimeStamp())).snippet(gps.getAddr())
					.icon(BitmapDescriptorFactory.fromResource(icon)));
		}
		// A line needs at least two points; a single position gets only its marker.
		if (latLngs.size() > 1) {
			aMap.addPolyline(new PolylineOptions().visible(true).geodesic(true).addAll(latLngs)
					.color(Color.parseColor("#6db74d")).width(10));
		}
		// Zoom 16, centred on the most recent position.
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLngs.get(latLngs.size() - 1), 16));
	}

	/**
	 * Each lifecycle call is passed on to the MapView, as it requires.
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
		mProgressDialog.dismiss();
		mapView.onDestroy();
	}
}
