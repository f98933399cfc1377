// Stand-in for the Zooz payments SDK's AddPaymentMethodResponse (the vendor SDK is not served by the registry; a payment service is not rebuilt): the card a payment server accepted; as the
// stand-in accepts none (AddPaymentMethod declines), no such answer is made.
package com.zooz.common.client.ecomm.beans.responses;

public class AddPaymentMethodResponse extends ZoozResponseObject {

	private String paymentMethodToken;
	private String paymentMethodType;
	private String lastFourDigits;

	public String getPaymentMethodToken() {
		return paymentMethodToken;
	}

	public String getPaymentMethodType() {
		return paymentMethodType;
	}

	public String getLastFourDigits() {
		return lastFourDigits;
	}
}
