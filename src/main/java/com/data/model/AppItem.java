package com.data.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/** An app (a business's app) as the marketplace shows it, with its modules, reviews and ratings. */
public class AppItem implements Serializable {
	private String id = "";
	private String name = "";
	private String subtitle = "";
	private String icon = "";
	private String backdrop = "";
	private String description = "";
	private String previewInfo = "";
	private String previewExtra = "";
	private String average = "0";
	private int reviewCount;
	private ArrayList<ModuleItem> modules = new ArrayList<>();
	private ArrayList<Review> reviews = new ArrayList<>();
	private Review myReview = new Review();
	private HashMap<String, Integer> rates = new HashMap<>();

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getSubtitle() { return subtitle; }
	public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
	public String getIcon() { return icon; }
	public void setIcon(String icon) { this.icon = icon; }
	public String getBackdrop() { return backdrop; }
	public void setBackdrop(String backdrop) { this.backdrop = backdrop; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getPreviewInfo() { return previewInfo; }
	public void setPreviewInfo(String previewInfo) { this.previewInfo = previewInfo; }
	public String getPreviewExtra() { return previewExtra; }
	public void setPreviewExtra(String previewExtra) { this.previewExtra = previewExtra; }
	public String getAverage() { return average; }
	public void setAverage(String average) { this.average = average; }
	public ArrayList<ModuleItem> getModules() { return modules; }
	public void setModules(ArrayList<ModuleItem> modules) { this.modules = modules; }
	public ArrayList<Review> getReviews() { return reviews; }
	/** How many reviews the app has (more than the reviews sent with it). */
	public int getReviewCount() { return reviewCount; }
	public void setReviewCount(int reviewCount) { this.reviewCount = reviewCount; }

	/** The user's own review; an empty one (rating "0", text "") when there is none. */
	public Review getMyReview() { return myReview; }

	/** How many ratings gave this many stars ("1".."5"); 0 when none. */
	public int getRatingCount(String stars) {
		Integer count = rates.get(stars);
		return count == null ? 0 : count;
	}

	/** Reviews as [{name, text, rating, date, image}]. */
	public void setReviews(JSONArray json) {
		reviews = parseReviews(json);
	}

	/** The user's own reviews, in the same form as setReviews; the first one is kept. */
	public void setMyReviews(JSONArray json) {
		ArrayList<Review> mine = parseReviews(json);
		myReview = mine.isEmpty() ? new Review() : mine.get(0);
	}

	/**
	 * Rating counts as [{rate: "1".."5", count}]. Every rating comes with a review, so the counts sum
	 * to the review count.
	 */
	public void setRates(JSONArray json) {
		rates = new HashMap<>();
		reviewCount = 0;
		for (int i = 0; i < json.length(); i++) {
			JSONObject rate = json.optJSONObject(i);
			if (rate != null) {
				rates.put(rate.optString("rate"), rate.optInt("count"));
				reviewCount += rate.optInt("count");
			}
		}
	}

	private static ArrayList<Review> parseReviews(JSONArray json) {
		ArrayList<Review> list = new ArrayList<>();
		for (int i = 0; i < json.length(); i++) {
			JSONObject object = json.optJSONObject(i);
			if (object != null) list.add(Review.parse(object));
		}
		return list;
	}
}
