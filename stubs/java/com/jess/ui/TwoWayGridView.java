// Stand-in for TwoWayGridView (jess-anders; not served by the registry): lays out its adapter's cells in one
// horizontally scrolling row, lays them out again when the adapter's data changes, and reports clicks on a cell.
package com.jess.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class TwoWayGridView extends TwoWayAdapterView {

	private final LinearLayout row;
	private ListAdapter adapter;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			layoutCells();
		}
	};

	public TwoWayGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		row = new LinearLayout(context);
		addView(row);
	}

	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		adapter.registerDataSetObserver(observer);
		layoutCells();
	}

	private void layoutCells() {
		row.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			row.addView(adapter.getView(i, null, row));
			row.getChildAt(i).setOnClickListener(v -> performItemClick(v, position, adapter.getItemId(position)));
		}
	}
}
