package com.selmedor;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.data.model.AppData;
import com.data.model.Customer;
import com.data.model.Order;
import com.global.PaptapApplication;
import com.paptap.R;

import config.AnimationConfig;
import devTools.ApiClient;
import devTools.DatabaseHelper;
import devTools.JsonTask;
import devTools.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Usage statistics for the backend: each event is sent on its own thread and forgotten
 * (app_market.php?action=stats&bizid=&event=&page=); a failed send is dropped.
 * The business app's customer: the sign-up and sign-in by phone and SMS code (replies to the screen's
 * Callback on its UI thread: 600 the code was sent ("1"), 601 the verification's JSON), and the customer
 * kept on this device (tbl_customers, one row per business; a row with a phone is a signed-up customer).
 */
public class ConnectionHelper implements JsonTask.JsonCallback {

	/** The screen's results: the request's code and its reply, or 0 and the error text (600/601: "0" when it failed). */
	public interface Callback {
		void onResult(int requestType, Object result);
	}

	private final Activity activity;

	/** The activity is the Callback that hears the results. */
	public ConnectionHelper(Activity activity) {
		this.activity = activity;
	}

	/**
	 * The owner's customer search (602): app_admin.php?action=searchCustomers with the page (from, count)
	 * and the text (name, e-mail or phone); the reply is "0" or {rows:[{customer_data:[...]}]}.
	 */
	public void searchCustomers(String bizId, int from, int count, String text) {
		new JsonTask(602, this, activity).execute(String.format("%s/api/app_admin.php?action=searchCustomers&bizid=%s&from=%s&count=%s&text=%s",
				Utils.getPref("paptapUrl", activity), bizId, from, count, Uri.encode(text)), bizId);
	}

	@Override
	public void getJSON(int code, String output) {
		((Callback) activity).onResult(code, code == 0 ? activity.getResources().getString(R.string.comunication_error) : output);
	}

	/** Customers as [{cust_id, cust_first_name, cust_email, cust_pic}]. */
	public static ArrayList<Customer> parseCustomers(JSONArray rows) {
		ArrayList<Customer> customers = new ArrayList<>();
		for (int i = 0; i < rows.length(); i++)
			if (rows.optJSONObject(i) != null) customers.add(Customer.parse(rows.optJSONObject(i)));
		return customers;
	}

	/** Asks the backend to send a code by SMS to the phone; newCustomer 1 = the phone alone, a customer signing in (0: a sign-up with that name). Reply 600. */
	public void sendVerificationCode(String bizId, String name, String phone, String countryCode, int newCustomer) {
		ask(600, "sendVerificationCode", "bizid", bizId, "name", name, "phone", phone, "country", countryCode, "new", String.valueOf(newCustomer));
	}

	/** Checks the code sent to the phone given last (pref tempPhoneNumber). Reply 601: {code, phone, customer_server_id, cust_data}. */
	public void verifyCode(String bizId, String code, boolean newCustomer) {
		ask(601, "verifyCode", "bizid", bizId, "code", code, "phone", Utils.getPref("tempPhoneNumber", activity), "new", newCustomer ? "1" : "0");
	}

	private void ask(final int from, final String action, final String... params) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String reply;
				try {
					reply = ApiClient.user(activity, action, params);
				} catch (IOException e) {
					reply = "0";
				}
				final String result = reply;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (activity instanceof Callback) ((Callback) activity).onResult(from, result);
					}
				});
			}
		}).start();
	}

	private static DatabaseHelper helper;
	private static android.content.Context helperContext;

	/** The app's database (opened again for another app, as a new test's). */
	private static synchronized SQLiteDatabase database() {
		if (helper == null || helperContext != PaptapApplication.getAppContext()) {
			helperContext = PaptapApplication.getAppContext();
			helper = new DatabaseHelper(helperContext);
		}
		return helper.getWritableDatabase();
	}

	/**
	 * The business's customer on this device as the backend sent it (cust_id, cust_first_name, cust_email, cust_phone1, cust_pic),
	 * the session's user, and the points it has (points) as points_balance, the balance the points shop spends.
	 */
	public static void saveCustomerData(JSONObject customer) {
		String bizId = customer.optString("biz_id", AppData.Session.currentBiz.getBizId());
		SQLiteDatabase db = database();
		db.delete(AnimationConfig.customerTable, "cust_biz_id=?", new String[]{bizId});
		db.execSQL("INSERT INTO tbl_customers (cust_id, cust_biz_id, cust_first_name, cust_email, cust_phone1, cust_pic) VALUES (?, ?, ?, ?, ?, ?)",
				new Object[]{customer.optString("cust_id"), bizId, customer.optString("cust_first_name"), customer.optString("cust_email"),
						customer.optString("cust_phone1"), customer.optString("cust_pic")});
		AnimationConfig.setCustomerId(customer.optString("cust_id"));
		AppData.Session.user = Customer.parse(customer);
		AppData.Session.loginState = "1";
		if (customer.has("points")) Utils.putPref("points_balance", customer.optString("points"));
	}

	/** Sets columns of the business's customer row: set is "column='value'" (values escaped by the caller). */
	public static void updateCustomer(String bizId, String table, String set) {
		database().execSQL(String.format("UPDATE %s SET %s WHERE cust_biz_id=?", table, set), new Object[]{bizId});
	}

	/** Keeps the name, e-mail and phone the customer gave at checkout in the business's customer row (an empty phone keeps the verified one). */
	public static void updateCustomer(String customerId, Order order) {
		database().execSQL("UPDATE tbl_customers SET cust_first_name=?, cust_email=?, cust_phone1=COALESCE(NULLIF(?, ''), cust_phone1) WHERE cust_biz_id=? AND cust_id=?",
				new Object[]{order.getName(), order.getEmail(), order.getPhone(), AppData.Session.biz.getId(), customerId});
	}

	/** The customer's row of the business in the session, from the checkout's name, e-mail and phone. */
	public static void insertCustomer(String customerId, Order order) {
		database().execSQL("INSERT INTO tbl_customers (cust_id, cust_biz_id, cust_first_name, cust_email, cust_phone1) VALUES (?, ?, ?, ?, ?)",
				new Object[]{customerId, AppData.Session.biz.getId(), order.getName(), order.getEmail(), order.getPhone()});
	}

	public static String getCustomerName(String bizId, String table) {
		Cursor cursor = database().rawQuery(String.format("SELECT cust_first_name FROM %s WHERE cust_biz_id=?", table), new String[]{bizId});
		String name = cursor.moveToFirst() ? cursor.getString(0) : "";
		cursor.close();
		return name == null ? "" : name;
	}

	/** The business's customer row (of that customer id, unless it is empty), the cursor on it; none: count 0. */
	public static Cursor getCustomer(String bizId, String customerId) {
		Cursor cursor = Utils.isEmpty(customerId)
				? database().rawQuery("SELECT * FROM tbl_customers WHERE cust_biz_id=?", new String[]{bizId})
				: database().rawQuery("SELECT * FROM tbl_customers WHERE cust_biz_id=? AND cust_id=?", new String[]{bizId, customerId});
		cursor.moveToFirst();
		return cursor;
	}

	/** Whether the customer signed up to the business with a verified phone on this device. */
	public static boolean isRegistered(String bizId) {
		Cursor cursor = database().rawQuery("SELECT count(*) FROM tbl_customers WHERE cust_biz_id=? AND cust_phone1<>''", new String[]{bizId});
		boolean registered = cursor.moveToFirst() && cursor.getInt(0) > 0;
		cursor.close();
		return registered;
	}

	/** The id of the business's customer signed up on this device, or "" (a guest). */
	public static String getCustomerId(String bizId) {
		if (!isRegistered(bizId)) return "";
		try (Cursor row = getCustomer(bizId, "")) {
			return row.getString(row.getColumnIndex("cust_id"));
		}
	}

	/**
	 * An event of the apps: "entry" into an app (its preview from the marketplace; page names the screen, "" for the
	 * app's start), "install" of an app, or an event of the owner's app (e.g. "App Manager": the owner opened the app's preview).
	 */
	public static void send(final String bizId, final String event, final String page) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ApiClient.call(null, "stats", "bizid", bizId, "event", event, "page", page);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
