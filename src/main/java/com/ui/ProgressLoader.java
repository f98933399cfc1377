package com.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The spinning wheel that shows while the cart waits for the server.
 */
public class ProgressLoader extends ProgressBar {

	public ProgressLoader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
