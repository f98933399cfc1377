package com.selmedor;

import com.data.model.BookingDetails;
import com.data.model.BookingItem;

/**
 * The bookings of a business's classes and appointments.
 */
public class BookingApi {

	/** A booking request for the item. */
	public static BookingDetails createDetails(BookingItem item) {
		return new BookingDetails(item);
	}
}
