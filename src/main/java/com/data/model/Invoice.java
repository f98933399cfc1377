/*
 * Holds one invoice's reference, charge date, payment method, payment status and total price as
 * strings that start empty and are stored exactly as given.
 */
package com.data.model;

import java.io.Serializable;

public class Invoice implements Serializable {
	private String invoiceRef = "";
	private String chargeDate = "";
	private String paymentMethod = "";
	private String paymentStatus = "";
	/**
	 * The total is text, so any sum or comparison needs the caller to parse it first.
	 */
	private String totalPrice = "";

	public String getInvoiceRef() { return invoiceRef; }
	public String getChargeDate() { return chargeDate; }
	public String getPaymentStatus() { return paymentStatus; }
	public String getTotalPrice() { return totalPrice; }
	public void setInvoiceRef(String invoiceRef) { this.invoiceRef = invoiceRef; }
	public void setChargeDate(String chargeDate) { this.chargeDate = chargeDate; }
	public void setPaymentMethod(String paymentMethod) { this.paymentMethod = paymentMethod; }
	public void setPaymentStatus(String paymentStatus) { this.paymentStatus = paymentStatus; }
	public void setTotalPrice(String totalPrice) { this.totalPrice = totalPrice; }
}
