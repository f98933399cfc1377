/*
 * Plugs Service into PickerAdapter the same way ProductAdapter does for Product. The service's own
 * name and selection flag drive each row, and taps go to the two listeners given.
 */
package com.adapters;

import android.app.Activity;

import com.data.model.Service;

import java.util.ArrayList;

/**
 * The services of the loyalty form's picker.
 */
public class StampAdapter extends PickerAdapter<Service> {

	public interface OnItemClickListener {
		void onItemClick(Service item);
	}

	public interface OnItemLongClickListener {
		void onItemLongClick(Service item);
	}

	private final OnItemClickListener clickListener;
	private final OnItemLongClickListener longClickListener;

	public StampAdapter(Activity activity, ArrayList<Service> items, int layout, OnItemClickListener clickListener, OnItemLongClickListener longClickListener) {
		super(activity, items, layout);
		this.clickListener = clickListener;
		this.longClickListener = longClickListener;
	}

	@Override
	String name(Service item) {
		return item.getName();
	}

	@Override
	boolean isSelected(Service item) {
		return item.isSelected();
	}

	@Override
	void setSelected(Service item, boolean selected) {
		item.setSelected(selected);
	}

	/**
	 * This runs after PickerAdapter has already flipped the service's selection, so the listener
	 * reads the new state.
	 */
	@Override
	void onClick(Service item) {
		clickListener.onItemClick(item);
	}

	@Override
	void onLongClick(Service item) {
		longClickListener.onItemLongClick(item);
	}
}
