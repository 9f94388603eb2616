/*
 * Holds a Context passed at construction and offers nothing more.
 */
package com.example.welcome;

import android.content.Context;

public class NetManager {
	private Context context;

	public NetManager(Context context) {
		this.context = context;
	}
}
