/*
 * Holds one shared MediaPlayer in a static field and plays audio paths through it, building a new
 * player on every playAudio call. Separately, it writes downloaded audio bytes to a file and
 * records in a static flag whether the last write succeeded. newInstance creates both the
 * singleton and a first player. getMediaPlayer builds a new player whenever releaseMediaPlayer has
 * cleared the field, and downSuc reports the flag that downloadAudioFile sets.
 */
package com.custom.util;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 音频工具处理类
 *
 */
public class AudioUtils {
	private static AudioUtils mAudioUtils;
	private static MediaPlayer mediaPlayer;
	private static boolean downsuc = false;

	private AudioUtils() {
	}

	/**
	 * The first call also creates the shared player returned by getMediaPlayer().
	 */
	public static AudioUtils newInstance() {
		if (mAudioUtils == null) {
			mAudioUtils = new AudioUtils();
			mediaPlayer = new MediaPlayer();
		}
		return mAudioUtils;
	}

	public void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			// Clearing the field makes getMediaPlayer or playAudio build a fresh player instead of
			// handing back a released one.
			mediaPlayer = null;
		}
	}

	/**
	 * 播放音频，播放前释放之前的播放器
	 */
	public void playAudio(String path) {
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(path);
			// prepare is synchronous, so this call blocks the calling thread until the source is
			// ready. Any failure is only printed and leaves an unstarted player in the field.
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static MediaPlayer getMediaPlayer() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			return mediaPlayer;
		} else {
			return mediaPlayer;
		}
	}

	public static void mediaReset() {

	}

	public boolean downSuc() {
		return downsuc;
	}

	/**
	 * 保存音频文件
	 */
	public void downloadAudioFile(String fileId, byte[] data) {
		File saveFile = null;
		FileOutputStream fos = null;
		try {
			int length = 0;
			try {
				saveFile = new File(fileId);
				Log.e("createTempFile......." + data,
						"..." + saveFile.getParentFile());
				// Missing parent directories are created so that a path under
				// ConstantParams.audioPath can be written on first use. An existing file is
				// overwritten from the start.
				if (!saveFile.getParentFile().exists()) {
					saveFile.getParentFile().mkdirs();
				}
				if (!saveFile.exists()) {
					saveFile.createNewFile();
				}
				fos = new FileOutputStream(saveFile);
				length = data.length;
				fos.write(data, 0, length);
				fos.flush();
				// Set to true only after the write and flush succeed. If data is null, the
				// uncaught NullPointerException leaves the flag at its previous value.
				downsuc = true;
				Log.e("", "filecreated " + length);
				Log.e("", "filecreated " + length);
			} catch (IOException e) {
				downsuc = false;
				e.printStackTrace();
			}
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
