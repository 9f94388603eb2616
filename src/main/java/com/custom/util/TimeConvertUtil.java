/*
 * Turns a list of millisecond timestamps into display entries grouped by calendar day, using the
 * device's default time zone. getDiffTime finds the indexes where the day changes. getTimeList
 * uses those indexes to put a date-only header before the first entry of each day, followed by one
 * entry per timestamp. Each entry carries month-day text, hour:minute text and the day of month.
 */
package com.custom.util;

import java.util.ArrayList;
import java.util.Calendar;

public class TimeConvertUtil {
	
	/**
	 * 寻找日期发生变化的元素的序列号
	 * 
	 */
	public ArrayList<Integer> getDiffTime(ArrayList<Long> timelist){
		Calendar cal=Calendar.getInstance();
		ArrayList<Integer> daylist=new ArrayList<Integer>();
		if(timelist.isEmpty()){
			return daylist;
		}
		for(int i=0;i<timelist.size();i++){
			cal.setTimeInMillis(timelist.get(i));
			// Encodes each day as year*1000 + day of year. This is unique per calendar day because
			// day of year never exceeds 366.
			daylist.add(cal.get(Calendar.YEAR)*1000+cal.get(Calendar.DAY_OF_YEAR));

		}
		ArrayList<Integer> templist=new ArrayList<Integer>();		            
		// For a non-empty list, index 0 always starts a group. Day keys [A, A, B, B, C] give [0,
		// 2, 4].
		templist.add(0);		   		
		int temp=daylist.get(0);
		for(int i=0;i<daylist.size();i++){
			if(temp!=daylist.get(i)){
				temp=daylist.get(i);
				templist.add(i);
			}				
		}
		return templist;
	}
		
	/**
	 * 获取时间戳的“日期”
	 * 
	 */
	public int getDate (long time){
		Calendar cal=Calendar.getInstance();
		cal.setTimeInMillis(time);
		return  cal.get(Calendar.DAY_OF_MONTH);		
	}
	
	/**
	 * 获取时间戳的“时间”
	 * 
	 */
	public String getTime(long time) {
		StringBuffer sb=new StringBuffer();
		Calendar cal=Calendar.getInstance();
		cal.setTimeInMillis(time);		   
		// Hours are not padded but minutes are, giving for example 9:05 and 14:30.
		sb.append(cal.get(Calendar.HOUR_OF_DAY)).append(":").append(String.format("%02d", cal.get(Calendar.MINUTE)));
		return sb.toString();
	}
	
	/**
	 * 获取时间戳的“月-日”
	 * 
	 */
	public  String getMonthDay(long time)	{
		StringBuffer sb=new StringBuffer();
		Calendar cal=Calendar.getInstance();
		cal.setTimeInMillis(time);
		// Calendar.MONTH counts from 0, hence the +1. Neither part is padded, giving for example
		// 3-7.
		sb.append(cal.get(Calendar.MONTH)+1).append("-").append(cal.get(Calendar.DAY_OF_MONTH));
		return sb.toString();
	}
	
	
	/**
	 * 对时间戳的格式化，得到时间列表，每个新日期前插入一条不含时间的条目
	 * 
	 */
	public ArrayList<TimeFormat> getTimeList(ArrayList<Long> timelist){ 
		ArrayList<TimeFormat> formatlist=new ArrayList<TimeFormat>();
		ArrayList<Integer>templist=getDiffTime(timelist);
		for(int i=0;i<timelist.size();i++){	
			for(int j=0;j<templist.size();j++){
				// Two timestamps on one day and one on the next give five entries: header, time,
				// time, header, time. Headers carry a null time.
				if(i==templist.get(j)) {
					formatlist.add(new TimeFormat(getMonthDay(timelist.get(i)), null,getDate(timelist.get(i))));	
				}			
			}
			formatlist.add(new TimeFormat(getMonthDay(timelist.get(i)), getTime(timelist.get(i)),getDate(timelist.get(i))));				
		}    		
		return formatlist;
	}
	 
	 
	/**
	 * A non-static inner class, so each instance needs an enclosing TimeConvertUtil. dayOfMonth
	 * has no accessor and is read by package access.
	 */
	class TimeFormat{
		String date;
		String time;	
		int dayOfMonth;
		public String getDate() {
			return date;
		}
		public void setDate(String date) {
			this.date = date;
		}
		public String getTime() {
			return time;
		}
		public void setTime(String time) {
			this.time = time;
		}
		public TimeFormat(String date, String time,int dayOfMonth){
			this.date = date;
			this.time = time;
			this.dayOfMonth = dayOfMonth;
			
		}		
	}
		
}
