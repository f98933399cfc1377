// Stand-in for the Zooz payments SDK's ZoozServerResponse (the vendor SDK is not served by the registry; a payment service is not rebuilt): a payment server's answer.
package com.zooz.common.client.ecomm.beans.server.response;

import com.zooz.common.client.ecomm.beans.responses.ZoozResponseObject;

public class ZoozServerResponse<T extends ZoozResponseObject> {

	private T responseObject;

	public T getResponseObject() {
		return responseObject;
	}
}
