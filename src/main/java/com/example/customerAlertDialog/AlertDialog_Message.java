/*
 * Wraps an AlertDialog with a custom layout holding a title, a message and up to two button areas.
 * It is shown as soon as it is built, and touches outside do not cancel it. Setting a positive or
 * negative button makes its area visible and binds its text and click listener; the negative
 * setter also reveals mid. isShowing reports a flag kept by this wrapper.
 */
package com.example.customerAlertDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.kidproject.R;

public class AlertDialog_Message{
	LinearLayout buttonLayout;
	TextView titleView, messageView;
	private View mid;
	private RelativeLayout pos, nag;
	private TextView tvPos, tvNag;
	Context context;
	AlertDialog ad;
	/**
	 * Set by the constructor and cleared only by dismiss(). A cancel that does not go through
	 * dismiss() leaves it true.
	 */
	private boolean isShow;
	
	public AlertDialog_Message(Context context) {
		this.context = context;
		ad = new AlertDialog.Builder(context).create();
		ad.setCanceledOnTouchOutside(false);
		// Shown before setContentView, and the views are found from the window afterwards.
		ad.show();
		isShow = true;
		Window window = ad.getWindow();
		window.setContentView(R.layout.layout_customer_alertdialog1);
		titleView = (TextView)window.findViewById(R.id.title);
		messageView = (TextView)window.findViewById(R.id.message);
		mid = window.findViewById(R.id.mid);
		pos = (RelativeLayout)window.findViewById(R.id.rl_pos);
		nag = (RelativeLayout)window.findViewById(R.id.rl_nag);
		tvPos = (TextView)window.findViewById(R.id.tv_pos);
		tvNag = (TextView)window.findViewById(R.id.tv_nag);
	}
	
	public void setTitle(String title) {
		titleView.setText(title);
	}
	public void setTitle(int title) {
		titleView.setText(title);
	}
	public void setMessage(String message) {
		messageView.setText(message);
	}
	public void setMessage(int message) {
		messageView.setText(message);
	}
	public void setCanceledOnTouchOutside(boolean isCancel){
		ad.setCanceledOnTouchOutside(isCancel);
	}
	
	public void setPositiveButton(String text,View.OnClickListener listener) {
		pos.setVisibility(View.VISIBLE);
		tvPos.setText(text);
		pos.setOnClickListener(listener);
	}
    public void setPositiveButton(int text,View.OnClickListener listener) {
    	pos.setVisibility(View.VISIBLE);
    	tvPos.setText(text);
		pos.setOnClickListener(listener);
	}
    public void setNegativeButton(String text,View.OnClickListener listener) {
    	// mid is revealed only together with the negative button. A dialog with a positive button
    	// alone keeps mid as the layout declares it.
    	mid.setVisibility(View.VISIBLE);
    	nag.setVisibility(View.VISIBLE);
		tvNag.setText(text);
		nag.setOnClickListener(listener);
	}
    public void setNegativeButton(int text,View.OnClickListener listener) {
    	mid.setVisibility(View.VISIBLE);
    	nag.setVisibility(View.VISIBLE);
		tvNag.setText(text);
		nag.setOnClickListener(listener);
	}
    public void dismiss(){
    	ad.dismiss();
    	isShow = false;
    }
    
    public boolean isShowing(){
    	return isShow;
    }
    
    /**
     * Runs when the dialog is cancelled, for example by the back key. The isShow flag is not
     * updated on that path.
     */
    public void setOnCancelListener(DialogInterface.OnCancelListener listener){
    	ad.setOnCancelListener(listener);
    }
}
