package devTools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.GridView;

/**
 * A GridView that tells its listener when its last cell comes into view, so that more can be
 * loaded; once for each length of the grid.
 */
public class myGridView extends GridView {

	public interface OnReachEndScrollListener {
		void onReachEnd();
	}

	private OnReachEndScrollListener onReachEndScrollListener;
	private int reachedAt = -1;

	public myGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		watchScroll();
	}

	public void setOnReachEndScrollListener(OnReachEndScrollListener onReachEndScrollListener) {
		this.onReachEndScrollListener = onReachEndScrollListener;
	}

	private void watchScroll() {
		setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
						&& reachedAt != totalItemCount && onReachEndScrollListener != null) {
					reachedAt = totalItemCount;
					onReachEndScrollListener.onReachEnd();
				}
			}
		});
	}
}
