package com.example.welcome;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings file: "First", "UserI" (the logged-in account), "&lt;account&gt;logoin", ...
 */
public class SharedConfig {
	private Context context;

	public SharedConfig(Context context) {
		this.context = context;
	}

	public SharedPreferences GetConfig() {
		return context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}
}
