/*
 * Holds one order's identity, status, buyer contact, money amounts, shipping address and method,
 * and product lines, each set and read field by field. Several getters are aliases of one field,
 * so getTotal and getAmount always agree. Nothing is computed here: the total is not derived from
 * subtotal, tax, discount or shipping price. Code that changes one amount must therefore set every
 * other amount it affects.
 */
package com.data.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An order: the one being checked out in the cart and a past one shown in its details. Both read the
 * same values under some other names: the total is the amount, the vat is the tax, the discount is the
 * membership discount, the shipping address is the ship* fields, the shipping price is the ship
 * method's price and the payment method is the payment method type.
 */
public class Order implements Serializable {
	private String orderId = "";
	private String orderType = "";
	private String title = "";
	/**
	 * The two dates have no initial value, so unlike the other strings they read as null until
	 * set.
	 */
	private String orderDate;
	private String dueDate;
	private String paymentStatus = "";
	private String paymentMethodType = "";
	private String lastFourDigits = "";
	private String shippingStatus = "";
	private String name = "";
	private String email = "";
	private String phone = "";
	private String comments = "";
	private String currency = "";
	/**
	 * Money values are strings. Subtotal, tax, amount and shipping price start at "0", while the
	 * membership discount starts empty, so a caller that parses them as numbers must handle "" for
	 * the discount.
	 */
	private String subTotal = "0";
	private String tax = "0";
	private String membershipDiscount = "";
	private String amount = "0";
	private String shipName = "";
	private String shipPhone = "";
	private String shipLine1 = "";
	private String shipLine2 = "";
	private String shipCity = "";
	private String shipState = "";
	private String shipZip = "";
	private String shipCountry = "";
	private String shipMethodId = "";
	private String shipMethodName = "";
	private String shipMethodPrice = "0";
	private String shipMethodTime = "";
	/**
	 * The list starts empty. setProducts stores the given list itself rather than a copy, so later
	 * changes the caller makes to it show up in this order, and getProducts returns that same live
	 * list.
	 */
	private ArrayList<Product> products = new ArrayList<>();

	public String getOrderId() { return orderId; }
	public String getOrderType() { return orderType; }
	public String getTitle() { return title; }
	public String getOrderDate() { return orderDate; }
	public String getDueDate() { return dueDate; }
	public String getPaymentStatus() { return paymentStatus; }
	public String getPaymentMethod() { return paymentMethodType; }
	public String getPaymentMethodType() { return paymentMethodType; }
	/**
	 * The last four digits are stored apart from the method type and are not cleared when the type
	 * changes.
	 */
	public void setPaymentMethodType(String paymentMethodType) { this.paymentMethodType = paymentMethodType; }
	public String getLastFourDigits() { return lastFourDigits; }
	public void setLastFourDigits(String lastFourDigits) { this.lastFourDigits = lastFourDigits; }
	public String getShippingStatus() { return shippingStatus; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getPhone() { return phone; }
	public void setPhone(String phone) { this.phone = phone; }
	public String getComments() { return comments; }
	public void setComments(String comments) { this.comments = comments; }
	public String getCurrency() { return currency; }
	public void setCurrency(String currency) { this.currency = currency; }
	public String getSubTotal() { return subTotal; }
	public String getSubtotal() { return subTotal; }
	/**
	 * getSubTotal and getSubtotal both read this one field, so either spelling sees the change.
	 */
	public void setSubTotal(String subTotal) { this.subTotal = subTotal; }
	public String getTax() { return tax; }
	public String getVat() { return tax; }
	public void setTax(String tax) { this.tax = tax; }
	public String getDiscount() { return membershipDiscount; }
	public String getMembershipDiscount() { return membershipDiscount; }
	public void setMembershipDiscount(String membershipDiscount) { this.membershipDiscount = membershipDiscount; }
	public String getAmount() { return amount; }
	public String getTotal() { return amount; }
	public void setAmount(String amount) { this.amount = amount; }
	public String getShipName() { return shipName; }
	public void setShipName(String shipName) { this.shipName = shipName; }
	public String getShipPhone() { return shipPhone; }
	public void setShipPhone(String shipPhone) { this.shipPhone = shipPhone; }
	public String getShipLine1() { return shipLine1; }
	/**
	 * getAddress returns only the first ship line; the second line comes separately from
	 * getAddress2, so a full address needs both.
	 */
	public String getAddress() { return shipLine1; }
	public void setShipLine1(String shipLine1) { this.shipLine1 = shipLine1; }
	public String getShipLine2() { return shipLine2; }
	public String getAddress2() { return shipLine2; }
	public void setShipLine2(String shipLine2) { this.shipLine2 = shipLine2; }
	public String getShipCity() { return shipCity; }
	public String getCity() { return shipCity; }
	public void setShipCity(String shipCity) { this.shipCity = shipCity; }
	public String getShipState() { return shipState; }
	public void setShipState(String shipState) { this.shipState = shipState; }
	public String getShipZip() { return shipZip; }
	public String getZip() { return shipZip; }
	public void setShipZip(String shipZip) { this.shipZip = shipZip; }
	public String getShipCountry() { return shipCountry; }
	public String getCountry() { return shipCountry; }
	public void setShipCountry(String shipCountry) { this.shipCountry = shipCountry; }
	/**
	 * The ship method's id, name, price and time are stored independently, so setting a new id
	 * does not reset the previous method's name, price or time.
	 */
	public String getShipMethodId() { return shipMethodId; }
	public void setShipMethodId(String shipMethodId) { this.shipMethodId = shipMethodId; }
	public String getShipMethodName() { return shipMethodName; }
	public void setShipMethodName(String shipMethodName) { this.shipMethodName = shipMethodName; }
	public String getShipMethodPrice() { return shipMethodPrice; }
	public String getShippingPrice() { return shipMethodPrice; }
	public void setShipMethodPrice(String shipMethodPrice) { this.shipMethodPrice = shipMethodPrice; }
	public void setShipMethodTime(String shipMethodTime) { this.shipMethodTime = shipMethodTime; }
	public ArrayList<Product> getProducts() { return products; }
	public void setOrderId(String orderId) { this.orderId = orderId; }
	public void setOrderType(String orderType) { this.orderType = orderType; }
	public void setTitle(String title) { this.title = title; }
	/**
	 * Dates are kept as the given text, with no parsing or format check.
	 */
	public void setOrderDate(String orderDate) { this.orderDate = orderDate; }
	public void setDueDate(String dueDate) { this.dueDate = dueDate; }
	public void setPaymentStatus(String paymentStatus) { this.paymentStatus = paymentStatus; }
	public void setShippingStatus(String shippingStatus) { this.shippingStatus = shippingStatus; }
	public void setProducts(ArrayList<Product> products) { this.products = products; }
}
