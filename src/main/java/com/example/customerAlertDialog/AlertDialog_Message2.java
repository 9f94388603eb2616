/*
 * Shows a one-button message box with a custom layout and keeps the title, message and button
 * views, so the setters fill them after the dialog is already visible.
 */
package com.example.customerAlertDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.kidproject.R;

/**
 * 只有一个按钮的提示框，和AlertDialog_Message一样创建时就显示，点外面不会关闭
 */
public class AlertDialog_Message2 {
	TextView titleView, messageView;
	private RelativeLayout pos;
	private TextView tvPos;
	AlertDialog ad;

	public AlertDialog_Message2(Context context) {
		ad = new AlertDialog.Builder(context).create();
		ad.setCanceledOnTouchOutside(false);
		// show() comes before setContentView because showing an AlertDialog installs its default
		// content, which would otherwise replace the custom layout.
		ad.show();
		Window window = ad.getWindow();
		window.setContentView(R.layout.layout_customer_alertdialog1);
		titleView = (TextView) window.findViewById(R.id.title);
		messageView = (TextView) window.findViewById(R.id.message);
		pos = (RelativeLayout) window.findViewById(R.id.rl_pos);
		tvPos = (TextView) window.findViewById(R.id.tv_pos);
	}

	public void setTitle(int title) {
		titleView.setText(title);
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}

	public void setPositiveButton(String text, View.OnClickListener listener) {
		// The button row appears only after this call, and the listener is attached to the whole
		// row; nothing here closes the dialog, so closing is left to dismiss().
		pos.setVisibility(View.VISIBLE);
		tvPos.setText(text);
		pos.setOnClickListener(listener);
	}

	public void dismiss() {
		ad.dismiss();
	}
}
