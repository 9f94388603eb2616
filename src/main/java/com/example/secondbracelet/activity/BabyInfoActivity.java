/*
 * Edits the current watch's child profile in two stages that report through one Handler. Loading:
 * onCreate starts DownloadDevRunnable, whose reply fills the fields and stores mDevice and its
 * receipt, and only then starts the head image download, which needs that receipt. Saving: save
 * reads the fields on the main thread, then one background job uploads a newly picked head, stores
 * its receipt and uploads the device with the other fields copied from mDevice. The results arrive
 * as Handler messages that close the progress dialog and show the outcome.
 */
package com.example.secondbracelet.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratro.db.Device;
import com.belratro.runnable.DownloadDevRunnable;
import com.belratro.runnable.DownloadImageRunnable;
import com.belratro.runnable.UploadDevInfoRunnable;
import com.custom.util.BitmapUtil;
import com.custom.util.ConstantParams;
import com.custom.util.EventHandlingPoolUtils;
import com.custom.util.FilePreferenceStoreUtil;
import com.custom.util.HttpUtils;
import com.example.kidproject.R;
import com.example.kidproject.ToastUtil;
import com.example.push.DemoApplication;
import com.zendatro.API.CSSResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 宝贝资料: name, grade, birthday and head image of the current watch's child. They are read from
 * the server (DownloadDevRunnable, DownloadImageRunnable) and saved back: a new head image is
 * uploaded first, then the device file (UploadDevInfoRunnable). A successful save answers result
 * code 100 with the extras "grade" and "birthday".
 */
@SuppressLint("HandlerLeak")
public class BabyInfoActivity extends Activity implements OnClickListener {

	private static final int PICK_HEAD = 1;
	private static final int RESULT_SAVED = 100;

	/**
	 * Id of the watch being edited, taken from the app's deviceId; an empty id closes the screen
	 * in onCreate.
	 */
	private String pid;
	private ImageView ivHead;
	private EditText etName, etGrade;
	private TextView tvBirthday;
	private ProgressDialog mProgressDialog;
	/**
	 * The loaded device; null until the download reply arrives, and save is refused until then
	 * because it copies sim code, QR code, mode type and admin from it.
	 */
	private Device mDevice;
	/**
	 * Receipt of the stored head image; set from the loaded device and replaced when a new head is
	 * uploaded, then sent with the device on save.
	 */
	private String mReceipt;
	/**
	 * Head picked during this visit and not yet uploaded; null means keep the stored head.
	 */
	private Bitmap mNewHead;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DownloadDevRunnable.DOWNLOAD_DEV_INFO:
				mProgressDialog.dismiss();
				mDevice = (Device) msg.obj;
				mReceipt = mDevice.getReceipt();
				etName.setText(mDevice.getNameOfKid() == null ? "" : mDevice.getNameOfKid());
				etGrade.setText(mDevice.getGrade() == null ? "" : mDevice.getGrade());
				tvBirthday.setText(mDevice.getBirthday() == null ? "" : mDevice.getBirthday());
				// The head download starts here, not in onCreate, because it needs the receipt
				// that only the device reply provides.
				DownloadImageRunnable downloadImg = new DownloadImageRunnable(getBaseContext(), mHandler, pid);
				downloadImg.setReceipt(mReceipt);
				EventHandlingPoolUtils.newInstance().execute(downloadImg);
				break;
			case ConstantParams.DOWNLOAD_IMG_HANDLER:
				Bitmap bitmap = msg.getData().getParcelable("image");
				// A head picked meanwhile is not replaced by the one stored.
				if (bitmap != null && mNewHead == null) {
					ivHead.setImageBitmap(BitmapUtil.getRoundedCornerBitmap(bitmap));
				}
				break;
			case ConstantParams.UPLOAD_DEV_HANDLER_SUC:
				mProgressDialog.dismiss();
				ToastUtil.show(BabyInfoActivity.this, getString(R.string.babyinfo_save_ok));
				DemoApplication.getInstance().setNameOfkid(pid, etName.getText().toString());
				Intent data = new Intent();
				data.putExtra("grade", etGrade.getText().toString());
				data.putExtra("birthday", tvBirthday.getText().toString());
				setResult(RESULT_SAVED, data);
				finish();
				break;
			case ConstantParams.UPLOAD_DEV_HANDLER_FAIL:
				mProgressDialog.dismiss();
				ToastUtil.show(BabyInfoActivity.this, getString(R.string.babyinfo_save_fail));
				break;
			// Reached when the head upload fails; the device info has not been sent in that case,
			// so the user can save again.
			case ConstantParams.UPLOAD_IMG_HANDLER_FAIL:
				mProgressDialog.dismiss();
				ToastUtil.show(BabyInfoActivity.this, getString(R.string.babyinfo_head_fail));
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baby_info);
		ivHead = (ImageView) findViewById(R.id.babyinfo_head);
		etName = (EditText) findViewById(R.id.babyinfo_name);
		etGrade = (EditText) findViewById(R.id.babyinfo_grade);
		tvBirthday = (TextView) findViewById(R.id.babyinfo_birthday);
		findViewById(R.id.babyinfo_back).setOnClickListener(this);
		findViewById(R.id.babyinfo_head_row).setOnClickListener(this);
		tvBirthday.setOnClickListener(this);
		findViewById(R.id.babyinfo_save).setOnClickListener(this);

		pid = DemoApplication.getInstance().deviceId;
		// Created before the empty-id check so onDestroy, which still runs after the early finish,
		// has a dialog to dismiss; not cancelable, so the user waits for the load.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);
		if ("".equals(pid)) {
			ToastUtil.show(this, getString(R.string.babyinfo_no_device));
			finish();
			return;
		}
		mProgressDialog.setMessage(getString(R.string.babyinfo_loading));
		mProgressDialog.show();
		// Not local: the info is synced with the server, which also writes device_table.
		DownloadDevRunnable downloadDevRunnable = new DownloadDevRunnable(this, mHandler, pid);
		EventHandlingPoolUtils.newInstance().execute(downloadDevRunnable);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.babyinfo_back:
			finish();
			break;
		case R.id.babyinfo_head_row:
			// Any app that serves image content can answer; the picked image comes back in
			// onActivityResult.
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("image/*");
			startActivityForResult(pick, PICK_HEAD);
			break;
		case R.id.babyinfo_birthday:
			showDatePicker();
			break;
		case R.id.babyinfo_save:
			if (mDevice != null) {
				save();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Birthday as "yyyy-MM-dd"; the picker starts at the stored date when it has that form.
	 */
	private void showDatePicker() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// A stored text with month 03 and day 07 gives month index 2, since Calendar months start
		// at 0, and day 7; any shape other than three parts keeps today's date.
		String[] parts = tvBirthday.getText().toString().split("-");
		if (parts.length == 3) {
			try {
				year = Integer.parseInt(parts[0]);
				month = Integer.parseInt(parts[1]) - 1;
				day = Integer.parseInt(parts[2]);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		new DatePickerDialog(this, new OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// The picker's 0-based month goes back to 1-based with zero padding, so month
				// index 2 and day 7 become "-03-07".
				tvBirthday.setText(String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth));
			}
		}, year, month, day).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or a reply with no content Uri, changes nothing.
		if (requestCode == PICK_HEAD && resultCode == RESULT_OK && data != null && data.getData() != null) {
			try {
				InputStream in = getContentResolver().openInputStream(data.getData());
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				in.close();
				// Scaled down to the head size before it is shown and uploaded.
				Bitmap bitmap = EventHandlingPoolUtils.newInstance().parseByteArray(out.toByteArray());
				if (bitmap != null) {
					mNewHead = BitmapUtil.getRoundedCornerBitmap(bitmap);
					ivHead.setImageBitmap(mNewHead);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void save() {
		mProgressDialog.setMessage(getString(R.string.babyinfo_saving));
		mProgressDialog.show();
		// Field values are read here on the main thread and captured, because the job below runs
		// on a pool thread.
		final String name = etName.getText().toString();
		final String grade = etGrade.getText().toString();
		final String birthday = tvBirthday.getText().toString();
		final Bitmap head = mNewHead;
		EventHandlingPoolUtils.newInstance().execute(new Runnable() {
			@Override
			public void run() {
				if (head != null) {
					String receipt = uploadHead(head);
					if (receipt == null) {
						mHandler.sendEmptyMessage(ConstantParams.UPLOAD_IMG_HANDLER_FAIL);
						return;
					}
					mReceipt = receipt;
					FilePreferenceStoreUtil.getInstance(getBaseContext()).storeReceipt(pid, receipt);
					// The head file of the current watch, read by the map and More tabs.
					EventHandlingPoolUtils.newInstance().saveBitmap(head);
					// Clearing it means a retry after a failed device upload sends the receipt
					// already obtained instead of uploading the head again.
					mNewHead = null;
				}
				// Only name, grade, birthday and receipt come from this screen; the other fields
				// are copied from the loaded device so the upload keeps them.
				Device dev = new Device.Builder(getBaseContext(), pid).nameOfKid(name).grade(grade)
						.birthday(birthday).receipt(mReceipt).simCode(mDevice.getSimCode())
						.qrCode(mDevice.getQrCode()).modeType(mDevice.getModeType()).admin(mDevice.getAdmin())
						.build();
				// The row was written when the info was loaded, so it is updated.
				new UploadDevInfoRunnable(getBaseContext(), dev, false, mHandler).run();
			}
		});
	}

	/**
	 * Uploads the head as "img_<pid>" (type "1", as DownloadImageRunnable downloads it) and returns
	 * the receipt, or null on failure.
	 */
	private String uploadHead(Bitmap head) {
		// Quality 100 is passed to the encoder; the reply body must be JSON whose string field "r"
		// is the receipt.
		byte[] bytes = EventHandlingPoolUtils.newInstance().encodeImage(head, 100);
		CSSResult<Integer, String> result = HttpUtils.newInstance(getBaseContext()).uploadFile(pid,
				ConstantParams.imagePrefix + pid, bytes, "img", "1");
		// Any status other than 200, or a body without "r", yields null and the caller reports the
		// failure.
		if (result.getStatus() == 200) {
			try {
				return new JSONObject(result.getResp()).getString("r");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mProgressDialog.dismiss();
		// Drops pending replies so that no message touches the views of a destroyed screen.
		mHandler.removeCallbacksAndMessages(null);
	}
}
