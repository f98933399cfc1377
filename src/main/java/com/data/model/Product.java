/*
 * Holds one product in any of three roles: catalog item, cart line or line of a past order. Every
 * value is stored on its own, and no price arithmetic happens here. Id, description, icon, weight,
 * discount type and value, final price and the discount flag have getters but no setters, so a new
 * Product keeps their defaults. Cart and order values are set one by one, and the reward links a
 * Loyalty benefit by reference.
 */
package com.data.model;

import java.io.Serializable;

/**
 * A product: as the owner edits it (sku, weight, discount), as a cart line (cart ids, quantity, price
 * before a reward, the reward used on it) and as a line of a past order (its new price).
 */
public class Product implements Serializable {
	/**
	 * The id is an int that stays 0 on a new product, while the cart, item and record ids below
	 * are strings.
	 */
	private int id;
	private String name = "";
	private String description = "";
	private String icon = "";
	private String image = "";
	private String sku = "";
	private String weight = "";
	private String discountType = "";
	private String discountValue = "";
	private String finalPrice = "";
	private boolean discount;
	private boolean selected;
	private String cartId = "";
	private String parentCartId = "";
	private String itemId = "";
	private String itemType = "";
	private String recordId = "";
	private String redeemCode = "";
	private String currency = "";
	/**
	 * Price and new price start at "0" and quantity at "1", all as text, so a fresh line reads as
	 * one unit at "0". Original and regular price start empty instead.
	 */
	private String price = "0";
	private String originalPrice = "";
	private String regularPrice = "";
	private String newPrice = "0";
	private String quantity = "1";
	private String variations = "";
	private String shippingFlag = "";
	/**
	 * The reward id and the reward object are set separately, and setting one does not update the
	 * other.
	 */
	private String rewardId = "";
	/**
	 * Stores the given Loyalty itself, so a later change to that object, such as setUsed, is seen
	 * through this product.
	 */
	private Loyalty reward;

	public int getId() { return id; }
	public String getName() { return name; }
	public String getDescription() { return description; }
	public String getIcon() { return icon; }
	public String getImage() { return image; }
	public String getSku() { return sku; }
	public String getWeight() { return weight; }
	public String getDiscountType() { return discountType; }
	public String getDiscountValue() { return discountValue; }
	public String getFinalPrice() { return finalPrice; }
	public boolean hasDiscount() { return discount; }
	public boolean isSelected() { return selected; }
	/**
	 * selected is the only flag with a setter here; hasDiscount stays false on a new product.
	 */
	public void setSelected(boolean selected) { this.selected = selected; }
	public String getCartId() { return cartId; }
	public String getParentCartId() { return parentCartId; }
	public String getItemId() { return itemId; }
	public String getItemType() { return itemType; }
	public String getRecordId() { return recordId; }
	public String getRedeemCode() { return redeemCode; }
	public String getCurrency() { return currency; }
	public String getPrice() { return price; }
	public void setPrice(String price) { this.price = price; }
	public String getOriginalPrice() { return originalPrice; }
	public String getRegularPrice() { return regularPrice; }
	public String getNewPrice() { return newPrice; }
	public String getQuantity() { return quantity; }
	public void setQuantity(String quantity) { this.quantity = quantity; }
	public String getVariations() { return variations; }
	public String getShippingFlag() { return shippingFlag; }
	public String getRewardId() { return rewardId; }
	public void setRewardId(String rewardId) { this.rewardId = rewardId; }
	public Loyalty getReward() { return reward; }
	public void setReward(Loyalty reward) { this.reward = reward; }
	public void setName(String name) { this.name = name; }
	public void setImage(String image) { this.image = image; }
	public void setSku(String sku) { this.sku = sku; }
	public void setCartId(String cartId) { this.cartId = cartId; }
	public void setParentCartId(String parentCartId) { this.parentCartId = parentCartId; }
	public void setItemId(String itemId) { this.itemId = itemId; }
	public void setItemType(String itemType) { this.itemType = itemType; }
	public void setRecordId(String recordId) { this.recordId = recordId; }
	public void setRedeemCode(String redeemCode) { this.redeemCode = redeemCode; }
	public void setCurrency(String currency) { this.currency = currency; }
	public void setOriginalPrice(String originalPrice) { this.originalPrice = originalPrice; }
	public void setRegularPrice(String regularPrice) { this.regularPrice = regularPrice; }
	public void setNewPrice(String newPrice) { this.newPrice = newPrice; }
	public void setVariations(String variations) { this.variations = variations; }
	public void setShippingFlag(String shippingFlag) { this.shippingFlag = shippingFlag; }
}
