package com.lormeDex;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.data.model.FormField;
import com.paptap.R;
import com.selmedor.FormBuilder;

import config.AnimationConfig;
import devTools.JsonTask;
import devTools.Utils;

/**
 * A screen of the owner's app that edits one form of FormBuilder: buildForm lays out the form named
 * by requestType, and the save button (btn_save_form) posts it to app_admin.php?action=requestAction;
 * the reply comes to getJSON. The subclass sets rootView (and parentContainer) before onCreateView.
 */
public abstract class BaseFragment2 extends Fragment implements View.OnClickListener, JsonTask.JsonCallback {
	public View rootView;
	public ViewGroup parentContainer;
	public Typeface typeface;
	public String requestType = "", requestAction = "";
	/** The header (the screen's title in the toolbar) is scrolled away. */
	public boolean headerCollapsed = false;
	private View header;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		typeface = ((BaseActivity) getActivity()).semiboldFont;
		return rootView;
	}

	/** Lays out the form requestType of the data in the container, one row per field. */
	public void buildForm(Object data, LinearLayout container) {
		FormBuilder.openForm(requestType, data);
		addFields(getActivity(), container);
	}

	/**
	 * The fields FormBuilder holds, each in the row layout named by its style (form_textfieldn, ...)
	 * and bound by FormBuilder; a field without a row layout (a hidden value) has no view. The fields
	 * that this form's binding named as hidden (fieldNames: a choice's other field, an unsold coupon's
	 * price, ...) start hidden.
	 */
	public static void addFields(Activity activity, LinearLayout container) {
		FormBuilder.formContainer = container;
		FormBuilder.mode = AnimationConfig.screenWidth - 2 * Utils.dpToPx(15);
		FormBuilder.fieldNames.clear();
		container.removeAllViews();
		for (FormField field : FormBuilder.fields) {
			int layout = activity.getResources().getIdentifier(field.getStyle(), "layout", activity.getPackageName());
			if (layout == 0) continue;
			View row = FormBuilder.createFieldView(LayoutInflater.from(activity).inflate(layout, container, false), field, activity);
			if (row != null) container.addView(row);
		}
		FormBuilder.hideFormFields();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btn_save_form) {
			String payload = FormBuilder.buildPayload(rootView, "");
			if (payload.startsWith("-")) {
				view.setClickable(true);
				Utils.showToast(getActivity(), rootView, getResources().getString(refusal(payload)), "error", false);
				return;
			}
			BaseActivity activity = (BaseActivity) getActivity();
			activity.showProgressDialog("");
			new JsonTask(1, this, activity).execute(String.format("%s/api/app_admin.php?action=%s&bizid=%s",
					Utils.getPref("paptapUrl", activity), requestAction, activity.session.getBizId()), activity.session.getBizId(), payload);
		}
	}

	/** What a refused form (buildPayload's code) lacks: -2 an e-mail, -3 a phone, -4 a link, else a required value. */
	public static int refusal(String payload) {
		return payload.equals("-2") ? R.string.wrong_email : payload.equals("-3") ? R.string.wrong_phone
				: payload.equals("-4") ? R.string.wrong_link : R.string.fill_required_fields;
	}

	/** The save's reply; a failed request shows the communication error. */
	@Override
	public void getJSON(int code, String output) {
		if (getActivity() == null) return;
		((BaseActivity) getActivity()).hideProgressDialog();
		rootView.findViewById(R.id.btn_save_form).setClickable(true);
		if (code == 0)
			Utils.showToast(getActivity(), rootView, getResources().getString(R.string.comunication_error), "error", false);
	}

	/** The header is the screen's title in the toolbar. */
	public void initHeader() {
		header = ((BaseActivity) getActivity()).messageText;
		headerCollapsed = false;
	}

	public void showHeader() {
		if (header != null) header.setVisibility(View.VISIBLE);
	}

	public void hideHeader() {
		headerCollapsed = true;
		if (header != null) header.setVisibility(View.INVISIBLE);
	}

	public void resetHeaderPosition() {
		headerCollapsed = false;
		if (header != null) header.setTranslationY(0);
	}

	/** The header moves up with the content scrolled by y pixels. */
	public void setHeaderOffset(int y) {
		if (header != null) header.setTranslationY(-Math.min(y, header.getHeight()));
	}
}
