package com.lormeDex;

import android.os.Bundle;
import android.view.View;

import com.data.model.Business;
import com.data.model.CardData;
import com.data.model.Category;
import com.data.model.CategoryGroup;
import com.data.model.Coupon;
import com.data.model.Employee;
import com.data.model.Product;
import com.data.model.Service;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The app's items of one kind (argument "kind": employees, services, products, classes, categories,
 * coupons, groups, structures), from getItems; an item, or a new one, opens in its form, saved by setItem. A class
 * chooses among the app's staff and services; a new product is added in one of the shop's categories.
 */
public class ItemsFragment extends ListFragment {
	/** Each kind: the form, the item's name in the reply, the item's class (a page structure is a Business). */
	private static final Object[][] kinds = {
			{"employees", "editEmployee", "be_name", Employee.class}, {"services", "editService", "bmt_name", Service.class},
			{"products", "productDetails", "name", Product.class}, {"classes", "classDetails", "name", CardData.class},
			{"categories", "editCategory", "name", Category.class}, {"coupons", "editCoupon", "title", Coupon.class},
			{"groups", "editGroup", "name", CategoryGroup.class}, {"structures", "", "mobileName", Business.class}};

	private Object[] kind() {
		for (Object[] kind : kinds)
			if (kind[0].equals(getArguments().getString("kind"))) return kind;
		throw new IllegalArgumentException(getArguments().getString("kind"));
	}

	@Override
	String action() {
		return "getItems&kind=" + kind()[0];
	}

	/** A class's choices: the app's staff and services; the classes wait for them. */
	private final ArrayList<Employee> staff = new ArrayList<>();
	private final ArrayList<Service> services = new ArrayList<>();
	private JSONArray classes, products;

	@Override
	void showReply(int code, String reply) throws Exception {
		JSONArray items = new JSONArray(reply), categories = null;
		if (kind()[0].equals("products")) {
			// the products (request 2) are listed once the categories (5) are here
			if (code == 2) {
				products = items;
				load("getItems&kind=categories", 5);
				return;
			}
			categories = items;
			items = products;
		}
		if (kind()[3] == CardData.class) {
			// the classes (request 2) are listed once the staff (3) and then the services (4) are here
			if (code == 2) {
				classes = items;
				staff.clear();
				services.clear();
			}
			for (int i = 0; code > 2 && i < items.length(); i++)
				if (code == 3) staff.add(Employee.parse(items.getJSONObject(i)));
				else services.add(Service.parse(items.getJSONObject(i)));
			if (code < 4) {
				load(code == 2 ? "getItems&kind=employees" : "getItems&kind=services", code + 1);
				return;
			}
			items = classes;
		}
		list.removeAllViews();
		for (int i = 0; i < items.length(); i++)
			addRow(items.getJSONObject(i).optString((String) kind()[2]), "", items.getJSONObject(i));
		for (int i = 0; categories != null && i < categories.length(); i++)
			addRow(getString(com.paptap.R.string.add), categories.getJSONObject(i).optString("name"),
					new JSONObject().put("category", categories.getJSONObject(i).optString("id")));
		if (!kind()[0].equals("structures") && (categories == null || categories.length() == 0))
			addRow(getString(com.paptap.R.string.add), "", new JSONObject());
	}

	/** The item of the reply as its model reads it (employees and services from their backend keys; a class with its choices). */
	Serializable item(JSONObject row) {
		if (kind()[3] == Employee.class) return Employee.parse(row);
		if (kind()[3] == Service.class) return Service.parse(row);
		if (kind()[3] == CardData.class) {
			CardData card = new Gson().fromJson(row.toString(), CardData.class);
			card.getEmployees().addAll(staff);
			card.getServices().addAll(services);
			return card;
		}
		return (Serializable) new Gson().fromJson(row.toString(), (Class<?>) kind()[3]);
	}

	@Override
	public void onClick(View view) {
		JSONObject row = (JSONObject) view.getTag();
		// a page structure's form is the one of its template (simple, booking, buttons, bubles)
		String form = kind()[0].equals("structures") ? row.optString("template") + "Structure" : (String) kind()[1];
		Bundle args = EditFormFragment.args(form, "setItem&kind=" + kind()[0] + (row.has("category") ? "&category=" + row.optString("category") : ""),
				row.optString((String) kind()[2]));
		args.putSerializable("data", item(row));
		((MyApp) getActivity()).showFragment("EditFormFragment", true, args, true);
	}
}
