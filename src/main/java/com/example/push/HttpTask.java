/*
 * Background task that, while holding a shared lock, fetches either a device's GPS location or an
 * audio-record manifest through HttpUtils, chosen by flag. The audio path logs the manifest and
 * queues a DownloadFileRunnable that reports to the given handler. The location path keeps the fix
 * as JSON, converts raw coordinates, then starts an asynchronous reverse geocode. The address
 * comes back in onRegeocodeSearched, which logs the fix, reads the device name from SQLite and
 * sends a LocBean to the handler.
 */
package com.example.push;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.belratro.db.SQLiteDBHelper;
import com.belratro.runnable.DownloadFileRunnable;
import com.custom.util.CMD_TYPE;
import com.custom.util.ConstantParams;
import com.custom.util.EventHandlingPoolUtils;
import com.custom.util.GpsCorrect;
import com.custom.util.HttpUtils;
import com.custom.util.StoreMonitorLog;
import com.zendatro.API.CSSResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class HttpTask extends AsyncTask<Void, Void, String> implements GeocodeSearch.OnGeocodeSearchListener{
	private Context context;
	private String deviceid;
	private String tk;
	/**
	 * Holds a single element: getLoc replaces index 0 instead of appending once it is non-empty.
	 */
	private JSONArray jsonArray = new JSONArray();
	/**
	 * 0 = emergency location, 1 = normal location, 2 = audio with the RECORD command type, 3 =
	 * audio leaving the type IDLE, 4 = polling location.
	 */
	private int flag;
	/**
	 * The monitor is held for the whole fetch, and notify at the end wakes one thread waiting on
	 * this same object.
	 */
	private Object locker;
	private Handler httpHandle;
	private CMD_TYPE cmd_type = CMD_TYPE.IDLE;
	private boolean isEmergency;
	private GeocodeSearch geocoderSearch;
	
	
	public HttpTask(int flag,Context context,String deviceid,String tk,Object locker,Handler httpHandle,GeocodeSearch geocoderSearch){
		this.flag = flag;
		this.context = context;
		this.deviceid = deviceid;
		this.tk = tk;
		this.locker = locker;
		this.httpHandle = httpHandle;
		this.geocoderSearch = geocoderSearch;
		// The reverse geocode started in getLoc reports back to onRegeocodeSearched through this
		// registration.
		this.geocoderSearch.setOnGeocodeSearchListener(this);
	}
	
	
	
	@Override
	protected String doInBackground(Void... params) {
		synchronized (locker) {
			CSSResult<Integer,String> gpsLocResult = null;
			if(flag == 0 || flag == 1 || flag == 4){
				gpsLocResult  =HttpUtils.newInstance(context).getGPSLoc(deviceid, true);
			}
			if(flag == 2 || flag == 3){
				gpsLocResult = HttpUtils.newInstance(context).getAudioResource(deviceid, tk, true);
			}
			// Any status other than 200 skips parsing, but the lock holder is still notified
			// below.
			if(200 == gpsLocResult.getStatus())
			{
				switch (flag) {
				case 0:
					cmd_type = CMD_TYPE.EMERGENCY_LOC;
					isEmergency = true;
					getLoc(gpsLocResult);
					break;
				case 1:
					cmd_type = CMD_TYPE.NORMAL_LOC;
					getLoc(gpsLocResult);
					break;
				case 2:
					cmd_type = CMD_TYPE.RECORD;
					getAudio(gpsLocResult,2);
					break;
				case 3:
					getAudio(gpsLocResult,3);
					break;
				case 4://设置轮询
					getLoc(gpsLocResult);
					break;
				default:
					break;
				}
			}
			// Runs after the fetch and after the geocode request is issued, so a waiter wakes
			// before the LocBean message is sent.
			locker.notify();
		}
		return null;
	}
	
	private void getAudio(CSSResult<Integer, String> audioResult,int flag)
	{
		Log.e("************* ","************* getAudio ************* " );
		try {
			JSONObject recordJObj = new JSONObject(audioResult.getResp());
			String fn = recordJObj.getString("fn");
			String receipt = recordJObj.getString("r");
			timestamp = recordJObj.optLong("ts");
			// tk must parse as a decimal integer; Integer.valueOf throws NumberFormatException,
			// which the JSONException catch does not handle.
			StoreMonitorLog.getInstance(context).storeLocationDataToRemoteMonitor(deviceid,Integer.valueOf(tk), timestamp, c_address, "record_manifest",
					fn, receipt, true, false, jsonArray, cmd_type);
			DownloadFileRunnable downloadAudioRunnable = new DownloadFileRunnable(context, httpHandle);
			downloadAudioRunnable.setParams(deviceid, fn, receipt, "16");
			downloadAudioRunnable.setPushFlag(flag);
			downloadAudioRunnable.setPrifixPath(ConstantParams.recordPath);
			EventHandlingPoolUtils.newInstance().execute(downloadAudioRunnable);
			// Put back to IDLE only after the manifest is logged and the download is queued.
			cmd_type = CMD_TYPE.IDLE;
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
	}
	
	/**
	 * Written by getLoc on the background thread and read later by onRegeocodeSearched to build
	 * the LocBean.
	 */
	private long timestamp;
	private double longitude;
	private double latitude;
	private String battery;
	private int from;
	private int range;
	private void getLoc(CSSResult<Integer, String> gpsLocResult)
	{
		JSONObject dataJObj;
		try {
			dataJObj = new JSONObject(gpsLocResult.getResp());
			// An empty array gets its first element; after that index 0 is overwritten, so the
			// logged array always carries only the latest fix.
			if(jsonArray.length()==0)
			{
				jsonArray.put(dataJObj);
			}
			else
			{
				jsonArray.put(0, dataJObj);
			}
			// Missing keys give defaults: 0 for timestamp, from and range, NaN for the coordinates
			// and "" for battery.
			timestamp = dataJObj.optLong("timestamp");
			longitude = dataJObj.optDouble("longitude");
			latitude = dataJObj.optDouble("latitude");
			battery = dataJObj.optString("battery");
			from = dataJObj.optInt("from");
			range = dataJObj.optInt("range");
			
			//from == 1 表示原始坐标系，需要坐标系纠偏
			GpsCorrect gpsCorrect=null;
			if(from == 1){
				gpsCorrect=new GpsCorrect();
				// transform returns latitude at index 0 and longitude at index 1; fixes with any
				// other from value are used unchanged.
				double[] temp=gpsCorrect.transform(latitude, longitude);
				latitude=temp[0];
				longitude=temp[1];
			}
			Log.e("ht","0");
			
			initGeoSearch(latitude, longitude);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPostExecute(String result) {
	}
	
	
	
	
	

	private void initGeoSearch(double latitude,double longitude) {
		LatLonPoint latLonPoint = new LatLonPoint(latitude, longitude);
    	// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 5, "autonavi");
		// The query asks for addresses within 5 metres of the point, using the "autonavi"
		// coordinate type. The result arrives later through the listener.
		geocoderSearch.getFromLocationAsyn(query);
	}


	@Override
	public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
		
	}

	private String c_address;
	@Override
	public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
		String tkTmp = "";
		// Only rCode 0 with a formatted address leads to logging and a message; anything else is
		// dropped silently.
		if (rCode == 0) {
			if (regeocodeResult != null
					&& regeocodeResult.getRegeocodeAddress() != null
					&& regeocodeResult.getRegeocodeAddress()
							.getFormatAddress() != null) {
				if(!tkTmp.equals(tk))
				{
					tkTmp = tk;
					String address=regeocodeResult.getRegeocodeAddress().getFormatAddress() + "附近";
					
					c_address=address;
					// Keeps the text after the first "市"; for "X省Y市Z路附近" this gives "Z路附近". With
					// no "市", indexOf returns -1, the start becomes 0 and the whole address is
					// kept.
					c_address=c_address.substring(c_address.indexOf("市")+1);
					Log.e("地址",address);
					LocBean locBean=new LocBean(timestamp, longitude, latitude, battery, c_address, from, range,deviceid);
					
					// 使用tk的值来存储对应的定位数据和地址信息
					StoreMonitorLog.getInstance(context)
							.storeLocationDataToRemoteMonitor(deviceid,Integer.valueOf(tk), timestamp, address, "gps_loc",
									null, null, true, isEmergency, jsonArray,cmd_type);
					
					Bundle data = new Bundle();
					data.putString("nameOfKid",getNameFromDB());
					android.os.Message msg = new android.os.Message();
					Log.e("ht","3");
					// The handler gets what 0, the LocBean as obj, and the device name under
					// "nameOfKid".
					msg.what = 0;
					msg.obj = locBean;
					msg.setData(data);
					httpHandle.sendMessage(msg);
					
				}
			}
		}
	}

	private String getNameFromDB() {
		Cursor cur = getDataAccordingToDeviceid(deviceid);
		String name = "";
		// With several matching rows the last row's devName wins; no rows, or a null column,
		// yields "".
		if (cur.moveToFirst()) {
			do {
				name = cur.getString(cur.getColumnIndex("devName"));
			} while (cur.moveToNext());
		}
		cur.close();
		return name == null ? "" : name;
	}
	
	private Cursor getDataAccordingToDeviceid(String deviceid)
	{
		return SQLiteDBHelper.getInstance(context)
				.rawQuery("select * from device_table where devID = ?",
						new String[] { deviceid });
	}
	
	
}
