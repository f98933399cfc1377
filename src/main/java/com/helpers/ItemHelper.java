package com.helpers;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.data.model.AppData;
import com.data.model.Product;
import com.global.PaptapApplication;

import devTools.DatabaseHelper;

/** What a placed order changes on the items it bought. */
public class ItemHelper {

	private static final String[] TEXT_COLUMNS = {"cou_type", "cou_description", "cou_timeLeft", "cou_hours", "cou_disclaimer",
			"cou_fulldescription", "cou_terms", "cou_enddate", "cou_bizIcon", "cou_cat_name", "vat"};

	/** A bought coupon (a cart line of type "1") is kept as the customer's claimed coupon, under its redeem code. */
	public static void markPurchased(Product item) {
		ContentValues row = new ContentValues();
		for (String column : TEXT_COLUMNS) row.put(column, "");
		row.put("cou_id", item.getRecordId());
		row.put("cou_biz_id", AppData.Session.biz.getId());
		row.put("cou_laimed", "1");
		row.put("cou_header", item.getName());
		row.put("cou_image", item.getImage());
		row.put("price", item.getPrice());
		row.put("item_id", item.getItemId());
		row.put("redeem_code", item.getRedeemCode());
		SQLiteDatabase db = new DatabaseHelper(PaptapApplication.getAppContext()).getWritableDatabase();
		try {
			db.insert("tbl_coupons", null, row);
		} finally {
			db.close();
		}
	}
}
