/*
 * Fills each gallery cell with the element's icon, using RowAdapter's imageUrl and its shared
 * image loader. RowAdapter reports the cell's tap and long press.
 */
package com.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.data.model.Element;
import com.paptap.R;

import java.util.ArrayList;

/** The gallery's grid: each cell shows an element's picture (its icon). */
public class GridImageAdapter extends RowAdapter<Element> {

	public interface ItemClickListener extends ClickListener<Element> {
	}

	public interface ItemLongClickListener extends LongClickListener<Element> {
	}

	public GridImageAdapter(Activity activity, ArrayList<Element> items, int layout, ItemClickListener clickListener, ItemLongClickListener longClickListener) {
		super(activity, items, layout, clickListener, longClickListener);
	}

	@Override
	void bind(View row, Element item) {
		// An element with no icon gets "" from imageUrl. The loader is given 120 and 120 as its
		// size arguments.
		imageLoader.loadImage(imageUrl(item.getIcon()), activity, (ImageView) row.findViewById(R.id.gridImage), 120, 120);
	}
}
