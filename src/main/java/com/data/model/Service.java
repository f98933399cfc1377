/*
 * Holds one service a business offers, built from the server's JSON by parse. Afterwards the
 * getters only read it back, and selected is the one field that changes, through setSelected.
 */
package com.data.model;

import org.json.JSONObject;

import java.io.Serializable;

/** A service (meeting type) a business offers. */
public class Service implements Serializable {
	private int id;
	private String name = "";
	private String description = "";
	private String duration = "";
	private String color = "";
	private boolean mobileActive;
	/**
	 * Not read by parse, so it starts false; only setSelected changes it.
	 */
	private boolean selected;

	/** Reads {bmt_id, bmt_name, bmt_desc, bmt_duration ("h:m:s"), bmt_color, bmt_mobile_active ("1")}: a new one's duration is 0:0:0, its colour white. */
	public static Service parse(JSONObject json) {
		Service service = new Service();
		service.id = json.optInt("bmt_id");
		service.name = json.optString("bmt_name");
		service.description = json.optString("bmt_desc");
		// The fallback is used only when the key is absent. A present value is kept as written, so
		// callers still need to handle other formats.
		service.duration = json.optString("bmt_duration", "0:0:0");
		service.color = json.optString("bmt_color", "#FFFFFF");
		// True only for the exact text "1". Anything else, or a missing key (which reads as ""),
		// gives false.
		service.mobileActive = json.optString("bmt_mobile_active").equals("1");
		return service;
	}

	public int getId() { return id; }
	public String getName() { return name; }
	public String getDescription() { return description; }
	public String getDuration() { return duration; }
	public String getColor() { return color; }
	public boolean isMobileActive() { return mobileActive; }
	public boolean isSelected() { return selected; }
	public void setSelected(boolean selected) { this.selected = selected; }
}
