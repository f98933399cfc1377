package com.data.model;

import java.io.Serializable;

/** A module of an app as the marketplace shows it. */
public class ModuleItem implements Serializable {
	private String id = "";
	private String name = "";
	private String description = "";

	public String getId() { return id; }
	public String getName() { return name; }
	public String getDescription() { return description; }
}
