package com.selmedor;

import com.data.model.AppData;
import com.data.model.Loyalty;
import com.global.PaptapApplication;
import com.storage.PushStorage;

import org.json.JSONObject;

import java.util.HashMap;

import config.AnimationConfig;
import devTools.JsonTask;
import devTools.Utils;

/**
 * The business app's counters: the pushes not read yet (the badge of the menu and the top bar) and the
 * new items of a screen (AppData.Session.badges, e.g. "chat").
 */
public class AppSettings {

	/** The current app's pushes not opened yet. */
	public static int getUnreadCount() {
		return PushStorage.getIds(AppData.Session.biz.getBizId(), false).size();
	}

	/** The screen's new items were seen. */
	public static void resetBadge(String name) {
		AppData.Session.badges.put(name, "0");
	}

	/**
	 * Asks the backend for the customer's data of the params' type ({paptapUrl}/api/shop_api.php?action=getData); type
	 * "benefits": {membershipDiscount, benefits: [{recordID, redeem_code, data: {title, description, reward_type, reward_value,
	 * rewards_list: [{item_id}]}}]}, recordID "0" for none. The callback gets the code and the reply.
	 */
	public static void requestData(JsonTask.JsonCallback callback, HashMap<String, String> params, int code) {
		HashMap<String, String> request = new HashMap<>(params);
		request.put("bizid", AppData.Session.biz.getId());
		request.put("customerID", AnimationConfig.customerId);
		new JsonTask(code, callback, PaptapApplication.getAppContext()).execute(
				String.format("%s/api/shop_api.php?action=getData", Utils.getPref("paptapUrl")), AppData.Session.biz.getId(),
				AnimationConfig.buildRequest(request));
	}

	/** A benefit of the reply: id (its recordID), redeem code, title, description, type ("item" or "discount") and value. */
	public static Loyalty parseBenefit(JSONObject json) {
		Loyalty benefit = new Loyalty();
		JSONObject data = json.optJSONObject("data");
		benefit.setId(json.optString("recordID"));
		benefit.setRedeemCode(json.optString("redeem_code"));
		benefit.setTitle(data.optString("title"));
		benefit.setDescription(data.optString("description"));
		benefit.setType(data.optString("reward_type"));
		benefit.setValue(data.optString("reward_value"));
		return benefit;
	}

	/** Keeps the benefit on this device; one used on a cart line before stays used. */
	public static void saveBenefit(Loyalty benefit) {
		String key = "benefit_used_" + benefit.getId();
		if (Utils.getPref(key).isEmpty()) Utils.putPref(key, "0");
		benefit.setUsed(Utils.getPref(key).equals("1"));
	}

	public static void setBenefitUsed(String benefitId, boolean used) {
		Utils.putPref("benefit_used_" + benefitId, used ? "1" : "0");
	}
}
