package com.data.model;

import java.io.Serializable;

public class MeetingType implements Serializable {
	private String id = "";
	private String name = "";

	public String getId() { return id; }
	public String getName() { return name; }
}
