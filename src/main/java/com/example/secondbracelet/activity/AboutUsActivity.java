/*
 * Shows the about screen on activity_about_us: a titled bar whose back button finishes the
 * activity, a version line, and an official-site row that opens OfficialNet; one onClick serves
 * both clickable views, told apart by view id.
 */
package com.example.secondbracelet.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.example.kidproject.R;

/**
 * 关于我们：版本号和官方网站
 */
public class AboutUsActivity extends Activity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		TextView tvTitle = (TextView) findViewById(R.id.titlebar_title);
		tvTitle.setText(R.string.more_about_us);
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		TextView tvVersion = (TextView) findViewById(R.id.tv_version);
		// The two strings are joined with nothing between them, so any separator must be part of
		// the resources.
		tvVersion.setText(getString(R.string.more_version) + getString(R.string.versioncode));
		findViewById(R.id.tv_official_net).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back:
			finish();
			break;
		case R.id.tv_official_net:
			startActivity(new Intent(this, OfficialNet.class));
			break;
		default:
			break;
		}
	}
}
