// Stand-in for the Zooz payments SDK's AddPaymentMethod (the vendor SDK is not served by the registry; a payment service is not rebuilt): the request to pay with a card. It answers unpaid:
// execute() declines every card through the SDK's failure path, a ZoozException.
package com.zooz.api.external.requests;

import com.zooz.api.external.control.ControllerConfiguration;
import com.zooz.api.internal.exceptions.ZoozException;
import com.zooz.common.client.ecomm.beans.client.beans.ClientPaymentMethodDetails;
import com.zooz.common.client.ecomm.beans.responses.AddPaymentMethodResponse;
import com.zooz.common.client.ecomm.beans.server.response.ZoozServerResponse;

public class AddPaymentMethod {

	private final String paymentToken;
	private final String email;
	private final ClientPaymentMethodDetails paymentMethodDetails;
	private final boolean rememberPaymentMethod;
	private final ControllerConfiguration configuration;

	public AddPaymentMethod(String paymentToken, String email, String billingAddress, ClientPaymentMethodDetails paymentMethodDetails,
			boolean rememberPaymentMethod, ControllerConfiguration configuration) {
		this.paymentToken = paymentToken;
		this.email = email;
		this.paymentMethodDetails = paymentMethodDetails;
		this.rememberPaymentMethod = rememberPaymentMethod;
		this.configuration = configuration;
	}

	public ZoozServerResponse<AddPaymentMethodResponse> execute() throws ZoozException {
		throw new ZoozException("The card payment was declined.");
	}
}
