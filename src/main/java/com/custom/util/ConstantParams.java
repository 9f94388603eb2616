/*
 * Shared constants: integer message codes for upload and download results, directory paths under
 * external storage for images, audio, recordings and word-learning files, and the prefix for image
 * names. Each path ends with a slash, so a file name can be appended directly.
 */
package com.custom.util;

import android.os.Environment;

public class ConstantParams {

	public static final int UPLOAD_DEV_HANDLER_SUC = 0x01;
	public static final int UPLOAD_DEV_HANDLER_FAIL = 0x02;
	public static final int DOWNLOAD_ACCOUNT_HANDLER = 0x02;

	public static final int UPLOAD_ACC_HANDLER_SUCC = 0x03;
	public static final int UPLOAD_ACC_HANDLER_FAIL = 0x04;
	public static final int DOWNLOAD_DEV_HANDLER = 0x05;

	public static final int DOWNLOAD_IMG_HANDLER = 0x06;
	public static final int UPLOAD_IMG_HANDLER_SUC = 0x03;
	public static final int UPLOAD_IMG_HANDLER_FAIL = 0x04;

	public static final int DOWNLOAD_AUDIO_HANDLER = 0x08;

	/**
	 * Built once when the class loads, from the external storage directory reported at that
	 * moment.
	 */
	public static String imagePath = Environment.getExternalStorageDirectory()
			+ "/bangbangbear/image/";

	public static String audioPath = Environment.getExternalStorageDirectory()
			+ "/bangbangbear/audio/";
	public static String recordPath = Environment.getExternalStorageDirectory()
			.toString() + "/bangbangbear/record/";

	public static final String WORDS_IMAGE_PATH = Environment
			.getExternalStorageDirectory() + "/bangbangbear/englishWords/image/";

	public static final String WORDS_SOUND_PATH = Environment
			.getExternalStorageDirectory() + "/bangbangbear/englishWords/sound/";
	
	public static String imagePrefix = "img_";

}
