package com.market;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The subcategories of one category. A row opens Main on "bizlist" with SUB_CAT_ID and TEXT.
 */
public class SubCategoryAdapter extends CategoryListAdapter {

	public SubCategoryAdapter(Main main, ArrayList<HashMap<String, String>> items) {
		super(main, items);
	}

	@Override
	protected String nameKey() {
		return "sub_cat_name";
	}

	@Override
	protected String image(HashMap<String, String> item) {
		return null;
	}

	@Override
	protected void open(HashMap<String, String> item) {
		openMain("bizlist", "SUB_CAT_ID", item.get("sub_cat_id"), item.get("sub_cat_name"));
	}
}
