/*
 * RecyclerView holder that passes clicks and long clicks on the whole item to optional listeners,
 * together with the item's adapter position.
 */
package com.example.secondbracelet.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * RecyclerView的ViewHolder基类, 条目的点击和长按事件交给对应的监听(可为null)
 */
public class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
		View.OnLongClickListener {

	private RecyclerItemClickListener mClickListener;
	private RecyclerItemLongClickListener mLongClickListener;

	public BaseViewHolder(View itemView, RecyclerItemClickListener clickListener,
			RecyclerItemLongClickListener longClickListener) {
		super(itemView);
		this.mClickListener = clickListener;
		this.mLongClickListener = longClickListener;
		// 只有设置了监听才接管条目的点击和长按
		if (mClickListener != null) {
			itemView.setOnClickListener(this);
		}
		if (mLongClickListener != null) {
			itemView.setOnLongClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// Only reached when mClickListener is non-null, since the holder is set as click listener
		// only then. getAdapterPosition can be RecyclerView.NO_POSITION, for example after a
		// removal, and is passed on as is.
		mClickListener.onItemClick(v, getAdapterPosition());
	}

	@Override
	public boolean onLongClick(View v) {
		mLongClickListener.onItemLongClick(v, getAdapterPosition());
		// Returning true consumes the long press so no click follows.
		return true;
	}

	/**
	 * 条目点击监听
	 */
	public interface RecyclerItemClickListener {
		void onItemClick(View view, int position);
	}

	/**
	 * 条目长按监听
	 */
	public interface RecyclerItemLongClickListener {
		void onItemLongClick(View view, int position);
	}
}
