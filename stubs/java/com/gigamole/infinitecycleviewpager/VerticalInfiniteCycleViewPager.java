// Stand-in for InfiniteCycleViewPager's VerticalInfiniteCycleViewPager (Devlight; not served by the registry):
// a ViewPager paging up and down (its pages and touches turned a quarter), pages scaled by their distance from the centre.
package com.gigamole.infinitecycleviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class VerticalInfiniteCycleViewPager extends CyclePager {

	public VerticalInfiniteCycleViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	@Override
	public void transformPage(View page, float position) {
		page.setTranslationX(-position * page.getWidth());
		page.setTranslationY(position * page.getHeight() + scaleAndShift(page, position));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean intercepted = super.onInterceptTouchEvent(swapXY(event));
		swapXY(event);
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(swapXY(event));
	}

	// a vertical move becomes the horizontal one that the ViewPager pages by
	private MotionEvent swapXY(MotionEvent event) {
		float width = getWidth(), height = getHeight();
		event.setLocation(event.getY() / height * width, event.getX() / width * height);
		return event;
	}
}
