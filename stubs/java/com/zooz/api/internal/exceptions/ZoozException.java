// Stand-in for the Zooz payments SDK's ZoozException (the vendor SDK is not served by the registry; a payment service is not rebuilt): a failed payment request.
package com.zooz.api.internal.exceptions;

public class ZoozException extends Exception {

	public ZoozException(String message) {
		super(message);
	}
}
