package com.lormeDex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.data.model.FormField;
import com.paptap.R;
import com.selmedor.FormBuilder;

import org.json.JSONObject;

import devTools.JsonTask;
import devTools.Utils;

/**
 * One of the owner's forms in MyApp. Arguments: "form" (FormBuilder's form name), "action" (the
 * app_admin.php action that saves it), "title", and the form's data: "data" (the app, an item) or
 * "load" (the app_admin.php action whose reply object it is, e.g. "getSettings").
 */
public class EditFormFragment extends BaseFragment2 {
	static final int requestLoad = 2, requestBusiness = 3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.admin_form, container, false);
		parentContainer = container;
		super.onCreateView(inflater, container, savedInstanceState);
		Bundle args = formArgs();
		requestType = args.getString("form");
		requestAction = args.getString("action");
		MyApp activity = (MyApp) getActivity();
		activity.showMessage(args.getString("title", ""));
		initHeader();
		rootView.findViewById(R.id.btn_save_form).setOnClickListener(this);
		if (args.getString("load") != null) {
			activity.showProgressDialog("");
			new JsonTask(requestLoad, this, activity).execute(String.format("%s/api/app_admin.php?action=%s&bizid=%s%s",
					Utils.getPref("paptapUrl", activity), args.getString("load"), activity.session.getBizId(),
					args.getString("query", "")), activity.session.getBizId());
		} else {
			buildForm(args.getSerializable("data"), (LinearLayout) rootView.findViewById(R.id.formContainer));
		}
		return rootView;
	}

	/**
	 * The loaded data (request 2), the save's reply: {code:"1"} saved (an item's with data, its id), {code:"0", message: a
	 * string's name}, or, after a save, the business as the backend kept it (request 3, getBizData), read into the session.
	 */
	@Override
	public void getJSON(int code, String output) {
		super.getJSON(code, output);
		try {
			if (code == requestLoad) {
				buildForm(new JSONObject(output), (LinearLayout) rootView.findViewById(R.id.formContainer));
			} else if (code == requestBusiness) {
				FormBuilder.parseBusiness(((MyApp) getActivity()).session, new JSONObject(output));
				Utils.showSnackbar(rootView, getResources().getString(R.string.forms_saved));
			} else if (code == 1) {
				JSONObject reply = new JSONObject(output);
				if (reply.getString("code").equals("1")) {
					FormBuilder.applyBusinessField(requestType, ((MyApp) getActivity()).session);
					((MyApp) getActivity()).updateToolbarLabel();
					// a new item takes the id it was saved under (data) into its form's id, the form's first
					// hidden value, so that the next save changes it
					for (FormField field : FormBuilder.fields)
						if (reply.has("data") && field.getType().equals("value")) {
							field.setValue(reply.getString("data"));
							break;
						}
					MyApp activity = (MyApp) getActivity();
					new JsonTask(requestBusiness, this, activity).execute(String.format("%s/api/app_admin.php?action=getBizData&bizid=%s",
							Utils.getPref("paptapUrl", activity), activity.session.getBizId()), activity.session.getBizId());
				} else {
					int message = getResources().getIdentifier(reply.optString("message"), "string", getActivity().getPackageName());
					Utils.showToast(getActivity(), rootView, getResources().getString(message == 0 ? R.string.comunication_error : message), "error");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		((MyApp) getActivity()).showTitleView();
	}

	/** The form's arguments: those it was opened with. */
	protected Bundle formArgs() {
		return getArguments();
	}

	/** The arguments of a form. */
	public static Bundle args(String form, String action, String title) {
		Bundle args = new Bundle();
		args.putString("form", form);
		args.putString("action", action);
		args.putString("title", title);
		return args;
	}
}
