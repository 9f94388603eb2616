/*
 * One row of the monitor log list. It is either a date header, when dateOnly is 1, or a log entry
 * with title, content, time, token and the positions and recordings attached to it. Every member
 * is a plain field with accessors and no logic.
 */
package com.belratro.serverdata.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 监护记录列表中的一项。dateOnly为1时这一项只是日期标题
 */
public class MonitorLogInfo {

	private int id;
	private int dateOnly;
	private String date;
	// 标题
	private String t;
	// 内容
	private String c;
	private String time;
	private int tk;
	/**
	 * The position list is typed as ArrayList while the audio list accepts any List; both stay
	 * null until set.
	 */
	private ArrayList<GPS> gpsList;
	private List<AudioRec> audioList;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getDateOnly() {
		return dateOnly;
	}

	public void setDateOnly(int dateOnly) {
		this.dateOnly = dateOnly;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getT() {
		return t;
	}

	public void setT(String t) {
		this.t = t;
	}

	public String getC() {
		return c;
	}

	public void setC(String c) {
		this.c = c;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getTk() {
		return tk;
	}

	public void setTk(int tk) {
		this.tk = tk;
	}

	public ArrayList<GPS> getGpsList() {
		return gpsList;
	}

	public void setGpsList(ArrayList<GPS> gpsList) {
		this.gpsList = gpsList;
	}

	public List<AudioRec> getAudioList() {
		return audioList;
	}

	public void setAudioList(List<AudioRec> audioList) {
		this.audioList = audioList;
	}
}
