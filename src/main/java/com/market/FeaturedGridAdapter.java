package com.market;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.paptap.R;

import devTools.Utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.objects.RoundedImageView;

/**
 * One featured app per cell (editors', newest or top), drawn with the item layout named by
 * layoutName. The cells are the list that Main's featured data (marketJson) holds now under the key
 * of the list given, so Main's refresh after a category is picked shows that category's list, or none.
 * Clicks are handled by the grid in Main.
 */
public class FeaturedGridAdapter extends BaseAdapter {

	private final Main main;
	private String key;
	private final int layoutId;

	public FeaturedGridAdapter(Main main, JSONArray apps, String layoutName) {
		this.main = main;
		for (Iterator<String> keys = main.marketJson.keys(); keys.hasNext();) {
			String key = keys.next();
			if (main.marketJson.opt(key) == apps)
				this.key = key;
		}
		this.layoutId = main.getResources().getIdentifier(layoutName, "layout", main.getPackageName());
	}

	private JSONArray apps() {
		JSONArray apps = key == null ? null : main.marketJson.optJSONArray(key);
		return apps != null ? apps : new JSONArray();
	}

	@Override
	public int getCount() {
		return apps().length();
	}

	@Override
	public Object getItem(int position) {
		return apps().opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = convertView != null ? convertView : main.getLayoutInflater().inflate(layoutId, parent, false);
		try {
			JSONObject app = apps().getJSONObject(position);
			TextView name = (TextView) cell.findViewById(R.id.featuredFavAppName);
			name.setText(app.getString("biz_short_name").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
			name.setTypeface(main.fontRegular);
			TextView category = (TextView) cell.findViewById(R.id.featuredFavAppCategory);
			category.setText(app.getString("cat_name").trim());
			category.setTypeface(main.fontRegular);
			RoundedImageView icon = (RoundedImageView) cell.findViewById(R.id.featuredFavIcon);
			String cachedImage = Utils.resolveUrl(String.format("%s/icon/%s", Utils.getPref("paptapUrl", main), app.getString("biz_icon")), app.getString("biz_icon"));
			icon.setTag(cachedImage);
			main.imageLoader.loadImage(cachedImage, main, icon, 80, 80);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return cell;
	}
}
