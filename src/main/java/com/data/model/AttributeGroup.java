package com.data.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/** A set of attribute picks (one map per attribute) and the price it adds. */
public class AttributeGroup implements Serializable {
	private ArrayList<HashMap<String, Object>> attributes = new ArrayList<>();
	private String price = "0";

	public ArrayList<HashMap<String, Object>> getAttributes() { return attributes; }
	public String getPrice() { return price; }
}
