package com.jaltaTix;

import android.os.Bundle;

import com.paptap.R;

/**
 * A business's app in layout 1: the modules' buttons in a bar at the bottom.
 */
public class Layout1 extends BizBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startApp("1", R.layout.layout1, new ButtonsMenu1Fragment(), R.id.menuLayout);
	}
}
