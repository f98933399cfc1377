// Stand-in for the Zooz payments SDK's UniqueTransactionId (the vendor SDK is not served by the registry; a payment service is not rebuilt): a new random id for each transaction.
package com.zooz.common.client.ecomm.utils;

import java.util.UUID;

public final class UniqueTransactionId {

	private UniqueTransactionId() {
	}

	public static String generateId() {
		return UUID.randomUUID().toString();
	}
}
