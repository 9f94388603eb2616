/*
 * Builds an in-app dialog showing a title, time and content plus, by style, either a tap-to-play
 * recording or a button that reveals the event's position on a map. Callers set the style and
 * listeners, then call showMessageWindow, which registers the close receiver and shows the dialog.
 * Dismissal stops this window's own playback, tears down the map if it was started and unregisters
 * the receiver. The static recordAnim is shared by every instance and by other screens, so
 * stopping it from anywhere halts whichever window's animation is running.
 */
package com.ccl.view;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Build;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.belratro.db.TimeLineDBManager;
import com.custom.util.AudioUtils;
import com.custom.util.ConstantParams;
import com.custom.util.ConvertUtil;
import com.example.kidproject.R;
import com.example.kidproject.ToastUtil;
import com.example.push.DemoApplication;
import com.example.secondbracelet.activity.InteractiveBabyActivity;

import java.io.File;

/**
 * 应用内弹窗：样式0为录音提醒(播放录音，SOS录音另加SOS标志)，样式1为消息提醒(查看发生的位置)。
 * 开始播放时发送"refresh_or_stop_record"，让其他界面停止各自的播放动画；收到"window_close"时关闭。
 */
public class MessageWindow {
	// 正在播放的弹窗的录音动画，其他界面播放前调用stopRecordAnim()停止它
	private static AnimationDrawable recordAnim;

	private Context context;
	private Dialog dialog;
	private LinearLayout llHead, llRecord;
	private ImageView ivSos, ivRecord;
	private TextView tvTitle, tvTime, tvContent, tvLook, tvPlace;
	private MapView mapView;
	/**
	 * Set only after the map got onCreate and onResume, so dismissal calls onPause and onDestroy
	 * for a started map, and only once.
	 */
	private boolean mapCreated;

	public MessageWindow(Context context) {
		this.context = context;
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.layout_message_window);
		// Touching outside the dialog does not close it.
		dialog.setCanceledOnTouchOutside(false);
		llHead = (LinearLayout) dialog.findViewById(R.id.ll_window_head);
		ivSos = (ImageView) dialog.findViewById(R.id.iv_window_sos);
		tvTitle = (TextView) dialog.findViewById(R.id.tv_window_title);
		tvTime = (TextView) dialog.findViewById(R.id.tv_window_time);
		tvContent = (TextView) dialog.findViewById(R.id.tv_window_content);
		llRecord = (LinearLayout) dialog.findViewById(R.id.ll_window_record);
		ivRecord = (ImageView) dialog.findViewById(R.id.iv_window_record);
		tvLook = (TextView) dialog.findViewById(R.id.tv_window_look);
		tvPlace = (TextView) dialog.findViewById(R.id.tv_window_place);
		mapView = (MapView) dialog.findViewById(R.id.window_map);
		dialog.findViewById(R.id.tv_window_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// 关闭弹窗时停止它正在播放的录音
				if (recordAnim != null && recordAnim == ivRecord.getDrawable()) {
					AudioUtils.newInstance().releaseMediaPlayer();
					stopRecordAnim();
				}
				if (mapCreated) {
					mapView.onPause();
					mapView.onDestroy();
					mapCreated = false;
				}
				// A window dismissed without ever being shown was never registered, so
				// unregistering throws IllegalArgumentException, which is caught here.
				try {
					MessageWindow.this.context.getApplicationContext().unregisterReceiver(closeReceiver);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// isShowing skips the dismiss when the broadcast reaches a window that is not on
			// screen.
			if ("window_close".equals(intent.getAction()) && dialog.isShowing()) {
				try {
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
					// MainPage发送此广播时已在销毁，窗口可能已被系统移除；关闭监听仍会执行
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * 0：录音提醒；1：消息提醒
	 */
	public void setWindowStyle(int style) {
		// Any other style value leaves both views as the layout defines them.
		if (style == 0) {
			llRecord.setVisibility(View.VISIBLE);
			tvLook.setVisibility(View.GONE);
		} else if (style == 1) {
			llRecord.setVisibility(View.GONE);
			tvLook.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 点击播放录音ConstantParams.recordPath + fn，并把token为tk的录音记为已播放；imageView为互动宝贝tab上的红点，可为null
	 */
	public void setRecordListener(final String fn, final String tk, final ImageView imageView) {
		llRecord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 再点一次停止播放
				if (recordAnim != null && recordAnim == ivRecord.getDrawable()) {
					AudioUtils.newInstance().releaseMediaPlayer();
					stopRecordAnim();
					return;
				}
				String path = ConstantParams.recordPath + fn;
				// A null fn or a file not yet on disk shows a toast and leaves any current
				// playback alone.
				if (fn == null || !new File(path).exists()) {
					ToastUtil.show(context, context.getString(R.string.window_record_missing));
					return;
				}
				// The previous animation is stopped and the broadcast tells other screens to stop
				// theirs before the new audio starts, so only one animation is visible.
				stopRecordAnim();
				context.sendBroadcast(new Intent("refresh_or_stop_record"));
				AudioUtils.newInstance().playAudio(path);
				// The record image's drawable must be an AnimationDrawable for this cast; storing
				// it in the shared field lets other code stop it.
				recordAnim = (AnimationDrawable) ivRecord.getDrawable();
				recordAnim.start();
				// The listener goes on the player AudioUtils holds after playAudio, and stops the
				// animation only while it still belongs to this window, since another window may
				// have taken over.
				AudioUtils.getMediaPlayer().setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						if (recordAnim == ivRecord.getDrawable()) {
							stopRecordAnim();
						}
					}
				});
				// Marks the recording with this token as played for the current watch and tells
				// the interactive screen to reload its list.
				if (tk != null) {
					TimeLineDBManager.getInstance(context).updateDownloadRcordMessage(
							DemoApplication.getInstance().deviceId, tk, true);
					InteractiveBabyActivity.needReFresh = true;
				}
				if (imageView != null) {
					imageView.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * SOS录音的样式
	 */
	public void showSOS() {
		ivSos.setVisibility(View.VISIBLE);
		llHead.setBackgroundColor(context.getResources().getColor(R.color.red_light));
	}

	/**
	 * 点击"查看位置"在地图上显示消息发生的位置及精度范围
	 */
	public void setLookClickListener(final double latitude, final double longitude, final int radius,
			final long ts, final String title, final String des) {
		tvLook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button gives way to a place line holding the converted time and the radius.
				// The map view's lifecycle is then started by hand and recorded in mapCreated for
				// teardown.
				tvLook.setVisibility(View.GONE);
				tvPlace.setText(context.getString(R.string.window_place, ConvertUtil.convertToT(ts), radius));
				tvPlace.setVisibility(View.VISIBLE);
				mapView.setVisibility(View.VISIBLE);
				mapView.onCreate(null);
				mapView.onResume();
				mapCreated = true;
				AMap aMap = mapView.getMap();
				LatLng latLng = new LatLng(latitude, longitude);
				aMap.addMarker(new MarkerOptions().position(latLng).title(title).snippet(des)
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_gps)));
				// The circle is drawn at the given radius around the marker, and the camera zooms
				// to level 16 on the same point.
				aMap.addCircle(new CircleOptions().center(latLng).radius(radius)
						.strokeColor(context.getResources().getColor(R.color.log_circle_stroke))
						.fillColor(context.getResources().getColor(R.color.log_circle_fill)).strokeWidth(1));
				aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
			}
		});
	}

	public void showMessageWindow(String title, String time, String content) {
		tvTitle.setText(title);
		tvTime.setText(time);
		tvContent.setText(content);
		// The receiver goes on the application context, and the dismiss listener unregisters it
		// from that same context.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.getApplicationContext().registerReceiver(closeReceiver, new IntentFilter("window_close"), Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.getApplicationContext().registerReceiver(closeReceiver, new IntentFilter("window_close"));
		}
		dialog.show();
	}

	/**
	 * 停止弹窗的录音动画(播放器由调用者处理)
	 */
	public static void stopRecordAnim() {
		if (recordAnim != null) {
			recordAnim.stop();
			// Frame 2 stays shown as the idle image; clearing the field makes later identity
			// checks see no active playback.
			recordAnim.selectDrawable(2);
			recordAnim = null;
		}
	}
}
