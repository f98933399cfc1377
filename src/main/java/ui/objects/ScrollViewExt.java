/*
 * Extends ScrollView so that one registered listener hears every scroll offset change. The
 * listener gets the view itself and the new and old x and y positions, after the base class has
 * handled the scroll.
 */
package ui.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.global.JsonResponseListener;

/**
 * A ScrollView that tells its listener each time it scrolls.
 */
public class ScrollViewExt extends ScrollView {

	private JsonResponseListener scrollViewListener;

	public ScrollViewExt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(JsonResponseListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		// With no listener set, scrolling works as usual and nothing is told.
		if (scrollViewListener != null)
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
	}
}
