/*
 * Binds each product Element to a grid cell: name and price in the theme's text colour, and the
 * picture loaded through imageUrl. RowAdapter wires the cell's tap and long press.
 */
package com.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.data.model.AppData;
import com.data.model.Element;
import com.paptap.R;

import devTools.Utils;

import java.util.ArrayList;

/** The shop's grid: each product's picture, name and price. */
public class ShopProductsAdapter extends RowAdapter<Element> {

	public interface OnItemClickListener extends ClickListener<Element> {
	}

	public interface OnItemLongClickListener extends LongClickListener<Element> {
	}

	public ShopProductsAdapter(Activity activity, ArrayList<Element> items, int layout, OnItemClickListener clickListener, OnItemLongClickListener longClickListener) {
		super(activity, items, layout, clickListener, longClickListener);
	}

	@Override
	void bind(View row, Element item) {
		int textColor = Utils.toColor(AppData.Session.theme.getTextColor());
		TextView name = (TextView) row.findViewById(R.id.productName);
		name.setText(item.getName());
		name.setTextColor(textColor);
		TextView price = (TextView) row.findViewById(R.id.productPrice);
		// Price and currency are joined with a space and then trimmed, so an empty currency leaves
		// no trailing space. For example, "12" and "" give "12".
		price.setText(String.format("%s %s", item.getPrice(), item.getCurrency()).trim());
		price.setTextColor(textColor);
		imageLoader.loadImage(imageUrl(item.getImage()), activity, (ImageView) row.findViewById(R.id.productImage), 150, 150);
	}
}
