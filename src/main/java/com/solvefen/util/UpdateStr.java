/*
 * Holds one shared instance, created when the class loads, whose public uri field carries a
 * download address.
 */
package com.solvefen.util;

public class UpdateStr {
	public String uri = "http://update.example/download/kp.txt";
	private static UpdateStr instance = null;
	static {
		instance = new UpdateStr();
	}
	private UpdateStr(){}
	public static UpdateStr getInstance(){
		return instance;
	}
}
