/*
 * Wraps an AlertDialog with a custom layout for entering a name and a phone number, and shows it
 * as soon as the object is built. Callers set the title, bind click listeners to the two button
 * areas and read the raw texts back. setEditTextInfo prefills both fields for editing. A text
 * watcher enforces a length cap on each field, and dismiss hides the soft keyboard before closing
 * the dialog.
 */
package com.example.customerAlertDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.kidproject.R;

public class AlertDialog_AddPhoneNum {
	LinearLayout buttonLayout;
	TextView titleView;
	private EditText etName, etTelNum;
	private RelativeLayout pos, nag;
	private TextView tvPos, tvNag;
	Context context;
	AlertDialog ad;

	public AlertDialog_AddPhoneNum(Context context) {
		this.context = context;
		ad = new AlertDialog.Builder(context).create();
		ad.setCanceledOnTouchOutside(false);
		// The dialog is shown before setContentView, and the layout's views are looked up from the
		// window only after that.
		ad.show();
		Window window = ad.getWindow();
		window.setContentView(R.layout.layout_add_phone_num);

		// 解决无法弹出软键盘的问题
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		titleView = (TextView) window.findViewById(R.id.title);

		etName = (EditText) window.findViewById(R.id.et_name);
		etTelNum = (EditText) window.findViewById(R.id.et_tel_num);
		pos = (RelativeLayout) window.findViewById(R.id.rl_pos);
		nag = (RelativeLayout) window.findViewById(R.id.rl_nag);
		tvPos = (TextView) window.findViewById(R.id.tv_pos);
		tvNag = (TextView) window.findViewById(R.id.tv_nag);
		showKeyboard(etName);
		showKeyboard(etTelNum);

		// Caps the name at 5 characters and the number at 12.
		setTextChange(etName, 5);
		setTextChange(etTelNum, 12);
	}

	private void setTextChange(final EditText et, final int size) {
		et.addTextChangedListener(new TextWatcher() {

			// Holds the sequence passed to beforeTextChanged; its length is compared with the cap
			// once the change is applied.
			private CharSequence temp;
			private int editStart;
			private int editEnd;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				temp = s;
			}

			@Override
			public void afterTextChanged(Editable s) {
				editStart = et.getSelectionStart();
				editEnd = et.getSelectionEnd();
				int length = temp.length();
				// Over the cap, this removes the text from one character before the selection
				// start up to the selection end. Typing a sixth name character at the end deletes
				// that character, bringing the length from 6 back to 5.
				if (length > size) {
					s.delete(editStart - 1, editEnd);
					int tempSelection = editStart;
					// setText fires this watcher again. setSelection then puts the cursor back at
					// the start position read before the delete.
					et.setText(s);
					et.setSelection(tempSelection);
				}
			}
		});
	}

	public void showKeyboard(EditText et) {
		InputMethodManager imm = (InputMethodManager) et.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// 接受软键盘输入的编辑文本或其它视图
		imm.showSoftInput(et, InputMethodManager.SHOW_FORCED);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setTitle(int title) {
		titleView.setText(title);
	}

	public void setCanceledOnTouchOutside(boolean isCancel) {
		ad.setCanceledOnTouchOutside(isCancel);
	}

	/**
	 * Returns the raw text with no trimming or validation. The same holds for getInputName.
	 */
	public String getInputNum() {
		return etTelNum.getText().toString();
	}

	public String getInputName() {
		return etName.getText().toString();
	}

	public void setPositiveButton(String text, View.OnClickListener listener) {
		tvPos.setText(text);
		pos.setOnClickListener(listener);
	}

	public void setPositiveButton(int text, View.OnClickListener listener) {
		tvPos.setText(text);
		pos.setOnClickListener(listener);
	}

	public void setNegativeButton(String text, View.OnClickListener listener) {
		tvNag.setText(text);
		nag.setOnClickListener(listener);
	}

	public void setNegativeButton(int text, View.OnClickListener listener) {
		tvNag.setText(text);
		nag.setOnClickListener(listener);
	}

	public void dismiss() {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// 关闭软键盘后再关闭对话框
		imm.hideSoftInputFromWindow(etTelNum.getWindowToken(), 0);
		ad.dismiss();
	}

	public void setEditTextInfo(String relation, String account) {

		etName.setText(relation);
		etTelNum.setText(account);

		// Moves each cursor to the end of its prefilled text. Both arguments must be non-null
		// because their length is read.
		etName.setSelection(relation.length());
		etTelNum.setSelection(account.length());
	}

}
