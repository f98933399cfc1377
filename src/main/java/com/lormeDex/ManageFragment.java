package com.lormeDex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.paptap.R;

/**
 * The owner's dashboard of one app: the app's forms, its modules, its loyalty programmes and its
 * items (staff, services, products, classes, categories, coupons, groups, page structures) and its theme; the trial
 * banner shows the days left.
 */
public class ManageFragment extends Fragment implements View.OnClickListener {
	/** Each entry: its label, and the screen (the kind of ItemsFragment) or the form (form name, save action) it opens; the theme opens its popup. */
	private static final String[][] entries = {
			{"store_listing", "SubmissionFragment"}, {"settings", "SettingsFragment"},
			{"contact_info", "contactInfo", "setContactInfo"}, {"brand", "brand", "setBrand"},
			{"address", "address", "setAddress"}, {"working_hours", "workingHours", "setWorkingHours"},
			{"modules", "ModulesFragment"}, {"loyalty_programs", "LoyaltyListFragment"},
			{"employees", "ItemsFragment", "employees"}, {"services", "ItemsFragment", "services"},
			{"products", "ItemsFragment", "products"}, {"classes", "ItemsFragment", "classes"},
			{"categories", "ItemsFragment", "categories"}, {"coupons", "ItemsFragment", "coupons"},
			{"groups", "ItemsFragment", "groups"}, {"structures", "ItemsFragment", "structures"}, {"theme"}};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.admin_list, container, false);
		LinearLayout list = (LinearLayout) rootView.findViewById(R.id.listContent);
		for (String[] entry : entries) {
			View row = inflater.inflate(R.layout.admin_list_row, list, false);
			((TextView) row.findViewById(R.id.txtName)).setText(getResources().getIdentifier(entry[0], "string", getActivity().getPackageName()));
			row.setTag(entry);
			row.setOnClickListener(this);
			list.addView(row);
		}
		((MyApp) getActivity()).showTrialBanner();
		return rootView;
	}

	@Override
	public void onClick(View row) {
		String[] entry = (String[]) row.getTag();
		MyApp activity = (MyApp) getActivity();
		if (entry.length == 1) {
			activity.showThemesPopup();
		} else if (entry.length == 2) {
			activity.showFragment(entry[1], true, null, true);
		} else if (entry[1].equals("ItemsFragment")) {
			Bundle args = new Bundle();
			args.putString("kind", entry[2]);
			activity.showFragment(entry[1], true, args, true);
		} else {
			Bundle args = EditFormFragment.args(entry[1], entry[2], ((TextView) row.findViewById(R.id.txtName)).getText().toString());
			args.putSerializable("data", activity.session);
			activity.showFragment("EditFormFragment", true, args, true);
		}
	}
}
