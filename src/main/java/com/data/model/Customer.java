package com.data.model;

import java.io.Serializable;

/** A customer of a business (also the signed-in user of a business app). */
public class Customer implements Serializable {
	private String id = "";
	private String name = "";
	private String email = "";
	private String picture = "";

	public String getId() { return id; }
	public String getName() { return name; }
	public String getEmail() { return email; }
	public String getPicture() { return picture; }
}
