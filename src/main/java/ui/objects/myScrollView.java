/*
 * Detects the end of a scroll by debouncing. Every scroll change cancels the pending check and
 * posts it again REST_MS later, so the listener fires once, only after 100 ms pass with no further
 * scrolling.
 */
package ui.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its listener when a scroll has come to rest.
 */
public class myScrollView extends ScrollView {

	public interface OnEndScrollListener {
		void onEndScroll();
	}

	private static final long REST_MS = 100;

	private OnEndScrollListener onEndScrollListener;
	private final Runnable endCheck = new Runnable() {
		@Override
		public void run() {
			if (onEndScrollListener != null)
				onEndScrollListener.onEndScroll();
		}
	};

	public myScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnEndScrollListener(OnEndScrollListener onEndScrollListener) {
		this.onEndScrollListener = onEndScrollListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Removing first keeps a single check pending; without it, each step of a fling would fire
		// the listener.
		removeCallbacks(endCheck);
		postDelayed(endCheck, REST_MS);
	}
}
