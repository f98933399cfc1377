package com.selmedor;

import android.app.Activity;
import android.net.Uri;

import com.data.model.Customer;
import com.paptap.R;

import devTools.ApiClient;
import devTools.JsonTask;
import devTools.Utils;

import org.json.JSONArray;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Usage statistics for the backend: each event is sent on its own thread and forgotten
 * (app_market.php?action=stats&bizid=&event=&page=); a failed send is dropped.
 */
public class ConnectionHelper implements JsonTask.JsonCallback {

	/** The screen's results: the request's code and its reply, or 0 and the error text. */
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
				Utils.getPreference("paptapUrl", activity), bizId, from, count, Uri.encode(text)), bizId);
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

	/** An event of the owner's app (e.g. "App Manager": the owner opened the app's preview). */
	public static void sendEvent(String bizId, String event, boolean fromAdmin) {
		send(bizId, event, "");
	}

	/** An entry into an app (its preview from the marketplace); page names the screen, "" for the app's start. */
	public static void sendRequest(String bizId, String page, boolean fromMarket) {
		send(bizId, "entry", page);
	}

	public static void sendInstallRequest(String bizId) {
		send(bizId, "install", "");
	}

	private static void send(final String bizId, final String event, final String page) {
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
