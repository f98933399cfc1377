/*
 * Passes every adapter call to the wrapped ListAdapter, observer registration included, so the
 * list sees the inner adapter's data and change notices unchanged. Only getView adds behaviour.
 * Once setListView has built the prototype animator, each row whose position lies beyond the
 * furthest one already animated gets its own clone started on it.
 */
package com.animation.list.adapter.wrapper;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Wraps a list's adapter so that each row fades and slides in the first time it shows, top to
 * bottom. getAnimator() is the row animation (null until the list is set), which the caller may
 * tune, e.g. its duration.
 */
public class AnimationAdapterWrapper extends BaseAdapter {

	private final ListAdapter adapter;
	private Animator animator;
	/**
	 * The highest position animated so far. The value -1 means none yet, so position 0 is the
	 * first to animate.
	 */
	private int lastAnimated = -1;

	public AnimationAdapterWrapper(ListAdapter adapter) {
		this.adapter = adapter;
	}

	public void setListView(ListView listView) {
		// Converts 40 dp to pixels with the display density; for example, at density 2.0 this is
		// 80 px.
		float slide = 40 * listView.getResources().getDisplayMetrics().density;
		animator = ObjectAnimator.ofPropertyValuesHolder((Object) null,
				PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f),
				PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, slide, 0f));
	}

	public Animator getAnimator() {
		return animator;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = adapter.getView(position, convertView, parent);
		// Rows shown again while scrolling back up are not animated, since their positions are at
		// or below lastAnimated.
		if (animator != null && position > lastAnimated) {
			lastAnimated = position;
			// Each row gets its own clone, so rows animate independently. Tuning the prototype
			// later affects only rows that have not started yet.
			Animator rowAnimator = animator.clone();
			rowAnimator.setTarget(view);
			rowAnimator.start();
		}
		return view;
	}

	@Override
	public int getCount() {
		return adapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return adapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return adapter.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return adapter.hasStableIds();
	}

	@Override
	public int getItemViewType(int position) {
		return adapter.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return adapter.getViewTypeCount();
	}

	@Override
	public boolean isEnabled(int position) {
		return adapter.isEnabled(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return adapter.areAllItemsEnabled();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Observers are registered on the inner adapter, so its change notices reach the list
		// directly.
		adapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		adapter.unregisterDataSetObserver(observer);
	}
}
