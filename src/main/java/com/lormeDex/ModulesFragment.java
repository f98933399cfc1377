/*
 * Shows one row per module of the session's modules array and changes that array in place. The
 * visibility switch and the move-up arrow change the array and then save through FormBuilder,
 * whose replies arrive in onResult. Tapping a name opens the module at level 1 under parent 0:
 * List or Gallery modules go to RowsFragment, any other view type to the Composer.
 */
package com.lormeDex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.data.model.Module;
import com.paptap.R;
import com.selmedor.FormBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import devTools.Utils;

/**
 * The modules (pages) of the app, in their order: each can be shown or hidden, moved up, its details
 * (name, mobile name, icon) edited, and its content opened: a list's rows (RowsFragment), else its page
 * in the Composer.
 */
public class ModulesFragment extends Fragment implements FormBuilder.FormCallback {
	private LinearLayout list;
	/**
	 * Created in onCreateView with this fragment as its callback, so both saves report back to
	 * onResult.
	 */
	private FormBuilder formBuilder;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.admin_list, container, false);
		list = (LinearLayout) rootView.findViewById(R.id.listContent);
		formBuilder = new FormBuilder(getActivity(), ((MyApp) getActivity()).session, this);
		showModules();
		return rootView;
	}

	private void showModules() {
		list.removeAllViews();
		// Each row's listeners capture its module object and its index in final locals. moveUp
		// therefore relies on showModules running again after each swap, so that those indexes
		// stay current.
		final JSONArray modules = ((MyApp) getActivity()).session.getModules();
		for (int i = 0; i < modules.length(); i++) {
			final JSONObject module = modules.optJSONObject(i);
			final int position = i;
			View row = LayoutInflater.from(getActivity()).inflate(R.layout.admin_module_row, list, false);
			((TextView) row.findViewById(R.id.txtName)).setText(module.optString("mod_name"));
			row.findViewById(R.id.txtName).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// matches needs the whole string to match, so only exactly "List" or "Gallery"
					// opens the rows.
					if (module.optString("mod_view_type").matches("List|Gallery"))
						((MyApp) getActivity()).showFragment("RowsFragment", true, RowsFragment.args(module.optString("mod_id"), 1, 0, false), true);
					else
						openComposer((MyApp) getActivity(), module.optInt("mod_id"), module.optString("mod_name"), 0, 1);
				}
			});
			row.findViewById(R.id.moduleDetails).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle args = EditFormFragment.args("moduleDetails", "setModuleDetails", module.optString("mod_name"));
					args.putSerializable("data", Module.parse(module));
					((MyApp) getActivity()).showFragment("EditFormFragment", true, args, true);
				}
			});
			Switch visible = (Switch) row.findViewById(R.id.moduleVisible);
			// Any value other than "0" counts as visible, and that includes a missing key, which
			// optString reads as "".
			visible.setChecked(!module.optString("visible").equals("0"));
			visible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					try {
						// The new value is written into the module object so that a later moveUp,
						// which parses every module for the order it saves, sends the current
						// visibility.
						module.put("visible", checked ? "1" : "0");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					formBuilder.updateModuleVisibility(module.optString("mod_id"), checked ? "1" : "0");
				}
			});
			// The first row cannot move up, since position - 1 would be -1. INVISIBLE rather than
			// GONE keeps its space, so the row lines up with the rows below it.
			row.findViewById(R.id.moveUp).setVisibility(i == 0 ? View.INVISIBLE : View.VISIBLE);
			row.findViewById(R.id.moveUp).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					moveUp(modules, position);
				}
			});
			list.addView(row);
		}
	}

	/** The module at the position goes one up, and the new order is saved. */
	private void moveUp(JSONArray modules, int position) {
		try {
			// Swap with the row above. For position 2: above holds module 1, slot 1 takes module
			// 2, then slot 2 takes the old module 1.
			JSONObject above = modules.getJSONObject(position - 1);
			modules.put(position - 1, modules.getJSONObject(position));
			modules.put(position, above);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The whole new order is sent, not just the two modules that swapped.
		ArrayList<Module> order = new ArrayList<>();
		for (int i = 0; i < modules.length(); i++)
			order.add(Module.parse(modules.optJSONObject(i)));
		((MyApp) getActivity()).showProgressDialog("");
		formBuilder.saveModulesOrder(order);
		// Rows are rebuilt at once, without waiting for the save, so each listener's captured
		// position matches the new order.
		showModules();
	}

	/** The page of the module at that level, on the page that parent names (0: the module's first level), in the Composer. */
	static void openComposer(MyApp activity, int modId, String name, int parent, int level) {
		Intent intent = new Intent(activity, Composer.class);
		intent.putExtra("app_data", activity.session);
		intent.putExtra("mod_id", modId);
		intent.putExtra("parent", parent);
		intent.putExtra("level", level);
		intent.putExtra("mod_name", name);
		// The Composer's result comes back to the activity's onActivityResult with request code
		// 82.
		activity.startActivityForResult(intent, 82);
	}

	/** The replies of the visibility (310) and order (311) saves. */
	@Override
	public void onResult(int code, Object data) {
		if (getActivity() == null) return;
		((MyApp) getActivity()).hideProgressDialog();
		// A code of 0 shows the communication error. Any other code shows the saved message.
		Utils.showSnackbar(list, getResources().getString(code == 0 ? R.string.comunication_error : R.string.forms_saved));
	}
}
