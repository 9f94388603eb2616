/*
 * Gives a device's head image to a handler as message 6, with the bitmap under "image". It first
 * decodes any cached file at ConstantParams.imagePath plus deviceId. When dataLocal() holds, it
 * sends that bitmap. Otherwise it downloads using the receipt that FilePreferenceStoreUtil stores,
 * which DownloadDevRunnable saves, and falls back to the cached bitmap when there is no receipt or
 * the download returns nothing.
 */
package com.belratro.runnable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.custom.util.ConstantParams;
import com.custom.util.EventHandlingPoolUtils;
import com.custom.util.FilePreferenceStoreUtil;
import com.custom.util.HttpUtils;
import com.example.push.DemoApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DownloadImageRunnable implements Runnable {
	public static final String  BROADCAST_LOAD_IMAGE_INDEX1="LOAD_IMAGE_1";
	public static final String  BROADCAST_LOAD_IMAGE_INDEX2="LOAD_IMAGE_2";
	private Handler handler;
	private  Context context;
	private String receipt;
	private String deviceId;
	/**
	 * Guards this instance against running twice at once. It is reset only at the end of the
	 * download branch, so after the local branch later run calls on this instance do nothing.
	 */
	private boolean  running = false;
	private boolean dataLocal;

	public DownloadImageRunnable(Context context, Handler handler,
			 String deviceid) {
		super();
		this.context = context;
		this.handler = handler;
		deviceId = deviceid;
	}

	@Override
	public void run() {
		Log.e("DownloadImageRunnable  ","running "); 
		if(!running){
			running=true;
			File file=new File(ConstantParams.imagePath+deviceId);
			// Stays null when the file is missing or cannot be decoded, so the handler may receive
			// a null image.
			Bitmap bitmap = null;
			try {
				if(file.exists()){
					FileInputStream  in= new FileInputStream(file);
					bitmap = BitmapFactory.decodeStream(in);		
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			if(dataLocal()){
				if (handler!=null) {
					Bundle bundle=new Bundle();
					bundle.putParcelable("image", bitmap);
					Message msg=new Message();
					msg.what=6;
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
				
			}else{
				
					String fileName = ConstantParams.imagePrefix
							+ deviceId;
					// The receipt is reloaded from the store here, so a value given through
					// setReceipt does not reach this download.
					receipt = FilePreferenceStoreUtil.getInstance(context).getReceipt(deviceId);
					byte[] downloadFile=null;
					if(receipt!=null&&!receipt.equals("")){
						downloadFile = HttpUtils.newInstance(
								context).downloadFile(deviceId, receipt,
										fileName, "1");
					}
					 if(downloadFile!=null){
						 // Makes dataLocal() true for this device from then on, so later instances
						 // send the cached file without downloading.
						 DemoApplication.getInstance().headImgDownloadFlag.put(deviceId, true);
						if(handler!=null){
							Bitmap headImage = EventHandlingPoolUtils.newInstance().parseByteArray(downloadFile);
							Bundle bundle=new Bundle();
							bundle.putParcelable("image", headImage);
							Message msg=new Message();
							msg.what=6;
							msg.setData(bundle);
							handler.sendMessage(msg);
						}
					}else{
						if (handler!=null) {
							Bundle bundle=new Bundle();
							bundle.putParcelable("image", bitmap);
							Message msg=new Message();
							msg.what=6;
							msg.setData(bundle);
							handler.sendMessage(msg);
						}
					}
					running=false;
				
			}
			
		}
		 
	}

	/**
	 * Whether the head image is taken from local storage instead of being downloaded.
	 */
	private boolean dataLocal() {
		boolean imgFlag=false;
		
		// The map may have no entry for this device, hence the null check before unboxing.
		if(DemoApplication.getInstance().headImgDownloadFlag.get(deviceId)!=null&&DemoApplication.getInstance().headImgDownloadFlag.get(deviceId)){
			imgFlag=true;
		}
		if(dataLocal||imgFlag){
			return true;
		}
		return false;
	}

	public void setLocalData(boolean localData){
		dataLocal=localData;
	}
	public void setReceipt(String receipt){
		this.receipt=receipt;
	}
}
