package com.data.model;

import org.json.JSONObject;

import java.io.Serializable;

/** A rating with its text; picture and image are one value, the reviewer's photo URL ("" = none). */
public class Review implements Serializable {
	private String name = "";
	private String text = "";
	private String rating = "0";
	private String date = "";
	private String image = "";

	/** Reads {name, text, rating, date, image}; a missing key reads as "" (rating "0"). */
	public static Review parse(JSONObject json) {
		Review review = new Review();
		review.name = json.optString("name");
		review.text = json.optString("text");
		review.rating = json.optString("rating", "0");
		review.date = json.optString("date");
		review.image = json.optString("image");
		return review;
	}

	public String getName() { return name; }
	public String getText() { return text; }
	public String getRating() { return rating; }
	public String getDate() { return date; }
	public String getImage() { return image; }
	public String getPicture() { return image; }
}
