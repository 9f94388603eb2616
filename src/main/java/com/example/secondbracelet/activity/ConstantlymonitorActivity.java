/*
 * Shows the selected child's watch on a map and lets the user send it commands: normal locate,
 * emergency locate, a 10-second remote recording, and a phone call. Command requests go out
 * through HttpUtils, and the replies arrive in asyncInterface, where they are dispatched by an op
 * string. Location replies pass through parsLocation and getAddress into markers, an accuracy
 * circle and a track line, then into a reverse geocode that fills in the info window. The
 * main-thread handler runs the polling and timeout runnables for each command and receives device,
 * image and audio download results. The flags isstart, isEmergency and isRecord gate every new
 * command. The chain starts in onMapLoaded, which requests the device list; parsing that list
 * triggers the per-device info, image and member downloads.
 */
package com.example.secondbracelet.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.InfoWindowAdapter;
import com.amap.api.maps.AMap.OnCameraChangeListener;
import com.amap.api.maps.AMap.OnInfoWindowClickListener;
import com.amap.api.maps.AMap.OnMapClickListener;
import com.amap.api.maps.AMap.OnMapLoadedListener;
import com.amap.api.maps.AMap.OnMarkerClickListener;
import com.amap.api.maps.AMap.OnMarkerDragListener;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.LocationSource.OnLocationChangedListener;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.VisibleRegion;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.belratro.db.Device;
import com.belratro.db.TimeLineDBManager;
import com.belratro.runnable.DownloadDevRunnable;
import com.belratro.runnable.DownloadFileRunnable;
import com.belratro.runnable.DownloadImageRunnable;
import com.belratro.runnable.GetMemberTask;
import com.belratro.runnable.GetMemberTask.OnGetMembers;
import com.ccl.view.MessageWindow;
import com.custom.util.AudioUtils;
import com.custom.util.BitmapUtil;
import com.custom.util.CMD_TYPE;
import com.custom.util.ConstantParams;
import com.custom.util.ConvertUtil;
import com.custom.util.EventHandlingPoolUtils;
import com.custom.util.FilePreferenceStoreUtil;
import com.custom.util.GpsCorrect;
import com.custom.util.HttpUtils;
import com.custom.util.LogoutAccount;
import com.custom.util.MemberBean;
import com.custom.util.PidJudgeUtils;
import com.custom.util.PublicMember;
import com.custom.util.StoreMonitorLog;
import com.example.customerAlertDialog.AlertDialog_Message;
import com.example.customerAlertDialog.AlertDialog_No_device;
import com.example.kidproject.R;
import com.example.kidproject.StartAddNewDevice;
import com.example.kidproject.ToastUtil;
import com.example.push.DemoApplication;
import com.example.push.LocBean;
import com.example.welcome.SharedConfig;
import com.zendatro.API.CSSResult;
import com.zendatro.API.HttpAsyncCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for map, marker, info-window, geocode, location-source,
 * popup-list and member callbacks, so every callback mutates the same fields. HTTP replies arrive
 * separately through asyncInterface, which is registered in onCreate. The lint suppressions cover
 * the anonymous Handler subclass and the inflate calls that pass a null parent.
 */
@SuppressLint({"HandlerLeak", "InflateParams"})
public class ConstantlymonitorActivity extends FragmentActivity implements OnMarkerDragListener, OnMapLoadedListener,
        OnMarkerClickListener, OnInfoWindowClickListener, InfoWindowAdapter, OnCameraChangeListener,
        OnMapClickListener, OnClickListener, OnGeocodeSearchListener, AMapLocationListener, LocationSource,
        OnItemClickListener, OnDismissListener, OnGetMembers {
    private ProgressDialog mProgressDialog;
    private MapView mapView;
    private AMap aMap;
    private LatLng latlng;
    private MarkerOptions markerOption;
    // Current device's marker list. byDeviceFindResource replaces this reference with the list
    // stored in markerMap for the selected device, so changes through it also change that stored
    // entry.
    private ArrayList<Marker> markers = new ArrayList<Marker>();
    // Track points for the current device. The field is null until the first location is drawn,
    // and drawLine and setFirstLoc read it.
    private ArrayList<LatLng> latLngs;
    // Links each map marker to the MarkerBean whose data the info window shows. makeMarkerBean
    // swaps the value for the same key after reverse geocoding.
    private HashMap<Marker, MarkerBean> markersMap;
    // Only one accuracy circle is kept; addCircle removes the previous one when it adds a new one.
    private Circle myCircle;
    private Polyline lastPolyline;
    private View layout_children_info;
    private TextView spin_children;
    private ImageView babyinfo;
    private ListView mListView;
    private AdapterKidsNameSpinner adapterKidsSpinner;
    private PopupWindow mPopup;
    // True while the device popup is open. onDismiss clears it, so a second tap on the title area
    // closes the popup instead of reopening it.
    private boolean mShowing;
    // initPopup first runs in onCreate, before layout, when layout_children_info.getWidth() can
    // still be 0. This flag makes the first title tap with a non-empty device list rebuild the
    // popup once using the measured width.
    private boolean mInitPopup;
    private LocationManagerProxy mAMapLocationManager;
    private OnLocationChangedListener mListener;
    // Id of the device whose data currently fills the map. Code compares it with DemoApplication's
    // deviceId to detect that the user switched devices.
    private String device_id = "";
    // Device ids in the order the server listed them. Index 0 is the fallback when the stored
    // current device is not in the list.
    private List<String> listDevid = new ArrayList<String>();
    private List<Marker> screenMarkers;
    // Holds the most recent location reply at index 0. It is passed to StoreMonitorLog with every
    // log call.
    private JSONArray jsonArray = new JSONArray();

    // Per-device marker lists keyed by device id, shared with locMap's per-device track points so
    // a device's overlay can be restored when the user switches back to it.
    private HashMap<String, ArrayList<Marker>> markerMap = new HashMap<String, ArrayList<Marker>>();
    // Receives every HttpUtils reply for this screen and branches on the op name. Branches that
    // touch views do so through helpers that post to the UI thread.
    private HttpAsyncCallBack asyncInterface = new HttpAsyncCallBack() {

        @Override
        public void onGetResult(String op, CSSResult<Integer, String> result) {
            Log.e("result ", result.getStatus() + "  onGetResult  " + result.getResp());
            if ("record".equals(op)) {
                // toast2user returns true for any non-200 status. A failed record request clears
                // both flags and removes all handler callbacks, which also cancels the
                // getLocRunnable and getAudioRunnable polls scheduled in onClick.
                if (toast2user(result, getString(R.string.cmd_rec_fail), 2)) {
                    isRecord = false;
                    isstart = false;
                    stopRecDrawableAnimation();
                    handler.removeCallbacksAndMessages(null);
                } else {
                    // parseCmdResp also stores the reply's "tk" in server_token; getAudioRunnable
                    // later sends that token when it polls for the audio file.
                    String na = parseCmdResp(result);
                    // A response whose "na" equals "1" ends the command at once: the flags clear,
                    // the animation stops and every pending runnable on handler is dropped.
                    if ("1".equals(na)) {
                        isRecord = false;
                        isstart = false;
                        stopRecDrawableAnimation();
                        handler.removeCallbacksAndMessages(null);
                    }
                }

            } else if ("normal_loc".equals(op)) {
                // 给用户toast, 停止动画
                if (toast2user(result, getString(R.string.cmd_loc_fail), 1)) {
                    // Key 1 tells httpRequestFail to stop the normal-locate progress bar, so only
                    // the flag is cleared here.
                    isstart = false;
                } else {
                    String na = parseCmdResp(result);
                    if ("1".equals(na)) {
                        animation_stop_NL();
                        isstart = false;
                        handler.removeCallbacksAndMessages(null);
                    }
                }
            } else if ("urgent_loc".equals(op)) {
                // 给用户toast
                String na = parseCmdResp(result);
                if ("1".equals(na)) {
                    isstart = false;
                    isEmergency = false;
                    handler.removeCallbacksAndMessages(null);
                    animation_stop_UL();
                }
                // On failure, httpRequestFail shows the text and, for key 3, stops the emergency
                // progress bar. Clearing the flags here lets new commands run.
                if (toast2user(result, getString(R.string.urgent_loc), 3)) {
                    handler.removeCallbacksAndMessages(null);
                    isstart = false;
                    isEmergency = false;
                }

            } else if ("record_manifest".equals(op)) {
                // Key 5 suppresses both the failure toast and the success toast. A failure only
                // ends the recording once audioPolls has reached 10; before that, getAudioRunnable
                // keeps polling.
                if (toast2user(result, getString(R.string.get_rec_fail), 5)) {
                    if (audioPolls >= 10) {
                        recFail();
                        stopRecDrawableAnimation();
                        audioPolls = 0;
                        handler.removeCallbacks(getAudioRunnable);
                        isRecord = false;
                        isstart = false;
                    }
                } else {
                    // A successful manifest gives the audio file name as "fn" and its receipt as
                    // "r". Both are needed to download the file into ConstantParams.recordPath.
                    if (result.getResp() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(result.getResp());
                            fn = jsonObject.getString("fn");
                            audioReceipt = jsonObject.getString("r");
                            // The log entry is timestamped with the end time of the bean under
                            // myMarker, so a location must already have been drawn before a
                            // manifest arrives.
                            StoreMonitorLog.getInstance(getBaseContext()).storeLocationDataToRemoteMonitor(null,
                                    server_token, markersMap.get(myMarker).end, addressName, "record_manifest", fn,
                                    audioReceipt, isstart, isEmergency, jsonArray, cmd_type);

                            // The download reports back to handler through its LOAD_RESULT case,
                            // which resets the recording UI and hands fn to playBean.
                            DownloadFileRunnable downloadAudioRunnable = new DownloadFileRunnable(getBaseContext(),
                                    handler);
                            downloadAudioRunnable.setParams(DemoApplication.getInstance().deviceId, fn, audioReceipt,
                                    "16");
                            downloadAudioRunnable.setPrifixPath(ConstantParams.recordPath);

                            EventHandlingPoolUtils.newInstance().execute(downloadAudioRunnable);
                            String pid = DemoApplication.getInstance().deviceId;
                            // A timeline row is written only the first time a token is seen for
                            // this device. Otherwise a "remote_monitor" broadcast carries the
                            // token, file name and receipt to listeners.
                            boolean existTk = InteractiveBabyActivity.isExistTk(getBaseContext(), pid,
                                    String.valueOf(server_token));
                            String tk = String.valueOf(server_token);
                            if (!existTk) {
                                SharedPreferences shared = new SharedConfig(getBaseContext()).GetConfig();
                                String by = shared.getString("UserI", null);
                                TimeLineBean bean = new TimeLineBean();
                                bean.setBy(by);
                                bean.setSendFailer(false);
                                bean.setCmd("record");
                                bean.setText(TimeLineServerTask.getTextMsg(bean.getCmd()));
                                bean.setFn(fn);
                                bean.setToken(tk);
                                // "10" matches the 10-second duration that onClick passes to
                                // startRecord.
                                bean.setLen("10");
                                bean.setRef(audioReceipt);
                                bean.setTs(markersMap.get(myMarker).end);
                                TimeLineDBManager.getInstance(getBaseContext()).insert(pid, bean);// 记录时间轴数据库
                                InteractiveBabyActivity.savePushTk(getBaseContext(), pid, tk);
                                InteractiveBabyActivity.needReFresh = true;
                            } else {
                                Intent intent = new Intent();
                                intent.setAction("remote_monitor");
                                intent.putExtra("tk", tk);
                                intent.putExtra("fn", fn);
                                intent.putExtra("ref", audioReceipt);
                                sendBroadcast(intent);
                            }
                            // Keeps setInfo2Window in recording layout until handler's LOAD_RESULT
                            // case clears it.
                            isRecord = true;
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }

            } else if ("gps_loc".equals(op)) {
                Log.e("GPS_LOC ", isstart + " " + isEmergency);
                // Once a device fix has arrived, onLocationChanged stops forwarding the phone's
                // own position to the map.
                locGetSuccess = true;
                // A pending getEmergency poll is removed when the static emergency flag is set, so
                // one reply ends that polling.
                if (PublicMember.isEmergency) {
                    handler.removeCallbacks(getEmergency);
                    PublicMember.isEmergency = false;
                }

                if (toast2user(result, getString(R.string.get_loc_fail), 4)) {
                    animation_stop_NL();
                    isstart = false;
                } else {
                    // Setting stopGetGpsAgain keeps getLocRunnable from rescheduling itself, and
                    // the removeCallbacks calls cancel both the pending poll and the 60-second
                    // timeout.
                    stopGetGpsAgain = true;
                    handler.removeCallbacks(getLocRunnable);
                    // During an emergency locate the progress bar stays until
                    // stopEmergentcyAnimation runs at 63 seconds.
                    if (!isEmergency) {
                        animation_stop_NL();
                    }
                    handler.removeCallbacks(locTimeoutRunnable);
                    parsLocation(result);
                    // parsLocation has already used autoGetGps to decide whether to update
                    // recordTimestamp, so it is reset only after that call.
                    autoGetGps = false;
                }
            } else if ("list".equals(op)) {
                // Device list: 200 with a body is parsed; 401 clears the push-binding flag and
                // logs out. updateUIAfterDevListChecked then reacts to the same status code.
                if (result.getStatus() == 200) {
                    if (result.getResp() != null) {
                        parseDeviceListData(result);
                    }
                } else if (result.getStatus() == 401) {
                    FilePreferenceStoreUtil.getInstance(getBaseContext()).setBindPushBoolean(false);
                    logout();
                }
                updateUIAfterDevListChecked(result.getStatus());

            } else if ("update_zone".equals(op)) {
                // Zone update only confirms with a toast; the reply body is not read.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getBaseContext(), "下发考勤成功", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        @Override
        public void onGetSyncToResult(String op, CSSResult<Integer, Boolean> result) {
        }

        @Override
        public void onGetSyncFromResult(String op, CSSResult<Integer, byte[]> result) {
        }
    };
    // Device details in the order DownloadDevRunnable results arrive. It backs the popup adapter
    // and is cleared at the start of each list parse.
    private List<Device> listDev = new ArrayList<Device>();
    // Dismisses the loading dialog. onCreate posts it one second after showing the dialog, and
    // onResume removes it, so if onResume runs within that second the dialog stays until the
    // device-info message or a list failure dismisses it.
    private Runnable progressRunn = new Runnable() {
        @Override
        public void run() {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    };
    int i = 0, listSize = 0;
    // Main-thread handler for device info, head image (6) and audio file results (8 or
    // LOAD_RESULT). The command polling runnables are also posted here, so
    // removeCallbacksAndMessages(null) cancels all of them together.
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case DownloadDevRunnable.DOWNLOAD_DEV_INFO:
                // dataLocal is set only by the refresh in onResume. Its result replaces the
                // matching entry of listDev in place and returns early, skipping the append and
                // the image download.
                boolean dataLocal = msg.getData().getBoolean("dataLocal");
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                Device dev = (Device) msg.obj;

                Log.e("ConstantlymonitorActivity", dev.toString() + "");
                if (dataLocal) {
                    setCurrentKidName(dev);
                    int size = listDev.size();
                    for (int i = 0; i < size; i++) {
                        if (listDev.get(i).getDevice_id().equals(dev.getDevice_id())) {
                            listDev.remove(i);
                            listDev.add(i, dev);
                            adapterKidsSpinner.setData(listDev);
                            adapterKidsSpinner.notifyDataSetChanged();
                            return;
                        }
                    }
                }

                // When no SIM number is loaded yet, the one stored for device_id is used, so the
                // call button has a number before a device is picked.
                if ("".equals(DemoApplication.getInstance().simCode)) {
                    String currentSimCode = FilePreferenceStoreUtil.getInstance(getBaseContext())
                            .getCurrentDeviceSimCode(device_id);
                    DemoApplication.getInstance().simCode = currentSimCode;
                }
                // New devices are appended. parseDeviceListData clears listDev first, so a new
                // list fetch does not duplicate entries.
                listDev.add(dev);
                DemoApplication.getInstance().setNameOfkid(dev.getDevice_id(), dev.getNameOfKid());
                adapterKidsSpinner.setData(listDev);
                adapterKidsSpinner.notifyDataSetChanged();
                // downloadImage downloads only for the current device, or for the first listed one
                // when none is selected.
                downloadImage(dev);
                break;
            case 6:
                // Image message: a rounded copy is displayed and saved for onResume's
                // loadSavedBitmap. The source bitmap is recycled 300 ms later if it has not been
                // recycled already.
                final Bitmap bitmap = msg.getData().getParcelable("image");
                if (bitmap != null) {
                    final Bitmap roundedCornerBitmap = BitmapUtil.getRoundedCornerBitmap(bitmap);
                    setImage(roundedCornerBitmap);
                    EventHandlingPoolUtils.newInstance().saveBitmap(roundedCornerBitmap);
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                        }
                    }, 300);
                } else {
                    setImage(bitmap);
                }
                // getGps is true only until the first image message arrives with a device
                // selected. That message starts the 11-minute location timer once.
                if (getGps && !DemoApplication.getInstance().deviceId.equals("")) {
                    initTimerToGetGps();
                    getGps = false;
                }

                break;
            case 8:
            // arg1 == 1 means the audio file downloaded. Other values count as failure; polling
            // stops only after at least 10 polls, and a STOP_RECORD_PROGRESS broadcast is sent.
            case DownloadFileRunnable.LOAD_RESULT:
                // 语音接收完毕,可以播放或者停止动画
                isRecord = false;
                if (msg.arg1 == 1) {
                    // The file name moves onto the shown bean so playRecord can find it. fn
                    // returns to "no", which is the value the receiver and setInfo2Window read as
                    // "no file".
                    if (playBean != null) {
                        playBean.fn = fn;
                    }
                    fn = "no";
                    audioPolls = 0;
                    str_record = getString(R.string.rec_success);
                    isstart = false;
                    handler.removeCallbacks(getAudioRunnable);
                } else {
                    if (audioPolls >= 10) {
                        isstart = false;
                        audioPolls = 0;
                        handler.removeCallbacks(getAudioRunnable);
                    }
                    str_record = getString(R.string.rec_fail);
                    Intent intent = new Intent();
                    intent.setAction(STOP_RECORD_PROGRESS);
                    sendBroadcast(intent);
                }
                img_battery.setImageResource(R.drawable.img_audio_ready);
                // isPlay 1 makes setInfo2Window show the ready-to-play icon instead of the playing
                // one.
                playBean.isPlay = 1;
                // finishRecord lets animation_stop_NR turn shielding off; only this path sets it.
                finishRecord = true;

                info_b.setText("" + str_record);
                animation_stop_NR();
                play_record.setClickable(true);
                if (PublicMember.isSos) {
                    info_s_c.setText(R.string.sos_loc);

                    s_f.setImageResource(R.drawable.sos);
                }
                play_record.setOnClickListener(playRecord);

                // Hiding and reshowing makes AMap call getInfoContents again, so the window is
                // rebuilt with the new record text.
                if (myMarker != null) {
                    myMarker.hideInfoWindow();
                    myMarker.showInfoWindow();
                }
                break;
            }

        }

    };
    // Toggles playback of the recorded file. If both the animation and the player exist, the tap
    // stops playback; otherwise it starts the animation and plays recordPath plus the bean's file
    // name.
    View.OnClickListener playRecord = new OnClickListener() {

        @Override
        public void onClick(View arg0) {

            // Playback is refused while any command is running, because the info window views are
            // also used for command status.
            if (!isstart && !isEmergency) {
                playBean.isPlay = 2;
                img_battery.setImageResource(R.drawable.anim_play);
                if (animationDrawable != null && mediaplayer != null) {
                    animationDrawable.stop();
                    animationDrawable.selectDrawable(2);
                    animationDrawable = null;
                    if (mediaplayer.isPlaying()) {
                        mediaplayer.stop();
                    }
                } else {
                    // img_battery was just given anim_play, so its drawable is the play animation.
                    animationDrawable = (AnimationDrawable) img_battery.getDrawable();

                    PublicMember.isSos = false;

                    String str_fn = null;
                    if (playBean != null) {
                        str_fn = playBean.fn;
                    }
                    // "no", empty or null means no file was received. A toast appears only when
                    // recordPath is also empty.
                    if (str_fn == null || "".equals(str_fn) || str_fn.equals("no")) {
                        if ("".equals(ConstantParams.recordPath) || ConstantParams.recordPath == null) {
                            ToastUtil.show(ConstantlymonitorActivity.this, getString(R.string.rec_cmd_fail));
                        }
                    } else {

                        if ("".equals(ConstantParams.recordPath) || ConstantParams.recordPath == null) {
                            ToastUtil.show(ConstantlymonitorActivity.this, getString(R.string.download_rec));

                        } else {// 录音文件
                            // If the file is not on disk yet, the toast says it is downloading
                            // after a successful record, or shows the failure text otherwise;
                            // playback is still attempted.
                            File file = new File(ConstantParams.recordPath + str_fn);
                            if (!file.exists()) {
                                String waitPlease = getString(R.string.wait_please);
                                String toast_str = "";
                                if (getString(R.string.rec_success).equals(str_record)) {
                                    toast_str = getString(R.string.downloading);
                                } else {
                                    toast_str = str_record;
                                }
                                ToastUtil.show(ConstantlymonitorActivity.this, toast_str);
                            }
                        }
                    }

                    animationDrawable.start();

                    MessageWindow.stopRecordAnim();

                    AudioUtils.newInstance().playAudio(ConstantParams.recordPath + str_fn);
                    mediaplayer = AudioUtils.getMediaPlayer();
                    // On completion the animation rests on frame 2, and the player reference is
                    // dropped so the next tap starts playback again.
                    mediaplayer.setOnCompletionListener(new OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            animationDrawable.stop();
                            animationDrawable.selectDrawable(2);
                            mediaplayer = null;
                        }
                    });
                }
            } else {
                ToastUtil.show(getBaseContext(), getString(R.string.cmd_excuting));
            }
        }
    };

    // isStop is set in onStop and read in onResume to hide any info windows left open while the
    // screen was stopped.
    protected boolean loop = true;
    private int iconRes = 0;
    // False on the first onResume, so the refresh block runs only when returning to the screen.
    private boolean refresh = false;
    boolean isStop = false;

    private void logout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                handler.removeCallbacksAndMessages(null);
                LogoutAccount.logoutAccount(ConstantlymonitorActivity.this);
            }
        });
    }

    // Returns "" when the body is null or not JSON. Callers compare with "1", so those cases leave
    // the command running.
    private String parseCmdResp(CSSResult<Integer, String> result) {
        String na = "";
        if (result.getResp() != null) {
            try {
                JSONObject jsonObject = new JSONObject(result.getResp());
                na = jsonObject.getString("na");
                server_token = jsonObject.optInt("tk");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return na;
    }

    private void recFail() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                info_b.setText(getString(R.string.rec_fail));
                ToastUtil.show(getBaseContext(), getString(R.string.get_rec_fail));
            }
        });
    }

    private boolean isRecord = false;

    private void stopRecDrawableAnimation() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                animation_stop_NR();
            }
        });
    }

    // Rebuilds the device lists from the server array. Each entry stores its admin flag, updates
    // the three selection flags, starts an info download and a member query, and records its
    // support level. Example: stored current id B and list [A, B] set findDevSuccess at B, so B
    // stays current; with no stored id, isNoCurDev picks A.
    private void parseDeviceListData(CSSResult<Integer, String> result) {
        // 分析数据
        listDevid.clear();
        listDev.clear();

        boolean findDevSuccess = false;
        boolean stillThere = false;
        boolean setDevice = true;
        String username = FilePreferenceStoreUtil.getInstance(getBaseContext()).getUsername();
        String deviceid = FilePreferenceStoreUtil.getInstance(getBaseContext()).getCurrentDeviceId(username);
        try {
            // This local array shadows the field of the same name, so the list reply never reaches
            // the location log array.
            JSONArray jsonArray = new JSONArray(result.getResp());
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // p == 1 marks the user as the primary account for that device.
                int isprimary = jsonObject.getInt("p");// 是否是主账户

                String deviceId = jsonObject.getString("id");// id
                FilePreferenceStoreUtil.getInstance(getBaseContext()).setIsAdmin(deviceId, isprimary == 1);

                // Each helper receives the flag's previous value, so once a flag turns true (or
                // setDevice turns false) it stays that way for the rest of the loop.
                findDevSuccess = isDeviceInList(findDevSuccess, deviceid, deviceId);
                stillThere = isLastDevInList(device_id, stillThere, deviceId);
                setDevice = isNoCurDev(setDevice, username, deviceid, deviceId);
                // Info results come back through handler's DOWNLOAD_DEV_INFO case, and member
                // results through getMember.
                downloadDevInfo(deviceId);
                listDevid.add(deviceId);

                int support = PidJudgeUtils.getSupport(deviceId);
                DemoApplication.getInstance().setDeviceSupport(deviceId, support);

                GetMemberTask task = new GetMemberTask(getBaseContext(), deviceId);
                task.setOnGetMembers(this);
                task.execute();

            }
            // Runs after the loop so the checks see the whole list.
            afterDeviceIdChecked(findDevSuccess, stillThere, username);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void downloadDevInfo(String device) {
        DownloadDevRunnable downloadDevRunnable = new DownloadDevRunnable(ConstantlymonitorActivity.this, handler,
                device);
        EventHandlingPoolUtils.newInstance().execute(downloadDevRunnable);
    }

    // Only when no current device is stored does the first listed device become current and get
    // persisted. Returning false makes later entries skip this step.
    private boolean isNoCurDev(boolean setDevice, String username, String deviceid, String device) {
        if (deviceid.equals("") && setDevice) {
            DemoApplication.getInstance().deviceId = device;
            FilePreferenceStoreUtil.getInstance(getBaseContext()).storeCurrentDeviceId(username, device);
            setDevice = false;
        }
        return setDevice;
    }

    // True if nothing has been shown yet (device_id empty) or the shown device appears in the
    // list.
    private boolean isLastDevInList(String device_id, boolean stillThere, String device) {
        return device_id.equals("") || device_id.equals(device) || stillThere;
    }

    // Re-asserts the stored id as the app-wide current device when it is found in the list.
    private boolean isDeviceInList(boolean findDevSuccess, String deviceid, String device) {
        if (deviceid.equals(device)) {
            DemoApplication.getInstance().deviceId = deviceid;
            findDevSuccess = true;
        }
        return findDevSuccess;
    }

    private void afterDeviceIdChecked(boolean findDevSuccess, boolean stillThere, String username) {

        clearIfLastDevGone(stillThere);
        // device_id copies the app-wide id before fallBackToFirstDev may replace it with the first
        // listed device.
        device_id = DemoApplication.getInstance().deviceId;

        fallBackToFirstDev(findDevSuccess, username);
    }

    // If the device on the map is no longer listed, its overlay is destroyed and a location
    // request is made for the app-wide current device.
    private void clearIfLastDevGone(boolean stillThere) {
        if (!stillThere && listDevid.size() != 0) {
            hideCircleLineMarker();
            HttpUtils.newInstance(getBaseContext()).getGPSLoc(DemoApplication.getInstance().deviceId, false);
        }
    }

    // If the stored device is not listed, the first listed device becomes current and is
    // persisted. An empty list leaves the selection unchanged.
    private void fallBackToFirstDev(boolean findDevSuccess, String username) {
        if (!findDevSuccess && listDevid.size() > 0) {
            DemoApplication.getInstance().deviceId = listDevid.get(0);
            FilePreferenceStoreUtil.getInstance(getBaseContext()).storeCurrentDeviceId(username, listDevid.get(0));
        }
    }

    // Unlike clearMap, this destroys the markers rather than hiding them, although they stay in
    // the lists that reference them.
    private void hideCircleLineMarker() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (myCircle != null) {
                    myCircle.remove();
                }
                if (lineList != null) {
                    for (Polyline pline : lineList) {
                        pline.remove();
                    }
                }
                for (Marker marker : markers) {
                    marker.destroy();
                }
            }
        });

    }

    // 200 with no devices opens the add-device screen with "nodevice" set. 200 with devices
    // refreshes the popup. 401 shows a credential toast, and any other status offers a retry
    // dialog.
    private void updateUIAfterDevListChecked(final int code) {
        // 更新UI, 更新Popup
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (code == 200) {
                    if (listDevid.size() == 0) {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        Intent intent = new Intent();
                        intent.putExtra("nodevice", true);
                        intent.setClass(getBaseContext(), StartAddNewDevice.class);
                        startActivity(intent);
                    } else {
                        adapterKidsSpinner.setData(listDev);
                        adapterKidsSpinner.notifyDataSetChanged();
                    }
                } else if (code == 401) {
                    Toast.makeText(getBaseContext(), "用户名或密码出错！", Toast.LENGTH_LONG).show();
                } else {
                    showFailDialog();
                }

            }

        });

    }

    // The positive button retries by requesting the device list again; the negative one only
    // dismisses this dialog and the loading dialog.
    private void showFailDialog() {
        final AlertDialog_Message msgDia = new AlertDialog_Message(this);
        msgDia.setTitle(getString(R.string.hint));
        msgDia.setMessage(getString(R.string.server_error));

        msgDia.setPositiveButton(getString(R.string.ok), new OnClickListener() {

            @Override
            public void onClick(View v) {
                msgDia.dismiss();
                HttpUtils.newInstance(ConstantlymonitorActivity.this).deviceList();
            }
        });
        msgDia.setNegativeButton(getString(R.string.cancel), new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                msgDia.dismiss();
            }
        });

    }

    // Key meanings from the callers: 1 normal locate, 2 record, 3 urgent locate, 4 gps_loc, 5
    // record_manifest. Any non-200 status returns true, 401 silently. On 200, keys 4 and 5 skip
    // the success toast because they are polling replies, not command acknowledgements.
    private boolean toast2user(final CSSResult<Integer, String> result, final String s, final int key) {
        boolean failed;
        if (result.getStatus() != 200) {
            if (result.getStatus() == 401) {
                failed = true;
            } else {
                httpRequestFail(s, key);
                failed = true;
            }
        } else {
            if (key != 4 && key != 5) {
                httpReqSuccess(key);
            }
            failed = false;
        }
        return failed;

    }

    private void httpReqSuccess(final int key) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Key 2 gets a message saying listening has started and the watch's reply is
                // awaited; all other keys get the generic sent message.
                if (key == 2) {
                    ToastUtil.show(getBaseContext(), "远程监听开始, 等待手表回复");
                } else
                    ToastUtil.show(getBaseContext(), getString(R.string.cmd_sent_success));
            }
        });
    }

    private void httpRequestFail(final String s, final int key) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Key 5 failures are not toasted, because manifest polls fail repeatedly until the
                // watch uploads the file.
                if (key != 5)
                    ToastUtil.show(getBaseContext(), s);
                switch (key) {
                case 1:
                    animation_stop_NL();
                    break;
                case 2:
                    animation_stop_NR();
                    break;
                case 3:
                    animation_stop_UL();
                    break;
                default:
                    break;
                }
            }
        });

    }

    // mapView.onCreate must run before init, because init reads the map from it. setUpMap then
    // wires all listeners and moves the camera to the saved position. The loading dialog appears
    // only when DemoApplication's constantlymonitorAct flag is false.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_constantlymonitor);
        mapView = (MapView) findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        init();
        aOptions = new AMapOptions();

        gpsChange = new GpsCorrect();
        markersMap = new HashMap<Marker, MarkerBean>();
        DemoApplication.getInstance().activities.add(this);

        showTrack = getShowTrack();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.constant");
        filter.addAction("action_msm_send");
        filter.addAction("refresh_or_stop_record");
        // From API 33, a receiver registered at runtime must declare whether it is exported. Not
        // exported means only this app and the system can deliver these three actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getApplicationContext().registerReceiver(refreshUiReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(refreshUiReceiver, filter);
        }

        isStop = false;
        initTitleBar();
        initView();
        initPopup();
        // Seconds since the epoch. parsLocation replaces it with the device timestamp on
        // timer-driven fixes.
        recordTimestamp = System.currentTimeMillis() / 1000;
        HttpUtils.newInstance(this).registerCallBack(asyncInterface);

        if (!DemoApplication.getInstance().constantlymonitorAct) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.data_updating));
            mProgressDialog.show();
            handler.postDelayed(progressRunn, 1000);
        }

    }

    /**
     * 初始化AMap对象
     */
    private void init() {
        // The null check makes repeated calls reuse the existing AMap, so listeners are set only
        // once.
        if (aMap == null) {
            aMap = mapView.getMap();
            setUpMap();
        }
    }

    // All four command buttons go to onClick, which switches on the view id.
    private void initView() {
        View n_g = findViewById(R.id.n_g);
        View n_r = findViewById(R.id.n_r);
        View f_g = findViewById(R.id.f_g);
        n_g.setOnClickListener(this);
        n_r.setOnClickListener(this);
        f_g.setOnClickListener(this);
        findViewById(R.id.ib_call).setOnClickListener(this);
        initAnimatin_NL();
        initAnimatin_UL();
        initanimation_NR();
        alertDialog_No_device = new AlertDialog_No_device(this);
    }

    private void initTitleBar() {
        layout_children_info = findViewById(R.id.layout_children_info);
        layout_children_info.setVisibility(View.VISIBLE);
        ImageView i_setting = (ImageView) findViewById(R.id.i_setting);
        i_setting.setImageResource(R.drawable.icon_history);
        i_setting.setVisibility(View.VISIBLE);
        View showSpinner = findViewById(R.id.showSpinner);
        showSpinner.setVisibility(View.VISIBLE);
        // Opens history for the current device, passing today's date in the format produced by
        // ConvertUtil.convertToHistory.
        i_setting.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                long currentTimeMillis = System.currentTimeMillis();
                String today = ConvertUtil.convertToHistory(currentTimeMillis);
                Intent historyIntent = new Intent(ConstantlymonitorActivity.this, HistoryActivity.class);
                historyIntent.putExtra("deviceID", DemoApplication.getInstance().deviceId);
                historyIntent.putExtra("today", today);

                startActivity(historyIntent);

            }
        });
        TextView titlebar_title = (TextView) findViewById(R.id.titlebar_title);
        babyinfo = (ImageView) findViewById(R.id.titlebar_back);
        TextView edit = (TextView) findViewById(R.id.titlebar_edit);
        spin_children = (TextView) findViewById(R.id.spin_children);
        // Rebuilds the popup once when devices exist (see mInitPopup), then toggles it below the
        // title area.
        layout_children_info.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (listDev != null && listDev.size() > 0) {
                    if (!mInitPopup) {
                        mInitPopup = true;
                        initPopup();
                    }
                }
                if (mPopup != null) {
                    if (!mShowing) {
                        mPopup.showAsDropDown(layout_children_info, 0, 0);
                        mShowing = true;
                    } else
                        mPopup.dismiss();
                }
            }
        });
        babyinfo.setImageResource(R.drawable.icon_head);
        edit.setVisibility(View.GONE);

        titlebar_title.setText(R.string.real_time_route);
        babyinfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConstantlymonitorActivity.this, BabyInfoActivity.class);
                startActivity(intent);
            }
        });
    }

    // A null bitmap restores the default head icon.
    private void setImage(final Bitmap bitmap) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (bitmap != null) {
                    babyinfo.setImageBitmap(bitmap);
                } else {
                    babyinfo.setImageResource(R.drawable.icon_head);
                }
            }
        });

    }

    /**
     * 设置一些amap的属性
     */
    private void setUpMap() {
        // Every map callback is routed to this activity. The geocoder is created once, and its
        // results arrive in onRegeocodeSearched.
        setMapUI();
        aMap.setOnMarkerDragListener(this);// 设置marker可拖拽事件监听器
        aMap.setOnMapLoadedListener(this);// 设置amap加载成功事件监听器
        aMap.setOnMarkerClickListener(this);// 设置点击marker事件监听器
        aMap.setOnInfoWindowClickListener(this);// 设置点击infoWindow事件监听器
        aMap.setInfoWindowAdapter(this);// 设置自定义InfoWindow样式
        aMap.setOnMapClickListener(this);
        aMap.setOnCameraChangeListener(this);// 对amap添加移动地图事件监听器
        if (geocoderSearch == null) {
            geocoderSearch = new GeocodeSearch(this);
            geocoderSearch.setOnGeocodeSearchListener(this);
        }

        initLocation();// 移动地图位置
    }

    /**
     * 设置amap ui
     */
    private void setMapUI() {
        aMap.getUiSettings().setZoomControlsEnabled(false);// 是否显示缩放按钮
        aMap.getUiSettings().setCompassEnabled(true);// 是否显示指南针
        aMap.getUiSettings().setMyLocationButtonEnabled(true);// 是否显示我的位置按钮
    }

    // The list popup is 110% of the title area's width, using integer division first: a width of
    // 305 gives 305 / 10 * 11 = 330. It is focusable, so touches outside dismiss it and onDismiss
    // clears mShowing.
    private void initPopup() {
        adapterKidsSpinner = new AdapterKidsNameSpinner(this, listDev);
        mListView = new ListView(this);
        mListView.setAdapter(adapterKidsSpinner);
        mListView.setDivider(null);
        mListView.setSelector(android.R.color.white);
        mListView.setOnItemClickListener(this);
        int height = WindowManager.LayoutParams.WRAP_CONTENT;
        int width = layout_children_info.getWidth();

        mPopup = new PopupWindow(mListView, width / 10 * 11, height, true);
        mPopup.setOutsideTouchable(true);
        mPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg));
        mPopup.setOnDismissListener(this);
    }

    private DownloadImageRunnable downloadImageRunnable;

    // With a current device set, only that device's info triggers the name update and image
    // download. With none set, the first listed device is used, but the receipt still comes from
    // dev.
    private void downloadImage(Device dev) {
        String deviceId = "";
        boolean downloadImage = false;
        if (!DemoApplication.getInstance().deviceId.equals("")) {
            if (dev.getDevice_id().equals(DemoApplication.getInstance().deviceId)) {
                setCurrentKidName(dev);
                downloadImage = true;
                deviceId = DemoApplication.getInstance().deviceId;
            }
        } else {
            downloadImage = true;
            deviceId = listDev.get(0).getDevice_id();
            setCurrentKidName(listDev.get(0));
        }
        if (downloadImage) {
            downloadImageRunnable = new DownloadImageRunnable(getBaseContext(), handler, deviceId);
            downloadImageRunnable.setReceipt(dev.getReceipt());
            EventHandlingPoolUtils.newInstance().execute(downloadImageRunnable);
        }
    }

    // An empty or null name falls back to a fixed placeholder label.
    private void setCurrentKidName(Device dev) {
        spin_children.setText(dev.getNameOfKid());
        if (dev.getNameOfKid() == null || "".equals(dev.getNameOfKid())) {
            spin_children.setText("宝贝 ");
        }
    }

    // Cancels the pending dialog dismissal, rereads the track setting, and hides stale info
    // windows after a stop. On return visits it shows the saved head image, refreshes the current
    // device's info in local mode, and relocates if the selected device changed.
    @Override
    protected void onResume() {
        handler.removeCallbacks(progressRunn);
        super.onResume();
        mapView.onResume();
        showTrack = getShowTrack();
        if (isStop) {
            List<Marker> mapScreenMarkers = aMap.getMapScreenMarkers();
            if (mapScreenMarkers != null && mapScreenMarkers.size() > 0) {
                int size = mapScreenMarkers.size();
                for (int i = 0; i < size; i++) {
                    mapScreenMarkers.get(i).hideInfoWindow();
                }
            }
        }
        isStop = false;
        if (refresh) {
            Bitmap downloadBitmap = EventHandlingPoolUtils.newInstance().loadSavedBitmap();
            setImage(downloadBitmap);
            DownloadDevRunnable downloadDevRunnable = new DownloadDevRunnable(this, handler,
                    DemoApplication.getInstance().deviceId);
            downloadDevRunnable.setDataLocal(true);
            EventHandlingPoolUtils.newInstance().execute(downloadDevRunnable);

            locateIfDevChanged();
        }
        refresh = true;

    }

    // A location request is made only if the app-wide device differs from the one on the map.
    private void locateIfDevChanged() {
        if (!device_id.equals(DemoApplication.getInstance().deviceId)) {
            HttpUtils.newInstance(getBaseContext()).getGPSLoc(DemoApplication.getInstance().deviceId, false);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.wtf("onRestart", "amap:" + (aMap == null) + "screenMarkers:" + (screenMarkers == null));

    }

    @Override
    protected void onStop() {
        super.onStop();
        isStop = true;
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    private AnimationDrawable animationDrawable;
    // Adds the visible marker for a fresh fix. The icon is chosen by source, with unknown sources
    // using the source-3 icon. The camera moves to the fix, and the bean is registered in
    // markersMap so the info window can find it.
    private Marker addMarkersToMap(MarkerBean markerbean) {
        LatLng latLng = markerbean.latlng;
        markerOption = new MarkerOptions();
        markerOption.position(latLng);// 设置marker的中心点位置
        markerOption.draggable(false);// 是否可拖拽
        markerOption.title("" + latLng);// marker title
        markerOption.snippet("" + latLng);// marker
                                          // title下面的事件描述
        int iconRes;
        switch (markerbean.from) {
        case 1:
            iconRes = R.drawable.info1;
            break;
        case 2:
            iconRes = R.drawable.info2;
            break;
        case 3:
            iconRes = R.drawable.info3;
            break;
        case 4:
            iconRes = R.drawable.info4;
            break;

        default:
            iconRes = R.drawable.info3;
            break;
        }
        markerOption.icon(BitmapDescriptorFactory.fromResource(iconRes));
        animateCamera(markerbean);
        final Marker newMarker = aMap.addMarker(markerOption);
        Log.wtf("addmarker", "bean   : "  + markerbean.toString());
        markersMap.put(newMarker, markerbean);
        return newMarker;
    }

    // Adds a hidden marker for a fix of a device not on screen, with the small dot icon for its
    // source. Source 0 and unknown sources keep other_234. byDeviceFindResource makes it visible
    // when that device is selected.
    private Marker addDismissMarkersToMap(MarkerBean markerbean) {
        LatLng latLng = markerbean.latlng;
        markerOption = new MarkerOptions();
        markerOption.position(latLng);// 设置marker的中心点位置
        markerOption.draggable(false);// 是否可拖拽
        markerOption.title("" + latLng);// marker title
        markerOption.snippet("" + latLng).visible(false);// marker title下面的事件描述
        int iconRes = R.drawable.other_234;
        switch (markerbean.from) {
        case 0:
            break;
        case 1:
            iconRes = R.drawable.other_1;
            break;
        case 2:
            iconRes = R.drawable.other_234;
            break;
        case 3:
            iconRes = R.drawable.other_234;
            break;
        case 4:
            iconRes = R.drawable.history_dot_small_pink_lbs;
            break;

        default:
            break;
        }
        markerOption.icon(BitmapDescriptorFactory.fromResource(iconRes));
        final Marker newMarker = aMap.addMarker(markerOption);
        markersMap.put(newMarker, markerbean);
        return newMarker;
    }

    // Coarse fixes zoom out one level: range 500 gives zoom 16, range 300 gives 17.
    private void animateCamera(final MarkerBean markerbean) {
        int zoom = 17;
        if (markerbean.range > 400) {
            zoom = 16;
        }
        CameraUpdate changeLatLng = CameraUpdateFactory.newLatLngZoom(markerbean.latlng, zoom);
        aMap.animateCamera(changeLatLng);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    // Stops the phone location updates, releases any audio player, and stores the device count
    // under "dev_size" in the shared config.
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        deactivate();
        stopRecord(true);
        SharedPreferences sp = new SharedConfig(this).GetConfig();
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("dev_size", listDev.size()).commit();
    }

    // release false, as used by the "refresh_or_stop_record" broadcast, resets only the animation
    // to frame 2. release true also stops and releases the player.
    private void stopRecord(boolean release) {
        if (animationDrawable != null) {
            animationDrawable.stop();
            animationDrawable.selectDrawable(2);
            animationDrawable = null;
        }
        if (release && mediaplayer != null) {
            boolean playing = false;
            try {
                playing = mediaplayer.isPlaying();
            } catch (IllegalStateException e) {
                e.fillInStackTrace();
            }
            if (playing) {
                mediaplayer.stop();
            }
            mediaplayer.release();
            mediaplayer = null;
        }
    }

    // Stops the 11-minute timer, saves the last track point for the next launch's camera,
    // unregisters the receiver and drops all pending command runnables. The application-wide
    // download flags are cleared so the next visit downloads again.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();

        cancelTimer();// 取消定时器
        setFirstLoc();// 保存最后显示位置
        getApplicationContext().unregisterReceiver(refreshUiReceiver);
        handler.removeCallbacksAndMessages(null);
        DemoApplication.getInstance().headImgDownloadFlag.clear();
        DemoApplication.getInstance().infoDownloadFlag.clear();
    }

    // A fresh view is inflated on each call, and initInfoWindow repoints the info-window fields at
    // it. Those fields therefore always refer to the latest window that AMap asked for.
    @Override
    public View getInfoContents(Marker marker) {
        View infoContent = getLayoutInflater().inflate(R.layout.custom_info_window, null);
        initInfoWindow(infoContent, marker);
        return infoContent;
    }

    // Returning null makes AMap draw its default frame around the view from getInfoContents.
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    // playBean becomes the bean of the marker being rendered. playRecord and the audio download
    // result both use it.
    private void setInfoFromMarker(Marker marker) {
        if (markersMap != null && markersMap.size() >= 1) {
            playBean = markersMap.get(marker);
            setInfo2Window(playBean);

        }
    }

    // Battery buckets: above 90 gives 5, 70 to 90 gives 4, 40 to 69 gives 3, 20 to 39 gives 2, 19
    // or less gives 1. Example: 70 matches the second test first and gets icon 4.
    private void setInfo2Window(MarkerBean bean) {
        info_address.setText("" + bean.adress);
        int db_battery = 0;
        if (bean.battery > 90) {
            db_battery = R.drawable.ic_marker_battery5;
        } else if (bean.battery <= 90 && bean.battery >= 70) {
            db_battery = R.drawable.ic_marker_battery4;
        } else if (bean.battery <= 70 && bean.battery >= 40) {
            db_battery = R.drawable.ic_marker_battery3;
        } else if (bean.battery <= 39 && bean.battery >= 20) {
            db_battery = R.drawable.ic_marker_battery2;
        } else if (bean.battery <= 19) {
            db_battery = R.drawable.ic_marker_battery1;
        }
        // The accuracy text uses a fixed 10 m for GPS and 500 m for source 4; sources 2 and 3 show
        // the reported range. iconRes is the shared field, so an unknown source keeps the last
        // icon chosen.
        switch (bean.from) {
        case 1:
            info_s_c.setText(R.string.gps_loc);
            info_s_s.setText(getString(R.string.loc_accuracy) + 10 + getString(R.string.meter));
            iconRes = R.drawable.ic_marker_gps;
            break;
        case 2:
            info_s_c.setText(R.string.wifi_loc);
            info_s_s.setText(getString(R.string.loc_accuracy) + bean.range + getString(R.string.meter));

            iconRes = R.drawable.info_2;

            break;
        case 3:
            info_s_c.setText(R.string.mix_loc);
            info_s_s.setText(getString(R.string.loc_accuracy) + bean.range + getString(R.string.meter));

            iconRes = R.drawable.info_3;
            break;
        case 4:
            info_s_c.setText(R.string.cdma_loc);
            info_s_s.setText(getString(R.string.loc_accuracy) + 500 + getString(R.string.meter));

            iconRes = R.drawable.info_4;
            break;

        default:
            break;
        }

        // addCircle also moves the camera, using the range to pick a zoom.
        addCircle(bean.range, bean.latlng);
        // Not recording: info_b shows battery. While recording, or when the bean has a file,
        // info_b shows the record status and the battery moves to info_s_c.
        if (!isRecord) {
            play_record.setClickable(false);
            info_b.setText(" " + bean.battery + "%");
            img_battery.setImageResource(db_battery);
            s_f.setImageResource(iconRes);
        } else {
            play_record.setClickable(true);
            info_b.setText("" + str_record);
            if (bean.isPlay == 1) {
                img_battery.setImageResource(R.drawable.img_audio_ready);
            } else {
                img_battery.setImageResource(R.drawable.anim_play_2);
            }
            info_s_c.setText(" " + bean.battery + "%");

            s_f.setImageResource(db_battery);

        }

        // A real file name, anything other than null, empty or "no", switches the window to
        // playback layout even after isRecord is cleared.
        if (bean != null && !"no".equals(bean.fn) && !"".equals(bean.fn)
                && bean.fn != null) {
            play_record.setClickable(true);

            info_b.setText("" + str_record);
            if (bean.isPlay == 1) {
                img_battery.setImageResource(R.drawable.img_audio_ready);
            } else {
                img_battery.setImageResource(R.drawable.anim_play_2);
            }
            info_s_c.setText(" " + bean.battery + "%");

            s_f.setImageResource(db_battery);

        }
        // The listener is attached only when playback is possible.
        if (play_record.isClickable()) {
            play_record.setOnClickListener(playRecord);
        }

        info_time.setText("" + ConvertUtil.convertToT(bean.end));

    }

    private View play_record;
    private TextView info_address;
    private TextView info_time;
    private TextView info_s_c;
    private ImageView img_battery;
    private TextView info_b;
    private TextView info_s_s;
    private ImageView s_f;
    // Bean of the marker whose info window was built most recently.
    private MarkerBean playBean;

    // These lookups must run before setInfoFromMarker, which writes into the views they return.
    private void initInfoWindow(View view, Marker marker) {
        play_record = view.findViewById(R.id.play_record);
        info_address = (TextView) view.findViewById(R.id.info_address);
        info_time = (TextView) view.findViewById(R.id.info_time);
        info_b = (TextView) view.findViewById(R.id.info_b);
        info_s_c = (TextView) view.findViewById(R.id.info_s_c);
        info_s_s = (TextView) view.findViewById(R.id.info_s_s);
        s_f = (ImageView) view.findViewById(R.id.s_f);
        img_battery = (ImageView) view.findViewById(R.id.img_battery);
        setInfoFromMarker(marker);
    }

    /**
     * 监听点击infowindow窗口事件回调
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        // Stops playback only if this marker's window is open, then closes it.
        stopMediaPlayer(marker);
        marker.hideInfoWindow();
    }

    /**
     * 监听点击marker事件回调
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (aMap != null) {
            jumpPoint(marker);
            
            if (myMarker != null && myMarker.isInfoWindowShown()) {
                stopMediaPlayer(myMarker);
            }
            
            if(!marker.isInfoWindowShown()){
                stopMediaPlayer(marker);
                myMarker = marker;
                myMarker.showInfoWindow();
            }
         
        }
        return true;
    }

    // Stops but does not release the player, unlike stopRecord(true). The player reference is
    // dropped either way.
    private void stopMediaPlayer(Marker m) {
        if (m.isInfoWindowShown() && animationDrawable != null && mediaplayer != null) {
            animationDrawable.stop();
            animationDrawable.selectDrawable(2);
            animationDrawable = null;
            mediaplayer.stop();
            mediaplayer = null;
        }
    }

    /**
     * 监听amap地图加载成功事件回调
     */
    @Override
    public void onMapLoaded() {
        HttpUtils.newInstance(this).deviceList();
    }

    @Override
    public void onMarkerDrag(Marker arg0) {

    }

    @Override
    public void onMarkerDragEnd(Marker arg0) {

    }

    @Override
    public void onMarkerDragStart(Marker arg0) {

    }

    // Drops the marker from 100 px above its screen position back onto its coordinates over 1500
    // ms, reposting every 16 ms. t = 0 places it at the raised point, and the loop ends once the
    // bounce interpolation reaches 1.
    public void jumpPoint(final Marker marker) {
        MarkerBean bean = null;

        if (markersMap.get(marker) != null) {
            bean = markersMap.get(marker);
        }

        final LatLng markerlng = bean.latlng;
        if (markerlng != null) {

            // A local Handler separate from the field handler, so removeCallbacksAndMessages on
            // the field does not cancel a bounce in progress.
            final Handler handler = new Handler();
            final long start = SystemClock.uptimeMillis();
            Projection proj = aMap.getProjection();
            Point startPoint = proj.toScreenLocation(markerlng);
            startPoint.offset(0, -100);
            final LatLng startLatLng = proj.fromScreenLocation(startPoint);
            final long duration = 1500;

            final Interpolator interpolator = new BounceInterpolator();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    long elapsed = SystemClock.uptimeMillis() - start;
                    float t = interpolator.getInterpolation((float) elapsed / duration);
                    double lng = t * markerlng.longitude + (1 - t) * startLatLng.longitude;
                    double lat = t * markerlng.latitude + (1 - t) * startLatLng.latitude;
                    marker.setPosition(new LatLng(lat, lng));
                    if (t < 1.0) {
                        handler.postDelayed(this, 16);
                    }
                }
            });

        }

    }

    /**
     * 监听地图点击事件回调
     */
    @Override
    public void onMapClick(LatLng arg0) {
        // Tapping the map stops any playback and closes the current marker's window.
        if (myMarker != null && myMarker.isInfoWindowShown()) {
            if (animationDrawable != null && mediaplayer != null) {
                animationDrawable.stop();
                animationDrawable.selectDrawable(2);
                animationDrawable = null;
                mediaplayer.stop();
                mediaplayer = null;
            }
            myMarker.hideInfoWindow();
        }
    }

    /**
     * 监听拖动地图回调
     */
    @Override
    public void onCameraChange(CameraPosition arg0) {

    }

    /**
     * 监听地图拖动结束回调事件
     */
    @Override
    public void onCameraChangeFinish(CameraPosition arg0) {

        // Computes whether the last fix lies in the visible region; the result is not stored.
        VisibleRegion visibleRegion = aMap.getProjection().getVisibleRegion();
        LatLngBounds latLngBounds = visibleRegion.latLngBounds;
        if (latlng != null) {
            latLngBounds.contains(latlng);
        }
    }

    // isstart is true while a command runs, and isEmergency during an emergency locate. Either one
    // blocks new commands and playback.
    private boolean isstart;
    private boolean isEmergency;

    @Override
    public void onClick(View v) {
        if (isstart||isEmergency) {
            ToastUtil.show(getBaseContext(), getString(R.string.cmd_excuting));
            return;
        }
        if (device_id == null || "".equals(device_id)) {
            device_id = DemoApplication.getInstance().deviceId;
        }
        boolean isAnHui = PidJudgeUtils.isAnHuiTel(DemoApplication.getInstance().deviceId);
        switch (v.getId()) {
        case R.id.n_g:
            cmd_type = CMD_TYPE.NORMAL_LOC;
            HttpUtils.newInstance(ConstantlymonitorActivity.this).startGPSLocOnce(DemoApplication.getInstance().deviceId);
            stopGetGpsAgain = false;
            animation_play_NL();
            handler.postDelayed(getLocRunnable, 25000);
            handler.postDelayed(locTimeoutRunnable, 60000);
            isstart = true;
            break;
        case R.id.n_r:
            cmd_type = CMD_TYPE.RECORD;
            // For the phone family that PidJudgeUtils.isAnHuiTel recognises, listening is done by
            // calling the watch after a confirmation dialog instead of sending a record command.
            if (isAnHui) {
                showNotifyDialog(TYPE_CALL_PHONE, "");
            } else {
                HttpUtils.newInstance(ConstantlymonitorActivity.this).startRecord(DemoApplication.getInstance().deviceId,
                        10);
                isRecord = true;
                str_record = getString(R.string.recording);
                animation_play_NR();
                handler.postDelayed(getLocRunnable, 30000);
                // getAudioRunnable reposts while audioPolls < 11, giving 11 polls from 40 s to 140
                // s before it resets its counter.
                handler.postDelayed(getAudioRunnable, 40000);
                isstart = true;
            }

            break;
        case R.id.f_g:
            cmd_type = CMD_TYPE.EMERGENCY_LOC;
            HttpUtils.newInstance(this).startEmergencyLoc(DemoApplication.getInstance().deviceId, 60);
            animation_play_UL();
            isEmergency = true;
            countEmergentcy = 0;
            handler.postDelayed(getEmergency, 21000);
            handler.postDelayed(stopEmergentcyAnimation, 63000);
            isstart = true;
            break;
        case R.id.ib_call:
            String pid = DemoApplication.getInstance().deviceId;
            int support = DemoApplication.getInstance().getDeviceSupport(pid);
            // Calling is allowed for that phone family or for support levels 1 and 3, and only
            // when a SIM number is known.
            if (PidJudgeUtils.isAnHuiTel(pid)||support == 3 || support == 1) {
                String simCode = DemoApplication.getInstance().simCode;
                if ("".equals(simCode) || simCode == null) {
                    ToastUtil.show(getBaseContext(), "电话号码为空");
                } else
                    callToWatch(simCode);
            } else {
                ToastUtil.show(getBaseContext(), "该手表不支持打电话");
            }
            break;
        default:
            break;
        }

    }

    private void callToWatch(String simCode) {
        PidJudgeUtils.callToWatch(this,simCode);
    }

    // Converts raw GPS coordinates before display; only fixes from source 1 pass through it.
    private GpsCorrect gpsChange;
    // JSON key names read from the location reply.
    private String time_str = "timestamp";
    private String jingdu_str = "longitude";
    private String weidu_str = "latitude";
    private String signal_str = "from";
    private String range_str = "range";
    private String bat = "battery";

    /**
     * 解析位置结果并在地图上显示
     */
    private boolean parsLocation(CSSResult<Integer, String> result) {
        long timestamp = 0;
        int from = 1;
        int range = 10;
        int battery = 100;
        double longitude = 0;// 经纬度
        double latitude = 0;
        String address = "正在查询";

        if (result.getStatus() != 200) {
            return false;
        }
        if (jsonArray.length() == 0) {
            try {
                JSONObject jsonObject = new JSONObject(result.getResp());
                jsonArray.put(jsonObject);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } else {
            try {
                JSONObject jsonObject = new JSONObject(result.getResp());
                jsonArray.put(0, jsonObject);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        String resp = result.getResp();
        try {
            JSONObject object = new JSONObject(resp);
            if (object.has(signal_str)) {
                from = object.getInt(signal_str);
            }
            if (object.has(time_str)) {
                timestamp = object.getInt(time_str);
            }
            if (object.has(range_str)) {
                range = object.getInt(range_str);
            }
            if (object.has(jingdu_str)) {
                longitude = object.getDouble(jingdu_str);
            }
            if (object.has(weidu_str)) {
                latitude = object.getDouble(weidu_str);
            }
            if (object.has(bat)) {
                battery = object.getInt(bat);
            }
            if (object.has("addr")) {
                address = object.getString("addr");
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
            return false;
        }
        if (latitude != 0 && longitude != 0) {
            double lat = latitude;
            double lon = longitude;
            double[] transform;

            // Only source 1 (GPS) coordinates are transformed; other sources are used as received.
            if (from == 1) {
                transform = gpsChange.transform(latitude, longitude);
                lat = transform[0];
                lon = transform[1];
            }
            LatLng markerLatLng = new LatLng(lat, lon);
            // start is 0, end is the device timestamp, and fn is "", so the new bean has no
            // recording attached.
            final MarkerBean markerBean = new MarkerBean(0, timestamp, "", from, range, markerLatLng, address, battery,
                    0);
          // Only fixes fetched by the 11-minute timer update recordTimestamp.
          if(autoGetGps)
              recordTimestamp = timestamp;

            // Map and geocoder calls are made on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getAddress(DemoApplication.getInstance().deviceId, markerBean, true);
                }
            });
        }
        return true;
    }

    /**
     * 获取经纬度对应的地址信息
     * 
     * @param deviceid
     * @param mybean
     * @param isRegeoCode
     */
    public void getAddress(String deviceid, MarkerBean mybean, boolean isRegeoCode) {
        latlng = mybean.latlng;
        byDeviceFindResource();
        if (latLngs.size() < 1) {
            latLngs.add(latlng);
        } else {
            // Only consecutive duplicates are skipped; a point seen earlier in the track is
            // appended again.
            if (!latLngs.get(latLngs.size() - 1).equals(latlng)) {
                latLngs.add(latlng);
            }
        }
        locMap.put(deviceid, latLngs);
        Marker newMarker = addMarkersToMap(mybean);
        if (markers.size() >= 1) {
            if (!markers.get(markers.size() - 1).equals(newMarker)) {
                markers.add(newMarker);
                myMarker = newMarker;

                if (markers.size() > 1) {
                    // The marker before the new one is at size - 2. Its icon changes to the small
                    // dot for its source, so only the newest marker keeps the large icon.
                    MarkerBean bean = markersMap.get(markers.get(markers.size() - 2));
                    int db = 0;
                    if (bean != null) {
                        if (bean.from == 1) {
                            db = R.drawable.other_1;
                        } else if (bean.from == 4) {
                            db = R.drawable.history_dot_small_pink_lbs;
                        } else {
                            db = R.drawable.other_234;
                        }
                    }
                    markers.get(markers.size() - 2).setIcon(BitmapDescriptorFactory.fromResource(db));
                }
            }
        } else {
            if (markers.size() < 1) {
                markers.add(newMarker);
                myMarker = newMarker;
            }
        }
        markerMap.put(deviceid, markers);
        initAdressInfo(mybean, isRegeoCode);
        drawLine();
    }

    // If the current device already has stored data, a switch clears the circle and lines and
    // hides the outgoing markers, then the stored lists are swapped in and shown. Otherwise, on a
    // switch or first fix, lines are removed, markers are demoted and hidden, and empty lists
    // start.
    private void byDeviceFindResource() {
        if (locMap.containsKey(DemoApplication.getInstance().deviceId)) {
            if (checkIfDevChanged()) {
                device_id = DemoApplication.getInstance().deviceId;
                clearMap();
            }
            latLngs = locMap.get(DemoApplication.getInstance().deviceId);
            markers = markerMap.get(DemoApplication.getInstance().deviceId);
            for (Marker marker : markers) {
                marker.setVisible(true);
            }
        } else {
            if (checkIfNewDev()) {
                Log.e("byDeviceFindResource", " do not contain that key ...");
                removeLineAndHideMarkers();
                device_id = DemoApplication.getInstance().deviceId;
                latLngs = new ArrayList<LatLng>();
                markers = new ArrayList<Marker>();
            }
        }
    }

    // Hides markers rather than destroying them, so they can be shown again when their device is
    // reselected.
    private void clearMap() {
        if (myCircle != null) {
            myCircle.remove();
        }
        if (lineList != null) {
            for (Polyline pline : lineList) {
                pline.remove();
            }
        }
        for (Marker marker : markers) {
            marker.setVisible(false);
        }
    }

    // Also true before the first fix, when latLngs is still null.
    private boolean checkIfNewDev() {
        return !device_id.equals(DemoApplication.getInstance().deviceId) || latLngs == null;
    }

    private boolean checkIfDevChanged() {
        return device_id != null && !device_id.equals(DemoApplication.getInstance().deviceId);
    }

    // Demotes every current marker to its small dot icon and hides it, ready to reappear when its
    // device is selected again.
    private void removeLineAndHideMarkers() {
        if (lineList != null) {
            for (Polyline pline : lineList) {
                pline.remove();
            }
        }
        for (Marker marker : markers) {
            int db = 0;
            MarkerBean bean = markersMap.get(marker);
            if (bean != null) {
                if (bean.from == 1) {
                    db = R.drawable.other_1;
                } else if (bean.from == 4) {
                    db = R.drawable.history_dot_small_pink_lbs;
                } else {
                    db = R.drawable.other_234;
                }
            }
            marker.setIcon(BitmapDescriptorFactory.fromResource(db));
            marker.setVisible(false);
        }
    }

    // Reverse geocoding uses a 50 m radius in AMap coordinates. Its result arrives in
    // onRegeocodeSearched, which reads myMarker, so getAddress must set myMarker before this call.
    private void initAdressInfo(MarkerBean myBean, boolean needGEO) {

        LatLonPoint latLonPoint = moveToPoint(myBean);
        if (needGEO) {
            RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 50, GeocodeSearch.AMAP);
            geocoderSearch.getFromLocationAsyn(query);
            Log.e("initAdressInfo   ", "initAdressInfo-----------------------------------");
        }
    }

    // Sets the camera on aOptions only; the visible map is moved by addMarkersToMap and addCircle.
    private LatLonPoint moveToPoint(MarkerBean myBean) {
        LatLonPoint latLonPoint = new LatLonPoint(myBean.latlng.latitude, myBean.latlng.longitude);
        aOptions.camera(new CameraPosition.Builder().target(latlng).zoom(17).bearing(0).tilt(0).build());
        return latLonPoint;
    }

    @Override
    public void onGeocodeSearched(GeocodeResult arg0, int arg1) {
    }

    private String addressName;

    // rCode 0 with a formatted address appends a fixed suffix, logs the fix with that address, and
    // rebuilds the bean through makeMarkerBean. Codes 27 and 32, and 0 without an address, keep
    // the reply's own address. Any other code keeps it and logs without an address.
    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        if (myMarker != null) {
            MarkerBean bean = markersMap.get(myMarker);
            myMarker.showInfoWindow();
            if (rCode == 0) {
                if (result != null && result.getRegeocodeAddress() != null
                        && result.getRegeocodeAddress().getFormatAddress() != null) {
                    RegeocodeAddress regeocodeAddress = result.getRegeocodeAddress();

                    addressName = regeocodeAddress.getFormatAddress() + "附近";
                    StoreMonitorLog.getInstance(getBaseContext()).storeLocationDataToRemoteMonitor(null, server_token,
                            bean.end, addressName, "gps_loc", null, null, isstart, isEmergency, jsonArray, cmd_type);
                    makeMarkerBean(addressName);
                } else {
                    info_address.setText("" + bean.adress);
                }
            } else if (rCode == 27) {
                info_address.setText("" + bean.adress);
            } else if (rCode == 32) {
                info_address.setText("" + bean.adress);
            } else {
                info_address.setText("" + bean.adress);
                StoreMonitorLog.getInstance(getBaseContext()).storeLocationDataToRemoteMonitor(null, server_token,
                        bean.end, null, "gps_loc", null, null, isstart, isEmergency, jsonArray, cmd_type);
            }
            // The command stays active during an emergency or recording, whose own runnables and
            // replies clear it.
            if(!isEmergency&& cmd_type != CMD_TYPE.RECORD)
                isstart = false;
        }
    }

    // Replaces the bean under myMarker with a copy that carries the geocoded address and fn "no".
    // A source-4 fix has its range set to 500 first, so the circle and zoom use 500 m.
    private void makeMarkerBean(String addr) {
        MarkerBean markerBean = markersMap.get(myMarker);
        if (markers.size() > 0) {
            fn="no";
            if (fn == null || "".equals(fn) || 1 > fn.length()) {
                fn = "no";
            }
            if (markerBean.from == 4) {
                markerBean.range = 500;
            }
            if (myMarker != null) {
                if (markersMap.containsKey(myMarker)) {
                    markersMap.remove(myMarker);
                }
                MarkerBean bean = new MarkerBean(0, markerBean.end, fn, markerBean.from, markerBean.range,
                        markerBean.latlng, addr, markerBean.battery,  0);
                markersMap.put(myMarker, bean);
                myMarker.showInfoWindow();
            }
        }
    }

    // Data behind one marker. from is the fix source (1 GPS, 2 Wi-Fi, 3 mixed, 4 CDMA in
    // setInfo2Window). range is the accuracy in metres, and end is the fix timestamp. fn is an
    // audio file name or "no", and isPlay is 1 for ready or 2 for playing. Every shown
    // construction passes 0 for start.
    class MarkerBean {
        public MarkerBean(long start, long end, String fn, int from, int range, LatLng latlng, String adress, int battery, int isPlay) {
            super();
            this.start = start;
            this.end = end;
            this.fn = fn;
            this.latlng = latlng;
            this.adress = adress;
            this.range = range;
            this.from = from;
            this.battery = battery;
            this.isPlay = isPlay;
        }

        private int from, range, battery;
        private LatLng latlng;
        private String adress;
        private long start, end;
        private String fn;
        private int isPlay;

        @Override
        public String toString() {
            return "MarkerBean [from=" + from + ", range=" + range + ", battery=" + battery + ", latlng=" + latlng
                    + ", adress=" + adress + ", start=" + start + ", end=" + end + 
                    ", fn=" + fn + ", isPlay=" + isPlay 
                     + "]";
        }
    }

    // A second back press within 2000 ms finishes all tracked activities and then falls through to
    // the default branch, which returns super.onKeyUp. A slower press only shows the hint and
    // restarts the window.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:

            long secondTime = System.currentTimeMillis();
            if (secondTime - firstTime > 2000) {
                ToastUtil.show(this, getString(R.string.press_again_to_quit_app));
                firstTime = secondTime;
                handled = true;
                break;
            } else {
                DemoApplication.getInstance().finishActivities();
            }
        default:
            handled = super.onKeyUp(keyCode, event);
            break;
        }
        return handled;
    }

    private GeocodeSearch geocoderSearch = null;
    private Marker myMarker = null;
    private long firstTime = 0;

    // Handles three actions. An SMS send result produces a toast for this screen's tag.
    // "refresh_or_stop_record" resets the playback animation. Any other action drains
    // DemoApplication.locBeans into markers and may add one more marker from the "bean" extra.
    BroadcastReceiver refreshUiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action_msm_send")) {
                // The result code is the one set by the sender of the SMS-status broadcast; only
                // RESULT_OK with this screen's tag and the "location" message gives feedback.
                switch (getResultCode()) {
                case Activity.RESULT_OK:
                    // 发送短信成功
                    Bundle bundle = intent.getExtras();
                    String tag = bundle.getString("tag");
                    if (SMS_TAG.equals(tag)) {
                        String msg = bundle.getString("msg");
                        if (msg.equals("location")) {
                            ToastUtil.show(ConstantlymonitorActivity.this, getString(R.string.cmd_sent_success));
                        }
                    }

                    break;
                default:
                    break;
                }
            } else if (action.equals("refresh_or_stop_record")) {
                stopRecord(false);
            } else {

                // Pushed fixes clear all notifications from this app before they are drawn.
                NotificationManager notiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notiManager.cancelAll();

                int size = DemoApplication.getInstance().locBeans.size();
                LatLng latlng_p;
                for (int i = 0; i < size; i++) {
                    final LocBean locBean = DemoApplication.getInstance().locBeans.get(i);
                    latlng_p = new LatLng(locBean.latitude, locBean.longitude);

                    MarkerBean t_bean = new MarkerBean(0, locBean.timestamp, "", locBean.from, locBean.range, latlng_p,
                            locBean.address, Integer.parseInt(locBean.battery), 0);
                    String child_deviceid = locBean.deviceid;
                    // A fix for the current device goes through getAddress without geocoding,
                    // keeping its pushed address. Fixes for other devices become hidden markers
                    // appended to that device's lists.
                    if (DemoApplication.getInstance().deviceId.equals(child_deviceid)) {
                        getAddress(child_deviceid, t_bean, false);
                    } else {
                        Marker dismissMarkersToMap = addDismissMarkersToMap(t_bean);

                        ArrayList<LatLng> latlnglist = locMap.get(child_deviceid);
                        if (latlnglist != null) {
                            latlnglist.add(latlng_p);
                        } else {
                            ArrayList<LatLng> latlnglist1 = new ArrayList<LatLng>();
                            latlnglist1.add(latlng_p);
                            locMap.put(child_deviceid, latlnglist1);
                        }

                        ArrayList<Marker> markerList = markerMap.get(child_deviceid);
                        if (markerList != null) {
                            markerList.add(dismissMarkersToMap);
                        } else {
                            ArrayList<Marker> markerList1 = new ArrayList<Marker>();
                            markerList1.add(dismissMarkersToMap);
                            markerMap.put(child_deviceid, markerList1);
                        }
                    }

                }
                // The shared queue is cleared after drawing, so a later broadcast does not draw
                // the same fixes twice.
                DemoApplication.getInstance().locBeans.clear();
                if (myMarker != null) {
                    myMarker.showInfoWindow();
                }
                LocBean bean = (LocBean) intent.getSerializableExtra("bean");
                if (bean != null) {
                    String p_deviced = bean.deviceid;
                    // Requires fn longer than 3 characters, i.e. a real file name between a
                    // manifest reply and the end of its download. The reset value "no" (2
                    // characters) skips this branch.
                    if (fn != null && !"".equals(fn) && !"[]".equals(fn) && fn.length() > 3) {
                        if (bean != null && p_deviced != null) {
                         
                            latlng_p = new LatLng(bean.latitude, bean.longitude);

                            MarkerBean t_bean = new MarkerBean(0, bean.timestamp, "", bean.from, bean.range, latlng_p,
                                    bean.address, Integer.parseInt(bean.battery), 0);

                            Marker fnMarkersToMap = addDismissMarkersToMap(t_bean);

                            ArrayList<LatLng> latlnglist = locMap.get(p_deviced);
                            if (latlnglist != null) {
                                latlnglist.add(latlng_p);
                            } else {
                                ArrayList<LatLng> latlnglist1 = new ArrayList<LatLng>();
                                latlnglist1.add(latlng_p);
                                locMap.put(p_deviced, latlnglist1);
                            }

                            ArrayList<Marker> markerList = markerMap.get(p_deviced);
                            if (markerList != null) {
                                markerList.add(fnMarkersToMap);
                            } else {
                                ArrayList<Marker> markerList1 = new ArrayList<Marker>();
                                markerList1.add(fnMarkersToMap);
                                markerMap.put(p_deviced, markerList1);
                            }

                            // If the extra belongs to the current device, its marker is shown and
                            // becomes myMarker, and the receiver returns.
                            if (DemoApplication.getInstance().deviceId.equals(p_deviced)) {
                                if (markerMap.containsKey(p_deviced)) {
                                    fnMarkersToMap.setVisible(true);
                                    fnMarkersToMap.showInfoWindow();
                                    myMarker = fnMarkersToMap;
                                    return;
                                }
                            }
                        }

                    }
                }

            }

        }
    };
    private AMapOptions aOptions;
    private boolean showTrack;
    private ArrayList<Polyline> lineList;
    private Handler mHandler = new Handler();
    // Cleared by cancelTimer so a timer run already in progress does not reschedule.
    private boolean startTimer = true;
    // True from a timer tick until the next gps_loc reply has been parsed.
    private boolean autoGetGps = false;
    private long recordTimestamp = 0;

    // Moves the camera to the saved last position, makes the phone-location accuracy circle
    // transparent, and registers this activity as the location source. AMap then calls activate.
    private void initLocation() {
        setInitLoc();
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_safe_zone));// 设置小蓝点的图标
        myLocationStyle.radiusFillColor(Color.parseColor("#00ffffff"));
        myLocationStyle.strokeColor(Color.parseColor("#00ffffff"));
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.setLocationSource(this);// 设置定位资源
        aMap.setMyLocationEnabled(true);
    }

    // Requests network-based phone location every 5000 ms or 10 m. A new manager is created only
    // when none exists.
    @Override
    public void activate(OnLocationChangedListener listener) {
        mListener = listener;
        if (mAMapLocationManager == null) {
            mAMapLocationManager = LocationManagerProxy.getInstance(this);

            mAMapLocationManager.requestLocationUpdates(LocationProviderProxy.AMapNetwork, 5000, 10, this);

        }

    }

    // Removes updates and destroys the manager; activate builds a new one when AMap asks again.
    @Override
    public void deactivate() {
        mListener = null;
        if (mAMapLocationManager != null) {
            mAMapLocationManager.removeUpdates(this);
            mAMapLocationManager.destory();
        }
        mAMapLocationManager = null;
    }

    @Override
    public void onLocationChanged(Location arg0) {
    }

    @Override
    public void onProviderDisabled(String arg0) {
    }

    @Override
    public void onProviderEnabled(String arg0) {
    }

    @Override
    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
    }

    // The phone's own position is shown only until a device fix has arrived. Updates stop after
    // the first delivery either way.
    @Override
    public void onLocationChanged(AMapLocation aLocation) {
        if (mListener != null) {
            if (!locGetSuccess) {
                mListener.onLocationChanged(aLocation);
            }
            deactivate();
        }
    }

    // Switching is refused while a command runs. Otherwise the chosen device becomes current
    // app-wide and in preferences, its location is requested, and its image and name are loaded
    // before the popup closes.
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        
        if(isstart){
            ToastUtil.show(getBaseContext(), "设备正在执行, 无法切换设备");
        }else{
            Device device = listDev.get(position);
            String deviceid = device.getDevice_id();
            String simCode = listDev.get(position).getSimCode();
            DemoApplication.getInstance().deviceId = deviceid;
            DemoApplication.getInstance().simCode = simCode;
            HttpUtils.newInstance(getBaseContext()).getGPSLoc(deviceid, false);
            switchIdSimCode(deviceid, simCode);
            switchImage(position, deviceid);
            setCurrentKidName(listDev.get(position));
            mPopup.dismiss();
        }
        
        
    }

    private void switchIdSimCode(String deviceid, String simCode) {
        String username = FilePreferenceStoreUtil.getInstance(getBaseContext()).getUsername();
        FilePreferenceStoreUtil.getInstance(getBaseContext()).storeCurrentDeviceId(username, deviceid);
        FilePreferenceStoreUtil.getInstance(getBaseContext()).storeDeviceSimCode(deviceid, simCode);
    }

    // If this device's head image has already been downloaded this session, the runnable is told
    // to load it locally.
    private void switchImage(int position, String deviceid) {
        HashMap<String, Boolean> downloadFlag = DemoApplication.getInstance().headImgDownloadFlag;
        downloadImageRunnable = new DownloadImageRunnable(getBaseContext(), handler, deviceid);
        if (downloadFlag.containsKey(deviceid)) {
            if (downloadFlag.get(deviceid)) {
                downloadImageRunnable.setLocalData(true);
            }
        }
        downloadImageRunnable.setReceipt(listDev.get(position).getReceipt());
        EventHandlingPoolUtils.newInstance().execute(downloadImageRunnable);
    }

    @Override
    public void onDismiss() {
        mShowing = false;
    }

    private View nl_progressbar;
    private ImageView image_location;

    // The record progress animation is stopped on frame 0, which serves as its idle image.
    private void initanimation_NR() {
        image_record = (ImageView) findViewById(R.id.image_record);
        image_record.setImageResource(R.drawable.progressbar_);
        ani_record = (AnimationDrawable) image_record.getDrawable();
        ani_record.stop();
        ani_record.selectDrawable(0);
    }

    private ImageView image_record;

    // A running animation restarts from frame 0. Starting any command also sets the shielding
    // flag.
    private void animation_play_NR() {
        if (ani_record != null && ani_record.isRunning()) {
            ani_record.stop();
            ani_record.selectDrawable(0);
            ani_record.start();
        } else {
            ani_record.start();
        }
        setShieldingOn();
    }

    private AnimationDrawable ani_record;
    protected boolean finishRecord;

    // Resets to frame 0. Shielding is turned off only when finishRecord was set by a completed
    // audio download.
    private void animation_stop_NR() {
        if (ani_record != null && ani_record.isRunning()) {
            ani_record.stop();
            ani_record.selectDrawable(0);
        } else {
            ani_record.selectDrawable(0);
        }
        if (finishRecord) {
            setShieldingOff();
            finishRecord = false;
        }

    }

    private void initAnimatin_NL() {
        nl_progressbar = findViewById(R.id.progressBar1);
        image_location = (ImageView) findViewById(R.id.image_location);

    }

    // Normal locate: the static icon is swapped for the progress bar, and shielding is set.
    private void animation_play_NL() {
        image_location.setVisibility(View.GONE);
        nl_progressbar.setVisibility(View.VISIBLE);
        setShieldingOn();
    }

    // Posted to the UI thread because reply handlers and runnables also call it.
    private void animation_stop_NL() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                image_location.setVisibility(View.VISIBLE);
                nl_progressbar.setVisibility(View.GONE);
                setShieldingOff();
            }
        });
    }

    private void initAnimatin_UL() {
        ul_progressbar = findViewById(R.id.progressBar3);
        image_fastlocation = (ImageView) findViewById(R.id.image_fastlocation);
    }

    private void animation_play_UL() {
        image_fastlocation.setVisibility(View.GONE);
        ul_progressbar.setVisibility(View.VISIBLE);
        setShieldingOn();
    }

    private void animation_stop_UL() {
        image_fastlocation.setVisibility(View.VISIBLE);
        ul_progressbar.setVisibility(View.GONE);
        setShieldingOff();
    }

    // Writes the "shielding" flag to the shared config while a command's progress is shown; the
    // stop methods clear it.
    private void setShieldingOn() {

        SharedPreferences shared = new SharedConfig(this).GetConfig();
        SharedPreferences.Editor edit = shared.edit();
        edit.putBoolean("shielding", true);
        edit.commit();

    }

    private void setShieldingOff() {
        SharedPreferences shared = new SharedConfig(this).GetConfig();
        SharedPreferences.Editor edit = shared.edit();
        edit.putBoolean("shielding", false);
        edit.commit();
    }

    private ImageView image_fastlocation;
    private View ul_progressbar;
    protected AlertDialog_No_device alertDialog_No_device;
    private boolean locGetSuccess;
    private String fn;

    protected String audioReceipt;
    private MediaPlayer mediaplayer = null;
    protected boolean getGps = true;

    // Radius is capped at 500 m. The new circle is added before the old one is removed, and the
    // camera is moved to fit.
    private void addCircle(int radius, LatLng lat) {
        if (radius > 500) {
            radius = 500;
        }
        Circle addCircle = aMap.addCircle(new CircleOptions().center(lat).radius(radius)
                .strokeColor(0xFFD3ECD4).fillColor(0x3366AAEE).strokeWidth(1));
        if (myCircle != null) {
            myCircle.remove();
        }
        movecamera(radius, lat);
        myCircle = addCircle;
    }

    // Zoom by radius: below 200 gives 18, 200 to 299 gives 17, 300 to 500 gives 16. Example: 250
    // gives 17.
    private void movecamera(int radius, LatLng lat) {
        int zoom = 18;
        if (radius < 50) {
            zoom = 18;
        } else if (radius >= 50 && radius < 100) {
            zoom = 18;
        } else if (radius >= 100 && radius < 200) {
            zoom = 18;
        } else if (radius >= 200 && radius < 300) {
            zoom = 17;
        } else if (radius >= 300 && radius <= 500) {
            zoom = 16;
        }
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(lat, zoom));
    }

    // Track points per device id, shared with markerMap so each device's track survives switching
    // away.
    private HashMap<String, ArrayList<LatLng>> locMap = new HashMap<String, ArrayList<LatLng>>();

    // Draws only when the track setting is on and there are more than 2 points. Each call adds a
    // new polyline of the whole track over the earlier ones, and lineList keeps all of them so
    // they can be removed together.
    private void drawLine() {
        if (showTrack) {
            if (latLngs.size() > 2) {
                if (lineList == null) {
                    lineList = new ArrayList<Polyline>();
                }
                CameraUpdate changeLatLng = CameraUpdateFactory.newLatLngZoom(latLngs.get(latLngs.size() - 1), 18);
                aMap.animateCamera(changeLatLng);
                lastPolyline = aMap.addPolyline(new PolylineOptions().visible(true).geodesic(true).addAll(latLngs)
                        .color(getWalkColor()).width(getBuslineWidth()));

                lineList.add(lastPolyline);
            }
        }
    }

    protected int getWalkColor() {
        return Color.parseColor("#6db74d");
    }

    protected float getBuslineWidth() {
        return 10;
    }

    // Track visibility is stored per user under the user name plus "line" and defaults to shown.
    private boolean getShowTrack() {
        SharedConfig sharedConfig = new SharedConfig(this);
        SharedPreferences sp = sharedConfig.GetConfig();
        String username = sp.getString("UserI", null);
        SharedPreferences share = getSharedPreferences("drawline", Context.MODE_PRIVATE);
        return share.getBoolean(username + "line", true);
    }

    // Requests the current device's location at once and then every 11 * 60 * 1000 = 660000 ms on
    // mHandler, separate from the command handler. Earlier timers are removed first so only one
    // chain runs.
    private void initTimerToGetGps() {
        mHandler.removeCallbacksAndMessages(null);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                autoGetGps = true;
                Log.e("initTimerToGetGps  ", "timer get gps ");
                if (!DemoApplication.getInstance().deviceId.equals("")) {
                    HttpUtils.newInstance(getBaseContext()).getGPSLoc(DemoApplication.getInstance().deviceId, false);
                }
                if (startTimer) {
                    mHandler.postDelayed(this, 11 * 60 * 1000);
                }
            }
        };
        mHandler.post(r);

    }

    private void cancelTimer() {
        Log.e("", " stop timer ");
        startTimer = false;
        mHandler.removeCallbacksAndMessages(null);
    }

    // Reads "lat,lng" saved per user. Example: the default string "39.90403, 116.407525" splits
    // into 39.90403 and " 116.407525", and Double.parseDouble ignores the leading space.
    private LatLng getFirstLoc() {
        SharedConfig sharedConfig = new SharedConfig(this);
        SharedPreferences sp = sharedConfig.GetConfig();
        String username = sp.getString("UserI", null);
        SharedPreferences share = getSharedPreferences(username + "firstLoc", Context.MODE_PRIVATE);
        String firstLot = share.getString("loc", "39.90403, 116.407525");
        String[] lng_str = firstLot.split(",");
        LatLng latLng;
        if (lng_str != null && lng_str.length > 1) {
            double lat = Double.parseDouble(lng_str[0]);
            double lng = Double.parseDouble(lng_str[1]);
            latLng = new LatLng(lat, lng);
        } else
            latLng = new LatLng(39.90403, 116.407525);
        return latLng;
    }

    private void setInitLoc() {
        CameraUpdate changeLatLng = CameraUpdateFactory.newLatLngZoom(getFirstLoc(), 14);
        aMap.animateCamera(changeLatLng);
    }

    // Saves the newest track point as "lat,lng". Nothing is written when no fix was drawn, so the
    // previous value stays.
    private void setFirstLoc() {
        SharedConfig sharedConfig = new SharedConfig(this);
        SharedPreferences sp = sharedConfig.GetConfig();
        String username = sp.getString("UserI", null);
        SharedPreferences share = getSharedPreferences(username + "firstLoc", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        if (latLngs != null && latLngs.size() >= 1) {
            String lng_str = latLngs.get(latLngs.size() - 1).latitude + "," + latLngs.get(latLngs.size() - 1).longitude;
            edit.putString("loc", lng_str);
            edit.commit();
        }
    }

    // ---------------------------------获取位置定时器--------------
    private Runnable getLocRunnable = new Runnable() {
        @Override
        public void run() {
            HttpUtils.newInstance(getBaseContext()).getGPSLoc(DemoApplication.getInstance().deviceId, false);
            if (!stopGetGpsAgain) {
                handler.postDelayed(getLocRunnable, 20000);
                stopGetGpsAgain = true;
            }
        }
    };
    protected boolean stopGetGpsAgain = false;

    // Emergency polling: the counter reaches 3 on the third run, so requests go out at 21, 42 and
    // 63 s after the command.
    private Runnable getEmergency = new Runnable() {

        @Override
        public void run() {
            countEmergentcy++;
            HttpUtils.newInstance(getBaseContext()).getGPSLoc(DemoApplication.getInstance().deviceId, false);
            if (countEmergentcy < 3) {
                handler.postDelayed(this, 21000);
            }
        }
    };
    private int countEmergentcy = 0;
    // Ends the emergency state at 63 s whether or not a fix arrived, restoring the icon without
    // going through animation_stop_UL.
    private Runnable stopEmergentcyAnimation = new Runnable() {

        @Override
        public void run() {
            isEmergency = false;
            isstart = false;

            image_fastlocation.setVisibility(View.VISIBLE);
            ul_progressbar.setVisibility(View.GONE);

        }
    };
    private int audioPolls = 0;

    // Polls for the recorded audio with the token from the command reply. The counter also limits
    // how long record_manifest failures are tolerated.
    private Runnable getAudioRunnable = new Runnable() {

        @Override
        public void run() {
            HttpUtils.newInstance(getBaseContext()).getAudioResource(DemoApplication.getInstance().deviceId,
                    server_token + "", false);
            audioPolls++;
            if (audioPolls < 11) {
                handler.postDelayed(this, 10000);
            } else {
                audioPolls = 0;
            }
        }
    };
    public static final String STOP_RECORD_PROGRESS = "stop_record_progress";

    private String str_record;
    private static final String SMS_TAG = "constantly";
    private CMD_TYPE cmd_type = CMD_TYPE.IDLE;
    private static final int TYPE_CALL_PHONE = 1111;
    private static final int TYPE_SEND_SMS = 2222;
    // Static token of the latest command or SMS. It is read by audio polling and by every
    // StoreMonitorLog call.
    public static int server_token;

    // TYPE_CALL_PHONE confirms a call to the watch. TYPE_SEND_SMS confirms an SMS locate and then
    // starts the same polls and timeouts as the network commands: normal locate for NORMAL_LOC,
    // emergency otherwise.
    private void showNotifyDialog(final int typePhone, final String locationType) {

        final AlertDialog_Message adMsg = new AlertDialog_Message(this);
        adMsg.setTitle("提示");
        switch (typePhone) {
        case TYPE_CALL_PHONE:
            adMsg.setMessage("邦邦熊将通过打电话来进行远程监听，确定打电话吗？");
            adMsg.setPositiveButton("确定", new OnClickListener() {

                @Override
                public void onClick(View v) {

                    callToWatch(DemoApplication.getInstance().simCode);
                    adMsg.dismiss();

                }
            });
            break;
        case TYPE_SEND_SMS:
            adMsg.setMessage("邦邦熊将发送一条短信来获取定位信息，确定发送短信吗？");

            adMsg.setPositiveButton("确定", new OnClickListener() {

                @Override
                public void onClick(View v) {
                    new SendSmsTask(DemoApplication.getInstance().deviceId, locationType).execute();
                    if( locationType.equals(SendSmsTask.NORMAL_LOC)){
                        stopGetGpsAgain = false;
                        animation_play_NL();
                        handler.postDelayed(getLocRunnable, 25000);
                        handler.postDelayed(locTimeoutRunnable, 60000);
                    }else{
                        animation_play_UL();
                        isEmergency = true;
                        countEmergentcy = 0;
                        handler.postDelayed(getEmergency, 21000);
                        handler.postDelayed(stopEmergentcyAnimation, 63000);
                    }
                    
                    isstart = true;
                    adMsg.dismiss();
                }
            });
            break;

        default:
            break;
        }

        adMsg.setNegativeButton("取消", new OnClickListener() {

            @Override
            public void onClick(View v) {
                adMsg.dismiss();
            }
        });
    }

    // Fetches a token in the background, then on the UI thread sends the watch an SMS
    // "type:type:token". Example: type normal_loc and token T give "normal_loc:normal_loc:T". The
    // token also sets server_token through transformToken.
    class SendSmsTask extends AsyncTask<String, Void, CSSResult<Integer, String>> {
        public static final String NORMAL_LOC = "normal_loc";
        public static final String URGENT_LOC = "urgent_loc";
        private String dev;
        private String locationType;

        public SendSmsTask(String dev, String locationType) {
            super();
            this.dev = dev;
            this.locationType = locationType;
        }

        @Override
        protected CSSResult<Integer, String> doInBackground(String... params) {
            return HttpUtils.newInstance(ConstantlymonitorActivity.this).getSmsTk(dev, true);
        }

        @Override
        protected void onPostExecute(CSSResult<Integer, String> result) {
            if (result != null) {
                Log.e("result.getStatus()", "" + result.getStatus());
                switch (result.getStatus()) {
                case 200:
                    JSONObject json = null;
                    try {
                        json = new JSONObject(result.getResp());
                        String tk_sn = json.getString("tk_sn");

                        server_token = PidJudgeUtils.transformToken(tk_sn);
                        String simCode = DemoApplication.getInstance().simCode;
                        // SMS delivery is reported by the "action_msm_send" broadcast, carrying
                        // this bundle's tag and message.
                        String smsBody = locationType+":" + locationType + ":" + tk_sn;
                        Bundle bundle = new Bundle();
                        bundle.putString("tag", SMS_TAG);
                        bundle.putString("msg", "location");
                        PidJudgeUtils.sendSmsToWatch(ConstantlymonitorActivity.this,simCode,smsBody,bundle);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    // On failure the matching poll is stopped from repeating, or the emergency
                    // state is cleared, before the toast.
                    if(locationType.equals(SendSmsTask.NORMAL_LOC)){
                        stopGetGpsAgain = true;
                    }else if(locationType.equals(SendSmsTask.URGENT_LOC)){
                        isEmergency = false;
                    }
                    
                    ToastUtil.show(ConstantlymonitorActivity.this, "发送失败");
                    break;
                }

                super.onPostExecute(result);
            }
        }
    }

    // Fires 60 s after a normal locate unless a successful gps_loc reply removed it; it ends the
    // command and reports failure.
    private Runnable locTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            animation_stop_NL();
            isstart = false;
            ToastUtil.show(ConstantlymonitorActivity.this, getString(R.string.getinfo_fail));
        }
    };

    // On success, stores the device's member map and saves the relation of the logged-in account
    // to that device.
    @Override
    public void getMember(int status, String pid, String currentAccount, HashMap<String, MemberBean> map) {

        if (status == 200) {
            DemoApplication.getInstance().addReLationMap(pid, map);
            String relation = map.get(currentAccount).getRelation();
            FilePreferenceStoreUtil.getInstance(getBaseContext()).storeUserNDevRelation(currentAccount, pid, relation);
        }

    }

}
