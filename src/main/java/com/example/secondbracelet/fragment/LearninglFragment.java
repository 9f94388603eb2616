/*
 * Shows a list of words to learn in a RecyclerView. It loads the list from stored word ids through
 * LearningDbTask, and falls back to LearningNetTask when that reports DB_EMPTY or when the user
 * asks for a new group. Both tasks get the static beanList and mHandler. mHandler then refreshes
 * the adapter, starts background downloads of missing image and sound files, and saves the current
 * ids to per-device preferences. In edit mode the user ticks words, and pushWordsToWatch sends
 * their ids out through PushWordsTask. A broadcast receiver, registered in onCreateView and
 * unregistered in onDestroy, stops playback.
 */
package com.example.secondbracelet.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belratro.runnable.DownLoadMultiFilesRunnable;
import com.custom.util.ConstantParams;
import com.example.kidproject.R;
import com.example.kidproject.ToastUtil;
import com.example.push.DemoApplication;
import com.example.secondbracelet.activity.WordsActivity;
import com.zendatro.requestParam.DownloadParam;
import com.zendatro.requestParam.FileEnum;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("HandlerLeak")
public class LearninglFragment extends Fragment implements View.OnClickListener,BaseViewHolder.RecyclerItemClickListener{

	private TextView tvFollow,tvChangeGroup;
	private CheckBox cbAllChoice;
	private RecyclerView rvLearning;
	/**
	 * Static, so it lives beyond this fragment instance. The two tasks receive this same
	 * reference, and mHandler hands it to the adapter after they report.
	 */
	public static ArrayList<LearningBean> beanList;
	private LearningAdapter mAdapter;
	private ProgressDialog mProgressDialog;
	private String deviceId;
	/**
	 * Set by readIds or saveWordIds. The PUSH_SUCCESS branch uses it without a null check, so it
	 * relies on initData having called readIds first.
	 */
	private SharedPreferences sp;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
			View layout=inflater.inflate(R.layout.fragment_learning, container,false);
			deviceId=DemoApplication.getInstance().deviceId;
			initUi(layout);
			// A fresh empty list here makes the next onResume reach the database query in
			// initData.
			beanList=new ArrayList<LearningBean>();
			IntentFilter filter=new IntentFilter();
			filter.addAction("refresh_or_stop_record");
			// The export flag for registerReceiver exists from Android 13. RECEIVER_NOT_EXPORTED
			// keeps broadcasts from other apps out.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				getActivity().registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				getActivity().registerReceiver(mReceiver, filter);
			}
			return layout;
	}

	
	/**
	 * init ui
	 * @param layout
	 */
	private void initUi(View layout)
	{
		tvFollow=(TextView) layout.findViewById(R.id.tv_follow_me);
		cbAllChoice=(CheckBox) layout.findViewById(R.id.cb_allChoice);
		tvChangeGroup=(TextView) layout.findViewById(R.id.tv_change_group);
		rvLearning=(RecyclerView) layout.findViewById(R.id.recycler_learning);
		LinearLayoutManager llm=new LinearLayoutManager(getActivity());
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		rvLearning.setLayoutManager(llm);
		rvLearning.setItemAnimator(new DefaultItemAnimator());
		rvLearning.setHasFixedSize(true);
		cbAllChoice.setOnClickListener(this);
		tvChangeGroup.setOnClickListener(this);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		initData();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mReceiver);
	}


	/**
	 * 如果beanList为空，就去查询数据库
	 */
	private void initData()
	{
		
		// Only an empty list triggers a reload, so returning from WordsActivity keeps the words
		// and adapter. The adapter is attached right after execute. Task results reach mHandler on
		// the main thread, so mAdapter is assigned before any handler case uses it.
		if(beanList==null||beanList.size()==0)
		{
			// Ten slots, with -1 wherever no id was stored.
			int[]ids=readIds();
			LearningDbTask mTask=new LearningDbTask(getActivity(),ids,beanList,mHandler);
			mTask.execute();
			mAdapter=new LearningAdapter(this);
			mAdapter.setOnItemClickListener(this);
			rvLearning.setAdapter(mAdapter);
		}
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
		case R.id.cb_allChoice:
			// Copies the checkbox state onto every bean, then redraws the whole list through
			// setList.
			boolean isChecked=cbAllChoice.isChecked();
			int listSize=beanList.size();
			for(int i=0;i<listSize;i++)
			{
				LearningBean bean=beanList.get(i);
				bean.setChoice(isChecked);
			}
			mAdapter.setList(beanList,true);
			break;
		case R.id.tv_change_group:
			//换一组
			mAdapter.stopPlaying(true);
			showProgressDialog("获取单词列表....");
			LearningNetTask mTask=new LearningNetTask(getActivity(),beanList,mHandler);
			mTask.execute();
			break;
		}
	}
	/**
	 * 显示加载框
	 */
	private void showProgressDialog(String msg)
	{
		// The dialog is created once and reused; each call only swaps its message.
		if(mProgressDialog==null)
		{
			mProgressDialog=new ProgressDialog(getActivity());
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.setMessage(msg);
		mProgressDialog.show();
	}
	
	/**
	 * 退出加载框
	 */
	private void dismissProgressDialog()
	{
		if(mProgressDialog!=null&&mProgressDialog.isShowing())
		mProgressDialog.dismiss();
	}
	
	/**
	 * 批量下载图片和声音文件
	 */
	private void downLoadMultiFiles()
	{
		// Only files missing from the word folders are queued. For example, ten words with three
		// thumbnails on disk give seven image params. Each map is keyed by the remote ref, so two
		// beans sharing a ref leave one map entry but two list entries.
		int size=beanList.size();
		ExecutorService pool=Executors.newCachedThreadPool();
		List<DownloadParam> imgParamList=new ArrayList<DownloadParam>();
		HashMap<String, DownloadParam> imgRefMap=new HashMap<String, DownloadParam>();
		List<DownloadParam> soundParamList=new ArrayList<DownloadParam>();
		HashMap<String, DownloadParam> soundRefMap=new HashMap<String, DownloadParam>();
		
		for(int i=0;i<size;i++)
		{
			LearningBean bean=beanList.get(i);
			String thumbRef=bean.getThumb_ref();
			String thumbFn=bean.getThumb_fn();
			String soundRef=bean.getSound_ref();
			String soundFn=bean.getSound_fn();
			// The folder constants are joined to the file name by plain concatenation, so they
			// must end in a separator.
			File fileThumb=new File(ConstantParams.WORDS_IMAGE_PATH+thumbFn);
			File fileSound=new File(ConstantParams.WORDS_SOUND_PATH+soundFn);
			if(!fileThumb.exists())
			{
				DownloadParam param=new DownloadParam();
				param.fn=thumbFn;
				param.r=thumbRef;
				param.share=FileEnum.SHAREDFILE; //share文件夹
				param.deviId=deviceId;
				param.devType="pt30"; //类型
				param.src="0"; //来源默认0
				imgParamList.add(param);
				imgRefMap.put(thumbRef,param);
			}
			if(!fileSound.exists())
			{
				DownloadParam param=new DownloadParam();
				param.fn=soundFn;
				param.r=soundRef;
				param.share=FileEnum.SHAREDFILE; //share文件夹
				param.deviId=deviceId;
				param.devType="pt30"; //类型
				param.src="0"; //来源默认0
				soundParamList.add(param);
				soundRefMap.put(soundRef, param);
			}
		}
		//下载图片和声音
		Log.wtf("imgParamList.size():"+imgParamList.size(), "soundParamList.size():"+soundParamList.size());
		// Images and sounds each get their own runnable on a cached pool, so the two batches run
		// in parallel. The handler refreshes the list on DOWNLOAD_FINISH.
		if(imgParamList.size()!=0)
		{
			/**使用自定义多文件下载类**/
			DownLoadMultiFilesRunnable multiImageFilesRunnable=new DownLoadMultiFilesRunnable(getActivity(),mHandler);
			multiImageFilesRunnable.setPrifixPath(ConstantParams.WORDS_IMAGE_PATH);
			multiImageFilesRunnable.setParamsList(imgParamList);
			multiImageFilesRunnable.setRefMap(imgRefMap);
			pool.execute(multiImageFilesRunnable);
		}
		if(soundParamList.size()!=0)
		{
			DownLoadMultiFilesRunnable multiSoundFilesRunnable=new DownLoadMultiFilesRunnable(getActivity(),mHandler);
			multiSoundFilesRunnable.setPrifixPath(ConstantParams.WORDS_SOUND_PATH);
			multiSoundFilesRunnable.setParamsList(soundParamList);
			multiSoundFilesRunnable.setRefMap(soundRefMap);
			pool.execute(multiSoundFilesRunnable);
		}
		// shutdown refuses new tasks but lets the queued downloads finish.
		pool.shutdown();
	}
	
	/**
	 * Created on the main thread, so every case below runs on the UI thread and may touch views,
	 * the adapter and the dialog.
	 */
	private Handler mHandler=new Handler()
	{
		public void handleMessage(Message msg) 
		{
			switch (msg.what)
			{
			case LearningNetTask.STATE_OK://请求服务器获取单词列表成功
				//开始批量下载数据
				dismissProgressDialog();
				// A new group replaces the old words, so the cached bitmaps are dropped before
				// redisplay. saveWordIds then lets the next start load this group from the
				// database.
				mAdapter.cleanBitmapMap();
				mAdapter.setList(beanList,false);
				downLoadMultiFiles();
				saveWordIds();
				break;
			case LearningDbTask.DB_FINISH_LOAD:
				//查询数据库成功，交给Adapter填充数据
				mAdapter.setList(beanList,false);
				downLoadMultiFiles();
				break;
			case LearningDbTask.DB_EMPTY:
				//在这里请求服务器，获取单词列表
				showProgressDialog("获取单词列表...");
				LearningNetTask mTask=new LearningNetTask(getActivity(),beanList,mHandler);
				mTask.execute();
				break;
			case DownLoadMultiFilesRunnable.DOWNLOAD_FINISH:
				// Redraws every row so newly downloaded images and sounds take effect.
				mAdapter.notifyDataSetChanged();
				break;
			case PushWordsTask.PUSH_FAILER:
				ToastUtil.show(getActivity(), "推送失败，请稍后重试");
				dismissProgressDialog();
				break;
			case PushWordsTask.PUSH_SUCCESS:
				ToastUtil.show(getActivity(), "推送成功");
				dismissProgressDialog();
				// Each ticked word gets a pushed_<id> flag in the per-device preferences and a row
				// redraw. commit runs once per ticked word.
				int size=beanList.size();
				for(int i=0;i<size;i++)
				{
					LearningBean bean=beanList.get(i);
					if(bean.isChoice())
					{
						SharedPreferences.Editor editor=sp.edit();
						editor.putBoolean("pushed_"+bean.getId(), true);
						editor.commit();
						mAdapter.notifyItemChanged(i);
					}
				}
				break;
			case LearningNetTask.STATE_FAILER:
				ToastUtil.show(getActivity(), "无法获取单词列表，请重试");
				dismissProgressDialog();
				break;
			}
		};
	};
	
	/**
	 * 推送选定单词到设备端
	 */
	public void pushWordsToWatch()
	{
		// Joins the ids of ticked beans with commas. For example, ids 3 and 8 give "3,8,", and
		// substring cuts that to "3,8". An empty buffer means nothing was ticked.
		int size=beanList.size();
		StringBuffer buffer=new StringBuffer();
		for(int i=0;i<size;i++)
		{
			LearningBean bean=beanList.get(i);
			if(bean.isChoice())
			{
				buffer.append(bean.getId()).append(",");
				Log.e("word", bean.getEngWord());
			}
		}
		String wordIds=buffer.toString();
		int length=wordIds.length();
		if(length==0)
		{
			ToastUtil.show(getActivity(),"您还未选择任何单词");
		}
		else
		{
			String subWordIds=wordIds.substring(0, length-1);
			Log.e("words:",""+subWordIds);
			//开始推送
			showProgressDialog("正在推送单词到设备端...");
			PushWordsTask wordsTask=new PushWordsTask(getActivity(),mHandler);
			wordsTask.setIds(subWordIds);
			wordsTask.execute();
		}
	}
	
	/**
	 * Swaps the follow and change-group views for the all-choice checkbox and puts the adapter
	 * into edit mode; hideEdit reverses this.
	 */
	public void showEdit()
	{
		hideScaleAnim(tvFollow);
		showScaleAnim(cbAllChoice);
		hideScaleAnim(tvChangeGroup);
		mAdapter.editStatus(true);
	}
	public void hideEdit()
	{
		showScaleAnim(tvFollow);
		hideScaleAnim(cbAllChoice);
		showScaleAnim(tvChangeGroup);
		mAdapter.editStatus(false);
		int size=beanList.size();
		for(int i=0;i<size;i++)
		{
			LearningBean bean=beanList.get(i);
			// Removing and re-inserting at the same index keeps the order and size, so the loop
			// bound stays valid.
			beanList.remove(i);
			bean.setChoice(false);
			beanList.add(i, bean);
		}
		//取消全选
		cbAllChoice.setChecked(false);
	}
	@Override
	public void onItemClick(View view, int position) {
		 // Only outside edit mode does a tap open WordsActivity, which gets just the row index.
		 if(!mAdapter.isEdit()) 
		 {
			 mAdapter.stopPlaying(true);
			 Intent intent=new Intent(getActivity(), WordsActivity.class);
			 intent.putExtra("position",position);
			 getActivity().startActivity(intent);
		 }
	}
	
	
	/**
	 * 广播接收者，用于停止播放
	 */
	private BroadcastReceiver mReceiver=new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Skips broadcasts that arrive when there is no adapter yet or the fragment is
			// detached.
			if(getActivity()!=null&&mAdapter!=null)
			{
				mAdapter.stopPlaying(false);
			}
		}
	};
	public boolean isAllChoice()
	{
		return cbAllChoice.isChecked();
	}
	public void setAllChoice(boolean isAllChoice)
	{
		cbAllChoice.setChecked(isAllChoice);
	}
	private void showScaleAnim(View view)
	{
		// Grows from 0 to full size around the view centre over 300 ms. Visibility changes at
		// once, and the animation only affects drawing.
		ScaleAnimation sa=new ScaleAnimation(0, 1,0, 1,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		sa.setDuration(300);
		view.startAnimation(sa);
		view.setVisibility(View.VISIBLE);
	}
	private void hideScaleAnim(View view)
	{
		ScaleAnimation sa=new ScaleAnimation(1,0,1,0,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		sa.setDuration(300);
		view.startAnimation(sa);
		view.setVisibility(View.GONE);
	}
	/**
	 * Reads keys wordId_0 to wordId_9 from preferences named per device, and keeps sp for later
	 * writes.
	 */
	private int[] readIds()
	{
		sp=getActivity().getSharedPreferences("wordsInfo_"+deviceId, Context.MODE_PRIVATE);
		int[]ids=new int[10];
		for(int i=0;i<10;i++)
		{
			ids[i]=sp.getInt("wordId_"+i, -1);
		}
		return ids;
	}
	private void saveWordIds()
	{
		int size=beanList.size();
		// An empty list leaves the stored ids untouched. readIds reads back only the first ten
		// indices.
		if(size==0)return;
		if(sp==null)
		sp=getActivity().getSharedPreferences("wordsInfo_"+deviceId, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit=sp.edit();
		// One key per index. The slots past a list shorter than ten are removed, so readIds gives -1
		// there.
		for(int i=0;i<size;i++)
		{
			edit.putInt("wordId_"+i, beanList.get(i).getId());
		}
		for(int i=size;i<10;i++)edit.remove("wordId_"+i);
		edit.commit();
	}
	
}
