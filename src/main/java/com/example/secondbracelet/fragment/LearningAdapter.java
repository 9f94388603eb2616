/*
 * Binds a list of word entries to RecyclerView rows, each showing the word, phonetic symbol,
 * meaning, a thumbnail loaded from a local file and a button that plays the word's sound file.
 * editStatus switches edit mode, which adds a check column with a slide-in animation and a pushed
 * marker read from per-device SharedPreferences. Checkbox clicks write the choice into the bean
 * and report all-chosen state to the owning fragment. Playback is tracked in
 * currentPlayingPosition and isRecordPlaying, and each change is followed by notifyItemChanged so
 * the row rebinds with the animated or still icon.
 */
package com.example.secondbracelet.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.ccl.view.MessageWindow;
import com.custom.util.AudioUtils;
import com.custom.util.ConstantParams;
import com.example.kidproject.R;
import com.example.push.DemoApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class LearningAdapter extends RecyclerView.Adapter<LearningViewHolder>{
	
	private ArrayList<LearningBean> list;
	private Context mContext;
	private boolean isEdit;
	/**
	 * Shared by every row and created on the first editStatus call: moves the check column from
	 * one full width to the left back to rest over 300 ms.
	 */
	private TranslateAnimation ta;
	/**
	 * True only during the 200 ms after editStatus, so just the rows rebound by that refresh slide
	 * in.
	 */
	private boolean needAnim;
	/**
	 * Count from the last getItemCount call.
	 */
	private int listSize;	
	/**
	 * Opened on the first edit-mode bind; the file name carries the device id, so pushed flags are
	 * kept per device.
	 */
	private SharedPreferences sp;
	/**
	 * Thumbnails are keyed by adapter position, not by word id; cleanBitmapMap empties it.
	 */
	private HashMap<Integer, Bitmap> bmMap = new HashMap<Integer, Bitmap>();
	private LearninglFragment fragment;
	/**
	 * Receives clicks on the rows.
	 */
	private BaseViewHolder.RecyclerItemClickListener mItemClickListener;
	/**
	 * -1 means no row is playing; any other value is the adapter position whose record icon is
	 * animated.
	 */
	private int currentPlayingPosition = -1;//顺着记录当前播放的item位置
	/**
	 * Set when playback starts and cleared only by the completion listener; stopPlaying leaves it
	 * unchanged.
	 */
	private boolean isRecordPlaying;
	
	public LearningAdapter(LearninglFragment fragment) {
		this.fragment = fragment;
	}
	
	/**
	 * Rows bound within 200 ms of this call run the slide-in animation; later binds skip it.
	 */
	public void editStatus(boolean isEdit){
		this.isEdit = isEdit;
		needAnim = true;
		if (ta==null) {
			ta = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, -1,
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0);
			ta.setDuration(300);
		}
		// Posts to the calling thread's Looper, so editStatus must run on a thread that has one,
		// such as the main thread.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				needAnim = false;
			}
		}, 200);
		// Rebinds every row so each one shows or hides its check column for the new mode.
		notifyDataSetChanged();
	}
	
	public void setList(ArrayList<LearningBean> beanList, boolean rangeChanged){
		this.list = beanList;
		// A list of another size is refreshed whole.
		if (rangeChanged && beanList.size() == listSize) {
			// listSize still holds the count from the last getItemCount, so a list of 20 replacing
			// a list of 20 rebinds rows 0 to 19 in place.
			notifyItemRangeChanged(0, listSize);
		}else{
			notifyDataSetChanged();
		}
	}
	
	@Override
	public int getItemCount() {
		// With a null list the last known count is returned, which starts at 0.
		if (list!=null) listSize = list.size();
		return listSize;
	}

	@Override
	public void onBindViewHolder(LearningViewHolder vh, int position) {
		LearningBean bean = list.get(position);
		if(isEdit){
			// showAnimation makes tvPushed visible, and the lines below then overwrite that from
			// the stored flag, so this call must come first.
			showAnimation(vh);
			setSelectItem(vh, bean, position);
			if(sp==null){
				sp = mContext.getSharedPreferences("wordsInfo_"+DemoApplication.getInstance().deviceId,Context.MODE_PRIVATE);
			}
			// The key is "pushed_" plus the word id; a word never written reads as false.
			boolean isPushed = sp.getBoolean("pushed_"+bean.getId(), false);
			if (isPushed) { // 当前条目已经推送,显示
				vh.tvPushed.setVisibility(View.VISIBLE);
			} else {
				vh.tvPushed.setVisibility(View.INVISIBLE);
			}
		}else{
			// GONE rather than INVISIBLE, so outside edit mode the check column and marker take no
			// space.
			vh.checkView.setVisibility(View.GONE);
			vh.tvPushed.setVisibility(View.GONE);
		}
		
		vh.tvWord.setText(bean.getEngWord());
		vh.tvSymbol.setText(bean.getSymbol());
		vh.tvMeans.setText(bean.getChsMeans());
		doShowImage(vh,position, bean.getThumb_fn());
		doClickRecord(vh, position, bean.getSound_fn());
	}

	@Override
	public LearningViewHolder onCreateViewHolder(ViewGroup vg, int position) {
		if (mContext == null) mContext = vg.getContext();
		View view = LayoutInflater.from(mContext).
				inflate(R.layout.item_learning,vg,false);
		// Rows get the click listener set through setOnItemClickListener but no long-click
		// listener.
		return new LearningViewHolder(view, mItemClickListener, null);
	}

	//播放录音
	private void doClickRecord(final LearningViewHolder vh, final int position, final String fn) {
		// A row rebound through notifyItemChanged shows the animated icon only while its position
		// is the one playing.
		if (currentPlayingPosition==position) {
			AnimationDrawable animRecord = 
					(AnimationDrawable) mContext.getResources().getDrawable(R.drawable.anim_record_play);
			vh.ivRecord.setImageDrawable(animRecord);
			animRecord.start();
		}else{
			vh.ivRecord.setImageResource(R.drawable.record_play_3);
		}
		
		vh.ivRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// If the sound file is missing the click does nothing at all.
				String path = ConstantParams.WORDS_SOUND_PATH + fn;
				File file = new File(path);
				
				//控制播放,isRecordPlaying为true代表有录音正在播放
				if (file.exists()) {
					// Releases the previous player and rebinds the row that was playing, so only
					// one row's icon animates at a time.
					if(isRecordPlaying){
						AudioUtils.getMediaPlayer().release();//释放播放器
						int stopPosition = currentPlayingPosition;
						currentPlayingPosition = -1;
						notifyItemChanged(stopPosition);//告知适配器，那个item停止播放
					}
					
					isRecordPlaying = true;
					MessageWindow.stopRecordAnim();//停止录音动画
					AudioUtils.newInstance().playAudio(path);
					currentPlayingPosition = position;
					notifyItemChanged(position);
					
					// The completion listener goes on the player that AudioUtils.getMediaPlayer()
					// returns after playAudio; on completion it releases it, clears both state
					// fields and rebinds this row.
					AudioUtils.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						
						@Override
						public void onCompletion(MediaPlayer arg0) {
							arg0.release();
							isRecordPlaying  = false;
							currentPlayingPosition = -1;
							notifyItemChanged(position);
						}
					});
				}
			}
		});
	}
	
	//显示图片
	private void doShowImage(final LearningViewHolder vh, final int position , String thumbFn) {
		// When the thumbnail file is missing the image is cleared and the progress bar stays
		// visible.
		File file = new File(ConstantParams.WORDS_IMAGE_PATH + thumbFn);
		if ( file.exists() ) {
			// A cache hit for this position is shown at once; a miss starts an asynchronous load.
			Bitmap bitmap = bmMap.get(position);
			if (bitmap==null) {
				ImageLoader.getInstance().loadImage("file://"+file.getAbsolutePath(), new SimpleImageLoadingListener(){
		            @Override
		            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		                super.onLoadingComplete(imageUri, view, loadedImage);
		                // The row may show another word by now.
		                if (vh.getLayoutPosition() == position)
		                	vh.ivLearnImage.setImageBitmap(loadedImage);
		                // Stored even when the row has moved on, so the next bind of this position
		                // uses the cached bitmap.
		                bmMap.put(position, loadedImage);
		            }
		        });
			}else{
				vh.ivLearnImage.setImageBitmap(bitmap);
			}
			// The progress bar is hidden at once, even while a load is still in flight.
			vh.pbImgLoading.setVisibility(View.GONE);
		}else{
			vh.ivLearnImage.setImageDrawable(null);
			vh.pbImgLoading.setVisibility(View.VISIBLE);
		}
	}

	private void showAnimation(LearningViewHolder vh){
		if (needAnim) {
			vh.checkView.startAnimation(ta);//执行展现动画
		}
		vh.checkView.setVisibility(View.VISIBLE);
		vh.tvPushed.setVisibility(View.VISIBLE);
	}
	
	private void setSelectItem(final LearningViewHolder vh,LearningBean bean, final int position) {
		boolean isChoice = bean.isChoice();
		
		vh.cbChoice.setChecked(isChoice);
		vh.cbChoice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Read inside the click handler, so this is the state after the click toggled the
				// box.
				boolean isChecked = vh.cbChoice.isChecked();
				LearningBean learningBean = list.get(position);
				learningBean.setChoice(isChecked);
				
				//通知，选中与不选中逻辑
				boolean isAllChoice = fragment.isAllChoice();
				// If the fragment was all-chosen, the first unchosen item clears that and returns.
				// Otherwise chosen items are counted: with 3 rows, 2 chosen, checking the third
				// gives 3 == 3 and sets all-chosen.
				int itemChoiceIndex = 0;
				for (int i = 0; i < listSize; i++) {
					boolean itemChoice = list.get(i).isChoice();//选中状态
					if(isAllChoice){//当前全选中才有的动作
						if (!itemChoice) {
							fragment.setAllChoice(itemChoice);
							return;
						}
					}else{
						if(itemChoice) itemChoiceIndex++;
					}
					
				}
				
				if (itemChoiceIndex==listSize) { //当前条目都是选中的
					fragment.setAllChoice(true);
				}
			}
		});
	}
	
	
	
	/**
	 * Sets the listener for clicks on the rows.
	 * @param listener the click listener
	 */
	public void setOnItemClickListener(BaseViewHolder.RecyclerItemClickListener listener){
		this.mItemClickListener = listener;
	}
	
	/**
	 *  清除map
	 */
	public void cleanBitmapMap(){
		// Keys are positions, so cached bitmaps stay tied to positions across list changes until
		// this is called.
		bmMap.clear();
	}
	
	/**
	*    true，代表处于编辑模式
	*/
	public boolean isEdit(){
		return isEdit;
	}
	
	
	/**
	 * 停止当前正在播放的录音 
	 */
	public void stopPlaying(boolean release){
		// With release false the player is left alone and only the row's icon state is reset.
		if(currentPlayingPosition!=-1){
			if (release) {
				AudioUtils.newInstance().releaseMediaPlayer();
			}
			int playingposition = currentPlayingPosition;
			currentPlayingPosition = -1;
			notifyItemChanged(playingposition);
		}	
	}
}
