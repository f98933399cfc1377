package com.data.model;

import java.io.Serializable;

/** A booking request under way (made by BookingApi.createDetails from a BookingItem). */
public class BookingDetails implements Serializable {
}
