package com.data.model;

import java.io.Serializable;

/** One value of an item's attribute (a colour, a size, ...), or one picked product or service of a loyalty card. */
public class AttributeValue implements Serializable {
	private int id;
	private String name = "";
	private String color = "";

	public AttributeValue(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() { return id; }
	public String getName() { return name; }
	public String getLabel() { return name; }
	public String getColor() { return color; }
}
