package com.api;

import com.data.model.AppData;
import com.selmedor.ConnectionHelper;

import config.AnimationConfig;

/**
 * The signed-in customer as the chat names them.
 */
public class UserRequests {

	/** The name the customer's messages are sent under: their name with the business, else their id. */
	public static String getSender(String token, String customerId) {
		String name = ConnectionHelper.getCustomerName(AppData.Session.biz.getBizId(), AnimationConfig.customerTable);
		return name.isEmpty() ? customerId : name;
	}
}
