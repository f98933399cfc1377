// Stand-in for the shared part of InfiniteCycleViewPager (Devlight; not served by the registry): a ViewPager whose
// pages shrink from the largest scale at the centre to the smallest at the sides, the side pages moved by the offset.
package com.gigamole.infinitecycleviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

abstract class CyclePager extends ViewPager implements ViewPager.PageTransformer {

	private float minPageScale = 0.8f;
	private float maxPageScale = 1f;
	private float minPageScaleOffset;

	CyclePager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPageTransformer(false, this);
	}

	public void setMinPageScale(float scale) {
		minPageScale = scale;
	}

	public void setMaxPageScale(float scale) {
		maxPageScale = scale;
	}

	public void setMinPageScaleOffset(float offset) {
		minPageScaleOffset = offset;
	}

	public int getRealItem() {
		return getCurrentItem();
	}

	// the page's scale for its distance from the centre, and its shift along the paging axis
	float scaleAndShift(View page, float position) {
		float distance = Math.min(1f, Math.abs(position));
		float scale = maxPageScale - (maxPageScale - minPageScale) * distance;
		page.setScaleX(scale);
		page.setScaleY(scale);
		return -Math.signum(position) * minPageScaleOffset * distance;
	}
}
