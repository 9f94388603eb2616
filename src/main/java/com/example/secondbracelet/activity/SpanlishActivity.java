/*
 * Builds a three-page first-run guide in a ViewPager from parallel title, text and color arrays.
 * The last page's button records that the guide was seen and moves on to SMS login. Pages are
 * inflated once in onCreate and kept in pages, and the adapter only attaches and detaches those
 * same views.
 */
package com.example.secondbracelet.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.example.kidproject.R;
import com.example.welcome.SharedConfig;
import com.fenleto.SMS_RandLActivity;

import java.util.ArrayList;

/**
 * 第一次启动的引导页。最后一页的按钮记下 "First"=false 并进入短信注册/登录页面。
 */
public class SpanlishActivity extends Activity {

	/**
	 * The three arrays are indexed together by page number, so they must keep the same length. The
	 * page count comes from titles.length.
	 */
	private int[] titles = { R.string.guide_title_1, R.string.guide_title_2, R.string.guide_title_3 };
	private int[] texts = { R.string.guide_text_1, R.string.guide_text_2, R.string.guide_text_3 };
	private int[] colors = { R.color.guide_bg_1, R.color.guide_bg_2, R.color.guide_bg_3 };
	private ArrayList<View> pages = new ArrayList<View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_spanlish);
		ViewPager viewPager = (ViewPager) findViewById(R.id.vp_guide);
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < titles.length; i++) {
			// The pager is passed as parent only to get layout params (attach is false);
			// instantiateItem adds the page later.
			View page = inflater.inflate(R.layout.item_spanlish_page, viewPager, false);
			page.setBackgroundResource(colors[i]);
			((TextView) page.findViewById(R.id.tv_guide_title)).setText(titles[i]);
			((TextView) page.findViewById(R.id.tv_guide_text)).setText(texts[i]);
			Button start = (Button) page.findViewById(R.id.btn_guide_start);
			// 只有最后一页显示进入按钮
			if (i == titles.length - 1) {
				// The swipe hint is hidden on the last page, where the start button takes its
				// place.
				page.findViewById(R.id.tv_guide_swipe).setVisibility(View.GONE);
				start.setVisibility(View.VISIBLE);
				start.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						startLogin();
					}
				});
			}
			pages.add(page);
		}
		viewPager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself, so an identity check is enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}

	/**
	 * Writes "First"=false with commit, which writes synchronously. It then opens login and
	 * finishes, so Back does not return to the guide.
	 */
	private void startLogin() {
		// 引导页只显示一次
		SharedPreferences.Editor editor = new SharedConfig(this).GetConfig().edit();
		editor.putBoolean("First", false);
		editor.commit();
		startActivity(new Intent(this, SMS_RandLActivity.class));
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		finish();
	}
}
