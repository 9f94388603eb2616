/*
 * Holds one interactive-message entry in package-visible fields, so classes in this package read
 * url, message, len and the others directly; only some fields have getters or setters. compareTo
 * lets a list of entries be sorted by nativeTime, earliest first.
 */
package com.example.kidproject;

import android.text.SpannableStringBuilder;

/**
 * 互动宝贝列表中的一条消息。url为空表示家长发出的文字，否则是手表发来的录音文件名
 */
public class Bean_InteractiveMesage implements Comparable<Bean_InteractiveMesage> {

	String url;
	// 刚输入的文字
	CharSequence message;
	int len;
	String feedback;
	long time;
	// 从数据库读出的文字(含表情)
	CharSequence readFromDatabase;
	long nativeTime;
	int isRead;
	String token;
	String cmd;

	/**
	 * The readFromDatabase argument must be a SpannableStringBuilder, though the field it is
	 * stored in accepts any CharSequence.
	 */
	public Bean_InteractiveMesage(String url, CharSequence message, int len,
			String feedback, long time, SpannableStringBuilder readFromDatabase,
			long nativeTime, int isRead, String token, String cmd) {
		this.url = url;
		this.message = message;
		this.len = len;
		this.feedback = feedback;
		this.time = time;
		this.readFromDatabase = readFromDatabase;
		this.nativeTime = nativeTime;
		this.isRead = isRead;
		this.token = token;
		this.cmd = cmd;
	}

	public String getUrl() {
		return url;
	}

	public long getNativeTime() {
		return nativeTime;
	}

	public void setNativeTime(long nativeTime) {
		this.nativeTime = nativeTime;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setFeedback(String feedback) {
		this.feedback = feedback;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

	/**
	 * 按nativeTime从早到晚排列
	 */
	@Override
	public int compareTo(Bean_InteractiveMesage another) {
		// Compares with < and > instead of subtracting, because casting a long difference to int
		// could overflow and flip the sign; equal times return 0.
		if (nativeTime < another.nativeTime) {
			return -1;
		} else if (nativeTime > another.nativeTime) {
			return 1;
		}
		return 0;
	}

	@Override
	public String toString() {
		return "Bean_InteractiveMesage [url=" + url + ", message=" + message
				+ ", len=" + len + ", feedback=" + feedback + ", time=" + time
				+ ", readFromDatabase=" + readFromDatabase + ", nativeTime="
				+ nativeTime + ", isRead=" + isRead + ", token=" + token
				+ ", cmd=" + cmd + "]";
	}
}
