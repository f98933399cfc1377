package com.data.model;

import java.io.Serializable;

/** A booking request under way (made by BookingApi.createDetails from a BookingItem). */
public class BookingDetails implements Serializable {
	private String itemId = "";
	private String name = "";
	private String price = "0";
	private String image = "";
	private String currency = "";

	public String getItemId() { return itemId; }
	public void setItemId(String itemId) { this.itemId = itemId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getPrice() { return price; }
	public void setPrice(String price) { this.price = price; }
	public String getImage() { return image; }
	public void setImage(String image) { this.image = image; }
	public String getCurrency() { return currency; }
	public void setCurrency(String currency) { this.currency = currency; }
}
