package com.global;

import ui.objects.ScrollViewExt;

/**
 * A screen that follows the scrolling of its ScrollViewExt views.
 */
public interface JsonResponseListener {

	void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy);
}
