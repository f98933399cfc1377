package devTools;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.view.View;

/**
 * The app bar's behaviour, less its fault of going on with a fling of the content after the bar
 * has reached its end, which makes it jump: such a fling is stopped there.
 */
public class FixAppBarLayoutBehavior extends AppBarLayout.Behavior {

	public FixAppBarLayoutBehavior() {
		super();
	}

	@Override
	public void onNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target,
			int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
		super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
		stopFlingAtEnd(child, target, dyUnconsumed, type);
	}

	@Override
	public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target,
			int dx, int dy, int[] consumed, int type) {
		super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
		stopFlingAtEnd(child, target, dy, type);
	}

	private void stopFlingAtEnd(AppBarLayout child, View target, int dy, int type) {
		if (type != ViewCompat.TYPE_NON_TOUCH)
			return;
		int offset = getTopAndBottomOffset();
		if ((dy < 0 && offset == 0) || (dy > 0 && offset == -child.getTotalScrollRange()))
			ViewCompat.stopNestedScroll(target, ViewCompat.TYPE_NON_TOUCH);
	}
}
