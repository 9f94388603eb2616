/*
 * Fetches one shared file through HttpUtils.download and writes it under prifixPath. Callers set
 * it up with setParams, setPrifixPath and setPushFlag before run. run then checks that prifixPath
 * plus fn resolves inside the prefix folder before saveFile writes the bytes.
 */
package com.belratro.runnable;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.custom.util.HttpUtils;
import com.zendatro.requestParam.DownloadParam;
import com.zendatro.requestParam.FileEnum;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads one shared file into prifixPath + fn and posts LOAD_RESULT with arg1 1 (saved) or 2
 * (empty, rejected or not written) and arg2 = push flag.
 */
public class DownloadFileRunnable implements Runnable {
	
	public static final int LOAD_RESULT=60;
	private Context mContext;
	private Handler mHandler;
	private DownloadParam downloadParam;
	private String prifixPath;
	/**
	 * Static, so it is shared by every instance: once any save succeeds it stays true and shows in
	 * later success messages.
	 */
	private static boolean downsuc=false;
	/**
	 * Not used here except to be copied into arg2 unchanged.
	 */
	private int flag;
	
	public DownloadFileRunnable(Context context,Handler handler) {
		this.mContext=context;
		this.mHandler=handler;
	}

	
	public void setParams(String deviceId,String fn,String refIndex,String type){
		downloadParam=new DownloadParam();
		downloadParam.deviId=deviceId;
		downloadParam.fn=fn;
		downloadParam.r=refIndex;
		downloadParam.src=type;
		downloadParam.share=FileEnum.SHAREDFILE;
	}
	
	@Override
	public void run() {
		 byte[] bytes = HttpUtils.newInstance(mContext).download(downloadParam);
		 Message msg=new Message();
		 msg.what=LOAD_RESULT;
		 msg.arg2=flag;
		 // fn is appended directly, so a directory prefix needs its own trailing separator.
		 String path=prifixPath+downloadParam.fn;
		 // Short-circuit order means nothing is written when the download is null or the path
		 // escapes the prefix folder.
		 if(bytes!=null&&isInsidePrefixFolder(path)&&saveFile(path, bytes)){
			 Log.e("DownloadFileRunnable","file yes");
			 msg.obj=downloadParam.fn+"is download "+downsuc;
			 msg.arg1=1;
			 
		 }else{
			 Log.e("DownloadFileRunnable","file no");
			 msg.arg1=2;
			 msg.obj=downloadParam.fn+"is empty.";
		 }
		 mHandler.sendMessage(msg);
	}
	
	public void setPushFlag(int flag){
		this.flag=flag;
	}

	public void setPrifixPath(String prifixPath) {
		this.prifixPath = prifixPath;
	}

	/**
	 * The base is prifixPath itself when it ends in a separator, otherwise its parent or ".".
	 * Example: prefix "/data/img/" with fn "../x" resolves to "/data/x", which does not start with
	 * "/data/img/", so the result is false.
	 */
	private boolean isInsidePrefixFolder(String path){
		try {
			File base;
			if(prifixPath!=null&&(prifixPath.endsWith("/")||prifixPath.endsWith(File.separator))){
				base=new File(prifixPath);
			}else{
				File parent=new File(String.valueOf(prifixPath)).getParentFile();
				base=parent!=null?parent:new File(".");
			}
			String basePath=base.getCanonicalPath();
			// The added separator stops a sibling such as "/data/imgX" from matching the base
			// "/data/img".
			if(!basePath.endsWith(File.separator)){
				basePath=basePath+File.separator;
			}
			return new File(path).getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	public boolean saveFile(String path ,byte[] b){
		FileOutputStream mFileOutputStream = null;
		try {
				File file=new File(path);
				if(!file.getParentFile().exists()){
					file.getParentFile().mkdirs();
				}
				if(!file.exists()){
					file.createNewFile();
				}
				// FileOutputStream truncates an existing file, so a previous download is replaced,
				// not appended to.
				mFileOutputStream = new FileOutputStream(file);
				int count= b.length;
				mFileOutputStream.write(b, 0, count);
				mFileOutputStream.flush();
				Log.e("saveFile","filecreated "+count);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} finally {
				try {
					if(mFileOutputStream!=null){
						mFileOutputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
			}
		}
		// Only reached when no IOException was thrown while writing.
		downsuc=true;
		return true;
	}


	
}
