/*
 * Singleton that combines background execution with image handling. It owns a fixed two-thread
 * pool fed by an unbounded queue, plus a lazily created single-thread executor that runs audio
 * tasks one at a time in submission order. It also keeps an LruCache of encoded image bytes keyed
 * by name. The image methods encode bitmaps to PNG bytes, and they save or load one bitmap per
 * device under ConstantParams.imagePath, named by DemoApplication's deviceId. They also decode
 * byte arrays into images no larger than 100 by 100 that keep the aspect ratio.
 */
package com.custom.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.example.push.DemoApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池队列管理
 * 
 */
public class EventHandlingPoolUtils {

	/** 图片裁剪宽 */
	private final int mMaxWidth = 100;
	/** 图片裁剪高 */
	private final int mMaxHeight = 100;

	/** 缓存大小为最大可用内存(KB)的1/8 */
	private final int IMAGE_CACHE_SIZE;

	/** 单例 */
	private static EventHandlingPoolUtils instance;

	/**
	 * The queue is unbounded, so once both pool threads are busy, further tasks wait here instead
	 * of being rejected.
	 */
	private final BlockingQueue<Runnable> mEventHandleQueue;

	private final BlockingQueue<Runnable> mAudioQueue;

	private static final int KEEP_ALIVE_TIME = 1;

	/** 核心线程数与最大线程数均为2 */

	private ThreadPoolExecutor threadPoolExecutor;

	/** 音频队列 */

	private ThreadPoolExecutor threadQueue;

	/** 时间单位秒 */
	private final TimeUnit KEEP_ALIVE_TIME_UNIT;

	/** 图片缓存 */
	private final LruCache<String, byte[]> mPhotoCache;

	private EventHandlingPoolUtils() {
		// Measured in KB to match sizeOf. For example, a 64 MB heap gives 65536 KB and a cache
		// limit of 8192 KB.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// 使用最大可用 内存值的1/8作为图片缓存
		IMAGE_CACHE_SIZE = maxMemory / 8;
		mEventHandleQueue = new LinkedBlockingQueue<Runnable>();
		mAudioQueue = new LinkedBlockingQueue<Runnable>();
		KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
		mPhotoCache = new LruCache<String, byte[]>(IMAGE_CACHE_SIZE) {
			@Override
			protected int sizeOf(String key, byte[] value) {
				// Entries are counted in whole KB, so an entry under 1024 bytes adds 0 toward the
				// limit.
				return value.length / 1024;
			}
		};
		// Core and maximum are both 2, and core threads do not time out by default, so the
		// keep-alive setting has no effect here.
		threadPoolExecutor = new ThreadPoolExecutor(2, 2, KEEP_ALIVE_TIME,
				KEEP_ALIVE_TIME_UNIT, mEventHandleQueue);
	}

	public synchronized static EventHandlingPoolUtils newInstance() {
		if (null == instance) {
			instance = new EventHandlingPoolUtils();
		}
		return instance;
	}

	/**
	 * This executor shares no threads with the main pool, so shutDown leaves it running.
	 */
	public ThreadPoolExecutor newQueue() {
		if (threadQueue == null) {
			threadQueue = new ThreadPoolExecutor(1, 1, KEEP_ALIVE_TIME,
					KEEP_ALIVE_TIME_UNIT, mAudioQueue);
		}
		return threadQueue;
	}

	/**
	 * 图片编码
	 */
	public byte[] encodeImage(Bitmap btm, int quality) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so Android ignores the quality argument for this format.
		btm.compress(Bitmap.CompressFormat.PNG, quality, baos);
		byte[] imageBuffer = baos.toByteArray();
		Log.e("imageBuffer.length", imageBuffer.length + " ");
		try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return imageBuffer;
	}

	/**
	 * 读取本地保存的图片
	 */
	public Bitmap loadSavedBitmap() {
		Bitmap btMap = null;
		FileInputStream fis = null;
		File file = new File(ConstantParams.imagePath
				+ DemoApplication.getInstance().deviceId);
		try {
			// The method returns null when the file is missing or cannot be decoded as an image.
			if (file.exists()) {
				fis = new FileInputStream(file);
				btMap = BitmapFactory.decodeStream(fis);
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return btMap;
	}

	/**
	 * 保存图片
	 * 
	 * @param btm
	 */
	public void saveBitmap(Bitmap btm) {
		File file = new File(ConstantParams.imagePath
				+ DemoApplication.getInstance().deviceId);
		FileOutputStream fos = null;
		try {
			try {
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				if (!file.exists()) {
					file.createNewFile();
				}
				fos = new FileOutputStream(file);
				btm.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 将字节数组转为Bitmap
	 * 
	 * @param byteArray
	 */
	public Bitmap parseByteArray(byte[] byteArray) {
		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		// The first pass reads only the dimensions, so no pixel memory is allocated before the
		// sample size is chosen.
		decodeOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length,
				decodeOptions);
		int actualWidth = decodeOptions.outWidth;
		int actualHeight = decodeOptions.outHeight;
		// For example, a 400x300 image gives a target of 100 wide and 75 high, which keeps the 4:3
		// ratio inside the 100x100 box.
		int desiredWidth = getResizedDimension(mMaxWidth, mMaxHeight,
				actualWidth, actualHeight);
		int desiredHeight = getResizedDimension(mMaxHeight, mMaxWidth,
				actualHeight, actualWidth);
		decodeOptions.inJustDecodeBounds = false;
		// In the 400x300 example both ratios are 4, so the decoder takes every fourth pixel and
		// produces 100x75 directly.
		decodeOptions.inSampleSize = findBestSampleSize(actualWidth,
				actualHeight, desiredWidth, desiredHeight);
		Bitmap tempBitmap = BitmapFactory.decodeByteArray(byteArray, 0,
				byteArray.length, decodeOptions);
		// Sample sizes are powers of two and can leave the image larger than the target, so a
		// final scale is applied only in that case. The larger intermediate bitmap is recycled
		// right away.
		if (tempBitmap != null
				&& (tempBitmap.getWidth() > desiredWidth || tempBitmap
						.getHeight() > desiredHeight)) {
			Bitmap bitmap = Bitmap.createScaledBitmap(tempBitmap, desiredWidth,
					desiredHeight, true);
			tempBitmap.recycle();
			return bitmap;
		} else {
			return tempBitmap;
		}
	}

	/**
	 * 计算不超过宽高缩放比的最大2的幂作为采样率
	 */
	static int findBestSampleSize(int actualWidth, int actualHeight,
			int desiredWidth, int desiredHeight) {
		double wr = (double) actualWidth / desiredWidth;
		double hr = (double) actualHeight / desiredHeight;
		double ratio = Math.min(wr, hr);
		float n = 1.0f;
		// n doubles while it stays within the smaller of the two ratios. A ratio below 2,
		// including an image smaller than the target, gives 1, which means no subsampling.
		while ((n * 2) <= ratio) {
			n *= 2;
		}

		return (int) n;
	}

	/**
	 * 动态计算压缩最小宽高<br /> 如果提供的参数有一个是0,则对应图片的宽或高为其值<br
	 * />如果两个则为图的默认宽高<br />其它情况则适当压缩<br />
	 */
	private static int getResizedDimension(int maxPrimary, int maxSecondary,
			int actualPrimary, int actualSecondary) {
		if (maxPrimary == 0 && maxSecondary == 0) {
			return actualPrimary;
		}

		// If only one dimension is specified, then we must keep the ratio.
		if (maxPrimary == 0) {
			double ratio = (double) maxSecondary / actualSecondary;
			return (int) (actualPrimary * ratio);
		}

		if (maxSecondary == 0) {
			return maxPrimary;
		}

		// Maximum dimension distortion.
		double ratio = (double) actualSecondary / actualPrimary;
		int resized = maxPrimary;
		if (resized * ratio > maxSecondary) {
			resized = (int) (maxSecondary / ratio);
		}
		return resized;
	}

	public byte[] getCachedImage(String imageName) {
		// Returns null on a miss. A hit marks the entry as most recently used.
		return mPhotoCache.get(imageName);
	}

	public void cacheImage(String imageName, byte[] imageBuffer) {
		mPhotoCache.put(imageName, imageBuffer);
	}

	public void execute(Runnable r) {
		threadPoolExecutor.execute(r);
	}

	public void shutDown() {
		// shutdownNow interrupts running tasks and drops queued ones. The singleton keeps this
		// executor, so later execute calls are rejected with RejectedExecutionException.
		threadPoolExecutor.shutdownNow();
	}

}
