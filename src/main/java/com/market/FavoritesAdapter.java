package com.market;

import android.view.View;
import android.view.ViewGroup;

import com.paptap.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The installed apps kept in tbl_favorites. A row opens the app at its first module; its remove
 * button carries the business id for Main.btnRemove_click.
 */
public class FavoritesAdapter extends BizListAdapter {

	public FavoritesAdapter(Main main, ArrayList<HashMap<String, String>> items) {
		super(main, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		View remove = row.findViewById(R.id.listItemRemove);
		remove.setTag(items.get(position).get("biz_id"));
		remove.setVisibility(View.VISIBLE);
		return row;
	}

	@Override
	protected String subtitleKey() {
		return "biz_category_name";
	}

	@Override
	protected void open(HashMap<String, String> item) {
		main.bizId = item.get("biz_id");
		main.openModule(item.get("biz_first_id"), item.get("biz_num_mod"), item.get("biz_mod_mod_name"), item.get("ms_view_type"), item.get("biz_layout"));
	}
}
