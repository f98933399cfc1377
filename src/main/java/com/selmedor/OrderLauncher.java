package com.selmedor;

import android.app.Activity;

import com.data.model.AppData;
import com.data.model.ReservationRequest;
import com.paptap.R;

import org.json.JSONException;
import org.json.JSONObject;

import devTools.JsonTask;
import devTools.Utils;

/**
 * Spends the customer's points on a points-shop item: the backend (user_api.php claimFromPointsShop) takes the
 * item's points and keeps the item as the customer's card (card type "points_redeem", with its code, which
 * LoyaltyCardFragment shows and can give back). The balance it answers becomes points_balance, and the screen
 * that asked hears event 604.
 */
public class OrderLauncher {

	/** Event 604: the order went through and points_balance holds the new balance (data: the backend's reply). */
	public interface Listener {
		void onDataEvent(int code, Object data);
	}

	public void launch(Activity activity, ReservationRequest item) {
		launch(activity, item, null);
	}

	public void launch(final Activity activity, ReservationRequest item, final Listener listener) {
		String bizId = AppData.Session.biz.getBizId();
		String url = String.format("%s/api/user_api.php?action=claimFromPointsShop&bizid=%s&id=%s", Utils.getPref("paptapUrl", activity), bizId, item.getId());
		new JsonTask(605, new JsonTask.JsonCallback() {
			@Override
			public void getJSON(int code, String output) {
				JSONObject reply;
				try {
					reply = new JSONObject(output);
				} catch (JSONException e) {
					reply = new JSONObject();
				}
				String message;
				if (reply.optString("code").equals("1")) {
					Utils.putPref("points_balance", reply.optString("points_balance"));
					message = activity.getResources().getString(R.string.thx_for_purchase);
					if (listener != null)
						listener.onDataEvent(604, reply);
				} else if (reply.optString("error").equals("not_enough_points")) {
					message = activity.getResources().getString(R.string.not_enough_points);
				} else {
					message = activity.getResources().getString(R.string.comunication_error);
				}
				Utils.showToast(activity, activity.findViewById(R.id.custom_toast_layout_id), message, "error");
			}
		}, activity).execute(url, bizId);
	}
}
