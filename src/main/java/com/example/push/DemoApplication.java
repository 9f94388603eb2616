/*
 * Keeps process-wide state for the app in one Application object: the current device id, the
 * recorded activities, per-device support flags, kid names, per-device member relation maps and
 * location beans. onCreate stores the instance for getInstance, turns on push logging, initialises
 * push and the image loader. Several getters fall back when nothing is cached: getDeviceSupport
 * computes and caches a value, getNameOfkid returns a default string resource, and getRelation
 * returns an empty string.
 */
package com.example.push;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.custom.util.MemberBean;
import com.custom.util.PidJudgeUtils;
import com.example.kidproject.R;
import com.example.welcome.SharedConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

public class DemoApplication extends Application{
	
	/**
	 * An empty value means no current device, and getMemberMap then returns null without looking
	 * in totMemberMaps.
	 */
	public String deviceId = "";//设备ID
	public String simCode = "";//表明当前与设备相关操作取的那个手机卡的序列号
	public ArrayList<Activity> activities = new ArrayList<Activity>();
	public String appKey = "YOUR_APP_KEY";
	public String appSecret = "YOUR_APP_SECRET";
	public HashMap<String, Boolean> infoDownloadFlag = new HashMap<String, Boolean>();
	public HashMap<String, Boolean> headImgDownloadFlag = new HashMap<String, Boolean>();//头像下载监控
	public HashMap<String, Integer> deviceSupport = new HashMap<String, Integer>();
	
	/**
	 * Keyed by pid and filled only through setNameOfkid; a missing key makes getNameOfkid fall
	 * back to the default name.
	 */
	public HashMap<String,String> kidNameMap = new HashMap<String,String>();
	//store relationMap for all the member in all the devices
	public HashMap<String,HashMap<String,MemberBean>> totMemberMaps = new HashMap<String, HashMap<String,MemberBean>>();
	
	
	/**
	 * finishActivities sets this to true, and nothing in this class sets it back to false.
	 */
	public boolean constantlymonitorAct = false;
	public ArrayList<LocBean> locBeans = new ArrayList<LocBean>();
	
	
	/**
	 * Assigned in onCreate, so getInstance returns null until the framework has created the
	 * application.
	 */
	private static DemoApplication mInstance;
	

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		JPushInterface.setDebugMode(true); 	    // 设置开启日志
        JPushInterface.init(this);     		// 初始化 JPush
       
        try {
			// Loads AsyncTask here in onCreate, so its static initialisation runs on the main
			// thread before any background thread first uses the class.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
        
        
        
        //UniversalImageLoader初始化
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                this)
                .build();// 开始构建  
        // 初始化
        ImageLoader.getInstance().init(config);  
        
        
        
	}
	/*
	 * 关闭所有记录的Activity
	 */
	public void finishActivities(){
		constantlymonitorAct = true;
		// The list is not cleared, so finished activities remain in it after this loop.
		for(int n = 0; n < activities.size(); n++){
			activities.get(n).finish();
		}
	}

	public static DemoApplication getInstance() {
        return mInstance;
    }
	
	
	
	public void setDeviceSupport(String pid,int flag){
		this.deviceSupport.put(pid, flag);
	}
	/**
	 * The first call for a pid computes the value with PidJudgeUtils.getSupport and caches it.
	 * Later calls return the cached value, and so does any value stored earlier through
	 * setDeviceSupport.
	 */
	public int getDeviceSupport(String pid){
		if(deviceSupport.containsKey(pid)){
			return deviceSupport.get(pid);
		}else{
			int support = PidJudgeUtils.getSupport(pid);
			setDeviceSupport(pid, support);
			return support;
		}
	}	
	
	
	public void addReLationMap(String pid,HashMap<String, MemberBean> map){
		totMemberMaps.put(pid, map);
	}
	
	/**
	 * The current account is read from shared preferences under "UserI". With no map for pid, a
	 * new map holding one bean is created. If the account is already present, only its relation
	 * changes and its flag and canEdit stay as they were. Otherwise a new bean with canEdit false
	 * is added.
	 */
	public void setRelation(String pid,String relation,int parentFlag){
		// If the preference is missing, account is null and the bean is stored under a null key,
		// which HashMap allows.
		String account = new SharedConfig(getApplicationContext()).GetConfig().getString("UserI", null);
		HashMap<String, MemberBean> map = totMemberMaps.get(pid);
		if(map == null){
			map = new HashMap<String, MemberBean>();
			MemberBean user = new MemberBean();
			user.setAccount(account);
			user.setCanEdit(false);
			user.setFlag(parentFlag);
			user.setRelation(relation);
			map.put(account, user);
			totMemberMaps.put(pid, map);
		}else{
			if(map.containsKey(account)){
				MemberBean user = map.get(account);
				user.setRelation(relation);
			}else{
				MemberBean user = new MemberBean();
				user.setAccount(account);
				user.setCanEdit(false);
				user.setFlag(parentFlag);
				user.setRelation(relation);
				map.put(account, user);
			}
		}
	}
	/*
	 * @return null表示没有缓存
	 * */
	public HashMap<String, MemberBean> getMemberMap()
	{
		HashMap<String, MemberBean> map = null;
		// Also returns null when deviceId is set but no map has been cached for it.
		if(!"".equals(deviceId)){
			map = totMemberMaps.get(deviceId);
		}
		return map;
	}
	
	public String getRelation(String pid,String account)
	{
		String relation = "";
		// Returns "" when either the pid or the account is absent; a bean present but holding no
		// relation returns whatever getRelation gives.
		if(totMemberMaps.get(pid) != null){
			MemberBean bean = totMemberMaps.get(pid).get(account);
			if(bean != null)
				relation = bean.getRelation();
		}
		return relation;
	}
	
	
	
	public void setNameOfkid(String pid,String nameOfKid)
	{
		Log.e("pid:" + pid,"nameOfKid:" + nameOfKid);
		kidNameMap.put(pid, nameOfKid);
	}
	public String getNameOfkid(String pid)
	{
		String nameOfkid ="";
		// A miss is not written back into kidNameMap, so every miss reads the default resource
		// again.
		if(kidNameMap.containsKey(pid)){
			Log.e("*pid:" + pid,"nameOfKid:" + kidNameMap.get(pid));
			nameOfkid = kidNameMap.get(pid);
		}else{
			Log.e("**pid:" + pid,"nameOfKid:" + getString(R.string.baby_default_name));
			nameOfkid = getString(R.string.baby_default_name);
		}
		return nameOfkid;
	}
	
}
