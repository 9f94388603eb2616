package com.zendatro.oauth;

public class MiscUtil {

	/**
	 * The phone number of an account: the part before "@" of "13800000000@vendor.example". An
	 * account without "@" (a number typed into the watch's contact list) is returned as it is.
	 */
	public static String getNumber(String account) {
		int at = account.indexOf('@');
		if (at < 0) {
			return account;
		}
		return account.substring(0, at);
	}
}
