/*
 * Reads device traits from single characters of an id string, and sends SMS to or calls a watch
 * number. isAnHuiTel and isPT33 test the second character. getSupport turns the third character of
 * pid from hex into 4 bits and reads the top two. transformToken maps each hex digit to its
 * decimal value and parses the digits joined together.
 */
package com.custom.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;

public class PidJudgeUtils {

	/**
	 * Actions of the sent and delivered broadcasts built in sendSmsToWatch; a receiver must filter
	 * on these same strings.
	 */
	public static final String ACTION_SMS_SEND = "action_msm_send";
	public static final String ACTION_SMS_DELIVERED = "action_msm_delivered";

	/**
	 * Values getSupport returns; SUPPORT_ALL is the case where both feature bits are set.
	 */
	public static final int SUPPORT_NOTHING = 0;
	public static final int SUPPORT_CALLING = 1;
	public static final int SUPPORT_ENGLISH_VOICE = 2;
	public static final int SUPPORT_ALL = 3;

	private static final char CHAR_ANHUI = '7';
	private static final char CHAR_PT33 = '6';

	public static boolean isAnHuiTel(String deviceId) {
		if (deviceId == null || "".equals(deviceId)) {
			return false;
		}
		
		// Needs at least two characters; a one-character id throws
		// StringIndexOutOfBoundsException.
		if (deviceId.charAt(1) == CHAR_ANHUI) {
			return true;
		}
		return false;
	}
	
	public static boolean isPT33(String deviceId) {
		
		if (deviceId.charAt(1) == CHAR_PT33) {
			return true;
		}
		return false;
	}

	public static int getSupport(String pid) {
		// One hex digit is taken, so len is 4. Example: C is 12, binary 1100, both top bits set,
		// giving SUPPORT_ALL; 4 is 100, padded to 0100, giving SUPPORT_ENGLISH_VOICE; 8 is 1000,
		// giving SUPPORT_CALLING.
		String supportStr = pid.substring(2, 3);
		//16进制转二进制
		long num = Long.parseLong(supportStr, 16); 
		String binaryStr = Long.toBinaryString(num);
		
		int len = supportStr.length() * 4;
		
		StringBuffer addZero = new StringBuffer();
		int n = len - binaryStr.length();
		for(int i=1;i<=n;i++){
			addZero.append("0");
		}
		
		String result = addZero.toString() + binaryStr;
		char char_0 = result.charAt(0);
		char char_1 = result.charAt(1);
		int support = SUPPORT_NOTHING;
		if(char_0 == '1') {
			support = SUPPORT_CALLING;
		}
		if (char_1 == '1') {
			support = SUPPORT_ENGLISH_VOICE;
		}
		if (char_0 == '1' && char_1 == '1') {
			support = SUPPORT_ALL;
		}
		return support;
	}
	
	
	/**
	 * 向手表发送短信，并附带发送回执和送达回执
	 * @param context
	 * @param simcode
	 * @param msg
	 * @param bundle
	 */
	public static void sendSmsToWatch(Activity context, String simcode, String msg, Bundle bundle) {

			Intent inSmsSend = new Intent(ACTION_SMS_SEND);
			if (bundle != null) {
				inSmsSend.putExtras(bundle);
			}
			
	        // Different actions keep the sent and delivered PendingIntents distinct even when the
	        // time-based request codes match; FLAG_UPDATE_CURRENT puts the new extras into an
	        // existing matching one.
	        PendingIntent sendPI = PendingIntent.getBroadcast(context, (int)System.currentTimeMillis(), inSmsSend, PendingIntent.FLAG_UPDATE_CURRENT);  
	         
	         
	        Intent inSmsDeliver = new Intent(ACTION_SMS_DELIVERED);
	        if (bundle != null) {
	        	inSmsDeliver.putExtras(bundle);
	        }
	        
	        PendingIntent deliverPI = PendingIntent.getBroadcast(context, (int)System.currentTimeMillis(), inSmsDeliver, PendingIntent.FLAG_UPDATE_CURRENT);  
	      SmsManager.getDefault().sendTextMessage(simcode, null, msg, sendPI, deliverPI);  
	}  
	

	public static void sendTokenToWatch(String simcode, String tk) {
		// No sent or delivered callbacks are requested for this message.
		SmsManager.getDefault().sendTextMessage(simcode, "", tk, null, null);  
	}
	
	public static void callToWatch(Context context, String simcode) {

		Intent intent = new Intent();
		// ACTION_CALL dials right away and needs the CALL_PHONE permission.
		intent.setAction("android.intent.action.CALL");
		intent.setData(Uri.parse("tel:" + simcode));
		context.startActivity(intent);
	}
	
	
	/**
	 * Each digit 0 to 9 and each lowercase a to f appends its decimal value, and other characters
	 * are skipped. Example: 1a gives 110, so 110 is returned. No usable digits, or a number past
	 * int range, makes Integer.valueOf throw NumberFormatException.
	 */
	public static int transformToken(String tk) {
		char[] ca_tk = tk.toCharArray();
		
		int length = ca_tk.length;
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < length; i++) {
			if (ca_tk[i]=='0') { 
				sb.append(0);
			}
			if (ca_tk[i]=='1') {
				sb.append(1);
			}
			if (ca_tk[i]=='2') {
				sb.append(2);
			}
			if (ca_tk[i]=='3') {
				sb.append(3);
			}
			if (ca_tk[i]=='4') {
				sb.append(4);
			}
			if (ca_tk[i]=='5') {
				sb.append(5);
			}
			if (ca_tk[i]=='6') {
				sb.append(6);
			}
			if (ca_tk[i]=='7') {
				sb.append(7);
			}
			if (ca_tk[i]=='8') {
				sb.append(8);
			}
			if (ca_tk[i]=='9') {
				sb.append(9);
			}
			if (ca_tk[i]=='a') {
				sb.append(10);
			}
			if (ca_tk[i]=='b') {
				sb.append(11);
			}
			if (ca_tk[i]=='c') {
				sb.append(12);
			}
			if (ca_tk[i]=='d') {
				sb.append(13);
			}
			if (ca_tk[i]=='e') {
				sb.append(14);
			}
			if (ca_tk[i]=='f') {
				sb.append(15);
			}
			
		}
		return Integer.valueOf(sb.toString());
		
	}
}
