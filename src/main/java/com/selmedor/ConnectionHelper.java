package com.selmedor;

import devTools.ApiClient;

import java.io.IOException;

/**
 * Usage statistics for the backend: each event is sent on its own thread and forgotten
 * (app_market.php?action=stats&bizid=&event=&page=); a failed send is dropped.
 */
public class ConnectionHelper {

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
