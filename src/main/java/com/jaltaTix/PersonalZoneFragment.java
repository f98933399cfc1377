package com.jaltaTix;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.data.model.AppData;
import com.data.model.Coupon;
import com.data.model.Order;
import com.data.model.PushItem;
import com.global.ActivityEventListener;
import com.paptap.R;
import com.selmedor.CartHelper;
import com.selmedor.ConnectionHelper;
import com.selmedor.EmptyViewFactory;
import com.storage.PushStorage;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

import config.AnimationConfig;
import devTools.JsonTask;
import devTools.Utils;

/**
 * The customer's personal zone (module 31, and the top bar's registration button): who they are, sign-up and sign-in
 * while a guest, and the tab the screen was opened on (open_tab): the notifications are the app's pushes; the orders
 * and the payment requests are the customer's as the backend has them (user_api.php?action=getOrders, kept on the
 * device by CartHelper), a row opening the order's page ("Order_info"); the benefits are the coupons the customer claimed
 * (kept in tbl_coupons), a row opening the coupon's page; the other tabs (calendar, friends, documents) show that
 * nothing is there yet. A sign-up or sign-in that the app announces makes the zone again, the customer's.
 */
public class PersonalZoneFragment extends BizBaseFragment implements ActivityEventListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.personal_zone, container, false);
		activity = getActivity();
		this.inflater = inflater;
		readArguments();
		setHeaderText(modName);
		boolean guest = !ConnectionHelper.isRegistered(AppData.Session.biz.getBizId());
		addUserHeader(guest);
		if (guest) {
			rootView.findViewById(R.id.zoneGuest).setVisibility(View.VISIBLE);
			TextView signUp = rootView.findViewById(R.id.zoneSignUp);
			((GradientDrawable) signUp.getBackground()).setColor(Color.parseColor(AppData.Session.theme.getButtonColor()));
			signUp.setTextColor(Color.parseColor(Utils.getContrastColor(AppData.Session.theme.getButtonColor())));
			signUp.setOnClickListener(view -> ((BizBaseActivity) activity).startCredentials(false));
			rootView.findViewById(R.id.zoneSignIn).setOnClickListener(view -> ((BizBaseActivity) activity).startCredentials(true));
		}
		clearChatCache();
		((BizBaseActivity) activity).dismissProgress();
		return rootView;
	}

	@Override
	public void onActivityEvent(int where, Object obj) {
		getFragmentManager().beginTransaction().detach(this).attach(this).commit();
	}

	/** The open tab's rows again (the orders and requests loaded again: a request paid meanwhile shows as paid). */
	public void clearChatCache() {
		LinearLayout rows = rootView.findViewById(R.id.zoneRows);
		rows.removeAllViews();
		String tab = getArguments().getString("open_tab", "");
		if (tab.isEmpty() || tab.equals("notifications")) {
			for (PushItem push : PushStorage.getPushList(AppData.Session.biz.getBizId(), 9999)) {
				TextView row = new TextView(activity);
				row.setText(push.getTitle());
				row.setPadding(0, 24, 0, 24);
				rows.addView(row);
			}
		}
		if (tab.equals("benefits")) {
			for (final Coupon coupon : ((BizBaseActivity) activity).getCouponsList(AppData.Session.biz.getBizId())) {
				TextView row = new TextView(activity);
				row.setText(coupon.getHeader());
				row.setPadding(0, 24, 0, 24);
				row.setOnClickListener(v -> openCoupon(coupon));
				rows.addView(row);
			}
		}
		if (tab.equals("orders") || tab.equals("requests")) {
			new JsonTask(17, this, activity).execute(String.format("%s/api/user_api.php?action=getOrders&bizid=%s&cust_id=%s",
					Utils.getPref("paptapUrl", activity), AppData.Session.biz.getBizId(), AnimationConfig.customerId), AppData.Session.biz.getBizId());
			return;
		}
		if (rows.getChildCount() == 0)
			rows.addView(EmptyViewFactory.createEmptyView(activity, getString(R.string.menu_label_267)));
	}

	/** 17: the customer's orders and requests, newest first; the tab's ones are listed. */
	@Override
	public void getJSON(int code, String reply) {
		super.getJSON(code, reply);
		if (code != 17 || getActivity() == null)
			return;
		LinearLayout rows = rootView.findViewById(R.id.zoneRows);
		String type = getArguments().getString("open_tab").equals("requests") ? "request" : "order";
		try {
			JSONArray orders = new JSONArray(reply);
			CartHelper.saveOrders(orders, true);
			for (int i = 0; i < orders.length(); i++)
				if (orders.getJSONObject(i).optString("orderType").equals(type))
					addRow(rows, CartHelper.getOrders(orders.getJSONObject(i).getString("orderId")).get(0));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (rows.getChildCount() == 0)
			rows.addView(EmptyViewFactory.createEmptyView(activity, getString(R.string.menu_label_267)));
	}

	/** The order's title (or its id), then its date, total and payment status. */
	private void addRow(LinearLayout rows, final Order order) {
		View row = inflater.inflate(android.R.layout.simple_list_item_2, rows, false);
		TextView title = (TextView) row.findViewById(android.R.id.text1);
		title.setText(order.getTitle().isEmpty() ? String.format("%s %s", getString(R.string.menu_label_359), order.getOrderId()) : order.getTitle());
		title.setTextColor(Color.parseColor(AppData.Session.theme.getTextColor()));
		TextView details = (TextView) row.findViewById(android.R.id.text2);
		details.setText(String.format(Locale.ENGLISH, "%s  %.2f %s  %s: %s", Utils.formatDate(order.getOrderDate()), Float.parseFloat(order.getTotal()),
				order.getCurrency(), getString(R.string.menu_label_403), order.getPaymentStatus()));
		details.setTextColor(Utils.getSecondaryColor(AppData.Session.theme.getTextColor()));
		row.setOnClickListener(v -> openOrder(order));
		rows.addView(row);
	}

	/** The order's page, as a payment request's push opens it (BizBaseActivity.onResult 17). */
	private void openOrder(Order order) {
		Bundle extras = new Bundle();
		extras.putString("Label", "");
		extras.putString("Layout", "order");
		extras.putString("ms_view_type", "Order_info");
		extras.putString("modID", "31");
		extras.putString("biz_id", bizId);
		extras.putString("biz_num_mod", bizNumMod);
		extras.putString("biz_mod_mod_name", order.getTitle());
		extras.putSerializable("order_data", order);
		extras.putString("payment_status", order.getPaymentStatus());
		if (order.getOrderType().equals("request"))
			extras.putString("payment_request", "1");
		((BizBaseActivity) activity).openScreenDefault(extras);
	}

	/** The claimed coupon's page, with its code. */
	private void openCoupon(Coupon coupon) {
		Bundle extras = new Bundle();
		extras.putString("ms_view_type", "Coupons_Info");
		extras.putString("modID", "26");
		extras.putString("biz_id", bizId);
		extras.putString("biz_num_mod", bizNumMod);
		extras.putString("biz_mod_mod_name", coupon.getHeader());
		extras.putSerializable("coupon_data", coupon);
		((BizBaseActivity) activity).openScreenDefault(extras);
	}
}
