/*
 * Holds the views of one message row, looked up once by id. Which optional views are looked up
 * depends on the side passed in: left rows carry the SOS label and the record layout, and right
 * rows carry the resend button and the read label. Fields for the other side stay null.
 */
package com.example.secondbracelet.activity;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.kidproject.R;
import com.example.secondbracelet.fragment.BaseViewHolder;

public class InteractiveViewHolder extends BaseViewHolder {

	public TextView tvDate;
	public ImageView ivHead;
	public TextView tvNickName;
	public LinearLayout llMsg;
	public TextView tvMsg;
	public ImageView ivRecord;
	public TextView tvLen, tvReload;
	public LinearLayout llLayoutRecord;
	public ProgressBar progress;
	public TextView tvSos, tvIsRead;
	public ImageButton ibResend;

	/**
	 * The two listeners are handed to BaseViewHolder unchanged; the adapter passes null for both.
	 */
	public InteractiveViewHolder(View v, int viewType, RecyclerItemClickListener recyclerItemClickListener, RecyclerItemLongClickListener recyclerItemLongClickListener) {
		super(v, recyclerItemClickListener, recyclerItemLongClickListener);
		tvDate = (TextView) v.findViewById(R.id.tv_date);
		ivHead = (ImageView) v.findViewById(R.id.iv_head);
		tvNickName = (TextView) v.findViewById(R.id.tv_nickname);
		llMsg = (LinearLayout) v.findViewById(R.id.ll_msg);
		tvMsg = (TextView) v.findViewById(R.id.tv_msg);
		ivRecord = (ImageView) v.findViewById(R.id.iv_record);
		tvLen = (TextView) v.findViewById(R.id.tv_record_len);
		tvReload = (TextView) v.findViewById(R.id.tv_reload);
		progress = (ProgressBar) v.findViewById(R.id.progress);

		// tvSos and llLayoutRecord exist only in the left layout; they stay null in right-side
		// holders.
		if (viewType == InteractiveAdapter.LEFT_SIDE) {
			tvSos = (TextView) v.findViewById(R.id.tv_sos);
			llLayoutRecord = (LinearLayout) v.findViewById(R.id.ll_layout_record);
		}

		// The adapter touches ibResend and tvIsRead only in its branch for the local user's
		// messages, which always gets a right-side holder.
		if (viewType == InteractiveAdapter.RIGHT_SIDE) {
			ibResend = (ImageButton) v.findViewById(R.id.ib_resend);
			tvIsRead = (TextView)v.findViewById(R.id.tv_isread);
		}

	}

}
