/*
 * Shows a plain screen on the shared activity_more_plain layout titled with the run string; beyond
 * the title, its only behaviour is the back button, which finishes the activity.
 */
package com.example.secondbracelet.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.example.kidproject.R;

/**
 * 宝贝跑步
 */
public class BabyRunnerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_plain);
		TextView tvTitle = (TextView) findViewById(R.id.titlebar_title);
		tvTitle.setText(R.string.more_run);
		findViewById(R.id.titlebar_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
