/*
 * Binds each points-shop ReservationRequest to a row of the given layout: name and description in
 * the theme's text colour, and the cost in points in the accent colour. RowAdapter inflates the
 * rows and routes taps; a long press reaches the action listener as onItemAction.
 */
package com.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.data.model.AppData;
import com.data.model.ReservationRequest;
import com.paptap.R;

import java.util.ArrayList;

/**
 * The points shop's items: one row each (txtName, txtDescription, txtPrice = the points it costs); a click
 * on a row asks for the item, a long press is the row's action.
 */
public class ItemAdapter extends RowAdapter<ReservationRequest> {

	public interface ItemClickListener extends ClickListener<ReservationRequest> {
	}

	public interface ItemActionListener extends LongClickListener<ReservationRequest> {
		void onItemAction(ReservationRequest item);

		/**
		 * RowAdapter calls onItemLongClick on a long press. This default forwards it, so an
		 * implementer only writes onItemAction.
		 */
		default void onItemLongClick(ReservationRequest item) { onItemAction(item); }
	}

	public ItemAdapter(Activity activity, ArrayList<ReservationRequest> items, int layout, ItemClickListener clickListener, ItemActionListener actionListener) {
		super(activity, items, layout, clickListener, actionListener);
	}

	@Override
	void bind(View row, ReservationRequest item) {
		// ThemeConfig is the same object as Session.theme, so this is the same text colour the
		// other lists read.
		int textColor = Color.parseColor(AppData.Session.ThemeConfig.getTextColor());
		TextView name = (TextView) row.findViewById(R.id.txtName);
		name.setText(item.getName());
		name.setTextColor(textColor);
		TextView description = (TextView) row.findViewById(R.id.txtDescription);
		description.setText(item.getDescription());
		description.setTextColor(textColor);
		TextView points = (TextView) row.findViewById(R.id.txtPrice);
		points.setText(String.valueOf(item.getPoints()));
		points.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getAccentColor()));
	}
}
