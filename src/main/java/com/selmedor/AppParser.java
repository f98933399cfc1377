/*
 * Copies one bizInfo JSON object into an AppItem field by field and turns its "modules" array into
 * a list of ModuleItem. Every key is read with a throwing getter, so a missing key or a wrong type
 * throws JSONException to the caller and no item is returned.
 */
package com.selmedor;

import com.data.model.AppItem;
import com.data.model.ModuleItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** Reads the bizInfo reply of app_market.php into the app's page data. */
public class AppParser {

	public static AppItem parse(JSONObject json) throws JSONException {
		AppItem item = new AppItem();
		item.setId(json.getString("id"));
		item.setName(json.getString("name"));
		item.setSubtitle(json.getString("subtitle"));
		item.setIcon(json.getString("icon"));
		item.setBackdrop(json.getString("backdrop"));
		item.setDescription(json.getString("description"));
		item.setPreviewInfo(json.getString("preview_info"));
		item.setPreviewExtra(json.getString("preview_extra"));
		ArrayList<ModuleItem> modules = new ArrayList<>();
		JSONArray moduleArray = json.getJSONArray("modules");
		// Each module needs all three of id, name and description; one gap fails the whole parse.
		for (int i = 0; i < moduleArray.length(); i++) {
			ModuleItem module = new ModuleItem();
			module.setId(moduleArray.getJSONObject(i).getString("id"));
			module.setName(moduleArray.getJSONObject(i).getString("name"));
			module.setDescription(moduleArray.getJSONObject(i).getString("description"));
			modules.add(module);
		}
		item.setModules(modules);
		// The key is read with the reply's own spelling "avarage", and the average is stored as a
		// string.
		item.setAverage(json.getString("avarage"));
		item.setRates(json.getJSONArray("rates"));
		item.setReviews(json.getJSONArray("reviews"));
		item.setMyReviews(json.getJSONArray("my_reviews"));
		// getInt also accepts a numeric string, so "12" and 12 both give 12.
		item.setReviewCount(json.getInt("review_count"));
		return item;
	}
}
