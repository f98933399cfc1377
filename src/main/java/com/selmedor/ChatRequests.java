package com.selmedor;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.data.model.AppData;
import com.data.model.ChatMessage;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;

import devTools.ApiClient;

/**
 * The customer's conversation with the business (user_api.php getChat / sendChat). The conversation is fetched on a
 * worker thread and kept here; loadMessages reads the kept one, fetchHash tells when it changed.
 */
public class ChatRequests {

	/** Hears that a request (its type) is done. */
	public interface ChatListener {
		void onDataEvent(int requestType, Object data);
	}

	/** Messages asked for; the conversation's length; the hash of the conversation shown. */
	public static int pageLimit = 20;
	public static int messageCount;
	public static String lastHash = "";
	private static String hash = "";
	private static ArrayList<ChatMessage> messages = new ArrayList<>();

	private int requestType;
	private ChatListener listener;

	public ChatRequests() {
	}

	public ChatRequests(int requestType, ChatListener listener) {
		this.requestType = requestType;
		this.listener = listener;
	}

	/** Which customer the backend answers for: the business's customer id on this device ("" = a guest). */
	public static String buildWhere(String bizId, String customerTable) {
		Cursor cursor = ConnectionHelper.getCustomer(bizId, "");
		String customerId = cursor.getCount() > 0 ? cursor.getString(cursor.getColumnIndex("cust_id")) : "";
		cursor.close();
		return customerId;
	}

	/**
	 * Sends the customer's message (URL-encoded; "" sends none) and fetches the conversation; runs on a worker
	 * thread, the listener hears it on the UI thread (not when the request failed).
	 */
	public void sendRequest(String token, String custId, String message, boolean fromCustomer) {
		try {
			if (!message.isEmpty())
				ApiClient.user(null, "sendChat", "bizid", AppData.Session.biz.getBizId(), "cust_id", custId, "token", token,
						"message", URLDecoder.decode(message, "UTF-8"), "sender", fromCustomer ? "customer" : "business");
			fetch(token, custId);
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			return;
		}
		if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.onDataEvent(requestType, hash));
	}

	private static synchronized void fetch(String token, String custId) throws IOException, JSONException {
		JSONObject reply = new JSONObject(ApiClient.user(null, "getChat", "bizid", AppData.Session.biz.getBizId(), "cust_id", custId,
				"token", token, "limit", String.valueOf(pageLimit)));
		messages = new ArrayList<>(Arrays.asList(new Gson().fromJson(reply.getJSONArray("messages").toString(), ChatMessage[].class)));
		messageCount = reply.optInt("count");
		hash = reply.optString("hash");
	}

	/** The hash of the conversation kept; with refresh false it is fetched again in the background for the next ask. */
	public static String fetchHash(final String token, final String custId, boolean refresh) {
		if (refresh) {
			try {
				fetch(token, custId);
			} catch (IOException | JSONException e) {
				return hash;
			}
		} else {
			new Thread(() -> fetchHash(token, custId, true)).start();
		}
		return hash;
	}

	/** The messages of the conversation kept (the last pageLimit), oldest first. */
	public static synchronized ArrayList<ChatMessage> loadMessages(String token, String custId) {
		return new ArrayList<>(messages);
	}
}
