package com.example.customerAlertDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.example.kidproject.R;
import com.example.kidproject.StartAddNewDevice;

/**
 * "No watch yet" dialog: offers to add a watch. Unlike AlertDialog_Message it is only built on
 * construction, not shown.
 */
public class AlertDialog_No_device {
	Context context;
	AlertDialog ad;

	public AlertDialog_No_device(final Context context) {
		this.context = context;
		ad = new AlertDialog.Builder(context).setTitle(R.string.hint)
				.setMessage(R.string.nodevice_message)
				.setPositiveButton(R.string.nodevice_add, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(context, StartAddNewDevice.class);
						intent.putExtra("nodevice", true);
						context.startActivity(intent);
					}
				}).setNegativeButton(R.string.cancel, null).create();
	}
}
