package com.selmedor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.data.model.AppData;
import com.data.model.BookingDetails;
import com.data.model.BookingItem;
import com.data.model.Coupon;
import com.data.model.Element;
import com.data.model.Loyalty;
import com.data.model.Order;
import com.data.model.Product;
import com.global.PaptapApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import devTools.DatabaseHelper;
import devTools.JsonTask;
import devTools.Utils;

/**
 * The cart: its lines in tbl_cart (bookings of classes and meetings in tbl_cart_booking), a line being
 * in the cart while its cart_order_id is 0. Also the customer's placed orders (tbl_orders, the order as
 * JSON) with their shipping address (tbl_order_shipping, which prefills the next checkout), and the
 * shop calls of the backend ({paptapUrl}/api/shop_api.php): shipping fees, the customer's details and
 * the order, each answered to the callback with its code.
 * Item types of a line: "1" coupon, "2" product, "3" booking.
 */
public class CartHelper {

	public interface Callback {
		void getJSON(int code, String reply);
	}

	private static final String[] LINE_COLUMNS = {"cart_biz_id", "cart_item_id", "cart_item_type", "cart_record_id", "cart_name",
			"cart_image", "cart_price", "cart_original_price", "cart_regular_price", "cart_currency", "cart_quantity", "cart_variations",
			"cart_sku", "cart_shipping", "cart_redeem_code", "cart_reward_id", "cart_parent_cart_id"};

	private static Context context;
	private static SQLiteDatabase database;

	/** The app's database, opened once for the application. */
	private static SQLiteDatabase db() {
		if (context != PaptapApplication.getAppContext()) {
			context = PaptapApplication.getAppContext();
			database = new DatabaseHelper(context).getWritableDatabase();
		}
		return database;
	}

	private static String tableOf(Product item) {
		return "3".equals(item.getItemType()) ? "tbl_cart_booking" : "tbl_cart";
	}

	// ---- lines

	/** A product line: the product page's element with the options chosen and its price with them. */
	public static Product createCartItem(Element element, String options, float totalPrice) {
		Product item = new Product();
		item.setItemType("2");
		item.setRecordId(String.valueOf(element.getId()));
		item.setItemId(String.valueOf(element.getItemId()));
		item.setName(element.getName());
		item.setImage(element.getImage());
		item.setPrice(String.format(Locale.ENGLISH, "%.2f", totalPrice));
		item.setRegularPrice(element.getOriginalPrice());
		item.setCurrency(AppData.Session.getCurrency());
		item.setVariations(options);
		item.setShippingFlag("1");
		return item;
	}

	public static void addToCart(Product item) {
		ContentValues row = new ContentValues();
		row.put("cart_biz_id", AppData.Session.biz.getId());
		row.put("cart_item_id", item.getItemId());
		row.put("cart_item_type", item.getItemType());
		row.put("cart_record_id", item.getRecordId());
		row.put("cart_name", item.getName());
		row.put("cart_image", item.getImage());
		row.put("cart_price", item.getPrice());
		row.put("cart_regular_price", item.getRegularPrice());
		row.put("cart_currency", item.getCurrency());
		row.put("cart_quantity", item.getQuantity());
		row.put("cart_variations", item.getVariations());
		row.put("cart_sku", item.getSku());
		row.put("cart_shipping", item.getShippingFlag());
		row.put("cart_redeem_code", item.getRedeemCode());
		db().insert(tableOf(item), null, row);
	}

	/** A paid coupon: one line whose redeem code is the coupon's, or a new one (id and the last 8 digits of the seconds). */
	public static void addToCart(Coupon coupon, String bizId) {
		Product item = new Product();
		item.setItemType("1");
		item.setRecordId(coupon.getId());
		item.setItemId(coupon.getItemId());
		item.setName(coupon.getHeader().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		item.setImage(coupon.getImage());
		item.setPrice(coupon.getPrice());
		item.setCurrency(AppData.Session.getCurrency());
		String seconds = String.valueOf(System.currentTimeMillis() / 1000);
		item.setRedeemCode(coupon.getRedeemCode() == null || coupon.getRedeemCode().isEmpty()
				? coupon.getId() + seconds.substring(seconds.length() - 8) : coupon.getRedeemCode());
		addToCart(item);
	}

	/** The booked class or meeting, as a line of the booking cart. */
	public static void addBooking(BookingDetails details) {
		BookingItem booked = details.getItem();
		Product item = new Product();
		item.setItemType("3");
		item.setItemId(booked.getId());
		item.setRecordId(booked.getId());
		item.setName(booked.getName());
		item.setImage(booked.getImage());
		item.setPrice(String.format(Locale.ENGLISH, "%.2f", booked.getPrice()));
		item.setCurrency(AppData.Session.getCurrency());
		addToCart(item);
	}

	/** The business's lines in the cart, oldest first. */
	public static ArrayList<Product> getCartItems(String bizId, String table) {
		ArrayList<Product> items = new ArrayList<>();
		Cursor cursor = db().rawQuery("SELECT * FROM " + table + " WHERE cart_biz_id = ? AND cart_order_id = 0 ORDER BY cart_id",
				new String[]{bizId});
		while (cursor.moveToNext()) {
			Product item = new Product();
			item.setCartId(text(cursor, "cart_id"));
			item.setItemId(text(cursor, "cart_item_id"));
			item.setItemType(text(cursor, "cart_item_type"));
			item.setRecordId(text(cursor, "cart_record_id"));
			item.setName(text(cursor, "cart_name"));
			item.setImage(text(cursor, "cart_image"));
			item.setPrice(text(cursor, "cart_price"));
			item.setOriginalPrice(text(cursor, "cart_original_price"));
			item.setRegularPrice(text(cursor, "cart_regular_price"));
			item.setCurrency(text(cursor, "cart_currency"));
			item.setQuantity(text(cursor, "cart_quantity"));
			item.setVariations(text(cursor, "cart_variations"));
			item.setSku(text(cursor, "cart_sku"));
			item.setShippingFlag(text(cursor, "cart_shipping"));
			item.setRedeemCode(text(cursor, "cart_redeem_code"));
			item.setRewardId(text(cursor, "cart_reward_id"));
			item.setParentCartId(text(cursor, "cart_parent_cart_id"));
			items.add(item);
		}
		cursor.close();
		return items;
	}

	private static String text(Cursor cursor, String column) {
		String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
		return value == null ? "" : value;
	}

	/**
	 * Makes the lines ready to show: a line without a currency takes the shop's, and a line's reward
	 * is the customer's benefit of that id; a reward that is no longer among the benefits is taken off
	 * the line (its price back to what it was).
	 */
	public static void prepareItems(ArrayList<Product> items) {
		for (Product item : items) {
			if (item.getCurrency().isEmpty()) item.setCurrency(AppData.Session.getCurrency());
			if (item.getRewardId().isEmpty()) continue;
			item.setReward(findBenefit(item.getRewardId()));
			if (item.getReward() == null) {
				if (!item.getOriginalPrice().isEmpty()) {
					item.setPrice(item.getOriginalPrice());
					setPrice(tableOf(item), item.getCartId(), item.getOriginalPrice());
				}
				item.setRewardId("");
				setRewardId(tableOf(item), item.getCartId(), "");
			}
		}
	}

	private static Loyalty findBenefit(String id) {
		for (ArrayList<Loyalty> list : AppData.Session.benefits.values()) {
			for (Loyalty benefit : list) {
				if (benefit.getId().equals(id)) return benefit;
			}
		}
		return null;
	}

	private static void set(String table, String cartId, String column, String value) {
		db().execSQL("UPDATE " + table + " SET " + column + " = ? WHERE cart_id = ?", new Object[]{value, cartId});
	}

	public static void updateQuantity(String table, String cartId, String quantity) {
		set(table, cartId, "cart_quantity", quantity);
	}

	public static void setPrice(String table, String cartId, String price) {
		set(table, cartId, "cart_price", price);
	}

	public static void setOriginalPrice(String table, String cartId, String price) {
		set(table, cartId, "cart_original_price", price);
	}

	public static void setRewardId(String table, String cartId, String rewardId) {
		set(table, cartId, "cart_reward_id", rewardId);
	}

	public static void setParentCartId(String table, String cartId, String parentCartId) {
		set(table, cartId, "cart_parent_cart_id", parentCartId);
	}

	public static int getQuantity(String table, String cartId) {
		Cursor cursor = db().rawQuery("SELECT cart_quantity FROM " + table + " WHERE cart_id = ?", new String[]{cartId});
		int quantity = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		return quantity;
	}

	/** A copy of the item's line, as the newest line of its table. */
	public static void duplicateItem(Product item) {
		String columns = TextUtils.join(", ", LINE_COLUMNS);
		db().execSQL("INSERT INTO " + tableOf(item) + " (" + columns + ") SELECT " + columns + " FROM " + tableOf(item) + " WHERE cart_id = ?",
				new Object[]{item.getCartId()});
	}

	public static int getLastId(String table) {
		Cursor cursor = db().rawQuery("SELECT MAX(cart_id) FROM " + table, null);
		int id = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		return id;
	}

	public static void deleteItem(String table, String cartId) {
		db().delete(table, "cart_id = ?", new String[]{cartId});
	}

	/** Empties the cart of the business in the session. */
	public static void clearCart(String table) {
		clearCart(table, AppData.Session.biz.getId());
	}

	/** Empties the cart of the business; "" empties it for every business. */
	public static void clearCart(String table, String bizId) {
		if (bizId.isEmpty()) {
			db().delete(table, null, null);
		} else {
			db().delete(table, "cart_biz_id = ?", new String[]{bizId});
		}
	}

	// ---- orders

	/** The shipping address of the last order of the business in the session, on its row; no row when there is none. */
	public static Cursor getShippingCursor() {
		Cursor cursor = db().rawQuery("SELECT * FROM tbl_order_shipping WHERE ord_sip_biz_id = ? ORDER BY ord_sip_id DESC LIMIT 1",
				new String[]{AppData.Session.biz.getId()});
		cursor.moveToFirst();
		return cursor;
	}

	/** Keeps the card's last digits and the payment method of the last payment. */
	public static void saveLastPaymentMethod(String lastFourDigits, String paymentMethodType) {
		Utils.putPref("lastFourDigits", lastFourDigits);
		Utils.putPref("lastPaymentMethod", paymentMethodType);
	}

	/** Keeps the placed order (its items as sent) and its shipping address. */
	public static void saveOrder(Order order, String orderId, String items) {
		JSONObject json = new JSONObject();
		try {
			json.put("orderId", orderId);
			json.put("orderType", "order");
			json.put("orderDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()));
			json.put("paymentStatus", order.getPaymentMethodType().equals("Cash") ? "0" : "1");
			json.put("paymentMethodType", order.getPaymentMethodType());
			json.put("name", order.getName());
			json.put("email", order.getEmail());
			json.put("phone", order.getPhone());
			json.put("comments", order.getComments());
			json.put("currency", order.getCurrency());
			json.put("subTotal", order.getSubTotal());
			json.put("tax", order.getTax());
			json.put("membershipDiscount", order.getMembershipDiscount());
			json.put("amount", order.getAmount());
			json.put("shipLine1", order.getShipLine1());
			json.put("shipLine2", order.getShipLine2());
			json.put("shipCity", order.getShipCity());
			json.put("shipZip", order.getShipZip());
			json.put("shipCountry", order.getShipCountry());
			json.put("shipMethodPrice", order.getShipMethodPrice());
			json.put("items", items);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		storeOrder(json);
		ContentValues shipping = new ContentValues();
		shipping.put("ord_sip_biz_id", AppData.Session.biz.getId());
		shipping.put("ord_sip_name", order.getShipName());
		shipping.put("ord_sip_address1", order.getShipLine1());
		shipping.put("ord_sip_address2", order.getShipLine2());
		shipping.put("ord_sip_city", order.getShipCity());
		shipping.put("ord_sip_state", order.getShipState());
		shipping.put("ord_sip_zip", order.getShipZip());
		shipping.put("ord_sip_country", order.getShipCountry());
		shipping.put("ord_sip_phone", order.getShipPhone());
		db().insert("tbl_order_shipping", null, shipping);
	}

	private static void storeOrder(JSONObject json) {
		db().delete("tbl_orders", "ord_order_id = ?", new String[]{json.optString("orderId")});
		ContentValues row = new ContentValues();
		row.put("ord_biz_id", AppData.Session.biz.getId());
		row.put("ord_order_id", json.optString("orderId"));
		row.put("ord_data", json.toString());
		db().insert("tbl_orders", null, row);
	}

	/** Keeps the orders the backend sent (objects of the keys saveOrder writes); replace forgets the business's others first. */
	public static void saveOrders(JSONArray orders, boolean replace) throws JSONException {
		if (replace) {
			db().delete("tbl_orders", "ord_biz_id = ?", new String[]{AppData.Session.biz.getId()});
		}
		for (int i = 0; i < orders.length(); i++) {
			storeOrder(orders.getJSONObject(i));
		}
	}

	/** The kept orders of this id. */
	public static ArrayList<Order> getOrders(String orderId) throws JSONException {
		ArrayList<Order> orders = new ArrayList<>();
		Cursor cursor = db().rawQuery("SELECT ord_data FROM tbl_orders WHERE ord_order_id = ?", new String[]{orderId});
		while (cursor.moveToNext()) {
			orders.add(readOrder(new JSONObject(cursor.getString(0))));
		}
		cursor.close();
		return orders;
	}

	private static Order readOrder(JSONObject json) throws JSONException {
		Order order = new Order();
		order.setOrderId(json.optString("orderId"));
		order.setOrderType(json.optString("orderType"));
		order.setTitle(json.optString("title"));
		order.setOrderDate(json.optString("orderDate", null));
		order.setDueDate(json.optString("dueDate", null));
		order.setPaymentStatus(json.optString("paymentStatus"));
		order.setPaymentMethodType(json.optString("paymentMethodType"));
		order.setShippingStatus(json.optString("shippingStatus"));
		order.setName(json.optString("name"));
		order.setEmail(json.optString("email"));
		order.setPhone(json.optString("phone"));
		order.setComments(json.optString("comments"));
		order.setCurrency(json.optString("currency"));
		order.setSubTotal(json.optString("subTotal", "0"));
		order.setTax(json.optString("tax", "0"));
		order.setMembershipDiscount(json.optString("membershipDiscount"));
		order.setAmount(json.optString("amount", "0"));
		order.setShipLine1(json.optString("shipLine1"));
		order.setShipLine2(json.optString("shipLine2"));
		order.setShipCity(json.optString("shipCity"));
		order.setShipZip(json.optString("shipZip"));
		order.setShipCountry(json.optString("shipCountry"));
		order.setShipMethodPrice(json.optString("shipMethodPrice", "0"));
		ArrayList<Product> products = new ArrayList<>();
		JSONArray items = new JSONArray(json.optString("items", "[]"));
		for (int i = 0; i < items.length(); i++) {
			JSONObject line = items.getJSONObject(i);
			Product product = new Product();
			product.setName(line.optString("name"));
			product.setQuantity(line.optString("quantity", "1"));
			product.setNewPrice(line.optString("price", "0"));
			product.setPrice(line.optString("origItemPrice", product.getNewPrice()));
			product.setVariations(line.optString("variationValues"));
			product.setItemId(line.optString("item_id"));
			product.setItemType(line.optString("item_type"));
			products.add(product);
		}
		order.setProducts(products);
		return order;
	}

	// ---- the backend

	private static void post(Callback callback, int code, String action, String body) {
		new JsonTask(code, callback::getJSON, PaptapApplication.getAppContext()).execute(
				String.format("%s/api/shop_api.php?action=%s&bizid=%s", Utils.getPref("paptapUrl"), action, AppData.Session.biz.getId()),
				AppData.Session.biz.getId(), body);
	}

	/** The shipping methods for the address and items of the request: code 628, [{id, name, price, time}]. */
	public static void requestShippingFees(Callback callback, String customerId, String request) {
		post(callback, 628, "getShippingFees", request);
	}

	/** Saves the customer's name, e-mail and phone with the backend: code 634, the customer's number. */
	public static void saveCustomer(Callback callback, String request) {
		post(callback, 634, "saveCustomer", request);
	}

	/** Places the order: code 633, the order's id. */
	public static void sendOrder(Callback callback, String request) {
		post(callback, 633, "sendOrder", request);
	}
}
