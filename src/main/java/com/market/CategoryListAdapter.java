/*
 * A BaseAdapter over a list of string maps. getView fills a recycled or newly inflated row through
 * four hooks: nameKey, subtitleKey, image and open, which subclasses override. openMain starts a
 * new Main and forwards whatever marketData holds at the moment of the click.
 */
package com.market;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.data.model.MarketData;
import com.paptap.R;

import devTools.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The market's categories, one row each. A row opens Main on "subcategory" with the extras
 * Main reads there (Cat_id, TEXT). The other market lists extend it and change what a row shows
 * and opens.
 */
public class CategoryListAdapter extends BaseAdapter {

	/**
	 * Set by whoever creates the adapter and passed on as "market_data". If it is never set, null
	 * is passed.
	 */
	public MarketData marketData;
	protected final Main main;
	protected final ArrayList<HashMap<String, String>> items;

	public CategoryListAdapter(Main main, ArrayList<HashMap<String, String>> items) {
		this.main = main;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps the state of its previous item, so every part is set again on each
		// call: the texts, the icon's visibility and the click listener.
		View row = convertView != null ? convertView : main.getLayoutInflater().inflate(R.layout.market_list_item, parent, false);
		final HashMap<String, String> item = items.get(position);
		TextView name = (TextView) row.findViewById(R.id.listItemName);
		name.setText(text(item.get(nameKey())));
		name.setTypeface(main.fontRegular);
		TextView subtitle = (TextView) row.findViewById(R.id.listItemSubtitle);
		subtitle.setText(text(item.get(subtitleKey())));
		subtitle.setTypeface(main.fontRegular);
		ImageView icon = (ImageView) row.findViewById(R.id.listItemIcon);
		String image = image(item);
		// When image returns null the icon is hidden and nothing is loaded. Otherwise the view's
		// tag records the URL it is showing.
		icon.setVisibility(image == null ? View.GONE : View.VISIBLE);
		if (image != null) {
			icon.setTag(image);
			main.imageLoader.loadImage(image, main, icon, 48, 48);
		}
		row.findViewById(R.id.listItemRemove).setVisibility(View.GONE);
		row.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				open(item);
			}
		});
		return row;
	}

	protected String nameKey() {
		return "cat_name";
	}

	protected String subtitleKey() {
		// An empty key normally finds no value, so text turns the resulting null into "" and the
		// subtitle is blank.
		return "";
	}

	protected String image(HashMap<String, String> item) {
		// For example, cat_id "7" gives near_me_tab_7.png under graphics/category_market at the
		// paptapUrl preference.
		String name = String.format("near_me_tab_%s.png", item.get("cat_id"));
		return Utils.resolveUrl(String.format("%s/graphics/category_market/%s", Utils.getPref("paptapUrl", main), name), name);
	}

	protected void open(HashMap<String, String> item) {
		openMain("subcategory", "Cat_id", item.get("cat_id"), item.get("cat_name"));
	}

	protected void openMain(String layout, String idKey, String id, String title) {
		Intent intent = new Intent(main, Main.class);
		Bundle extras = new Bundle();
		extras.putString("layout", layout);
		extras.putString(idKey, id);
		extras.putString("TEXT", title);
		extras.putSerializable("market_data", marketData);
		intent.putExtras(extras);
		main.startActivity(intent);
	}

	protected static String text(String value) {
		// Null becomes "". Otherwise the value is trimmed and backslash-escaped quotes are
		// unescaped, so "Joe\'s " becomes "Joe's".
		return value == null ? "" : value.trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
	}
}
