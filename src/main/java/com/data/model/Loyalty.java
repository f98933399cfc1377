/*
 * Holds one loyalty record in three roles at once. parse fills the customer-card fields from JSON,
 * and the owner's program form fills the stamp and reward settings through setters. The cart fills
 * type, value, redeem code and used. The products and services named by stamps and rewards arrive
 * as two parallel comma-joined strings, which pair turns into AttributeValue lists. Every string
 * field starts non-null (empty, or "0" for counts), and every list starts empty.
 */
package com.data.model;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A loyalty program: the customer's card (stamps collected, reward, validity), the owner's program
 * form (stamp and reward entries with the products or services they name) and, in the cart, a benefit
 * that can be used on a product (type "item" or "discount" with its value).
 */
public class Loyalty implements Serializable {
	private String id = "";
	private String title = "";
	private String head = "";
	private String description = "";
	private String disclaimer = "";
	private String image = "";
	private String code = "";
	private String redeemStatus = "";
	private String cardType = "";
	private String programType = "";
	/**
	 * The counts are text, not numbers; the "0" default here and in parse makes a card without
	 * count data read as "0" rather than an empty string.
	 */
	private String stampCount = "0";
	private String collectedCount = "0";
	private String startDate = "";
	private String endDate = "";
	private String validFrom = "";
	private String validTo = "";
	/**
	 * stampType, stampNumber, stampEntry, rewardNumber and rewardEntry are filled only through
	 * their setters, since parse reads none of them; rewardValue has no setter, so only parse
	 * fills it.
	 */
	private String stampType = "";
	private String stampNumber = "";
	private String stampEntry = "";
	private String rewardType = "";
	private String rewardNumber = "";
	private String rewardEntry = "";
	private String rewardValue = "";
	/**
	 * Each list starts empty, and its setter replaces it with a fresh list built by pair instead
	 * of appending; a list taken from a getter earlier keeps its old entries.
	 */
	private ArrayList<AttributeValue> stampProducts = new ArrayList<>();
	private ArrayList<AttributeValue> stampServices = new ArrayList<>();
	private ArrayList<AttributeValue> rewardProducts = new ArrayList<>();
	private ArrayList<AttributeValue> rewardServices = new ArrayList<>();
	/**
	 * type, value, redeemCode and used describe the benefit applied in the cart, and parse never
	 * touches them.
	 */
	private String type = "";
	private String value = "";
	private String redeemCode = "";
	private boolean used;

	/**
	 * Reads a customer's card: {id, title, description, disclaimer, image, code, redeem_status,
	 * card_type, stamp_count, collected_count, reward_type, reward_value, start_date, end_date}; a
	 * missing key reads as "" (counts "0").
	 */
	public static Loyalty parse(JSONObject json) {
		// Fields parse does not read, such as head, programType, validFrom, validTo and the four
		// lists, keep their defaults on the new card.
		Loyalty card = new Loyalty();
		card.id = json.optString("id");
		card.title = json.optString("title");
		card.description = json.optString("description");
		card.disclaimer = json.optString("disclaimer");
		card.image = json.optString("image");
		card.code = json.optString("code");
		card.redeemStatus = json.optString("redeem_status");
		card.cardType = json.optString("card_type");
		// The "0" fallback applies only when the key is absent; a key that is present with an
		// empty string stays "".
		card.stampCount = json.optString("stamp_count", "0");
		card.collectedCount = json.optString("collected_count", "0");
		card.rewardType = json.optString("reward_type");
		card.rewardValue = json.optString("reward_value");
		card.startDate = json.optString("start_date");
		card.endDate = json.optString("end_date");
		return card;
	}

	/** Pairs the nth id of a comma-joined id list with the nth label of a comma-joined label list. */
	private static ArrayList<AttributeValue> pair(String ids, String labels) {
		ArrayList<AttributeValue> list = new ArrayList<>();
		// Without this check an empty id string would split into one empty token, and parseInt
		// would throw on it.
		if (ids.isEmpty()) return list;
		String[] idList = ids.split(",");
		// Java's split drops trailing empty tokens, so the label array can come out shorter than
		// the id array; the bounds check below covers that.
		String[] labelList = labels.split(",");
		for (int i = 0; i < idList.length; i++) {
			// Ids are trimmed before parsing but labels are not. For example, ids "3, 7,9" with
			// labels "Tea, Cake" give (3,"Tea"), (7," Cake") and (9,""), where the third label
			// falls back to "". An empty or non-numeric id, as in "1,,2", makes parseInt throw
			// NumberFormatException out of pair and out of its setter.
			list.add(new AttributeValue(Integer.parseInt(idList[i].trim()), i < labelList.length ? labelList[i] : ""));
		}
		return list;
	}

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getTitle() { return title; }
	public String getHead() { return head; }
	public String getHeadline() { return head; }
	public void setHead(String head) { this.head = head; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getDisclaimer() { return disclaimer; }
	public void setDisclaimer(String disclaimer) { this.disclaimer = disclaimer; }
	public String getImage() { return image; }
	public void setImage(String image) { this.image = image; }
	public String getCode() { return code; }
	public String getRedeemStatus() { return redeemStatus; }
	public String getCardType() { return cardType; }
	public String getProgramType() { return programType; }
	public void setProgramType(String programType) { this.programType = programType; }
	public String getStampCount() { return stampCount; }
	public String getCollectedCount() { return collectedCount; }
	public String getStartDate() { return startDate; }
	public String getEndDate() { return endDate; }
	public String getValidFrom() { return validFrom; }
	public void setValidFrom(String validFrom) { this.validFrom = validFrom; }
	public String getValidTo() { return validTo; }
	public void setValidTo(String validTo) { this.validTo = validTo; }
	public String getStampType() { return stampType; }
	public void setStampType(String stampType) { this.stampType = stampType; }
	public String getStampNumber() { return stampNumber; }
	public void setStampNumber(String stampNumber) { this.stampNumber = stampNumber; }
	public String getStampEntry() { return stampEntry; }
	public void setStampEntry(String stampEntry) { this.stampEntry = stampEntry; }
	public String getRewardType() { return rewardType; }
	public void setRewardType(String rewardType) { this.rewardType = rewardType; }
	public String getRewardNumber() { return rewardNumber; }
	public void setRewardNumber(String rewardNumber) { this.rewardNumber = rewardNumber; }
	public String getRewardEntry() { return rewardEntry; }
	public void setRewardEntry(String rewardEntry) { this.rewardEntry = rewardEntry; }
	public String getRewardValue() { return rewardValue; }
	public ArrayList<AttributeValue> getStampProducts() { return stampProducts; }
	public void setStampProducts(String ids, String labels) { stampProducts = pair(ids, labels); }
	public ArrayList<AttributeValue> getStampServices() { return stampServices; }
	public void setStampServices(String ids, String labels) { stampServices = pair(ids, labels); }
	public ArrayList<AttributeValue> getRewardProducts() { return rewardProducts; }
	public void setRewardProducts(String ids, String labels) { rewardProducts = pair(ids, labels); }
	public ArrayList<AttributeValue> getRewardServices() { return rewardServices; }
	public void setRewardServices(String ids, String labels) { rewardServices = pair(ids, labels); }
	public String getType() { return type; }
	public String getValue() { return value; }
	public String getRedeemCode() { return redeemCode; }
	public boolean isUsed() { return used; }
	public void setUsed(boolean used) { this.used = used; }
	public void setTitle(String title) { this.title = title; }
	public void setType(String type) { this.type = type; }
	public void setValue(String value) { this.value = value; }
	public void setRedeemCode(String redeemCode) { this.redeemCode = redeemCode; }
}
