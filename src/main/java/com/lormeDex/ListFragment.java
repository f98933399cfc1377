package com.lormeDex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.paptap.R;

import devTools.JsonTask;
import devTools.Utils;

/**
 * A list screen of the owner's app that shows what an app_admin.php action answers (request 2),
 * one row per item; the subclass reads the reply and says what a row's click does.
 */
public abstract class ListFragment extends Fragment implements JsonTask.JsonCallback, View.OnClickListener {
	View rootView;
	LinearLayout list;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.admin_list, container, false);
		list = (LinearLayout) rootView.findViewById(R.id.listContent);
		load(action(), 2);
		return rootView;
	}

	/** The action whose reply the list shows. */
	abstract String action();

	/** Shows the reply of request 2 and returns nothing; other requests are the subclass's. */
	abstract void showReply(int code, String reply) throws Exception;

	/** Asks app_admin.php for the action's reply, which comes back as the request. */
	void load(String action, int request) {
		MyApp activity = (MyApp) getActivity();
		activity.showProgressDialog("");
		new JsonTask(request, this, activity).execute(String.format("%s/api/app_admin.php?action=%s&bizid=%s",
				Utils.getPref("paptapUrl", activity), action, activity.session.getBizId()), activity.session.getBizId());
	}

	View addRow(String name, String description, Object tag) {
		View row = LayoutInflater.from(getActivity()).inflate(R.layout.admin_list_row, list, false);
		((TextView) row.findViewById(R.id.txtName)).setText(name);
		((TextView) row.findViewById(R.id.txtDescription)).setText(description);
		row.setTag(tag);
		row.setOnClickListener(this);
		list.addView(row);
		return row;
	}

	@Override
	public void getJSON(int code, String output) {
		if (getActivity() == null) return;
		((MyApp) getActivity()).hideProgressDialog();
		if (code == 0) {
			Utils.showToast(getActivity(), rootView, getResources().getString(R.string.comunication_error), "error");
			return;
		}
		try {
			showReply(code, output);
		} catch (Exception e) {
			e.printStackTrace();
			Utils.showToast(getActivity(), rootView, getResources().getString(R.string.comunication_error), "error");
		}
	}
}
