package com.lormeDex;

import android.view.View;

import com.data.model.PricingPlan;
import com.paptap.R;
import com.selmedor.FormBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import devTools.JsonTask;
import devTools.Utils;

/**
 * The plans the app can be on; choosing one charges the account's card through the billing service
 * (purchasePlan). A declined charge is shown; a paid one closes with the purchase popup.
 */
public class PlansFragment extends ListFragment {

	@Override
	String action() {
		return "getPlans";
	}

	@Override
	void showReply(int code, String reply) throws Exception {
		if (code == 2) {
			for (PricingPlan plan : FormBuilder.parsePlans(new JSONArray(reply), false))
				addRow(plan.getPlanName(), plan.getPlanPrice(), plan);
		} else {
			JSONObject result = new JSONObject(reply);
			MyApp activity = (MyApp) getActivity();
			if (result.getString("code").equals("1")) {
				activity.closePopup("afterPurchase");
			} else {
				int message = getResources().getIdentifier(result.optString("message"), "string", activity.getPackageName());
				Utils.showToast(activity, rootView, getResources().getString(message == 0 ? R.string.comunication_error : message), "error");
			}
		}
	}

	@Override
	public void onClick(View row) {
		MyApp activity = (MyApp) getActivity();
		activity.showProgressDialog("");
		new JsonTask(3, this, activity).execute(String.format("%s/api/app_admin.php?action=purchasePlan&bizid=%s&plan_id=%s",
				Utils.getPref("paptapUrl", activity), activity.session.getBizId(), ((PricingPlan) row.getTag()).getPlanId()),
				activity.session.getBizId());
	}
}
