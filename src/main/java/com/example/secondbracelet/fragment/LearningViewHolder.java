/*
 * Holds one word row's views, each looked up by id once when the holder is created, so the
 * adapter's binding only sets their content and visibility. Both listeners are handed on to
 * BaseViewHolder unchanged.
 */
package com.example.secondbracelet.fragment;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.kidproject.R;

public class LearningViewHolder extends BaseViewHolder {

	public ProgressBar pbImgLoading;
	public ImageView ivLearnImage;
	public TextView tvWord;
	public TextView tvSymbol;
	public TextView tvMeans;
	public ImageView ivRecord;
	public TextView tvPushed;

	
	/**
	 * Container of the check column that the adapter shows, hides and slides in during edit mode.
	 */
	public RelativeLayout checkView;
	public CheckBox cbChoice;

	
	
	public LearningViewHolder(View v,
			RecyclerItemClickListener listener,
			RecyclerItemLongClickListener longListener) {
		super(v, listener, longListener);
		checkView = (RelativeLayout) v.findViewById(R.id.rl_check);
		cbChoice = (CheckBox) v.findViewById(R.id.cb_choice);
		
		pbImgLoading = (ProgressBar)v.findViewById(R.id.pb_image_loading);
		ivLearnImage = (ImageView)v.findViewById(R.id.iv_learn_image);
		tvWord = (TextView)v.findViewById(R.id.tv_learn_wrod);
		tvSymbol = (TextView) v.findViewById(R.id.tv_symbol);
		tvMeans = (TextView) v.findViewById(R.id.tv_means);
		ivRecord = (ImageView) v.findViewById(R.id.iv_read_record);
		tvPushed = (TextView) v.findViewById(R.id.tv_pushed);
	}




	
}
