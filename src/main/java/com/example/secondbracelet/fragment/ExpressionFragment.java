/*
 * Shows a grid of ten watch emoticons and broadcasts the chosen one as action "getImage" with
 * "from"="Emotion". The adapter and the click handler both index charList and drawableList by grid
 * position.
 */
package com.example.secondbracelet.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.example.kidproject.R;

/**
 * 表情选择, 点击表情后发送广播getImage(表情图片和对应的字符),
 * 互动页面(InteractiveBabyActivity, NewInteractiveBaby)收到后插入到输入框
 */
public class ExpressionFragment extends Fragment {

	// 手表能显示的表情字符和对应的图片
	private static final String[] charList = { "☕", "✿", "♥", "♫", "✈", "☻", "★", "☀", "☔", "✌" };
	/**
	 * drawableList[i] is the picture for charList[i], so both arrays must keep the same order and
	 * length. getCount uses drawableList's length.
	 */
	private static final int[] drawableList = { R.drawable.emoj_coffee2615, R.drawable.emoj_flower273f,
			R.drawable.emoj_heart2665, R.drawable.emoj_music_266b, R.drawable.emoj_plane2708,
			R.drawable.emoj_smile263b, R.drawable.emoj_start2605, R.drawable.emoj_sun2600,
			R.drawable.emoj_umbra2614, R.drawable.emoj_ye270c };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.layout_expression, container, false);
		GridView gridView = (GridView) layout.findViewById(R.id.gv_expression);
		gridView.setAdapter(new ExpressionAdapter());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.setAction("getImage");
				intent.putExtra("from", "Emotion");
				// Receivers get "image" as an int drawable id and "code" as the character for the
				// watch.
				intent.putExtra("image", drawableList[position]);
				intent.putExtra("code", charList[position]);
				getActivity().sendBroadcast(intent);
			}
		});
		return layout;
	}

	class ExpressionAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return drawableList.length;
		}

		@Override
		public Object getItem(int position) {
			return charList[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {
				imageView = new ImageView(getActivity());
				// 8 dp converted to pixels. At density 2.0 this gives 16 px, and the int cast
				// drops any fraction.
				int padding = (int) (8 * getResources().getDisplayMetrics().density);
				imageView.setPadding(padding, padding, padding, padding);
			} else {
				// Recycled views come only from this adapter, which creates nothing but
				// ImageViews, so the cast holds.
				imageView = (ImageView) convertView;
			}
			imageView.setImageResource(drawableList[position]);
			return imageView;
		}
	}
}
