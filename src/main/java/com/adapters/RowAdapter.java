/*
 * Base RecyclerView adapter for the lists. It inflates one layout per row and lets the subclass's
 * bind fill it. On every bind it attaches fresh click and long-click handlers that report that
 * row's item. Subclasses share the activity, the item list and one ImageLoader, and build picture
 * addresses through imageUrl.
 */
package com.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import devTools.ImageLoader;
import devTools.Utils;

import java.util.ArrayList;

/** The business app's lists: one row layout per item; a tap and a long press report the row's item. */
public abstract class RowAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public interface ClickListener<T> {
		void onItemClick(T item);
	}

	public interface LongClickListener<T> {
		void onItemLongClick(T item);
	}

	final Activity activity;
	/**
	 * This is the caller's list, not a copy, so changes to it show once the adapter is notified.
	 */
	final ArrayList<T> items;
	final ImageLoader imageLoader;
	private final int layout;
	private final ClickListener<T> clickListener;
	private final LongClickListener<T> longClickListener;

	RowAdapter(Activity activity, ArrayList<T> items, int layout, ClickListener<T> clickListener, LongClickListener<T> longClickListener) {
		this.activity = activity;
		this.items = items;
		this.imageLoader = new ImageLoader(activity);
		this.layout = layout;
		this.clickListener = clickListener;
		this.longClickListener = longClickListener;
	}

	abstract void bind(View row, T item);

	/** A picture's URL: a bare file name is one of the business's images (bizImages); none is "". */
	String imageUrl(String name) {
		// Utils.resolveUrl gets both the bizImages address built from the paptapUrl preference and
		// the name as passed. For example, "a.png" gives the address <paptapUrl>/bizImages/a.png.
		return name.isEmpty() ? "" : Utils.resolveUrl(String.format("%s/bizImages/%s", Utils.getPref("paptapUrl", activity), name), name);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough here. bind
		// works on itemView directly.
		return new RecyclerView.ViewHolder(activity.getLayoutInflater().inflate(layout, parent, false)) {};
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The item is captured at each bind, so a recycled row's handlers always report the item
		// the row shows now.
		final T item = items.get(position);
		bind(holder.itemView, item);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickListener.onItemClick(item);
			}
		});
		holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				longClickListener.onItemLongClick(item);
				return true;
			}
		});
	}

	@Override
	public int getItemCount() {
		return items.size();
	}
}
