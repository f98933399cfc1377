/*
 * Holds one content row as a flat set of fields covering every kind of element, filled by setters
 * and read by getters, several of which alias one field. Text fields default to "", rating and
 * used to "0", and ids and counts to 0. initDefaults clears an element's identity, text, picture
 * and data while keeping its type, module, level, parent and position. The JSON objects are
 * transient, so Java serialization leaves them out.
 */
package com.data.model;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One row of a business's content: an item of a module page (text, image, link, phone, address,
 * product, class, service, employee, review, ...), a category, or an element of the owner's page
 * composer. Some values are read under two names: head and title, desc and description, modId and
 * moduleId, parent and parentId, used and booked, price and priceText, data and jsonData, and the
 * picture (image, imageUrl, picture, staff picture); the staff name is the employee name.
 */
public class Element implements Serializable {
	/**
	 * id and rowId are separate values: getId and setId use id, getRowId reads rowId, and
	 * initDefaults zeroes both.
	 */
	private int id;
	private int rowId;
	private int itemId;
	private String itemType = "";
	private int moduleId;
	private int levelNo;
	private int parentId;
	private int element;
	private int index;
	private int kind;
	private int category;
	private int childCount;
	private String type = "";
	private String viewType = "";
	private String status = "";
	private String name = "";
	private String title = "";
	private String description = "";
	private String details = "";
	private String content = "";
	private String info = "";
	private String icon = "";
	/**
	 * image is read by getImage, getImageUrl and getPicture and written only by setStaffPic. A
	 * staff picture set there is what all three return.
	 */
	private String image = "";
	private String url = "";
	/**
	 * rating starts at "0", so an element never rated reads as zero.
	 */
	private String rating = "0";
	/**
	 * price is one string behind getPrice and getPriceText, written only by setPrice.
	 * originalPrice and currency have getters only.
	 */
	private String price = "";
	private String originalPrice = "";
	private String currency = "";
	private int actionButtonFlag;
	private String actionButtonLabel = "";
	private int internalPlay;
	/**
	 * attributeValues starts as an empty list, and getAttributeValues returns that list itself,
	 * not a copy.
	 */
	private ArrayList<AttributeValue> attributeValues = new ArrayList<>();
	/** A product's variants: each group a set of attribute picks ({attribute row id: value id}) and the price it adds. */
	private AttributeList variants = new AttributeList();
	/**
	 * Transient: Java serialization skips jsonData and pictures, and deserialization does not
	 * rerun these initializers, so both come back null rather than as empty objects. initDefaults
	 * replaces both with new empty objects.
	 */
	private transient JSONObject jsonData = new JSONObject();
	private transient JSONObject pictures = new JSONObject();
	private int classId;
	private int code;
	private String date = "";
	private String startTime = "";
	private String endTime = "";
	private String duration = "";
	/**
	 * maxPlaces and placesLeft are ints defaulting to 0. placesLeft has its own setter and is not
	 * derived from maxPlaces in this class.
	 */
	private int maxPlaces;
	private int placesLeft;
	/**
	 * used starts at "0" and is the one field behind getUsed/getBooked and setUsed/setBooked. A
	 * booking count set under one name reads the same under the other.
	 */
	private String used = "0";
	private int employeeId;
	/**
	 * employeeName is written by setStaffName and read by getEmployeeName.
	 */
	private String employeeName = "";
	private String meetingName = "";
	private String country = "";
	private String state = "";
	private String city = "";
	private String street = "";
	private String number = "";
	private String postcode = "";

	/** Makes a new composer element empty: no id, no text, no picture, no data. */
	public void initDefaults() {
		// Zeroing id and rowId leaves the element with no identity. Type, name, module, level,
		// parent, index, kind, view type and prices are left as they were, so an element copied
		// from another keeps them.
		id = 0;
		rowId = 0;
		title = "";
		description = "";
		content = "";
		info = "";
		image = "";
		url = "";
		// New objects are made rather than the old ones cleared, so anything still holding the
		// previous JSONObject keeps its content.
		jsonData = new JSONObject();
		pictures = new JSONObject();
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public int getRowId() { return rowId; }
	public int getItemId() { return itemId; }
	public String getItemType() { return itemType; }
	public int getModuleId() { return moduleId; }
	/**
	 * getModId and getModuleId both return moduleId, and setModuleId is its only setter.
	 */
	public int getModId() { return moduleId; }
	public int getLevelNo() { return levelNo; }
	public int getParentId() { return parentId; }
	/**
	 * getParent and getParentId both read parentId, which setParentId writes.
	 */
	public int getParent() { return parentId; }
	public int getElement() { return element; }
	public int getIndex() { return index; }
	public void setKind(int kind) { this.kind = kind; }
	public int getCategory() { return category; }
	public int getChildCount() { return childCount; }
	public String getType() { return type; }
	public String getViewType() { return viewType; }
	public String getStatus() { return status; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getTitle() { return title; }
	/**
	 * getHead and getTitle read the one field that setHead writes. getDesc and getDescription
	 * likewise read what setDesc writes.
	 */
	public String getHead() { return title; }
	public String getDescription() { return description; }
	public String getDesc() { return description; }
	public String getDetails() { return details; }
	public String getContent() { return content; }
	public String getInfo() { return info; }
	public String getIcon() { return icon; }
	public String getImage() { return image; }
	public String getImageUrl() { return image; }
	public String getPicture() { return image; }
	public void setStaffPic(String picture) { this.image = picture; }
	public String getUrl() { return url; }
	public String getRating() { return rating; }
	public String getPrice() { return price; }
	public String getPriceText() { return price; }
	public void setPrice(String price) { this.price = price; }
	public void setRating(String rating) { this.rating = rating; }
	public String getOriginalPrice() { return originalPrice; }
	public String getCurrency() { return currency; }
	public int getActionButtonFlag() { return actionButtonFlag; }
	public String getActionButtonLabel() { return actionButtonLabel; }
	public int getInternalPlay() { return internalPlay; }
	public ArrayList<AttributeValue> getAttributeValues() { return attributeValues; }
	public AttributeList getVariants() { return variants; }
	public JSONObject getJsonData() { return jsonData; }
	/**
	 * getData and getJsonData return the same held object, so edits made through either change
	 * this element.
	 */
	public JSONObject getData() { return jsonData; }
	public JSONObject getPictures() { return pictures; }
	public int getClassId() { return classId; }
	public int getCode() { return code; }
	public String getDate() { return date; }
	public String getStartTime() { return startTime; }
	public String getEndTime() { return endTime; }
	public String getDuration() { return duration; }
	public int getMaxPlaces() { return maxPlaces; }
	public int getPlacesLeft() { return placesLeft; }
	public void setPlacesLeft(int placesLeft) { this.placesLeft = placesLeft; }
	public String getUsed() { return used; }
	public void setUsed(String used) { this.used = used; }
	public String getBooked() { return used; }
	public void setBooked(String booked) { this.used = booked; }
	public int getEmployeeId() { return employeeId; }
	public String getEmployeeName() { return employeeName; }
	public void setStaffName(String name) { this.employeeName = name; }
	public String getMeetingName() { return meetingName; }
	public void setMeetingName(String meetingName) { this.meetingName = meetingName; }
	public String getCountry() { return country; }
	public String getState() { return state; }
	public String getCity() { return city; }
	public String getStreet() { return street; }
	public String getNumber() { return number; }
	public String getPostcode() { return postcode; }

	public int getKind() { return kind; }
	public void setType(String type) { this.type = type; }
	public void setHead(String title) { this.title = title; }
	public void setDesc(String description) { this.description = description; }
	public void setInfo(String info) { this.info = info; }
	public void setModuleId(int moduleId) { this.moduleId = moduleId; }
	public void setLevelNo(int levelNo) { this.levelNo = levelNo; }
	public void setParentId(int parentId) { this.parentId = parentId; }
	public void setJsonData(JSONObject jsonData) { this.jsonData = jsonData; }
	public void setPictures(JSONObject pictures) { this.pictures = pictures; }
	public void setViewType(String viewType) { this.viewType = viewType; }
	public void setIndex(int index) { this.index = index; }
	public void setClassId(int classId) { this.classId = classId; }
	public void setDate(String date) { this.date = date; }
	public void setStartTime(String startTime) { this.startTime = startTime; }
	public void setEndTime(String endTime) { this.endTime = endTime; }
	public void setDuration(String duration) { this.duration = duration; }
	public void setMaxPlaces(int maxPlaces) { this.maxPlaces = maxPlaces; }
	public void setEmployeeId(int employeeId) { this.employeeId = employeeId; }
	/** The address of a map element: country, state, city, street, number, postcode. */
	public void setAddress(String country, String state, String city, String street, String number, String postcode) {
		// All six parts are replaced together on each call, so a part passed as empty or null
		// overwrites the earlier value.
		this.country = country;
		this.state = state;
		this.city = city;
		this.street = street;
		this.number = number;
		this.postcode = postcode;
	}
}
