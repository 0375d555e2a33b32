package com.valtelor.ltapp.view.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

/**
 * A ViewPager placed inside another ViewPager. While it is touched it asks its parents not to
 * intercept the gesture, so horizontal swipes page this pager and not the outer one.
 */
public class UninterceptableViewPager extends ViewPager {

	public UninterceptableViewPager(Context context) {
		super(context);
	}

	public UninterceptableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		disallowParentInterception();
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		disallowParentInterception();
		return super.onTouchEvent(event);
	}

	/**
	 * The request lasts until the gesture ends (the parents reset it on the next down event), so
	 * it is made again for every event.
	 */
	private void disallowParentInterception() {
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(true);
		}
	}
}
