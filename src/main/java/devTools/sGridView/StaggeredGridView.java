/*
 * A two-column scrolling grid: the ScrollView holds one Cells group, and fill() rebuilds every
 * cell from the adapter whenever the adapter is set or reports a change. Cells then places each
 * cell under the column that is shortest so far. Both layout and scroll changes call reportScroll,
 * which counts the cells overlapping the visible window and passes them to the scroll listener in
 * adapter order. A tap on a cell reaches the item listener with that cell's adapter position.
 */
package devTools.sGridView;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ScrollView;

/**
 * A vertically scrolling grid of two columns whose cells keep their own heights: each cell goes
 * to the column that is shortest so far. Tells its listeners of taps on cells and, as it
 * scrolls, which cells are in view.
 */
public class StaggeredGridView extends ScrollView {

	private static final int COLUMNS = 2;

	private final Cells cells;
	private ListAdapter adapter;
	private AdapterView.OnItemClickListener onItemClickListener;
	private AbsListView.OnScrollListener onScrollListener;
	/**
	 * The observer rebuilds all cells on any change or invalidation, so no cell view is reused.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}

		@Override
		public void onInvalidated() {
			fill();
		}
	};

	public StaggeredGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		cells = new Cells(context);
		addView(cells, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setAdapter(ListAdapter adapter) {
		// Unregistering the old adapter first keeps it from rebuilding this grid after it has been
		// replaced.
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if (adapter != null)
			adapter.registerDataSetObserver(observer);
		fill();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	private void fill() {
		cells.removeAllViews();
		if (adapter == null)
			return;
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			// getView gets null as the convertView, so the adapter builds a new view for each
			// position.
			View cell = adapter.getView(i, null, cells);
			cell.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener gets null for the AdapterView argument, and the id the adapter
					// gives for that position.
					if (onItemClickListener != null)
						onItemClickListener.onItemClick(null, v, position, adapter.getItemId(position));
				}
			});
			cells.addView(cell);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		reportScroll();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		reportScroll();
	}

	/** Tells the scroll listener the first cell in view (in adapter order) and how many are. */
	private void reportScroll() {
		if (onScrollListener == null)
			return;
		int top = getScrollY();
		int bottom = top + getHeight();
		int first = -1;
		int visible = 0;
		for (int i = 0; i < cells.getChildCount(); i++) {
			View cell = cells.getChildAt(i);
			// A cell counts as visible if any part of it overlaps the window; at scroll 0 with
			// height 800, a cell spanning 790 to 1000 counts.
			if (cell.getBottom() > top && cell.getTop() < bottom) {
				if (first < 0)
					first = i;
				visible++;
			}
		}
		// When no cell is in view, first stays -1 and is reported as 0, with a count of 0.
		onScrollListener.onScroll(null, Math.max(first, 0), visible, cells.getChildCount());
	}

	/** The cells in columns: measures each at a column's width and stacks it on the shortest. */
	private static class Cells extends ViewGroup {

		private int[] lefts = new int[0];
		private int[] tops = new int[0];

		Cells(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// Integer division: a width of 1081 gives columns of 540, leaving 1 px unused on the
			// right.
			int columnWidth = width / COLUMNS;
			int[] heights = new int[COLUMNS];
			lefts = new int[getChildCount()];
			tops = new int[getChildCount()];
			for (int i = 0; i < getChildCount(); i++) {
				View cell = getChildAt(i);
				cell.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				// Ties go to the lower column: heights {300, 300} put the cell in column 0, and
				// {300, 200} put it in column 1.
				int column = 0;
				for (int c = 1; c < COLUMNS; c++)
					if (heights[c] < heights[column])
						column = c;
				lefts[i] = column * columnWidth;
				tops[i] = heights[column];
				heights[column] += cell.getMeasuredHeight();
			}
			int height = 0;
			for (int h : heights)
				height = Math.max(height, h);
			// The group is as tall as its tallest column, so the ScrollView can reach the last
			// cell of either column.
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// The bound on lefts.length skips children added since the last measure, which have no
			// position yet.
			for (int i = 0; i < getChildCount() && i < lefts.length; i++) {
				View cell = getChildAt(i);
				cell.layout(lefts[i], tops[i], lefts[i] + cell.getMeasuredWidth(), tops[i] + cell.getMeasuredHeight());
			}
		}
	}
}
