package com.selmedor;

import android.database.Cursor;

import com.global.PaptapApplication;

import devTools.DatabaseHelper;

/**
 * The customer's conversation with the business.
 */
public class ChatRequests {

	/** Which customer the backend answers for: the business's customer id on this device ("" = a guest). */
	public static String buildWhere(String bizId, String customerTable) {
		Cursor cursor = new DatabaseHelper(PaptapApplication.getAppContext()).getReadableDatabase()
				.rawQuery(String.format("SELECT cust_id FROM %s WHERE cust_biz_id=?", customerTable), new String[]{bizId});
		String customerId = cursor.moveToFirst() ? cursor.getString(0) : "";
		cursor.close();
		return customerId;
	}
}
