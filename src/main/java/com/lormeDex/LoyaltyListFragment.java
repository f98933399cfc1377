/*
 * Loads getLoyalty as request 2 when the view is created, and again on resume once the activity's
 * refreshNeeded flag is set. showReply rebuilds the service and product choices and one row per
 * programme, then adds a row for a new programme. Those two lists are kept in fields so that
 * onClick can hand them to LoyaltyFormFragment together with the tapped row's Loyalty.
 */
package com.lormeDex;

import android.os.Bundle;
import android.view.View;

import com.data.model.Loyalty;
import com.data.model.Product;
import com.data.model.Service;
import com.google.gson.Gson;
import com.paptap.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The app's loyalty programmes and a new one; a programme opens in LoyaltyFormFragment with the
 * services and products its stamps and rewards can name (getLoyalty:
 * {programs:[...], services:[{bmt_id, bmt_name}], products:[{id, name}]}).
 */
public class LoyaltyListFragment extends ListFragment {
	/**
	 * Filled only by showReply and cleared at the start of each reply, so a reload replaces the
	 * choices instead of appending them again.
	 */
	private final ArrayList<Service> services = new ArrayList<>();
	private final ArrayList<Product> products = new ArrayList<>();

	@Override
	String action() {
		return "getLoyalty";
	}

	@Override
	public void onResume() {
		super.onResume();
		// a programme saved in the form is shown as saved
		if (((MyApp) getActivity()).refreshNeeded) {
			((MyApp) getActivity()).refreshNeeded = false;
			load(action(), 2);
		}
	}

	@Override
	void showReply(int code, String reply) throws Exception {
		JSONObject data = new JSONObject(reply);
		// Rows and choices are both rebuilt from scratch. If a key below is missing, getJSONArray
		// throws; ListFragment.getJSON then shows a communication error and leaves the list empty.
		list.removeAllViews();
		services.clear();
		products.clear();
		JSONArray rows = data.getJSONArray("services");
		for (int i = 0; i < rows.length(); i++)
			services.add(Service.parse(rows.getJSONObject(i)));
		rows = data.getJSONArray("products");
		for (int i = 0; i < rows.length(); i++)
			products.add(new Gson().fromJson(rows.getJSONObject(i).toString(), Product.class));
		rows = data.getJSONArray("programs");
		for (int i = 0; i < rows.length(); i++) {
			Loyalty loyalty = parseProgram(rows.getJSONObject(i));
			addRow(loyalty.getHead(), loyalty.getDescription(), loyalty);
		}
		// The id "0" is what onClick checks to title the form as a new programme. "plus" is the
		// type a new programme starts with.
		Loyalty loyalty = new Loyalty();
		loyalty.setId("0");
		loyalty.setProgramType("plus");
		addRow(getString(R.string.new_loyalty_program), "", loyalty);
	}

	/** A programme as setLoyaltyDetails, setLoyaltyStamps and setLoyaltyRewards saved it. */
	static Loyalty parseProgram(JSONObject json) {
		Loyalty loyalty = new Loyalty();
		loyalty.setId(json.optString("loyalty_id"));
		loyalty.setProgramType(json.optString("md_program_type"));
		loyalty.setHead(json.optString("md_head"));
		loyalty.setDescription(json.optString("md_desc"));
		loyalty.setDisclaimer(json.optString("md_disclaimer"));
		loyalty.setImage(json.optString("md_pic"));
		loyalty.setValidFrom(json.optString("md_date1"));
		loyalty.setValidTo(json.optString("md_date2"));
		loyalty.setStampNumber(json.optString("md_stamp_number"));
		loyalty.setStampType(json.optString("md_stamp_type"));
		loyalty.setStampEntry(json.optString("md_stamp_entry"));
		// The labels are read only for product or service stamps. Any other stamp type keeps just
		// its entry.
		if (loyalty.getStampType().equals("product"))
			loyalty.setStampProducts(loyalty.getStampEntry(), json.optString("md_stamp_labels"));
		if (loyalty.getStampType().equals("service"))
			loyalty.setStampServices(loyalty.getStampEntry(), json.optString("md_stamp_labels"));
		loyalty.setRewardNumber(json.optString("md_reward_number"));
		loyalty.setRewardType(json.optString("md_reward_type"));
		loyalty.setRewardEntry(json.optString("md_reward_entry"));
		if (loyalty.getRewardType().equals("product"))
			loyalty.setRewardProducts(loyalty.getRewardEntry(), json.optString("md_reward_labels"));
		if (loyalty.getRewardType().equals("service"))
			loyalty.setRewardServices(loyalty.getRewardEntry(), json.optString("md_reward_labels"));
		return loyalty;
	}

	@Override
	public void onClick(View row) {
		Loyalty loyalty = (Loyalty) row.getTag();
		Bundle args = new Bundle();
		args.putSerializable("reward_data", loyalty);
		args.putSerializable("serviec_data", services);
		args.putSerializable("product_data", products);
		// A new programme (id "0") gets the new-programme string as its title. Any other programme
		// is titled by its head.
		args.putString("title", loyalty.getId().equals("0") ? getString(R.string.new_loyalty_program) : loyalty.getHead());
		((MyApp) getActivity()).showFragment("LoyaltyFormFragment", true, args, true);
	}
}
