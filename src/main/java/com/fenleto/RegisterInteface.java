package com.fenleto;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/**
 * The body of the account activation (register with the SMS code) request.
 */
public class RegisterInteface {

	/**
	 * Form fields account (user as typed, with the "@vendor.example" of the other account
	 * requests), pwd, val (the SMS code), appkey and appsecret, values URL-encoded.
	 */
	public static String register(String appKey, String appSecret, String user, String numCode,
			String psw) {
		return "account=" + encode(user + "@vendor.example") + "&pwd=" + encode(psw) + "&val="
				+ encode(numCode) + "&appkey=" + encode(appKey) + "&appsecret="
				+ encode(appSecret);
	}

	/**
	 * The UTF-8 bytes of chars.
	 */
	public static byte[] charToByteArray(char[] chars) {
		ByteBuffer byteBuffer = Charset.forName("UTF-8").encode(CharBuffer.wrap(chars));
		byte[] bytes = new byte[byteBuffer.remaining()];
		byteBuffer.get(bytes);
		return bytes;
	}

	static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
	}
}
