// Stand-in for TwoWayGridView's TwoWayAdapterView (jess-anders; not served by the registry): a scrolling view of an
// adapter's items that tells its listener which item was clicked.
package com.jess.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

public abstract class TwoWayAdapterView extends HorizontalScrollView {

	public interface OnItemClickListener {
		void onItemClick(TwoWayAdapterView parent, View view, int position, long id);
	}

	private OnItemClickListener onItemClickListener;

	TwoWayAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	void performItemClick(View view, int position, long id) {
		if (onItemClickListener != null) onItemClickListener.onItemClick(this, view, position, id);
	}
}
