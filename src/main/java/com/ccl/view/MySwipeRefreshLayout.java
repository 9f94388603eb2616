/*
 * Wraps SwipeRefreshLayout with a canSwipe switch. When it is off, touch interception and nested
 * scrolling are both refused, so the pull-to-refresh gesture cannot start; when on, both defer to
 * the parent class.
 */
package com.ccl.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 可以控制是否允许下拉刷新的SwipeRefreshLayout
 */
public class MySwipeRefreshLayout extends SwipeRefreshLayout {

	// 是否可以下拉
	private boolean canSwipe = true;

	public MySwipeRefreshLayout(Context context) {
		super(context);
	}

	public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Takes effect on the next touch or nested scroll and does not stop a refresh already showing.
	 */
	public void setCanSwipe(boolean canSwipe) {
		this.canSwipe = canSwipe;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 不允许下拉时,触摸事件全部交给列表
		if (!canSwipe) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
		// 列表的嵌套滑动同样不能拉出刷新
		if (!canSwipe) {
			return false;
		}
		return super.onStartNestedScroll(child, target, nestedScrollAxes);
	}
}
