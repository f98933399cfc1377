package com.market;

import devTools.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Businesses of a subcategory or of a search, with the keys of the featured apps. A row opens
 * the business's info page as the featured grids do.
 */
public class BizListAdapter extends CategoryListAdapter {

	public BizListAdapter(Main main, ArrayList<HashMap<String, String>> items) {
		super(main, items);
	}

	@Override
	protected String nameKey() {
		return "biz_short_name";
	}

	@Override
	protected String subtitleKey() {
		return "cat_name";
	}

	@Override
	protected String image(HashMap<String, String> item) {
		return Utils.resolveUrl(String.format("%s/icon/%s", Utils.getPref("paptapUrl", main), item.get("biz_icon")), item.get("biz_icon"));
	}

	@Override
	protected void open(HashMap<String, String> item) {
		main.openBizInfo(new JSONArray().put(new JSONObject(item)), 0);
	}
}
