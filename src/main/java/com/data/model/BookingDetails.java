package com.data.model;

import java.io.Serializable;

/** A booking request under way (made by BookingApi.createDetails from a BookingItem). */
public class BookingDetails implements Serializable {
	private BookingItem item;

	public BookingDetails() {
	}

	public BookingDetails(BookingItem item) {
		this.item = item;
	}

	public BookingItem getItem() { return item; }
}
