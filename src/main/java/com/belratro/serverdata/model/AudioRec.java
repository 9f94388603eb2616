/*
 * Holds one recording from a server monitor log entry, with its file name, receipt and length in
 * seconds, through plain accessors.
 */
package com.belratro.serverdata.model;

/**
 * 服务器监护记录中的一段录音
 */
public class AudioRec {

	// 文件名
	private String path;
	private String receipt;
	// 长度(秒)
	private int len;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getReceipt() {
		return receipt;
	}

	public void setReceipt(String receipt) {
		this.receipt = receipt;
	}

	public int getLen() {
		return len;
	}

	public void setLen(int len) {
		this.len = len;
	}
}
