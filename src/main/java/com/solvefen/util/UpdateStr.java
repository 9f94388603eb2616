package com.solvefen.util;

public class UpdateStr {
	public String uri = "http://update.example/download/kp.txt";
	private static UpdateStr str = null;
	static {
		str = new UpdateStr();
	}
	private UpdateStr(){}
	public static UpdateStr start(){
		return str;
	}
}
