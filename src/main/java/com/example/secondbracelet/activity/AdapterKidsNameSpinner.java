package com.example.secondbracelet.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belratro.db.Device;
import com.example.kidproject.R;

import java.util.List;

/**
 * 宝贝切换列表: one row per listed watch, showing the child's name. Row position is the index in
 * the list given, so the caller can look the device up by position.
 */
public class AdapterKidsNameSpinner extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context mContext;
	private List<Device> mList;

	public AdapterKidsNameSpinner(Context context, List<Device> list) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mList = list;
	}

	public void setData(List<Device> list) {
		mList = list;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_kids_name, parent, false);
		}
		TextView name = (TextView) convertView.findViewById(R.id.kid_name);
		String nameOfKid = mList.get(position).getNameOfKid();
		// A watch whose info has no name yet shows the default child name.
		if (nameOfKid == null || "".equals(nameOfKid)) {
			name.setText(mContext.getString(R.string.baby_default_name));
		} else {
			name.setText(nameOfKid);
		}
		return convertView;
	}
}
