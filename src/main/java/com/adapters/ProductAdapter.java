/*
 * Plugs Product into PickerAdapter. The product's name and selection flag are read and written on
 * the Product itself, and clicks and long presses go to the two listeners given at construction.
 */
package com.adapters;

import android.app.Activity;

import com.data.model.Product;

import java.util.ArrayList;

/**
 * The products of the loyalty form's picker.
 */
public class ProductAdapter extends PickerAdapter<Product> {

	public interface OnItemClickListener {
		void onItemClick(Product item);
	}

	public interface OnItemLongClickListener {
		void onItemLongClick(Product item);
	}

	private final OnItemClickListener clickListener;
	private final OnItemLongClickListener longClickListener;

	public ProductAdapter(Activity activity, ArrayList<Product> items, int layout, OnItemClickListener clickListener, OnItemLongClickListener longClickListener) {
		super(activity, items, layout);
		this.clickListener = clickListener;
		this.longClickListener = longClickListener;
	}

	@Override
	String name(Product item) {
		return item.getName();
	}

	/**
	 * Because selection is kept on the Product, it survives a row being rebound. Any other holder
	 * of the same object sees it as well.
	 */
	@Override
	boolean isSelected(Product item) {
		return item.isSelected();
	}

	@Override
	void setSelected(Product item, boolean selected) {
		item.setSelected(selected);
	}

	@Override
	void onClick(Product item) {
		clickListener.onItemClick(item);
	}

	@Override
	void onLongClick(Product item) {
		longClickListener.onItemLongClick(item);
	}
}
