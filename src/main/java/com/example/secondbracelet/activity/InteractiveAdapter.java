/*
 * Drives a chat-style RecyclerView timeline of text and voice messages for one device. setList
 * sorts the beans by timestamp, and each row is bound into a left or right layout depending on
 * whether its author matches the stored account. Voice rows can be played, downloaded again or
 * resent. They share currentPlayingPosition and isPlaying with releaseRecord, and results are
 * passed back to the owner through the Handler from setHandler. setDeviceId, setHandler and
 * setOnGetRecyclerPosition must be called before rows are bound or tapped.
 */
package com.example.secondbracelet.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belratro.db.TimeLineDBManager;
import com.belratro.runnable.DownLoadFnRTask;
import com.ccl.view.MessageWindow;
import com.custom.util.AudioUtils;
import com.custom.util.ConstantParams;
import com.custom.util.ConvertUtil;
import com.example.customerAlertDialog.AlertDialog_Message;
import com.example.kidproject.R;
import com.example.kidproject.ToastUtil;
import com.example.push.DemoApplication;
import com.example.welcome.SharedConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

@SuppressLint({"UseSparseArrays", "ResourceAsColor"})
public class InteractiveAdapter extends RecyclerView.Adapter<InteractiveViewHolder> {

	public static final int LEFT_SIDE = -1;
	public static final int RIGHT_SIDE = 1;
	// Text colours for the read-status label, one for the had_read string and one for the
	// had_reached string.
	private static final int READ_COLOR = Color.parseColor("#2b9b2e");
	private static final int REACHE_COLOR = Color.parseColor("#ff5555");

	private ArrayList<TimeLineBean> mList;

	// Message codes sent to mHandler: RESTART_LOOP after playback stops, and the two resend codes
	// carry the row index in arg1.
	public static final int RESTART_LOOP = -10;
	public static final int RESEND_MSG_RECORD = -11;
	public static final int RESEND_MSG_TEXT = -12;

	// Index of the row whose voice clip is playing, or -1 when none; its row shows the running
	// play animation.
	private int currentPlayingPosition = -1;
	private boolean isPlaying = false;
	private Context mContext;

	private HashMap<String, Bitmap> headIconMap = new HashMap<String, Bitmap>();

	private String deviceId;

	private Handler mHandler;

	private String adminAccount;

	// The account id read from config key "UserI" decides which messages count as the local user's
	// and are drawn on the right.
	public InteractiveAdapter(Context context) {
		mContext = context;

		SharedConfig mSharedConfig = new SharedConfig(context);
		adminAccount = mSharedConfig.GetConfig().getString("UserI", "");
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	@Override
	public int getItemCount() {
		int listSize = 0;
		if (mList != null) {
			listSize = mList.size();
		}
		return listSize;
	}

	private TimeLineBean getItem(int position) {
		TimeLineBean bean = null;
		if (mList != null && mList.size() != 0) {
			bean = mList.get(position);
		}
		return bean;
	}

	// The side is chosen by the same author test that onBindViewHolder uses, so each bound holder
	// has the side-specific views that branch touches.
	@Override
	public int getItemViewType(int position) {
		TimeLineBean bean = getItem(position);
		String by = bean.getBy();
		int type = LEFT_SIDE;
		if (by.equals(adminAccount)) {
			type = RIGHT_SIDE;
		}
		return type;
	}

	@Override
	public InteractiveViewHolder onCreateViewHolder(ViewGroup vg, final int viewType) {
		View view = null;
		if (viewType == LEFT_SIDE) {
			view = LayoutInflater.from(mContext).inflate(R.layout.item_interactive_follow, vg, false);
		} else if (viewType == RIGHT_SIDE) {
			view = LayoutInflater.from(mContext).inflate(R.layout.item_interactive_admin, vg, false);
		}
		return new InteractiveViewHolder(view, viewType, null, null);
	}

	@Override
	public void onBindViewHolder(final InteractiveViewHolder vh, final int position) {
		// Called unconditionally, so a listener must be registered before the first bind.
		mOnGetRecyclerPosition.currentNewShowPosition(position);

		final TimeLineBean bean = mList.get(position);
		String by = bean.getBy();
		final String cmd = bean.getCmd();

		// 显示日期
		long ts = bean.getTs();
		showDate(vh.tvDate, ts, position);

		// A row in progress shows the spinner and hides the resend button and the length label.
		final boolean needProgress = bean.isNeedProgress();
		if (needProgress) {
			vh.progress.setVisibility(View.VISIBLE);
		} else {
			vh.progress.setVisibility(View.GONE);
		}

		if (by.equals(adminAccount)) {
			String relation = DemoApplication.getInstance().getRelation(deviceId, by);
			vh.tvNickName.setText("我");
			// The avatar is picked from the relation text: one containing 爸 or 爹 gets the dad
			// icon, one containing 妈 or 娘 the mom icon, and anything else the default.
			if (relation.contains("爸") || relation.contains("爹")) {
				vh.ivHead.setImageResource(R.drawable.icon_dad);
			} else if (relation.contains("妈") || relation.contains("娘")) {
				vh.ivHead.setImageResource(R.drawable.icon_mon);
			} else {
				vh.ivHead.setImageResource(R.drawable.icon_default_relation);
			}

			// 发送失败按钮
			if (needProgress) {
				vh.ibResend.setVisibility(View.GONE);
			} else {
				vh.progress.setVisibility(View.GONE);
				boolean sendFailer = bean.isSendFailer();
				if (sendFailer) {
					vh.ibResend.setVisibility(View.VISIBLE);
					vh.ibResend.setOnClickListener(new View.OnClickListener() {

						// Marks the row as sending again and redraws it, then asks the handler to
						// resend. The code is RESEND_MSG_RECORD for "voice" and RESEND_MSG_TEXT
						// otherwise, and arg1 holds the position captured at bind time.
						@Override
						public void onClick(View v) {
							TimeLineBean lineBean = mList.get(position);
							lineBean.setSendFailer(false);
							lineBean.setNeedProgress(true);
							notifyItemChanged(position);
							Message msg = new Message();
							msg.arg1 = position;
							if ("voice".equals(cmd)) {
								msg.what = RESEND_MSG_RECORD;
							} else {
								msg.what = RESEND_MSG_TEXT;
							}
							mHandler.sendMessage(msg);
						}
					});
				} else {
					vh.ibResend.setVisibility(View.GONE);
				}
			}

			// 显示已读、已送达
			if (cmd.equals("hello_lt")) {
				String isRead = bean.getIsRead();
				if ("".equals(isRead) || isRead == null) {
					vh.tvIsRead.setVisibility(View.INVISIBLE);
				} else {
					vh.tvIsRead.setVisibility(View.VISIBLE);
					vh.tvIsRead.setText(isRead);
					if (isRead.equals(mContext.getString(R.string.had_read))) {
						vh.tvIsRead.setTextColor(READ_COLOR);
					} else if (isRead.equals(mContext.getString(R.string.had_reached))) {
						vh.tvIsRead.setTextColor(REACHE_COLOR);
					}
				}

			} else {
				vh.tvIsRead.setVisibility(View.GONE);
			}

		} else {
			vh.ivHead.setVisibility(View.VISIBLE);

			// A message with a non-empty author is labelled with that author's relation to the
			// device, falling back to the elder string. A message with an empty author is labelled
			// with the kid's name or "宝贝" and uses the device's head image.
			if (!"".equals(by) && by != null) {
				String relation = DemoApplication.getInstance().getRelation(deviceId, by);
				if ("".equals(relation)) {
					relation = mContext.getString(R.string.elder);
				}
				vh.tvNickName.setText(relation);
				if (relation.contains("爸") || relation.contains("爹")) {
					vh.ivHead.setImageResource(R.drawable.icon_dad);
				} else if (relation.contains("妈") || relation.contains("娘")) {
					vh.ivHead.setImageResource(R.drawable.icon_mon);
				} else {
					vh.ivHead.setImageResource(R.drawable.icon_default_relation);
				}
			} else {
				String currentNameOfKid = DemoApplication.getInstance().getNameOfkid(deviceId);
				if ("".equals(currentNameOfKid)) {
					currentNameOfKid = "宝贝";
				}
				vh.tvNickName.setText(currentNameOfKid);
				showHeadIcon(vh.ivHead, deviceId, position);
			}

			if ("sos_record".equals(cmd)) {
				vh.tvSos.setVisibility(View.VISIBLE);
			} else {
				vh.tvSos.setVisibility(View.GONE);
			}
		}

		vh.tvMsg.setText(bean.getText());
		vh.tvReload.setVisibility(View.GONE);
		// Only hello_record, sos_record, voice and record are treated as audio; every other
		// command clears the record icon, length and click handler that a recycled view may still
		// carry.
		if (!("hello_record".equals(cmd) || "sos_record".equals(cmd) || "voice".equals(cmd) || "record".equals(cmd))) {
			if (by.equals(adminAccount)) {
				vh.ivRecord.setVisibility(View.GONE);
			} else {
				vh.llLayoutRecord.setVisibility(View.GONE);
			}
			vh.tvLen.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			vh.tvLen.setText("");
			vh.llMsg.setOnClickListener(null);
		} else {
			String len;

			// 发送失败按钮
			if (!"voice".equals(cmd) && by.equals(adminAccount)) {
				vh.ibResend.setVisibility(View.GONE);
			}

			// 录音按钮
			if (by.equals(adminAccount)) {
				vh.ivRecord.setVisibility(View.VISIBLE);
			} else {
				vh.llLayoutRecord.setVisibility(View.VISIBLE);
			}
			vh.tvLen.setVisibility(View.VISIBLE);

			len = bean.getLen();
			// For other people's messages, the sendFailer flag marks a clip as already played
			// (doRecord sets it on play), and an unplayed clip shows the oval dot.
			if (!by.equals(adminAccount)) {
				boolean isPlayed = bean.isSendFailer();
				if (isPlayed) {
					vh.tvLen.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				} else {
					vh.tvLen.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.shape_oval, 0, 0);
				}
			} else {
				vh.tvLen.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}

			final String path = ConstantParams.recordPath + bean.getFn();
			File file = new File(path);
			final boolean isFileExist = file.exists();
			// When the clip file is missing locally, the length label is swapped for a reload
			// button that starts a DownLoadFnRTask reporting to mHandler.
			if (!needProgress) {
				if (!isFileExist) {
					vh.tvLen.setText("");
					vh.tvLen.setVisibility(View.GONE);
					vh.tvReload.setVisibility(View.VISIBLE);
					vh.tvReload.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							DownLoadFnRTask task = new DownLoadFnRTask(mContext, deviceId, mList.get(position));
							task.setHandler(mHandler);
							task.execute();
						}
					});
				} else {
					vh.tvLen.setVisibility(View.VISIBLE);
					// A missing, empty or "0" length is measured from the file, then stored on the
					// bean and in the database, so later binds reuse it. For example, a measured
					// "7" is shown as "7s", and an empty result is shown empty.
					if (len == null || "".equals(len) || "0".equals(len)) {
						len = InteractiveBabyActivity.getRecordLen(mContext, ConstantParams.recordPath + bean.getFn());
						bean.setLen(len);
						TimeLineDBManager.getInstance(mContext).updateUploadRcordMessage(deviceId, bean);
						if (!"".equals(len)) {
							len = len + "s";
						}
					} else {
						len = len + "s";
					}
					vh.tvLen.setText(len);
				}
			} else {
				vh.tvLen.setVisibility(View.GONE);
			}
			doRecord(by, vh.llMsg, vh.ivRecord, position, path, isFileExist, needProgress);
		}

		deleteItem(vh.llMsg, position);

	}

	/**
	 * 显示时间
	 * 
	 * @param tv
	 */
	private void showDate(TextView tv, long ts, int position) {
		boolean showDate = false;
		if (position == 0) {
			showDate = true;
		} else if (position > 0) {
			long lastTs = mList.get(position - 1).getTs();
			if (ts - lastTs >= 300) {
				showDate = true;
			} else {
				showDate = false;
			}
		}
		if (showDate) {
			tv.setVisibility(View.VISIBLE);
			String date = ConvertUtil.convertToTimeLineDate(ts);
			tv.setText(date);
		} else {
			tv.setVisibility(View.GONE);
		}
	}

	// Uses the image saved under imagePath plus the given id when that file exists, and the
	// bundled default otherwise.
	private void showHeadIcon(ImageView ivHeadFollow, String byWho, int position) {
		File file = new File(ConstantParams.imagePath + byWho);
		if (file.exists()) {
			Bitmap decodeFile = BitmapFactory.decodeFile(file.getAbsolutePath());
			ivHeadFollow.setImageBitmap(decodeFile);
		} else {
			Bitmap defualtIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.managementofbaby);
			ivHeadFollow.setImageBitmap(defualtIcon);
		}
	}

	/**
	 * 删除item
	 * 
	 * @param msgLayout
	 * @param position
	 */
	private void deleteItem(LinearLayout msgLayout, final int position) {
		msgLayout.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				showMessageDialog(position);
				return false;
			}
		});
	}

	// On confirm, any playing clip is stopped first with a loop restart. The bean is then removed
	// from the list, every row is redrawn because later positions shift, and the bean is deleted
	// from the database.
	private void showMessageDialog(final int position) {
		final AlertDialog_Message dialog = new AlertDialog_Message(mContext);
		dialog.setTitle(mContext.getString(R.string.comment));
		dialog.setMessage(mContext.getString(R.string.comment_detail));
		dialog.setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
			public void onClick(View v) {
				if (isPlaying) {
					releaseRecord(true, true);
				}
				TimeLineBean lineBean = mList.get(position);
				mList.remove(lineBean);
				notifyDataSetChanged();
				TimeLineDBManager.getInstance(mContext).delete(deviceId, lineBean);
				dialog.dismiss();
			}
		});
		dialog.setNegativeButton(mContext.getString(R.string.cancel), new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	private void doRecord(final String by, LinearLayout layoutMsg, ImageView imageRecord, final int position, final String path,
			final boolean isFileExist, final boolean needProgress) {
		// Only the row at currentPlayingPosition gets the running animation; every other row shows
		// the still frame.
		AnimationDrawable adRecord = (AnimationDrawable) mContext.getResources().getDrawable(R.drawable.anim_play);
		if (position == currentPlayingPosition) {
			imageRecord.setImageDrawable(adRecord);
			adRecord.start();
		} else {
			imageRecord.setImageResource(R.drawable.anim_play_2);
		}

		layoutMsg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (needProgress) {
					ToastUtil.show(mContext, "正在获取语音...");
				} else {
					if (!isFileExist) {
						ToastUtil.show(mContext, "找不到语音文件,请尝试点击侧边按钮获取");
					} else {
						// Playing someone else's clip marks it played and persists that, so the
						// unplayed dot disappears on the next bind.
						if (!by.equals(adminAccount)) {
							TimeLineBean bean = mList.get(position);
							bean.setSendFailer(true);
							TimeLineDBManager.getInstance(mContext).updateUploadRcordMessage(deviceId, bean);
						}

						// Tapping the row that is playing stops it; tapping another row starts
						// that clip.
						if (position == currentPlayingPosition && isPlaying) {
							releaseRecord(true, true);
						} else {
							isPlaying = true;
							MessageWindow.stopRecordAnim();
							AudioUtils.newInstance().playAudio(path);
							// 修改上一条和当前播放的position
							notifyItemChanged(currentPlayingPosition);
							currentPlayingPosition = position;
							notifyItemChanged(currentPlayingPosition);

							// When the clip ends, the player is released and the handler is told
							// to restart its loop.
							AudioUtils.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

								@Override
								public void onCompletion(MediaPlayer mp) {
									releaseRecord(true, true);
								}
							});
						}

					}

				}
			}
		});
	}

	// Sorts the caller's list in place, oldest first, and keeps a reference to it rather than a
	// copy.
	public void setList(ArrayList<TimeLineBean> list) {
		Collections.sort(list, new TimeComparator());
		mList = list;
		notifyDataSetChanged();
	}

	// -1, meaning nothing is playing, is left unchanged; otherwise the index moves by offset, so 4
	// with offset 2 becomes 6.
	public void shiftPlayingPosition(int offset) {
		if (currentPlayingPosition != -1) {
			currentPlayingPosition = currentPlayingPosition + offset;
		}
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	// Ends the in-progress state of one row and redraws only that row.
	public void notifyItemChangeState(int position) {
		mList.get(position).setNeedProgress(false);
		notifyItemChanged(position);
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	// Does nothing unless a clip is playing. release frees the shared MediaPlayer. Clearing the
	// state and redrawing every row stops the animation. loop posts RESTART_LOOP, so mHandler must
	// be set first.
	public void releaseRecord(boolean loop, boolean release) {
		if (isPlaying) {
			if (release) {
				AudioUtils.getMediaPlayer().release();
			}
			isPlaying = false;
			currentPlayingPosition = -1;
			notifyDataSetChanged();
			if (loop) {
				mHandler.sendEmptyMessage(RESTART_LOOP);
			}
		}
	}

	public void cleanHeadIconMap() {
		headIconMap.clear();
	}

	// Orders beans by ts, ascending. It compares the sign of the long difference instead of
	// narrowing it to int, so 10 against 3 returns 1.
	class TimeComparator implements Comparator<TimeLineBean> {

		@Override
		public int compare(TimeLineBean lhs, TimeLineBean rhs) {
			long lts = lhs.getTs();
			long rts = rhs.getTs();
			long longts = lts - rts;
			return longts > 0 ? 1 : (longts < 0 ? -1 : 0);
		}
	}

	private OnGetRecyclerPosition mOnGetRecyclerPosition;

	public void setOnGetRecyclerPosition(OnGetRecyclerPosition onGetRecyclerPosition) {
		this.mOnGetRecyclerPosition = onGetRecyclerPosition;
	}

	public interface OnGetRecyclerPosition {
		void currentNewShowPosition(int position);
	}
}
