// Stand-in for the Zooz payments SDK's ControllerConfiguration (the vendor SDK is not served by the registry; a payment service is not rebuilt): where and for whom a request is made.
package com.zooz.api.external.control;

import android.content.Context;

public class ControllerConfiguration {

	private final String serverUrl;
	private final String programId;
	private final String paymentToken;

	public ControllerConfiguration(String serverUrl, String programId, String paymentToken, Context context) {
		this.serverUrl = serverUrl;
		this.programId = programId;
		this.paymentToken = paymentToken;
	}
}
