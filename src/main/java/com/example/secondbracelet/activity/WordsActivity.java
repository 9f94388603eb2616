/*
 * Shows each LearningBean from LearninglFragment.beanList as a WordsFragment page in a ViewPager,
 * opening at the position passed in the Intent. While the pages are built, each bean whose image
 * file is missing under ConstantParams.WORDS_IMAGE_PATH is queued for a
 * DownLoadMultiFilesRunnable. Its DOWNLOAD_FINISH message on mHandler makes every page call
 * showImage. Selecting a page or receiving the "refresh_or_stop_record" broadcast stops the
 * animation on all pages; the receiver lives from onCreate to onDestroy.
 */
package com.example.secondbracelet.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratro.runnable.DownLoadMultiFilesRunnable;
import com.custom.util.ConstantParams;
import com.example.kidproject.R;
import com.example.kidproject.ToastUtil;
import com.example.push.DemoApplication;
import com.example.secondbracelet.fragment.LearningBean;
import com.example.secondbracelet.fragment.LearninglFragment;
import com.example.secondbracelet.fragment.WordsFragment;
import com.zendatro.requestParam.DownloadParam;
import com.zendatro.requestParam.FileEnum;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("HandlerLeak")
public class WordsActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {

	private PagerAdapter mAdapter;
	/**
	 * Start page from the Intent; -1 when the extra is missing, and then no fragment gets the
	 * start flag.
	 */
	private int position;
	/**
	 * Holds only WordsFragment instances, which the casts in mHandler and stopFragmentAnim rely
	 * on; the adapter shares this list object.
	 */
	private ArrayList<Fragment> fragmentList;
	/**
	 * The same object as the static LearninglFragment.beanList, not a copy, so it must be filled
	 * before this Activity is created.
	 */
	private ArrayList<LearningBean> beanList;

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			// Every page reloads its image, whether its own file was downloaded or was already on
			// disk.
			case DownLoadMultiFilesRunnable.DOWNLOAD_FINISH:

				for (int i = 0; i < fragmentList.size(); i++) {
					WordsFragment fragment = (WordsFragment) fragmentList.get(i);
					fragment.showImage();
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_words);
		initTitleBar();
		// Must run before the adapter is built, since it fills fragmentList and starts the
		// downloads.
		getData();
		ViewPager mViewPager = (ViewPager) findViewById(R.id.viewPager);
		FragmentManager fm = getSupportFragmentManager();
		mAdapter = new PagerAdapter(fm, fragmentList);

		mViewPager.setAdapter(mAdapter);
		// The true argument reverses the drawing order of the pages while they animate.
		mViewPager.setPageTransformer(true, new RotateDownPageTransformer());
		// One page on each side of the current one is kept alongside it.
		mViewPager.setOffscreenPageLimit(1);
		mViewPager.setPageMargin(20);
		mViewPager.setCurrentItem(position);
		mViewPager.setOnPageChangeListener(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction("refresh_or_stop_record");
		// From API 33 a receiver must state whether it is exported; RECEIVER_NOT_EXPORTED leaves
		// it to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private void initTitleBar() {
		TextView tvTitle = (TextView) findViewById(R.id.titlebar_title);
		tvTitle.setText("陪孩子学习");
		ImageView ivBack = (ImageView) findViewById(R.id.titlebar_back);
		ivBack.setImageResource(R.drawable.icon_back);
		ivBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void getData() {
		Intent intent = getIntent();
		position = intent.getIntExtra("position", -1);
		beanList = LearninglFragment.beanList;
		fragmentList = new ArrayList<Fragment>();

		List<DownloadParam> list = new ArrayList<DownloadParam>();

		HashMap<String, DownloadParam> map = new HashMap<String, DownloadParam>();

		int size = beanList.size();

		for (int i = 0; i < size; i++) {
			LearningBean bean = beanList.get(i);
			boolean flag = false;
			// Only the bean at the start position gets flag true.
			if (i == position) {
				flag = true;
			}
			WordsFragment itemFragment = new WordsFragment(bean, flag);
			fragmentList.add(itemFragment);

			String fn = bean.getOrg_fn();
			String ref = bean.getOrg_ref();
			// A file already present under WORDS_IMAGE_PATH + fn is not fetched again.
			String savePath = ConstantParams.WORDS_IMAGE_PATH + fn;

			File file = new File(savePath);
			if (!file.exists()) {
				DownloadParam param = new DownloadParam();
				param.fn = fn;
				param.r = ref;
				param.share = FileEnum.SHAREDFILE;
				param.deviId = DemoApplication.getInstance().deviceId;
				param.devType = "pt30";
				// src "0" here, while TimeLineServerTask uses "4" for voice and "16" for
				// recordings.
				param.src = "0";
				list.add(param);
				// Keyed by ref, so beans sharing a ref leave one map entry but two params in the
				// list.
				map.put(param.r, param);
			}
		}

		// With every image on disk no download starts, so mHandler gets no DOWNLOAD_FINISH.
		if (list.size() != 0) {
			// A new cached pool for each call; results come back only through mHandler.
			ExecutorService pool = Executors.newCachedThreadPool();
			DownLoadMultiFilesRunnable multiImageFilesRunnable = new DownLoadMultiFilesRunnable(this, mHandler);
			multiImageFilesRunnable.setPrifixPath(ConstantParams.WORDS_IMAGE_PATH);
			multiImageFilesRunnable.setParamsList(list);
			multiImageFilesRunnable.setRefMap(map);
			pool.execute(multiImageFilesRunnable);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(mReceiver);
		ImageLoader.getInstance().clearMemoryCache();
		ToastUtil.cancelToast();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.words, menu);
		return true;
	}

	class PagerAdapter extends FragmentPagerAdapter {
		private ArrayList<Fragment> list;

		public PagerAdapter(FragmentManager fm, ArrayList<Fragment> list) {
			super(fm);
			this.list = list;
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the fragment built in getData rather than creating one.
			return list.get(position);
		}

		@Override
		public int getCount() {
			return list.size();
		}

	}

	@Override
	public void onPageScrollStateChanged(int position) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Stops every page, not only the one just left.
		stopFragmentAnim();
	}

	private void stopFragmentAnim() {
		int size = fragmentList.size();
		for (int i = 0; i < size; i++) {
			WordsFragment fragment = (WordsFragment) fragmentList.get(i);
			fragment.stopAnim();
		}
	}

	/**
	 * ViewPager的动画效果
	 * 
	 */
	public class RotateDownPageTransformer implements ViewPager.PageTransformer {
		/**
		 * Rotation in degrees at a full page offset of 1 or -1.
		 */
		private static final float ROT_MAX = 20.0f;
		private float mRot;

		@Override
		public void transformPage(View view, float position) {

			// Worked example: at position -0.5 the page turns 20 * -0.5 = -10 degrees about its
			// bottom centre, at 0.5 by +10; pages more than one page away are reset to 0.
			if (position < -1) { // [-Infinity,-1)  
				// This page is way off-screen to the left.  

				ViewHelper.setRotation(view, 0);
			} else if (position <= 1) { // [-1,1]
				if (position < 0) { // [0，-1）

					mRot = (ROT_MAX * position); // ( 20*[0,-1( =[0,-20)
					ViewHelper.setPivotX(view, view.getMeasuredWidth() * 0.5f); // pivotX为turning center的X坐标  
					ViewHelper.setPivotY(view, view.getMeasuredHeight()); // pivotY为turning center的Y坐标  

					ViewHelper.setRotation(view, mRot);
				} else { // [1,0]
					mRot = (ROT_MAX * position); // ( 20*[1,0]=[20,0]
					ViewHelper.setPivotX(view, view.getMeasuredWidth() * 0.5f); // pivotX为turning center的X坐标   
					ViewHelper.setPivotY(view, view.getMeasuredHeight()); // pivotY为turning center的Y坐标   

					ViewHelper.setRotation(view, mRot);
				}
			} else { // (1,+Infinity]  
				ViewHelper.setRotation(view, 0);
			}
		}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Same effect as a page change: all fragments stop their animation; the Intent's
			// content is not read.
			stopFragmentAnim();
		}
	};

}
