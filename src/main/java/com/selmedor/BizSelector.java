package com.selmedor;

import com.data.model.AppData;
import com.data.model.BusinessInfo;
import com.data.model.Element;
import com.data.model.Review;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Picks the business whose app the session shows, and reads a business's content elements.
 */
public class BizSelector {

	/** The business of that id becomes the session's current business (the owner's preview opens its app). */
	public static void select(int bizId) {
		BusinessInfo business = new BusinessInfo();
		business.setBizId(String.valueOf(bizId));
		AppData.Session.setBizData(business);
	}

	/**
	 * Elements as the backend sends them: {md_row_id, md_element (kind), md_type (Paragraph, Image, ...),
	 * md_head, md_desc, md_info, md_info1..md_info5 (a map's state, city, street, number, postcode; its
	 * country is md_info), md_pictures {"1": url, ...}: the pictures, also read as the element's data, md_mod_id, md_level_no, md_parent_id};
	 * the app's, named by their head (a membership home's cards).
	 */
	public static ArrayList<Element> parseElements(JSONArray rows) {
		return parseElements(rows, false);
	}

	/** Those of one kind (md_element) only. */
	public static ArrayList<Element> parseElements(JSONArray rows, boolean composer, int kind) {
		ArrayList<Element> elements = parseElements(rows, composer);
		elements.removeIf(element -> element.getKind() != kind);
		return elements;
	}

	/**
	 * The composer's elements are named by their type, the app's (a home template's cards: getLevel) by their head.
	 * A card's keys: md_view_type, md_price, md_employee_id, md_employee_name, md_class_id, md_date, md_start_time, md_end_time,
	 * md_duration, md_max_places, md_places_left, md_used; its picture is md_pictures' "1". A row's other keys are the
	 * element's own, as a list's rows are read (a product card's product, with its variants).
	 */
	public static ArrayList<Element> parseElements(JSONArray rows, boolean composer) {
		ArrayList<Element> elements = new ArrayList<>();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.optJSONObject(i);
			if (row == null) continue;
			Element element = new Gson().fromJson(row.toString(), Element.class);
			element.setId(row.optInt("md_row_id"));
			element.setKind(row.optInt("md_element"));
			element.setName(row.optString(composer ? "md_type" : "md_head"));
			element.setType(row.optString("md_type"));
			element.setHead(row.optString("md_head"));
			element.setDesc(row.optString("md_desc"));
			element.setInfo(row.optString("md_info"));
			element.setAddress(row.optString("md_info"), row.optString("md_info1"), row.optString("md_info2"),
					row.optString("md_info3"), row.optString("md_info4"), row.optString("md_info5"));
			JSONObject pictures = pictureSlots(row.optJSONObject("md_pictures"));
			element.setPictures(pictures);
			element.setJsonData(pictures);
			element.setModuleId(row.optInt("md_mod_id"));
			element.setLevelNo(row.optInt("md_level_no"));
			element.setParentId(row.optInt("md_parent_id"));
			element.setIndex(elements.size());
			element.setStaffPic(pictures.optString("1"));
			element.setViewType(row.optString("md_view_type"));
			element.setPrice(row.optString("md_price"));
			element.setEmployeeId(row.optInt("md_employee_id"));
			element.setStaffName(row.optString("md_employee_name"));
			element.setClassId(row.optInt("md_class_id"));
			element.setDate(row.optString("md_date"));
			element.setStartTime(row.optString("md_start_time"));
			element.setEndTime(row.optString("md_end_time"));
			element.setDuration(row.optString("md_duration"));
			element.setMaxPlaces(row.optInt("md_max_places"));
			element.setPlacesLeft(row.optInt("md_places_left"));
			element.setUsed(row.optString("md_used", "0"));
			elements.add(element);
		}
		return elements;
	}

	/** The pictures of an element: slot "1" (its picture or file) and "2".."11" (a slider's), "" when empty. */
	public static JSONObject pictureSlots(JSONObject pictures) {
		JSONObject slots = pictures == null ? new JSONObject() : pictures;
		try {
			for (int slot = 1; slot <= 11; slot++)
				if (!slots.has(String.valueOf(slot))) slots.put(String.valueOf(slot), "");
		} catch (org.json.JSONException e) {
			e.printStackTrace();
		}
		return slots;
	}

	/** An item's reviews: [{name, text, rating, date, image}]. */
	public static ArrayList<Review> parseReviews(JSONArray rows) {
		ArrayList<Review> reviews = new ArrayList<>();
		for (int i = 0; i < rows.length(); i++)
			if (rows.optJSONObject(i) != null) reviews.add(Review.parse(rows.optJSONObject(i)));
		return reviews;
	}
}
