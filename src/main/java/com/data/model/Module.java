package com.data.model;

import org.json.JSONObject;

import java.io.Serializable;

/** A module (a page) of a business's app. Its id is the module id ("6", "18", ...). */
public class Module extends MenuModule implements Serializable {
	private String name = "";
	private String mobileName = "";
	private String icon = "";
	private String defaultImage = "0";
	private int rowId;
	private int instanceId;
	private Integer externalId;
	private boolean reviewEnabled;
	/** Its page's rating: the average of the page's reviews. */
	private String rating = "0";
	private transient JSONObject settings;

	/** Reads a module of the app's data: {mod_id, mod_name, mod_mobile_name, default_image, mod_icon}. */
	public static Module parse(JSONObject json) {
		Module module = new Module();
		module.setModuleId(json.optString("mod_id"));
		module.name = json.optString("mod_name");
		module.mobileName = json.optString("mod_mobile_name");
		module.defaultImage = json.optString("default_image", "0");
		module.icon = json.optString("mod_icon");
		return module;
	}

	public String getName() { return name; }
	public String getMobileName() { return mobileName; }
	public String getIcon() { return icon; }
	public String getDefaultImage() { return defaultImage; }
	public int getRowId() { return rowId; }
	public int getInstanceId() { return instanceId; }
	/** The external item (an employee, ...) this instance of the module belongs to, or null. */
	public Integer getExternalId() { return externalId; }
	public boolean isReviewEnabled() { return reviewEnabled; }
	public String getRating() { return rating; }
	public JSONObject getSettings() { return settings; }
}
