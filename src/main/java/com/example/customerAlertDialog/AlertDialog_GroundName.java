/*
 * Wraps an AlertDialog that asks for a place name and offers six preset places that fill the name
 * field when tapped. The object handles clicks on the preset rows itself. Each tap writes the
 * place name into customer_edit and rebinds the positive button area to the listener stored by
 * setListener. Callers read the name with getAddress and close the dialog with dismiss.
 */
package com.example.customerAlertDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.kidproject.R;

public class AlertDialog_GroundName implements View.OnClickListener{
	LinearLayout buttonLayout;
	TextView titleView, messageView;
	private RelativeLayout pos, nag;
	private TextView customer_edit;
	Context context;
	AlertDialog ad;
	View.OnClickListener listener;
	
	public AlertDialog_GroundName(Context context) {
		this.context = context;
		ad = new AlertDialog.Builder(context).create();
		// Shown before setContentView, because the views are looked up from the window afterwards.
		// Unlike the other two dialogs, this one does not call setCanceledOnTouchOutside.
		ad.show();
		Window window = ad.getWindow();
		window.setContentView(R.layout.dialog_ground_name);
		
		//解决无法弹出软键盘的问题
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		
		LinearLayout ll_home = (LinearLayout)window.findViewById(R.id.home);
		LinearLayout ll_nana_home = (LinearLayout)window.findViewById(R.id.nana_home);
		LinearLayout ll_laolao_home = (LinearLayout)window.findViewById(R.id.laolao_home);
		LinearLayout ll_school = (LinearLayout)window.findViewById(R.id.school);
		LinearLayout ll_buxi = (LinearLayout)window.findViewById(R.id.buxi);
		LinearLayout ll_teacher = (LinearLayout)window.findViewById(R.id.teacher_home);
		
		customer_edit = (TextView)window.findViewById(R.id.customer_edit);
		customer_edit.setHint("输入地名(家，学校...)");
		pos = (RelativeLayout)window.findViewById(R.id.rl_pos);
		nag = (RelativeLayout)window.findViewById(R.id.rl_nag);
		
		ll_home.setOnClickListener(this);
		ll_nana_home.setOnClickListener(this);
		ll_laolao_home.setOnClickListener(this);
		ll_school.setOnClickListener(this);
		ll_buxi.setOnClickListener(this);
		ll_teacher.setOnClickListener(this);
		
	}

	/**
	 * A preset tap changes only the field text and the positive listener. If setListener was never
	 * called, the stored listener is null and is passed on as null.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home:
			customer_edit.setText("家");
			setPositiveButton(getAddress(), listener);
			break;
		
		case R.id.nana_home:
			customer_edit.setText("奶奶家");
			setPositiveButton(getAddress(), listener);
			break;
			
		case R.id.laolao_home:
			customer_edit.setText("姥姥家");
			setPositiveButton(getAddress(), listener);
			break;
			
		case R.id.school:
			customer_edit.setText("学校");
			setPositiveButton(getAddress(), listener);
			break;
			
		case R.id.buxi:
			customer_edit.setText("补习班");
			setPositiveButton(getAddress(), listener);
			break;
			
		case R.id.teacher_home:
			customer_edit.setText("老师家");
			setPositiveButton(getAddress(), listener);
			break;

		default:
			break;
		}
	}

	/**
	 * Hides the keyboard only while the input method manager reports itself active. It uses the
	 * application window token of the given view.
	 */
	public void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
		}
	}

	public void showKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// 接受软键盘输入的编辑文本或其它视图
		imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
	}

	public String getAddress() {
		return customer_edit.getText().toString();
	}

	/**
	 * Stores the listener for later preset taps and also binds it now. Calling this before any tap
	 * keeps the positive button working after a preset is chosen.
	 */
	public void setListener(View.OnClickListener listener) {
		this.listener = listener;
		pos.setOnClickListener(listener);
	}

	/**
	 * Binds only the click listener to the positive button area.
	 */
	public void setPositiveButton(String text, View.OnClickListener listener) {
		pos.setOnClickListener(listener);
	}

	public void setName(String name) {
		customer_edit.setText(name);
	}

	public void setNegativeButton(String text, View.OnClickListener listener) {
		nag.setOnClickListener(listener);
	}

	public void dismiss() {
		ad.dismiss();
	}
}
