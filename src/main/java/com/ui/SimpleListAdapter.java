/*
 * SimpleAdapter binds each row map into the layout, and both the closed spinner view and each
 * drop-down view then pass through tag, so a selection listener finds the row's id on either.
 */
package com.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter whose row views (spinner and drop-down) may carry their row's "_id" value as
 * their tag, which the selection listeners read.
 */
public class SimpleListAdapter extends SimpleAdapter {

	private final List<? extends Map<String, ?>> data;
	private final boolean tagIds;

	public SimpleListAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to, boolean tagIds) {
		super(context, data, resource, from, to);
		this.data = data;
		this.tagIds = tagIds;
		setDropDownViewResource(resource);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return tag(position, super.getView(position, convertView, parent));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return tag(position, super.getDropDownView(position, convertView, parent));
	}

	private View tag(int position, View view) {
		// Off, views keep whatever tag they had. On, the tag is the text of the row's "_id" value:
		// Integer 7 gives "7", a missing key gives "null".
		if (tagIds)
			view.setTag(String.valueOf(data.get(position).get("_id")));
		return view;
	}
}
