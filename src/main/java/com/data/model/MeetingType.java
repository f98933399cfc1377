package com.data.model;

import java.io.Serializable;

public class MeetingType implements Serializable {
	private String id = "";
	private String name = "";

	public String getId() { return id; }
	public String getName() { return name; }

	/** A service the business books meetings for (bmt_id, bmt_name, as the owner's services). */
	public static MeetingType parse(org.json.JSONObject json) {
		MeetingType type = new MeetingType();
		type.id = json.optString("bmt_id");
		type.name = json.optString("bmt_name");
		return type;
	}
}
