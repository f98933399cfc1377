/*
 * Binds each PushItem to a row of the given layout and shows its title in the session theme's text
 * colour. RowAdapter inflates the rows and routes taps and long presses to the two listeners.
 */
package com.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.data.model.AppData;
import com.data.model.PushItem;
import com.paptap.R;

import devTools.Utils;

import java.util.ArrayList;

/** The push inbox: one row per received message, its title. */
public class PushListAdapter extends RowAdapter<PushItem> {

	public interface OnItemClickListener extends ClickListener<PushItem> {
	}

	public interface OnItemLongClickListener extends LongClickListener<PushItem> {
	}

	public PushListAdapter(Activity activity, ArrayList<PushItem> items, int layout, OnItemClickListener clickListener, OnItemLongClickListener longClickListener) {
		super(activity, items, layout, clickListener, longClickListener);
	}

	@Override
	void bind(View row, PushItem item) {
		TextView title = (TextView) row.findViewById(R.id.pushTitle);
		title.setText(item.getTitle());
		// The colour is applied again on every bind, so a recycled row takes the current theme's
		// text colour.
		title.setTextColor(Utils.toColor(AppData.Session.theme.getTextColor()));
	}
}
