/*
 * Draws a 3x3 grid of dots sized to the view and turns one touch gesture into a password string.
 * onSizeChanged places the dots and sets radius, which both drawing and hit-testing depend on.
 * onTouchEvent passes each finger position to checkPoint, which appends touched dot indices to
 * selected, and onDraw renders that list as lines and filled dots. When the finger lifts, the
 * listener gets the digits, and the host can then call markError or clearPassword, or save and
 * compare patterns per username in private SharedPreferences.
 */
package com.custom.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.example.kidproject.R;

import java.util.ArrayList;

/**
 * 图形密码控件：3x3 个点，手指依次划过的点组成密码。
 * The password holds one character ('0'..'8') per touched point, in the order they were touched,
 * so its length is the number of points. The pattern stays on screen after the finger lifts until
 * clearPassword() or the next touch.
 */
public class LocusPassWordView extends View {

	private static final String PREFS_NAME = "locus_password";
	/**
	 * Appended to the username to form the preference key, so each user has a separate stored
	 * pattern in the same preferences file.
	 */
	private static final String KEY_SUFFIX = "locus";

	private float[] pointX = new float[9];
	private float[] pointY = new float[9];
	private float radius;
	/**
	 * Dot indices in touch order, numbered row by row from 0 at top-left to 8 at bottom-right,
	 * matching i % 3 for the column and i / 3 for the row.
	 */
	private ArrayList<Integer> selected = new ArrayList<Integer>();
	private float moveX, moveY;
	private boolean isTouching = false;
	private boolean isError = false;
	private Paint pointPaint;
	private Paint linePaint;
	private int normalColor, selectedColor, errorColor;
	private OnCompleteListener mCompleteListener;

	public interface OnCompleteListener {
		public void onComplete(String password);
	}

	public LocusPassWordView(Context context) {
		super(context);
		init();
	}

	public LocusPassWordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LocusPassWordView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		normalColor = getResources().getColor(R.color.locus_normal);
		selectedColor = getResources().getColor(R.color.blue);
		errorColor = getResources().getColor(R.color.red_light);
		pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setOnCompleteListener(OnCompleteListener listener) {
		mCompleteListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Centres a square of side min(w, h) in the view: with w=300 and h=400, size=300,
		// cell=100, left=0 and top=50, so dot 4 sits at (150, 200), radius is 20 and the line
		// width is 5.
		float size = Math.min(w, h);
		float cell = size / 3;
		float left = (w - size) / 2;
		float top = (h - size) / 2;
		for (int i = 0; i < 9; i++) {
			pointX[i] = left + cell * (i % 3) + cell / 2;
			pointY[i] = top + cell * (i / 3) + cell / 2;
		}
		radius = cell / 5;
		linePaint.setStrokeWidth(radius / 4);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 正方形区域
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		// When the parent sets no height limit, as a scrolling container does, the height follows
		// the width so the view still comes out square.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			h = w;
		}
		int size = Math.min(w, h);
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int color = isError ? errorColor : selectedColor;
		// 连线
		linePaint.setColor(color);
		// Lines are drawn before the dots so the filled circles cover the line ends.
		for (int i = 1; i < selected.size(); i++) {
			int from = selected.get(i - 1);
			int to = selected.get(i);
			canvas.drawLine(pointX[from], pointY[from], pointX[to], pointY[to], linePaint);
		}
		// This segment to the finger is drawn only while touching, so after the lift only
		// dot-to-dot lines remain.
		if (isTouching && selected.size() > 0) {
			int last = selected.get(selected.size() - 1);
			canvas.drawLine(pointX[last], pointY[last], moveX, moveY, linePaint);
		}
		// 圆点
		for (int i = 0; i < 9; i++) {
			if (selected.contains(i)) {
				pointPaint.setStyle(Paint.Style.FILL);
				pointPaint.setColor(color);
				canvas.drawCircle(pointX[i], pointY[i], radius, pointPaint);
			} else {
				pointPaint.setStyle(Paint.Style.STROKE);
				pointPaint.setStrokeWidth(radius / 6);
				pointPaint.setColor(normalColor);
				canvas.drawCircle(pointX[i], pointY[i], radius, pointPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		moveX = event.getX();
		moveY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new gesture drops the previous pattern and error colour before the first dot is
			// tested.
			clearPassword();
			isTouching = true;
			checkPoint(moveX, moveY);
			break;
		case MotionEvent.ACTION_MOVE:
			checkPoint(moveX, moveY);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isTouching = false;
			invalidate();
			// CANCEL ends the gesture without reporting, and a lift with no dot touched reports
			// nothing either.
			if (event.getAction() == MotionEvent.ACTION_UP && selected.size() > 0
					&& mCompleteListener != null) {
				mCompleteListener.onComplete(getPassword());
			}
			return true;
		}
		// Returning true keeps MOVE and UP events coming to this view; other actions only trigger
		// a redraw.
		invalidate();
		return true;
	}

	/**
	 * Adds the point under the finger, each point at most once.
	 */
	private void checkPoint(float x, float y) {
		for (int i = 0; i < 9; i++) {
			float dx = x - pointX[i];
			float dy = y - pointY[i];
			// A hit is any point within 2 * radius of a dot centre; with cell 100 that is 40 px,
			// less than half the 100 px spacing, so hit zones never overlap, and a fast swipe that
			// misses a zone leaves that dot out.
			if (dx * dx + dy * dy <= radius * radius * 4 && !selected.contains(i)) {
				selected.add(i);
				break;
			}
		}
	}

	private String getPassword() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < selected.size(); i++) {
			// Each index becomes one digit, so a path through 0, 4 and 8 gives "048".
			sb.append(selected.get(i));
		}
		return sb.toString();
	}

	/**
	 * 清除当前图形
	 */
	public void clearPassword() {
		selected.clear();
		isError = false;
		invalidate();
	}

	/**
	 * 以错误颜色显示当前图形，直到下次触摸或 clearPassword()
	 */
	public void markError() {
		isError = true;
		invalidate();
	}

	/**
	 * 保存该用户的图形密码
	 */
	public void resetPassWord(String password, String username) {
		SharedPreferences sp = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// commit() writes before returning, so a verifyPassword call right afterwards sees the new
		// value.
		sp.edit().putString(username + KEY_SUFFIX, password).commit();
	}

	/**
	 * 与该用户保存的图形密码比较
	 */
	public boolean verifyPassword(String password, String username) {
		SharedPreferences sp = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String stored = sp.getString(username + KEY_SUFFIX, null);
		// A username with no stored pattern always fails, whatever password is passed.
		return stored != null && stored.equals(password);
	}
}
