/*
 * Loads one device's profile row from the local device table and packs it as a device file. Unless
 * this device was already downloaded and local data is flagged, it sends that file to the server
 * through syncFromServer and uses the server's reply in its place. The chosen text is parsed as
 * JSON into the profile fields and a Device is built from them. When the server was contacted, the
 * Device is inserted or updated locally, depending on whether a row existed. run then reports to
 * the handler with DOWNLOAD_DEV_INFO, and setDataLocal must be called before run for it to affect
 * whether the server is contacted.
 */
package com.belratro.runnable;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belratro.db.Device;
import com.belratro.db.SQLiteDBHelper;
import com.custom.util.EventHandlingPoolUtils;
import com.custom.util.FilePreferenceStoreUtil;
import com.custom.util.HttpUtils;
import com.custom.util.PidJudgeUtils;
import com.example.push.DemoApplication;
import com.zendatro.API.CSSResult;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadDevRunnable implements Runnable {
	
	/**
	 * Gates showlog; with false, those debug messages are never written.
	 */
	private static final boolean DEBUG=false;

	/**
	 * Value of Message.what that run sends, so the handler can tell this result from others.
	 */
	public static final int DOWNLOAD_DEV_INFO=5;

	private Handler mHandler;
	private  Context context;
	/**
	 * Set as a side effect of getDataAccordingToDeviceid: true when no row for deviceid exists, so
	 * run inserts rather than updates.
	 */
	private boolean insert;
	private String deviceid;
	private String httpbirthday;
	private String httpdevicename;
	private int modetype;
	private String admin;
	private String grade;
	private String qr_code;
	private String simCode;
	private String receipt;
	/**
	 * Set through setDataLocal; while false, isDoneServer always returns true and the server is
	 * contacted.
	 */
	private boolean dataLocal;
	/**
	 * Raised by parseDevInfoJson when the server's sim_code is empty for a device that isAnHuiTel
	 * accepts; run then re-uploads the profile.
	 */
	private boolean isEmptySim;
	
	public DownloadDevRunnable(Context context, Handler handler,
			 String deviceid) {
		super();
		this.context = context;
		this.mHandler=handler;
		this.deviceid=deviceid;
		Log.e("deviceid ", deviceid);
	}

	@Override
	public void run() {
		// Must come first: besides building the local file it sets insert, which run uses later to
		// choose between insert and update.
		String file = selectDataFromDevTable();
		showlog(file,"dev sql select ");
		// resp starts as the local packed file, so the fields are still filled when the server is
		// skipped or returns no bytes.
		String resp=file;
		CSSResult<Integer,byte[]> result=null;
		boolean doneServer=isDoneServer();
		if(doneServer){
			try {
				// UTF-8 is always supported by Java, so the catch below does not fire in practice.
				result = HttpUtils.newInstance(context).syncFromServer(
						deviceid, deviceid, file.getBytes("UTF-8"),1);
				
				byte [] bytes=null;
				if(result!=null){
					bytes=result.getResp();
				}
				if (bytes!=null) {
					// Marks this device as downloaded; a later run with dataLocal true then skips
					// the server.
					DemoApplication.getInstance().infoDownloadFlag.put(deviceid, true);
					 resp=new String(bytes);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// Fields whose keys are absent keep their current values, so a reply missing a key leaves
		// null or 0 for it.
		parseDevInfoJson(resp);
		Device dev=new Device.Builder(context, deviceid).birthday(httpbirthday)
				.admin(admin).grade(grade).modeType(modetype)
				.nameOfKid(httpdevicename).qrCode(qr_code).simCode(simCode).receipt(receipt)
				.build();
		// An empty sim code that was refilled from the iot lookup is pushed back through
		// UploadDevInfoRunnable on the pool. The flag is then cleared so a second run on this
		// instance does not upload again.
		if(isEmptySim){
			EventHandlingPoolUtils.newInstance().execute(new UploadDevInfoRunnable(context, dev, insert, null));
			isEmptySim=false;
		}
		// Stored so DownloadImageRunnable can read it back with getReceipt and download the head
		// image.
		if(receipt!=null){
			FilePreferenceStoreUtil.getInstance(context).storeReceipt(deviceid, receipt);
		}
		
		showlog("DownloadDevRunnable ",insert+"   "+httpdevicename+" Dev "+dev.toString());
		
		// The table is only written when the data came from the server; otherwise it was read from
		// that same table.
		if(doneServer){
			if(insert){
				dev.insert();
			}else{
				dev.update("devID = ?", new String []{deviceid});
			}
		}
		Bundle bundle=new Bundle();
		bundle.putBoolean("insert", insert);
		bundle.putBoolean("dataLocal", dataLocal);
		bundle.putString("sim_code", simCode);
		// The "code" key is present only when a request was made and returned a result, so
		// receivers must handle its absence.
		if(result!=null){
			bundle.putInt("code", result.getStatus());
		}
		
		Message msg=new Message();
		msg.what=DOWNLOAD_DEV_INFO;
		msg.obj=dev;
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		
	}
	
	/**
	 * Returns true unless the download flag for deviceid is true and dataLocal is true. Example:
	 * flag true and dataLocal false gives true; flag missing gives true.
	 */
	private boolean isDoneServer(){
		Boolean infoFlag = DemoApplication.getInstance().infoDownloadFlag.get(deviceid);
		if(infoFlag==null||!infoFlag||!dataLocal){
			return true;
		}
		return false;
	}
	
	/**
	 * A null or empty resp does nothing; a JSONException stops parsing, keeping the fields already
	 * read.
	 */
	private void parseDevInfoJson(String resp) {
		
		if(resp!=null&&!resp.equals("")){
			try {
				JSONObject jsonObject = new JSONObject(resp);
				if(jsonObject.has("birthday"))
					httpbirthday=jsonObject.getString("birthday");
				
				if(jsonObject.has("devName"))
				httpdevicename=jsonObject.getString("devName");
				
				if(jsonObject.has("grade"))
				grade=jsonObject.getString("grade");
				if(jsonObject.has("img_r")){
					receipt=jsonObject.getString("img_r");
				}
				if(jsonObject.has("qr_code")){
					qr_code=jsonObject.getString("qr_code");
				}
				if(jsonObject.has("sim_code")){
					simCode=jsonObject.getString("sim_code");
					// This works only because qr_code is parsed before sim_code above;
					// getIotSimCode needs it to look up the iot number.
					if(PidJudgeUtils.isAnHuiTel(deviceid)){
						if(simCode==null||"".equals(simCode)){
							isEmptySim=true;
							 simCode=getIotSimCode(qr_code);
							 Log.wtf("**SimCode in server file is null","ReGet from iot, now is "+simCode);	 
						}
					}
					// Stored even when still empty after the iot lookup.
					FilePreferenceStoreUtil.getInstance(context).storeDeviceSimCode(deviceid, simCode);
				}
				// getInt throws for a non-numeric mtype, which skips adminacc.
				if(jsonObject.has("mtype"))
				modetype=jsonObject.getInt("mtype");
				
				if(jsonObject.has("adminacc"))
				admin=jsonObject.getString("adminacc");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void showlog(String msg,String tag){
		if(DEBUG){
			Log.e(tag,msg);
		}
	}
	
	/**
	 * Each row overwrites file, so with several rows the last one wins; with no rows it returns
	 * "".
	 */
	private String selectDataFromDevTable() {
		Cursor cur = getDataAccordingToDeviceid();
		String file="";
		if (cur.moveToFirst()) {
			do {
				String name = cur.getString(cur
						.getColumnIndex("devName"));
				String dateOfBirth = cur.getString(cur
						.getColumnIndex("birthday"));
				String grade = cur.getString(cur
						.getColumnIndex("grade"));
				int mode = cur.getInt(cur.getColumnIndex("mtype"));
				String admin=cur.getString(cur.getColumnIndex("adminacc"));
				String qr_code=cur.getString(cur.getColumnIndex("qr_code"));
				String simCode=cur.getString(cur.getColumnIndex("sim_code"));
				String img_r= cur.getString(cur.getColumnIndex("img_r"));
				file = new Device.Builder(context, deviceid).nameOfKid(name)
						.birthday(dateOfBirth).grade(grade).modeType(mode)
						.admin(admin).qrCode(qr_code).simCode(simCode).receipt(img_r)
						.build().packDeviceFile();
			} while (cur.moveToNext());
		}
		cur.close();
		return file;
	}

	/**
	 * The caller owns the returned cursor and must close it, as selectDataFromDevTable does.
	 */
	private Cursor getDataAccordingToDeviceid() {
		String sql = "select * from device_table where devID = ?";
		SQLiteDBHelper db = SQLiteDBHelper.getInstance(context);
		Cursor cur = db.rawQuery(sql, new String[] {deviceid});
		if (cur.getCount() > 0) {
			insert = false;
		} else {
			insert = true;
		}
		return cur;
	}

	public void setDataLocal(boolean dataLocal) {
		this.dataLocal = dataLocal;
	}
	/**
	 * Returns the "no" field of the iot reply on status 200, and "" for any other status, a
	 * missing field or bad JSON.
	 */
	private String getIotSimCode(String qrCode) {
		CSSResult<Integer, String> cssResult = HttpUtils.newInstance(context)
				.getIotSim(qr_code);
		if (cssResult.getStatus().intValue() == 200) {
			String iotStr = cssResult.getResp();
			try {
				JSONObject jsonObj = new JSONObject(iotStr);
				if (jsonObj.has("no")) {
					return jsonObj.getString("no");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return "";
	}
}
