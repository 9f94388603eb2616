/*
 * Captures the current activity window as a bitmap without the status bar strip and returns it. It
 * also writes a PNG copy to a fixed file on external storage from a background thread. The two
 * bitmaps live in static fields shared by every call, and getFilePath gives the path that thread
 * writes to. The write is asynchronous, so the file may be missing or incomplete right after
 * screenshot returns.
 */
package com.custom.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.ccl.view.DeviceSize;

import java.io.File;
import java.io.FileOutputStream;

public class SurfaceControl {
	private static final String SAVE_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/bangbangbear/ScreenImage";
	private static String FILE_PATH = SAVE_PATH + "/screen.png";
	private static Bitmap bmp = null;
	private static Bitmap initBitmap = null;

	public static Bitmap screenshot(Activity activity){
		DeviceSize deviceSize = new DeviceSize(activity);
		int mScreenHeight = deviceSize.getDeviceHeight();
		int mScreenWidth = deviceSize.getDeviceWidth();
		int mStatusBarHeight = deviceSize.getStatusBarHeight();
		
		try {
			View decorview = activity.getWindow().getDecorView();
			decorview.setDrawingCacheEnabled(true);
			initBitmap = decorview.getDrawingCache();
			// Crops off the status bar. With a 1920-pixel screen and a 60-pixel status bar it
			// copies rows 60 to 1919, giving a bitmap 1860 pixels high and as wide as the screen.
			bmp = Bitmap.createBitmap(initBitmap, 0, mStatusBarHeight,
					mScreenWidth, mScreenHeight - mStatusBarHeight, null, true);
			// The thread works on this local reference, so a later call that replaces bmp does not
			// change which bitmap this thread writes.
			final Bitmap shot = bmp;
			new Thread(new Runnable() {
				public void run() {
					try {
						File saveDir = null;
						File filepath = null;
						saveDir = new File(SAVE_PATH);
						filepath = new File(FILE_PATH);
						if (!saveDir.exists()) {
							saveDir.mkdirs();
						}
						if (!filepath.exists()) {
							filepath.createNewFile();
						}

						// Every call overwrites the same screen.png, and the stream is closed in
						// finally even when compress throws.
						FileOutputStream fos = new FileOutputStream(filepath);
						if (null != fos) {
							try {
								shot.compress(Bitmap.CompressFormat.PNG, 50, fos);
								fos.flush();
							} finally {
								fos.close();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (initBitmap != null && bmp != null) {
						if (initBitmap.isRecycled() && !bmp.isRecycled()) {
							initBitmap.recycle();
							bmp.recycle();
							initBitmap = null;
							bmp = null;
						}
					}
					System.gc();
				}
			}).start();
		} catch (OutOfMemoryError e) {
			Log.e("SurfaceControl",
					"decode bitmap failed: " + e.getMessage());
		}
		return bmp;
	}
	
	public static String getFilePath() {
		return FILE_PATH;
	}
	
}
