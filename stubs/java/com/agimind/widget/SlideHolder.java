// Stand-in for SlideHolder (agimind's sliding menu layout, not served by the registry): the first child is the menu,
// the second the content, which slides aside to show the menu and back on a horizontal drag.
package com.agimind.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlideHolder extends FrameLayout {

	private boolean allowInterceptTouch = true;
	private float speed = 1f;
	private float downX;

	public SlideHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAllowInterceptTouch(boolean allow) {
		allowInterceptTouch = allow;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (allowInterceptTouch && event.getActionMasked() == MotionEvent.ACTION_DOWN) downX = event.getX();
		return allowInterceptTouch && event.getActionMasked() == MotionEvent.ACTION_MOVE
				&& Math.abs(event.getX() - downX) > getWidth() / 10f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getChildCount() < 2) return false;
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			float moved = event.getX() - downX;
			if (Math.abs(moved) > getWidth() / 10f) slide(moved > 0 != isRtl());
		}
		return true;
	}

	// slides the content aside by the menu's width (open) or back to its place (closed)
	private void slide(boolean open) {
		View menu = getChildAt(0), content = getChildAt(1);
		float offset = open ? (isRtl() ? -menu.getWidth() : menu.getWidth()) : 0;
		content.animate().translationX(offset).setDuration((long) (Math.abs(content.getTranslationX() - offset) / speed)).start();
	}

	private boolean isRtl() {
		return getLayoutDirection() == LAYOUT_DIRECTION_RTL;
	}
}
