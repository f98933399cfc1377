/*
 * Keeps a module's id, name and description as plain strings that start empty, each with a
 * matching getter and setter.
 */
package com.data.model;

import java.io.Serializable;

/** A module of an app as the marketplace shows it. */
public class ModuleItem implements Serializable {
	private String id = "";
	private String name = "";
	private String description = "";

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
}
