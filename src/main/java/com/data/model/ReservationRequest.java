package com.data.model;

import org.json.JSONObject;

import java.io.Serializable;

/** A thing to reserve or buy: a points-shop item, a membership package or class. */
public class ReservationRequest implements Serializable {
	private int id;
	private String name = "";
	private String title = "";
	private String description = "";
	private int price;
	private int quantity;
	private int points;

	/** Reads {id, name, description, price, points}; a missing key reads as "" or 0. */
	public static ReservationRequest parse(JSONObject json) {
		ReservationRequest item = new ReservationRequest();
		item.id = json.optInt("id");
		item.name = json.optString("name");
		item.description = json.optString("description");
		item.price = json.optInt("price");
		item.points = json.optInt("points");
		return item;
	}

	public void setId(int id) { this.id = id; }
	public void setName(String name) { this.name = name; }
	public void setTitle(String title) { this.title = title; }
	public void setDescription(String description) { this.description = description; }
	public void setPrice(int price) { this.price = price; }
	public void setQuantity(int quantity) { this.quantity = quantity; }
	public int getId() { return id; }
	public String getName() { return name; }
	public String getDescription() { return description; }
	public int getPoints() { return points; }
}
