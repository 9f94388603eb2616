/*
 * Asks the device's PackageManager for the installed packages and uses that list in three ways: it
 * fills a caller's map with package name to icon, it logs each package name, or it tests whether
 * one name is installed. A single lazily created instance holds the application context taken from
 * DemoApplication. Each method queries the PackageManager afresh, so results reflect what is
 * installed at the moment of the call.
 */
package com.custom.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.example.push.DemoApplication;

import java.util.HashMap;
import java.util.List;

/**
 * 获取当前手机安装的包名
 *
 */
public class AppsListManager {
	/**
	 * Read once, when the singleton is constructed, so DemoApplication must already have an
	 * instance before the first getInstance call.
	 */
	private Context context = DemoApplication.getInstance();
	private static AppsListManager manager;

	public static AppsListManager getInstance() {
		if (manager == null) {
			manager = new AppsListManager();
		}
		return manager;
	}

	/**
	 * 获得当前安装的app的包名和图标，存入传入的map
	 */
	public void getAppsList(HashMap<String, Drawable> appsInfoList) {

		PackageManager pm = context.getPackageManager();

		// 获得已安装的应用程序
		List<PackageInfo> appsList = pm.getInstalledPackages(0);

		// Entries already in the caller's map are kept, and a package name that is already present
		// has its icon replaced.
		for (int i = 0; i < appsList.size(); i++) {
			// 返回数据类型
			PackageInfo packageInfo = appsList.get(i);

			// 需要的app信息
			ApplicationInfo applicationInfo = packageInfo.applicationInfo;

			// 获取包名
			String packageName = applicationInfo.packageName;

			// 获得应用程序的图标
			Drawable appIcon = pm.getApplicationIcon(applicationInfo);

			// 封装map
			appsInfoList.put(packageName, appIcon);
		}
	}

	/**
	 * 打印已安装应用的包名
	 */
	public void getAppsList() {
		PackageManager pm = context.getPackageManager();

		// 获得已安装的应用程序
		List<PackageInfo> appsList = pm.getInstalledPackages(0);
		for (int i = 0; i < appsList.size(); i++) {
			// 返回数据类型
			PackageInfo packageInfo = appsList.get(i);

			// 需要的app信息
			ApplicationInfo applicationInfo = packageInfo.applicationInfo;

			// 获取包名
			String packageName = applicationInfo.packageName;

			Log.e("packageName", "packageName>>>>" + packageName);
		}
	}
	
	
	/**
	 *	判断应用包名是否已安装
	 */
	public boolean hasAppPackageName(String appspackageName){
		PackageManager pm = context.getPackageManager();

		// 获得已安装的应用程序
		List<PackageInfo> appsList = pm.getInstalledPackages(0);
		for (int i = 0; i < appsList.size(); i++) {
			// 返回数据类型
			PackageInfo packageInfo = appsList.get(i);

			// 需要的app信息
			ApplicationInfo applicationInfo = packageInfo.applicationInfo;

			// 获取包名
			String packageName = applicationInfo.packageName;

			// Uses an exact string match and stops at the first hit, so a full scan happens only
			// when the name is absent. A null argument throws NullPointerException here unless the
			// package list is empty.
			if(appspackageName.equals(packageName)){
				return true;
			}
		}
		
		return false;
	}
}
