/*
 * Base RecyclerView adapter for the pickers. A subclass supplies how to read an item's name and
 * selection, how to change the selection, and what to do on a click and a long press. Each row
 * shows the name and a checkbox. A tap flips the item's own selection flag, so the state lives in
 * the item objects and not in the adapter.
 */
package com.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.paptap.R;

import java.util.ArrayList;

/**
 * The items of the loyalty form's pickers: one row each (txtName, itemCheck); a click on a row toggles
 * the item's selection.
 */
abstract class PickerAdapter<T> extends RecyclerView.Adapter<PickerAdapter.Holder> {
	private final Activity activity;
	private final ArrayList<T> items;
	private final int layout;

	PickerAdapter(Activity activity, ArrayList<T> items, int layout) {
		this.activity = activity;
		this.items = items;
		this.layout = layout;
	}

	/**
	 * The five abstract hooks below are what a subclass supplies. The adapter keeps no selection
	 * of its own.
	 */
	abstract String name(T item);

	abstract boolean isSelected(T item);

	abstract void setSelected(T item, boolean selected);

	abstract void onClick(T item);

	abstract void onLongClick(T item);

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Holder(LayoutInflater.from(activity).inflate(layout, parent, false));
	}

	@Override
	public void onBindViewHolder(final Holder holder, int position) {
		final T item = items.get(position);
		holder.name.setText(name(item));
		holder.check.setChecked(isSelected(item));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is flipped before onClick runs, so the listener already sees the new
				// selection. The checkbox is then re-read from the item rather than toggled on its
				// own.
				setSelected(item, !isSelected(item));
				holder.check.setChecked(isSelected(item));
				PickerAdapter.this.onClick(item);
			}
		});
		holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				PickerAdapter.this.onLongClick(item);
				// Returning true consumes the long press, so no click follows it.
				return true;
			}
		});
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	static class Holder extends RecyclerView.ViewHolder {
		final TextView name;
		final CheckBox check;

		Holder(View view) {
			super(view);
			name = (TextView) view.findViewById(R.id.txtName);
			check = (CheckBox) view.findViewById(R.id.itemCheck);
		}
	}
}
