/*
 * Both touch hooks short-circuit on isEnable, so while it is false the pager neither intercepts
 * nor handles touches, which then reach its children only, while setCurrentItem still changes
 * pages.
 */
package com.android.cameratesting;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose pages can be swiped only while isEnable is true.
 */
public class NonSwipeableViewPager extends ViewPager {

	public boolean isEnable = true;

	public NonSwipeableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return isEnable && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return isEnable && super.onTouchEvent(ev);
	}
}
