/*
 * Holds a coupon in two shapes. The customer-facing values have getters and most have setters; the
 * owner's edit values (coupon id and type, title, amounts, discount, custom text, limits and
 * validity) have getters only. Strings default to "" except claimed, price and couponId at "0" and
 * redeemCode at null. Counts and prices included, every value is kept as a string, and setters
 * store what they are given without checks.
 */
package com.data.model;

import java.io.Serializable;

/**
 * A coupon or deal: as the customer sees it (stored in tbl_coupons) and as the owner edits it.
 * The category name is one value under two setter names (setCatName, setCategoryName).
 */
public class Coupon implements Serializable {
	/**
	 * id is the customer-side coupon id and couponId is the owner-side one. They are separate
	 * fields, so setting one leaves the other unchanged.
	 */
	private String id = "";
	private int kind;
	private String bizId = "";
	private String bizIcon = "";
	private String type = "";
	/**
	 * claimed is a count kept as a string, starting at "0" so a fresh coupon reads as none
	 * claimed.
	 */
	private String claimed = "0";
	private String header = "";
	private String image = "";
	private String description = "";
	private String fullDescription = "";
	private String timeLeft = "";
	private String hours = "";
	private String disclaimer = "";
	private String terms = "";
	private String endDate = "";
	private String catName = "";
	/**
	 * price starts at "0", so a price read before any set is zero; vat next to it starts empty.
	 */
	private String price = "0";
	private String vat = "";
	private String itemId = "";
	/**
	 * redeemCode is the one field with no initializer, so getRedeemCode returns null until
	 * setRedeemCode is called.
	 */
	private String redeemCode;
	private String call = "";
	private String sms = "";
	private String email = "";
	/**
	 * Latitude and longitude are strings, empty by default. Like call, sms and email, they have
	 * getters but no setters in this class.
	 */
	private String latitude = "";
	private String longitude = "";
	/** The owner's coupon's id: "0" while it is new, as the coupon form reads it. */
	private String couponId = "0";
	private String couponType = "";
	private String title = "";
	private String shortDescription = "";
	/**
	 * The amounts, discount value and limits are strings, empty by default, so a value never
	 * filled in reads as "" rather than as zero.
	 */
	private String buyAmount = "";
	private String freeAmount = "";
	private String discountKind = "";
	private String discountValue = "";
	private String customText = "";
	private String customValue = "";
	private String usageLimit = "";
	private String userLimit = "";
	private String validFrom = "";
	private String validTo = "";
	/**
	 * alwaysValid defaults to false, and isAlwaysValid is its only accessor.
	 */
	private boolean alwaysValid;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public void setKind(int kind) { this.kind = kind; }
	public String getBizId() { return bizId; }
	public void setBizId(String bizId) { this.bizId = bizId; }
	public String getBizIcon() { return bizIcon; }
	public void setBizIcon(String bizIcon) { this.bizIcon = bizIcon; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getClaimed() { return claimed; }
	public void setClaimed(String claimed) { this.claimed = claimed; }
	public String getHeader() { return header; }
	public void setHeader(String header) { this.header = header; }
	public String getImage() { return image; }
	public void setImage(String image) { this.image = image; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getFullDescription() { return fullDescription; }
	public void setFullDescription(String fullDescription) { this.fullDescription = fullDescription; }
	public String getTimeLeft() { return timeLeft; }
	public void setTimeLeft(String timeLeft) { this.timeLeft = timeLeft; }
	public String getHours() { return hours; }
	public void setHours(String hours) { this.hours = hours; }
	public String getDisclaimer() { return disclaimer; }
	public void setDisclaimer(String disclaimer) { this.disclaimer = disclaimer; }
	public String getTerms() { return terms; }
	public void setTerms(String terms) { this.terms = terms; }
	public String getEndDate() { return endDate; }
	public void setEndDate(String endDate) { this.endDate = endDate; }
	public String getCatName() { return catName; }
	/**
	 * Two setter names write catName, so whichever was called last is what getCatName returns.
	 */
	public void setCatName(String catName) { this.catName = catName; }
	public void setCategoryName(String catName) { this.catName = catName; }
	public String getPrice() { return price; }
	public void setPrice(String price) { this.price = price; }
	public String getVat() { return vat; }
	public void setVat(String vat) { this.vat = vat; }
	public String getItemId() { return itemId; }
	public void setItemId(String itemId) { this.itemId = itemId; }
	public String getRedeemCode() { return redeemCode; }
	public void setRedeemCode(String redeemCode) { this.redeemCode = redeemCode; }
	public String getCall() { return call; }
	public String getSms() { return sms; }
	public String getEmail() { return email; }
	public String getLatitude() { return latitude; }
	public String getLongitude() { return longitude; }
	public String getCouponId() { return couponId; }
	public String getCouponType() { return couponType; }
	public String getTitle() { return title; }
	public String getShortDescription() { return shortDescription; }
	public String getBuyAmount() { return buyAmount; }
	public String getFreeAmount() { return freeAmount; }
	public String getDiscountKind() { return discountKind; }
	public String getDiscountValue() { return discountValue; }
	public String getCustomText() { return customText; }
	public String getCustomValue() { return customValue; }
	public String getUsageLimit() { return usageLimit; }
	public String getUserLimit() { return userLimit; }
	public String getValidFrom() { return validFrom; }
	public String getValidTo() { return validTo; }
	public boolean isAlwaysValid() { return alwaysValid; }
}
