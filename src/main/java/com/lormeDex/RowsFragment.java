package com.lormeDex;

import android.os.Bundle;
import android.view.View;

import com.data.model.Element;
import com.google.gson.Gson;
import com.selmedor.BizSelector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The rows of a list module at one level (arguments "mod_id", "level", "parent": the page they are on, 0 on
 * the first level; "video": they are the videos of a video row), from getRows: a row opens its form, saved by
 * setRow (a video's link and thumbnail, else its title, subtitle and card image), and a row that opens a page
 * opens that page ("Open page"), as the business app does: a list or a video row's page is rows again, another
 * page is the Composer's.
 */
public class RowsFragment extends ListFragment {

	@Override
	String action() {
		return String.format("getRows&mod_id=%s&level=%s&parent=%s", getArguments().getString("mod_id"),
				getArguments().getInt("level"), getArguments().getInt("parent"));
	}

	@Override
	void showReply(int code, String reply) throws Exception {
		JSONArray rows = new JSONArray(reply);
		list.removeAllViews();
		for (int i = 0; i < rows.length(); i++) {
			final JSONObject row = rows.getJSONObject(i);
			View entry = addRow(row.optString("title"), row.optInt("childCount") > 0 ? getString(com.paptap.R.string.open_page) : "", row);
			if (row.optInt("childCount") > 0)
				entry.findViewById(com.paptap.R.id.txtDescription).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openPage(row);
					}
				});
		}
	}

	/** The page the row opens, at the next level, on the page of the row's parent. */
	private void openPage(JSONObject row) {
		MyApp activity = (MyApp) getActivity();
		int level = row.optInt("levelNo") + 1;
		if (row.optString("viewType").matches("List|YouTube"))
			activity.showFragment("RowsFragment", true, args(String.valueOf(row.optInt("moduleId")), level, row.optInt("parentId"),
					row.optString("viewType").equals("YouTube")), true);
		else
			ModulesFragment.openComposer(activity, row.optInt("moduleId"), row.optString("title"), row.optInt("parentId"), level);
	}

	@Override
	public void onClick(View view) {
		JSONObject row = (JSONObject) view.getTag();
		Element element = new Gson().fromJson(row.toString(), Element.class);
		element.setPictures(BizSelector.pictureSlots(row.optJSONObject("pictures")));
		Bundle args = EditFormFragment.args(getArguments().getBoolean("video") ? "editVideoElement" : "editElement", "setRow", row.optString("title"));
		args.putSerializable("data", element);
		((MyApp) getActivity()).showFragment("EditFormFragment", true, args, true);
	}

	/** The arguments of the rows of the module at that level, on the page that parent names. */
	static Bundle args(String modId, int level, int parent, boolean video) {
		Bundle args = new Bundle();
		args.putString("mod_id", modId);
		args.putInt("level", level);
		args.putInt("parent", parent);
		args.putBoolean("video", video);
		return args;
	}
}
