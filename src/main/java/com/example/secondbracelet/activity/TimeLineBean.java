/*
 * Mutable holder for one timeline message. Each field has a plain getter and setter with no
 * checks, so any field is null, zero or false until it is set.
 */
package com.example.secondbracelet.activity;

import android.text.SpannableStringBuilder;

/**
 * 互动宝贝时间线上的一条消息(文字或语音)
 */
public class TimeLineBean {

	/**
	 * setText stores the builder it is given, not a copy, so later edits made through that
	 * reference show here too.
	 */
	private SpannableStringBuilder text;
	private String cmd;
	// 发送者账号
	private String by;
	private String token;
	private String fn;
	private String ref;
	// 语音长度(秒)
	private String len;
	// 时间戳(秒)
	private long ts;
	// 已读/已送达
	private String isRead;
	// 自己发的消息：发送失败；收到的语音：已播放
	private boolean sendFailer;
	private boolean needProgress;

	public SpannableStringBuilder getText() {
		return text;
	}

	public void setText(SpannableStringBuilder text) {
		this.text = text;
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getBy() {
		return by;
	}

	public void setBy(String by) {
		this.by = by;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getFn() {
		return fn;
	}

	public void setFn(String fn) {
		this.fn = fn;
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public String getLen() {
		return len;
	}

	public void setLen(String len) {
		this.len = len;
	}

	/**
	 * ts is in seconds, so it must be multiplied by 1000 for APIs that take milliseconds.
	 */
	public long getTs() {
		return ts;
	}

	public void setTs(long ts) {
		this.ts = ts;
	}

	public String getIsRead() {
		return isRead;
	}

	public void setIsRead(String isRead) {
		this.isRead = isRead;
	}

	public boolean isSendFailer() {
		return sendFailer;
	}

	public void setSendFailer(boolean sendFailer) {
		this.sendFailer = sendFailer;
	}

	public boolean isNeedProgress() {
		return needProgress;
	}

	public void setNeedProgress(boolean needProgress) {
		this.needProgress = needProgress;
	}

}
