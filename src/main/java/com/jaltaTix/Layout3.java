package com.jaltaTix;

import android.os.Bundle;

import com.paptap.R;

/**
 * A business's app in layout 3: the modules' buttons in a side menu on the theme's menu background.
 */
public class Layout3 extends BizBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startApp("3", R.layout.layout3, new ButtonsMenu3Fragment(), R.id.menuLayout3);
	}

	/** The screen back over the side menu. */
	public void resetLayout() {
		if (slideHolder != null) slideHolder.getChildAt(1).animate().translationX(0);
	}
}
