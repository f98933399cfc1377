/*
 * A category with a numeric id, default 0, and a name.
 */
package com.data.model;

import java.io.Serializable;

public class Category implements Serializable {
	private int id;
	private String name = "";

	public int getId() { return id; }
	public String getName() { return name; }
}
