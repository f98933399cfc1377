/*
 * Lists items a user can buy with points, fetched from the business's getPointsShop endpoint, and
 * launches an order for the item the user picks. populateCategories starts a JsonTask whose reply
 * reaches getJSON, which parses it into products and calls clearChatCache. clearChatCache then
 * builds the RecyclerView or shows an empty message. Because products survives view recreation,
 * onCreateView fetches only while the list is empty. A balance header is inflated in every
 * onResume and added to crumbsLayout, and onPause calls clearCrumbs.
 */
package com.jaltaTix;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adapters.ItemAdapter;
import com.data.model.AppData;
import com.data.model.AppData.Session;
import com.data.model.ReservationRequest;
import com.selmedor.ConnectionHelper;
import com.selmedor.OrderLauncher;
import com.paptap.R;

import devTools.DatabaseHelper;
import devTools.ImageLoader;
import devTools.JsonTask;
import devTools.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PointsShopFragment extends BizBaseFragment implements OrderLauncher.Listener, JsonTask.JsonCallback {

	/**
	 * The parsed shop items. Each fetch reply replaces the whole list.
	 */
	ArrayList<ReservationRequest> products = new ArrayList<>();
	ItemAdapter adapter;
	String modName2 = "";
	/**
	 * The points balance parsed as an integer from the stored "points_balance" preference. It is
	 * reread in setupBalanceBar and on data event 604.
	 */
	int pointsBalance;
	/**
	 * The point cost of the item clicked most recently.
	 */
	int pointsCost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		bizHelper = new DatabaseHelper(activity);
		imageLoader = new ImageLoader(activity);
		readArguments();
		modName2 = getArguments().getString("biz_mod_mod_name");// Module name
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.frame_shop_products, container, false);
		rootView = view;
		this.inflater = inflater;
		setHeaderText(modName2);// set menu title
		applyTheme(false);// apply theme colors
		if (products.size() == 0) {
			populateCategories();
		} else {
			clearChatCache();
		}
		return view;

	}

	public void populateCategories() {
		if (Utils.isOnline(getContext())) {
			// A loading dialog is shown only when the activity already holds a dialog object that
			// is not currently showing. The fetch starts either way.
			if (((BizBaseActivity) getActivity()).progressDialog != null && !((BizBaseActivity) getActivity()).progressDialog.isShowing()) {
				((BizBaseActivity) getActivity()).progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.menu_label_26), true, false);
			}
			String urlForJSON = String.format("%s/api/user_api.php?action=getPointsShop&bizid=%s", Utils.getPref("paptapUrl", getContext()), Session.bizInfo.getBizId());
			// Task id 603 ties this request to its case in getJSON.
			new JsonTask(603, this, getContext()).execute(urlForJSON, Session.bizInfo.getBizId());
		} else {
			Utils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
		}
	}

	public void clearChatCache() {

		TextView nothing_here = (TextView) rootView.findViewById(R.id.nothing_here);
		RecyclerView gridView = (RecyclerView) rootView.findViewById(R.id.gridview);
		nothing_here.setVisibility(View.GONE);
		gridView.setVisibility(View.VISIBLE);

		if (products != null && products.size() > 0) {

			adapter = new ItemAdapter(getActivity(), products, R.layout.layout_points_shop, new ItemAdapter.ItemClickListener() {

				@Override
				public void onItemClick(ReservationRequest currentItem) {

					pointsCost = currentItem.getPoints();
					// Users not yet registered are sent to sign-up before any balance check runs.
					if (!ConnectionHelper.isRegistered(Session.bizInfo.getBizId())) {// not a customer yet, ask to sign up
						((BizBaseActivity) getActivity()).promptSignup();
					} else {
						// A purchase goes ahead only when the balance is strictly greater than the
						// cost. Balance 100 with cost 100 gives 0 and shows the toast, while cost
						// 99 gives 1 and launches the order.
						if (pointsBalance - pointsCost <= 0) {// not enough points, notify user
							Utils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.not_enough_points), "error", false);
						} else {
							OrderLauncher orderLauncher = new OrderLauncher();
							orderLauncher.launch(getActivity(), currentItem, PointsShopFragment.this);
						}
					}
				}
			}, new ItemAdapter.ItemActionListener() {

				@Override
				public void onItemAction(ReservationRequest currentItem) {
				}
			});

			gridView.setLayoutManager(new LinearLayoutManager(getContext()));
			gridView.setAdapter(adapter);

		} else {
			nothing_here.setText(getResources().getString(R.string.menu_label_267));
			nothing_here.setTextColor(Color.parseColor(Session.ThemeConfig.getTextColor()));
			nothing_here.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
		}
		((BizBaseActivity) getActivity()).dismissProgress();
	}

	private void setupBalanceBar() {

		LinearLayout subMenu = (LinearLayout) categoriesHeader.findViewById(R.id.subMenu);
		subMenu.setBackgroundColor(Utils.colorWithAlpha(Session.ThemeConfig.getBackgroundColor(), "CC"));

		TextView statuslabel = (TextView) categoriesHeader.findViewById(R.id.textLabel);
		updateBalanceText();
		statuslabel.setTextColor(Color.parseColor(Session.ThemeConfig.getTextColor()));
		pointsBalance = Integer.parseInt(Utils.getPref("points_balance"));
		
	}

	private void updateBalanceText() {
		TextView statuslabel = (TextView) categoriesHeader.findViewById(R.id.textLabel);
		statuslabel.setText(String.format("%s %s", getResources().getString(R.string.points_balance), Utils.getPref("points_balance")));
	}

	@Override
	public void onPause() {
		super.onPause();
		clearCrumbs();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The header is inflated anew on every resume and added to crumbsLayout. setupBalanceBar
		// then fills it and reloads pointsBalance.
		categoriesHeader = inflater.inflate(R.layout.layout_stiky_points, null);
		crumbsLayout.addView(categoriesHeader);
		setupBalanceBar();
	}

	@Override
	public void getJSON(int task, String json) {

		((BizBaseActivity) getActivity()).dismissProgress();
		switch (task) {
			case 603://PointsShopFragment
				// If parsing fails, the exception is printed and null is passed to
				// parsePointsShop.
				JSONArray jsonObject = null;
				try {
					jsonObject = new JSONArray(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				products = AppData.parsePointsShop(jsonObject);
				clearChatCache();
				break;
		}
	}

	@Override
	public void onDataEvent(int code, Object data) {
		switch (code) {
			// Event 604 refreshes the shown text and pointsBalance from the stored value.
			case 604:
				updateBalanceText();
				pointsBalance = Integer.parseInt(Utils.getPref("points_balance"));
				break;
		}
	}
}
