package com.jaltaTix;

import android.os.Bundle;

import com.paptap.R;

/**
 * A business's app in layout 2: the modules' buttons in a side menu the screen slides away from.
 */
public class Layout2 extends BizBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startApp("2", R.layout.layout2, new ButtonsMenu2Fragment(), R.id.menuLayout2);
	}

	/** The screen back over the side menu. */
	public void resetLayout() {
		if (slideHolder != null) slideHolder.getChildAt(1).animate().translationX(0);
	}
}
