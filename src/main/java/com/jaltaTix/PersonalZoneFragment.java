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
import com.data.model.PushItem;
import com.paptap.R;
import com.selmedor.ConnectionHelper;
import com.selmedor.EmptyViewFactory;
import com.storage.PushStorage;

import devTools.Utils;

/**
 * The customer's personal zone (module 31, and the top bar's registration button): who they are, sign-up and sign-in
 * while a guest, and the tab the screen was opened on (open_tab): the notifications are the app's pushes; the other
 * tabs (calendar, friends, benefits, orders, requests, documents) show that nothing is there yet.
 */
public class PersonalZoneFragment extends BizBaseFragment {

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
			signUp.setOnClickListener(view -> ((BizBaseActivity) activity).showCredentials(false));
			rootView.findViewById(R.id.zoneSignIn).setOnClickListener(view -> ((BizBaseActivity) activity).showCredentials(true));
		}
		clearChatCache();
		((BizBaseActivity) activity).dismissProgress();
		return rootView;
	}

	/** The open tab's rows again. */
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
		if (rows.getChildCount() == 0)
			rows.addView(EmptyViewFactory.createEmptyView(activity, getString(R.string.menu_label_267)));
	}
}
