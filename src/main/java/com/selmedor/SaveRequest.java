package com.selmedor;

import android.app.Activity;

import com.lormeDex.BaseActivity;
import com.paptap.R;

import org.json.JSONObject;

import config.AnimationConfig;
import devTools.JsonTask;
import devTools.Utils;

/**
 * Saves a loyalty programme's stamps (type 4) and rewards (type 5) on app_admin.php; the reply
 * ({code:"1"} or {code, message}) goes to onSaveResult, a failed request as type 0 with the
 * communication error.
 */
public class SaveRequest implements JsonTask.JsonCallback {

	public interface RequestCallback {
		void onSaveResult(int type, Object response);
	}

	private final Activity activity;
	private final RequestCallback callback;

	public SaveRequest(Activity activity, RequestCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	public void saveStamps(JSONObject stamps) {
		send(4, "setLoyaltyStamps", stamps);
	}

	public void saveRewards(JSONObject rewards) {
		send(5, "setLoyaltyRewards", rewards);
	}

	private void send(int type, String action, JSONObject data) {
		((BaseActivity) activity).showProgressDialog("");
		String url = String.format("%s/api/app_admin.php?action=%s&bizid=%s", Utils.getPref("paptapUrl", activity),
				action, data.optString("bizid"));
		new JsonTask(type, this, activity).execute(url, data.optString("bizid"), AnimationConfig.encodePayload(data, true));
	}

	@Override
	public void getJSON(int type, String output) {
		callback.onSaveResult(type, type == 0 ? activity.getResources().getString(R.string.comunication_error) : output);
	}
}
