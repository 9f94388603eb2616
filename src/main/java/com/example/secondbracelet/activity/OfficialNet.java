/*
 * Shows a web site in a WebView on a screen that can be closed by swiping. While a page loads, a
 * progress panel cycles through four texts every 300 ms using mHandler; MyClient shows the panel
 * when a page starts, hides it when the page finishes, and records any failing URL. The back key
 * and the title back arrow share one rule: go back in the page history unless there is no URL, the
 * home page failed, or an index page is showing, in which case finish. A hint hides after about
 * four seconds, and onDestroy stops the text loop, clears the cache, drops posted callbacks and
 * destroys the WebView.
 */
package com.example.secondbracelet.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.kidproject.R;
import com.r0adkll.slidr.Slidr;

/**
 * 企业官方网站
 */
public class OfficialNet extends Activity {
	private WebView webview;
	private String homeUrl = "http://www.vendor.example/";
	/**
	 * Set by onReceivedError; once it equals homeUrl, back closes the screen instead of going
	 * back.
	 */
	public String failingUrl;
	private Handler mHandler;
	private View llProgress;
	private TextView tvPro, tvPrompt;
	private boolean isLoading;
	private String[] proText = {"努力加载中", "努力加载中.", "努力加载中..", "努力加载中..."};
	/**
	 * Counts progress ticks; index % 4 picks the text, so the dots grow from none to three and
	 * then start over.
	 */
	protected int index;
	/**
	 * Generation number of the newest text loop; older loops compare against it and stop.
	 */
	private int loops;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_officialnet);
		Slidr.attach(this, 0, 0);
		initTitleBar();
		
		mHandler = new Handler();
		llProgress = findViewById(R.id.ll_progress);
		tvPro = (TextView) findViewById(R.id.tv_progress);
		tvPrompt = (TextView) findViewById(R.id.tv_web_prompt);
		ImageButton ibtnRefresh = (ImageButton) findViewById(R.id.ibtn_web_refresh);
		webview = (WebView) findViewById(R.id.o_n);
		startProText();
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true); // 设置使能javascript 脚本
		webSettings.setUseWideViewPort(true);
		// 优先加载对用户比较重要的资源，而优先级相对较低的资源后加载。
		webSettings.setRenderPriority(RenderPriority.HIGH);
		webview.setInitialScale(1);
		webview.requestFocus();
		webview.loadUrl(homeUrl);
		webview.setWebViewClient(new MyClient());
		ibtnRefresh.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Stops the text loop before reloading; onPageStarted starts it again when it
				// shows the hidden panel.
				stopProText();
				try {
					Thread.sleep(300);
					webview.reload();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		
		// 数秒后隐藏提示
		mHandler.postDelayed(new Runnable() {
			// Counts runs: runs at 1, 2 and 3 s raise it to 3, and the run at 4 s hides the hint.
			private int sec;
			@Override
			public void run() {
				if(sec == 3){
					tvPrompt.setVisibility(View.GONE);
				}else{
					sec ++;
					mHandler.postDelayed(this, 1000);
				}
			}
		}, 1000);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onStart() {
		super.onStart();
		
	}
	
	private void initTitleBar() {
		View titleBar = findViewById(R.id.titleBar_official);
		TextView tvTitle = (TextView) titleBar.findViewById(R.id.titlebar_title);
		ImageView ivBack = (ImageView) titleBar.findViewById(R.id.titlebar_back);
		tvTitle.setText("官方网站");
		ivBack.setImageResource(R.drawable.icon_back);
		ivBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same rule as onKeyDown: go back only when a URL is present, the home page has
				// not failed and the page is neither of the two index pages.
				if(webview.getUrl() != null && 
						!homeUrl.equals(failingUrl)&& 
						!(homeUrl + "index.asp").equals(webview.getUrl()) &&
						!(homeUrl + "chinese/index.asp").equals(webview.getUrl())){
					webview.goBack();// 返回前一个页面
				}else{
					finish();
				}
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.wtf("getWebUrl", webview.getUrl());
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if(webview.getUrl() != null && 
				!homeUrl.equals(failingUrl)&& 
				!(homeUrl + "index.asp").equals(webview.getUrl()) &&
				!(homeUrl + "chinese/index.asp").equals(webview.getUrl())){
				webview.goBack();// 返回前一个页面
			}else{	
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		// Removing all callbacks before destroy stops the text loop and the hint timer from
		// touching views of a destroyed screen.
		stopProText();
		webview.clearCache(true);
		mHandler.removeCallbacksAndMessages(null);
		webview.destroy();
		super.onDestroy();
	}
	
	// Web视图
		class MyClient extends WebViewClient {
			@Override
			public void onPageFinished(WebView view, String url) {
				llProgress.setVisibility(View.GONE);
				stopProText();
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Restarts only when the panel is hidden, so a second page start during one load
				// keeps the loop that is already running.
				if(llProgress.getVisibility() == View.GONE){
					llProgress.setVisibility(View.VISIBLE);
					startProText();
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Log.wtf("errorCode=>" + errorCode, "description=>" + description
						+ "   failingUrl=>" + failingUrl);
				OfficialNet.this.failingUrl = failingUrl;
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		}
		
		/**
		 * Each call posts a new loop every 300 ms. The loop stops itself once isLoading is false or a
		 * later call has started another.
		 */
		private void startProText(){
			isLoading = true;
			// Example: the first call makes loops 1; a second call makes it 2, so the loop-1
			// runnable sees 1 != 2 and stops, and only one loop remains.
			final int loop = ++loops;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(isLoading && loop == loops){
						tvPro.setText(proText[index % 4]);
						index ++;
						mHandler.postDelayed(this, 300);
					}
				}
			}, 300);
		}
		
		private void stopProText(){
			// Shows the first text and resets index, so the next loop starts from the text with no
			// dots.
			tvPro.setText(proText[0]);
			isLoading = false;
			index = 0;
		}
}
