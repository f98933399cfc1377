/*
 * Holds one bookable date and its booking as a serializable record that callers fill through
 * setters and read through getters. Every field is a String, int or float, so default Java
 * serialization covers all of it. Text fields start as "" and counts and price start at zero, so a
 * fresh item returns no null until a setter passes one in. Several getters expose a field under a
 * display name, and two setters write the same image field.
 */
package com.data.model;

import java.io.Serializable;

/**
 * A bookable date of a class, a meeting or a package, and the booking made for it. The employee's
 * name is what "with" shows and their picture is the photo; the places are the class's maximum.
 */
public class BookingItem implements Serializable {
	private String id = "";
	private String classId = "";
	private String moduleItemId = "";
	private String parentId = "";
	private String category = "";
	private String code = "";
	private String itemCount = "";
	private String name = "";
	private String title = "";
	private String description = "";
	private String details = "";
	private String meetingName = "";
	private String employeeName = "";
	private String picture = "";
	private String image = "";
	private String date = "";
	/**
	 * Start, from and to times default to "0" rather than "", so Integer.parseInt on a fresh item
	 * gives 0 instead of throwing NumberFormatException; endTime has no such default.
	 */
	private String startTime = "0";
	private String fromTime = "0";
	private String toTime = "0";
	private String endTime = "";
	private String duration = "";
	private String maxPlaces = "";
	/**
	 * Free places, kept apart from maxPlaces; getPlaces does not read this field.
	 */
	private int placesLeft;
	/**
	 * The booked count is set directly, and nothing in this class ties it to placesLeft or
	 * maxPlaces.
	 */
	private int bookedCount;
	private int used;
	/**
	 * Stored as a float, so a price such as 0.1 is held only approximately.
	 */
	private float price;
	private String orderId = "";
	/**
	 * Starts as "none", so the status is not empty before a booking sets it.
	 */
	private String status = "none";
	private String employeeId = "";
	private String meetingId = "";

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public void setClassId(String classId) { this.classId = classId; }
	public void setModuleItemId(String moduleItemId) { this.moduleItemId = moduleItemId; }
	public void setParentId(String parentId) { this.parentId = parentId; }
	public void setCategory(String category) { this.category = category; }
	public void setCode(String code) { this.code = code; }
	public void setItemCount(String itemCount) { this.itemCount = itemCount; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public void setTitle(String title) { this.title = title; }
	public void setDescription(String description) { this.description = description; }
	public void setDetails(String details) { this.details = details; }
	public void setMeetingName(String meetingName) { this.meetingName = meetingName; }
	public String getWithName() { return employeeName; }
	public void setEmployeeName(String employeeName) { this.employeeName = employeeName; }
	public String getPhotoUrl() { return picture; }
	public void setPicture(String picture) { this.picture = picture; }
	public String getImage() { return image; }
	public void setImage(String image) { this.image = image; }
	/**
	 * Writes the same field as setImage, so whichever of the two runs last decides what getImage
	 * returns.
	 */
	public void setImageUrl(String image) { this.image = image; }
	public void setDate(String date) { this.date = date; }
	public String getStartTime() { return startTime; }
	public void setStartTime(String startTime) { this.startTime = startTime; }
	public String getFromTime() { return fromTime; }
	public String getToTime() { return toTime; }
	public void setEndTime(String endTime) { this.endTime = endTime; }
	public void setDuration(String duration) { this.duration = duration; }
	/**
	 * Returns the maximum places as text, not the int count of places left.
	 */
	public String getPlaces() { return maxPlaces; }
	public void setMaxPlaces(String maxPlaces) { this.maxPlaces = maxPlaces; }
	public void setPlacesLeft(int placesLeft) { this.placesLeft = placesLeft; }
	public int getBookedCount() { return bookedCount; }
	public void setBookedCount(int bookedCount) { this.bookedCount = bookedCount; }
	public void setUsed(int used) { this.used = used; }
	public float getPrice() { return price; }
	public void setPrice(float price) { this.price = price; }
	public void setOrderId(String orderId) { this.orderId = orderId; }
	public void setStatus(String status) { this.status = status; }
	public String getClassId() { return classId; }
	public String getTitle() { return title; }
	public String getEndTime() { return endTime; }
	public void setFromTime(String fromTime) { this.fromTime = fromTime; }
	public void setToTime(String toTime) { this.toTime = toTime; }
	public String getOrderId() { return orderId; }
	public String getStatus() { return status; }
	/** A meeting's employee and meeting type (its service); "" for a class date. */
	public String getEmployeeId() { return employeeId; }
	public void setEmployeeId(String employeeId) { this.employeeId = employeeId; }
	public String getMeetingId() { return meetingId; }
	public void setMeetingId(String meetingId) { this.meetingId = meetingId; }
}
