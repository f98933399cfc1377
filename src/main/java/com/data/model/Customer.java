package com.data.model;

import org.json.JSONObject;

import java.io.Serializable;

/** A customer of a business (also the signed-in user of a business app). */
public class Customer implements Serializable {
	private String id = "";
	private String name = "";
	private String email = "";
	private String picture = "";

	/** Reads {cust_id, cust_first_name, cust_email, cust_pic}. */
	public static Customer parse(JSONObject json) {
		Customer customer = new Customer();
		customer.id = json.optString("cust_id");
		customer.name = json.optString("cust_first_name");
		customer.email = json.optString("cust_email");
		customer.picture = json.optString("cust_pic");
		return customer;
	}

	public String getId() { return id; }
	public String getName() { return name; }
	public String getEmail() { return email; }
	public String getPicture() { return picture; }
}
