// Stand-in for the Zooz payments SDK's ClientPaymentMethodDetails (the vendor SDK is not served by the registry; a payment service is not rebuilt): the card a payment is asked for with.
package com.zooz.common.client.ecomm.beans.client.beans;

public class ClientPaymentMethodDetails {

	private final String holderName;
	private final String expirationMonth;
	private final String expirationYear;
	private final String cvv;
	private final String cardNumber;
	private String userIdNumber;

	public ClientPaymentMethodDetails(String holderName, String expirationMonth, String expirationYear, String cvv, String cardNumber) {
		this.holderName = holderName;
		this.expirationMonth = expirationMonth;
		this.expirationYear = expirationYear;
		this.cvv = cvv;
		this.cardNumber = cardNumber;
	}

	public void setUserIdNumber(String userIdNumber) {
		this.userIdNumber = userIdNumber;
	}
}
