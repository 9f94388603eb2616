/*
 * Shows one vocabulary card from a LearningBean: word, meaning and symbol texts, an optional
 * picture read from local storage, and a button that plays the word's sound file. onCreateView
 * binds the views and starts the asynchronous picture load. onStart fills the texts and, only on
 * its first run when requested, reveals the four views one after another with a scale animation.
 * onClick and stopAnim share mAnimRecord, the button's playing animation, which the playback
 * completion listener and stopAnim both stop before restoring the static drawable.
 */
package com.example.secondbracelet.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ccl.view.DeviceSize;
import com.ccl.view.MessageWindow;
import com.custom.util.AudioUtils;
import com.custom.util.ConstantParams;
import com.example.kidproject.R;
import com.example.kidproject.ToastUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;

@SuppressLint({"ValidFragment","HandlerLeak"})
public class WordsFragment extends Fragment implements View.OnClickListener {
    // Card data passed in through the constructor; every text and file path is read from it, so it
    // must be non-null before onCreateView runs.
    private LearningBean bean;
    private TextView tvWord, tvMean , tvSymbol;
    private LinearLayout llImageLayout;
    private ImageButton ibRecord;
    private ImageView wordImage;
    private AnimationDrawable mAnimRecord;
    // When true, the next onStart runs the staged entrance animation; onStart clears it, so later
    // starts show the views at once.
    private boolean showAnim;

    // The ValidFragment suppression above covers this argument-taking constructor; state lives
    // only in these fields.
    public WordsFragment(LearningBean bean, boolean showAnim) {
        this.bean = bean ;
        this.showAnim = showAnim ;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_words, container, false) ;
        llImageLayout = (LinearLayout) layout.findViewById(R.id.ll_word_image);
        // The picture view is built in code, not inflated, and showImage adds it to llImageLayout
        // only once a bitmap has loaded.
        wordImage = new ImageView(getActivity()) ;
        tvWord = (TextView) layout.findViewById(R.id.tv_word);
        tvMean = (TextView) layout.findViewById(R.id.tv_mean);
        tvSymbol = (TextView) layout.findViewById(R.id.tv_symbol);
        ibRecord = (ImageButton) layout.findViewById(R.id.ib_word_record);
        ibRecord.setOnClickListener(this);
        // Both the button and the picture area use the same onClick, which doesn't check the view,
        // so tapping the picture also plays the sound.
        llImageLayout.setOnClickListener(this);
        showImage();
        return layout ;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Texts are set on every start, not just the first.
        tvWord.setText(bean.getEngWord());
        tvMean.setText(bean.getChsMeans());
        tvSymbol.setText(bean.getSymbol());

        if(showAnim){
            // Cleared before the views are hidden, so the sequence runs at most once per instance.
            showAnim = false ;
            tvWord.setVisibility(View.GONE);
            tvMean.setVisibility(View.GONE);
            tvSymbol.setVisibility(View.GONE);
            ibRecord.setVisibility(View.GONE);

            // 展示动画
            tvWord.postDelayed(new Runnable() {
                @Override
                public void run() {
                    switch (animStep) {
                        case 0 :showScaleAnim(tvWord);
                            break;
                        case 1 : showScaleAnim(tvMean);
                            break;
                        case 2 : showScaleAnim(tvSymbol);
                            break;
                        case 3 : showScaleAnim(ibRecord) ;
                            break;
                        default:
                            animStep = 0 ;
                            return;
                    }
                    animStep++ ;
                    tvWord.postDelayed(this, 200);
                }
            }, 120);
        }
    }
    // Step counter for the entrance runnable; it is a field so its value carries over between
    // posted runs.
    int animStep = 0;

    private void showScaleAnim(View view){
        // Scales from zero to full size around the view's centre; the overshoot interpolator
        // briefly grows it past full size before it settles.
        ScaleAnimation sa = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sa.setDuration(200);
        sa.setInterpolator(new OvershootInterpolator());
        view.startAnimation(sa);
        // The view is made visible after the animation starts; because the animation begins at
        // scale zero, the view doesn't flash at full size first.
        view.setVisibility(View.VISIBLE);
    }

    /**
     * 展示单词图片
     */
    public void showImage() {
        // The bean's file name is appended directly to the image directory; if no such file exists
        // nothing is loaded and the layout keeps its inflated contents.
        File file = new File(ConstantParams.WORDS_IMAGE_PATH + bean.getOrg_fn()) ;
        if(file.exists()){
            ImageLoader.getInstance().loadImage("file://"+file.getAbsolutePath() , new SimpleImageLoadingListener(){
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap image) {
                    super.onLoadingComplete(imageUri, view, image);
                    float bmWidth = image.getWidth();
                    float bmHeight = image.getHeight() ;
                    // The load finishes in a later callback, when the fragment may already be
                    // detached; without an activity the bitmap is dropped.
                    if(getActivity() != null){
                        DeviceSize ds = new DeviceSize(getActivity());
                        int width = ds.getDeviceWidth();
                        // The height keeps the bitmap's aspect ratio at full device width: a
                        // 400×300 bitmap on a 1080-pixel-wide screen gets 0.75 × 1080 = 810
                        // pixels.
                        int height = (int) ((bmHeight / bmWidth) * width);
                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
                        wordImage.setImageBitmap(image);
                        llImageLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                        // Clearing the layout first also detaches wordImage if an earlier load
                        // added it, since a view can't be added to a parent twice.
                        llImageLayout.removeAllViews();
                        llImageLayout.addView(wordImage,params);
                    }
                }
            });
        }
    }

    /**
     * 播放单词录音
     */
    @Override
    public void onClick(View v) {
        final String path = ConstantParams.WORDS_SOUND_PATH + bean.getSound_fn() ;

		File file = new File(path) ;
		if(file.exists()){
            // The button switches to the animated playing drawable, whose frames run until
            // playback completes or stopAnim is called.
            ibRecord.setImageResource(R.drawable.anim_record_play);
            mAnimRecord = (AnimationDrawable) ibRecord.getDrawable();
            mAnimRecord.start();
            MessageWindow.stopRecordAnim();
            AudioUtils.newInstance().playAudio(path);
            // The listener is attached after playAudio, on whatever player AudioUtils then holds.
            // On completion it releases that player and puts the static drawable back.
            AudioUtils.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                    // stopAnim may already have cleared mAnimRecord, hence the null check.
                    if(mAnimRecord != null){
                        mAnimRecord.stop();
                    }
                    ibRecord.setImageResource(R.drawable.record_play_3);
                }
            });
        }else{
            // A missing sound file only shows a toast; the button drawable is left unchanged.
            ToastUtil.show(getActivity(), "找不到声音文件") ;
        }
    }

    /**
     * 停止动画
     */
    public void stopAnim() {
        // Without an attached activity the button is left untouched.
        if(getActivity() != null){
            if(mAnimRecord != null){
                if(mAnimRecord.isRunning()){
                    mAnimRecord.stop();
                }
                // Clearing the reference makes a later completion callback skip an animation that
                // has already been stopped.
                mAnimRecord = null ;
            }
            ibRecord.setImageResource(R.drawable.record_play_3);
        }
    }
}
