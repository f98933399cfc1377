package com.jaltaTix;

import android.os.Bundle;

import com.paptap.R;

/**
 * A business's app in layout 4: the modules' buttons in a grid at the bottom.
 */
public class Layout4 extends BizBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startApp("4", R.layout.layout4, new ButtonsMenu4Fragment(), R.id.menuLayout4);
	}
}
