// Stand-in for InfiniteCycleViewPager's HorizontalInfiniteCycleViewPager (Devlight; not served by the registry):
// a ViewPager paging sideways, its pages scaled by their distance from the centre.
package com.gigamole.infinitecycleviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class HorizontalInfiniteCycleViewPager extends CyclePager {

	public HorizontalInfiniteCycleViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void transformPage(View page, float position) {
		page.setTranslationX(scaleAndShift(page, position));
	}
}
