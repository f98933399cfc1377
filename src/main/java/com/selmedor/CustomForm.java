package com.selmedor;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.data.model.AppData;
import com.data.model.FormField;
import com.data.model.FormOption;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.paptap.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import devTools.JsonTask;
import devTools.Utils;

/**
 * A business's custom form in its app: the form loaded from user_forms.php, a row per field (a label and
 * its input, the input tagged with the field's id), and the answers read back from the rows.
 */
public class CustomForm implements JsonTask.JsonCallback {

	public interface DataListener {
		/** 1: the form {header, description, fields}. */
		void onDataEvent(int type, Object data);
	}

	private final FragmentActivity activity;
	private final DataListener listener;

	public CustomForm(FragmentActivity activity, DataListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	/** The form; with stored answers (formDataId other than "0") each field holds its answer. */
	public void loadForm(String formId, String formDataId) {
		new JsonTask(1, this, activity).execute(String.format("%s/api/user_forms.php?action=getCustomForm&formid=%s&form_data_id=%s&bizid=%s",
				Utils.getPref("paptapUrl", activity), formId, formDataId, AppData.Session.biz.getBizId()), AppData.Session.biz.getBizId());
	}

	@Override
	public void getJSON(int code, String output) {
		if (code == 0)
			Utils.showToast(activity, null, activity.getString(R.string.comunication_error), "error");
		listener.onDataEvent(code, output);
	}

	/** Fields as [{id, type, title, required, value, options: [{value, text}]}]. */
	public static ArrayList<FormField> parseFields(JSONArray json) throws JSONException {
		ArrayList<FormField> fields = new ArrayList<>();
		for (int i = 0; i < json.length(); i++) {
			JSONObject row = json.getJSONObject(i);
			FormField field = new FormField();
			field.setId(row.getString("id"));
			field.setType(row.getString("type"));
			field.setTitle(row.optString("title"));
			field.setRequired(row.optBoolean("required"));
			field.setValue(row.optString("value"));
			JSONArray options = row.optJSONArray("options");
			for (int j = 0; options != null && j < options.length(); j++) {
				FormOption option = new FormOption();
				option.setValue(options.getJSONObject(j).optString("value"));
				option.setText(options.getJSONObject(j).optString("text"));
				field.getOptions().add(option);
			}
			fields.add(field);
		}
		return fields;
	}

	public View createTextField(FormField field) {
		EditText input = new EditText(activity);
		input.setSingleLine(true);
		input.setText(field.getValue());
		return row(field, input);
	}

	public View createParagraphField(FormField field) {
		EditText input = new EditText(activity);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		input.setMinLines(3);
		input.setText(field.getValue());
		return row(field, input);
	}

	/** A date picked in the calendar of the fragment's screen, kept as yyyy-MM-dd. */
	public View createDateField(FormField field, final Fragment fragment) {
		final TextView input = new TextView(activity);
		input.setText(field.getValue());
		input.setHint(R.string.choose_date);
		input.setPadding(0, 24, 0, 24);
		input.setOnClickListener(v -> {
			Calendar today = Calendar.getInstance();
			DatePickerDialog.newInstance((dialog, year, month, day) -> input.setText(String.format(Locale.ENGLISH, "%04d-%02d-%02d", year, month + 1, day)),
					today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), true)
					.show(fragment.getFragmentManager(), "datepicker");
		});
		return row(field, input);
	}

	/** A box per option (or one for the field); the answer is the ticked options' texts. */
	public View createCheckboxField(FormField field) {
		LinearLayout boxes = new LinearLayout(activity);
		boxes.setOrientation(LinearLayout.VERTICAL);
		ArrayList<FormOption> options = field.getOptions();
		for (int i = 0; i < Math.max(1, options.size()); i++) {
			CheckBox box = new CheckBox(activity);
			box.setText(options.isEmpty() ? field.getLabel() : options.get(i).getText());
			box.setChecked(!field.getValue().isEmpty() && (", " + field.getValue() + ", ").contains(", " + box.getText() + ", "));
			boxes.addView(box);
		}
		return row(field, boxes);
	}

	/** The options' texts after an empty choice (no answer). */
	public View createComboField(FormField field) {
		ArrayList<String> texts = new ArrayList<>();
		texts.add("");
		for (FormOption option : field.getOptions())
			texts.add(option.getText());
		Spinner input = new Spinner(activity);
		input.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, texts));
		input.setSelection(Math.max(0, texts.indexOf(field.getValue())));
		return row(field, input);
	}

	/** The field's label (with a star when required) over its input; a locked field cannot change. */
	private View row(FormField field, View input) {
		LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.VERTICAL);
		row.setPadding(32, 16, 32, 16);
		TextView label = new TextView(activity);
		label.setText(field.isRequired() ? field.getLabel() + " *" : field.getLabel());
		label.setTextColor(Utils.toColor(AppData.Session.theme.getTextColor()));
		row.addView(label);
		input.setTag(field.getTag());
		setEnabled(input, field.getDisabled() == 0);
		row.addView(input);
		return row;
	}

	private static void setEnabled(View view, boolean enabled) {
		view.setEnabled(enabled);
		if (view instanceof LinearLayout)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				setEnabled(((ViewGroup) view).getChildAt(i), enabled);
	}

	/** The answer an input holds: its text, the chosen option, or the ticked boxes' texts ("" for none). */
	static String valueOf(View input) {
		if (input instanceof Spinner)
			return String.valueOf(((Spinner) input).getSelectedItem());
		if (input instanceof TextView)
			return ((TextView) input).getText().toString().trim();
		ArrayList<String> ticked = new ArrayList<>();
		for (int i = 0; i < ((ViewGroup) input).getChildCount(); i++)
			if (((CheckBox) ((ViewGroup) input).getChildAt(i)).isChecked())
				ticked.add(((CheckBox) ((ViewGroup) input).getChildAt(i)).getText().toString());
		return android.text.TextUtils.join(", ", ticked);
	}

	/** Whether any field of the form holds an answer. */
	public static boolean hasAnswers(LinearLayout form) {
		for (int i = 0; i < form.getChildCount(); i++) {
			View row = form.getChildAt(i);
			if (row instanceof LinearLayout && ((LinearLayout) row).getChildCount() == 2 && !valueOf(((LinearLayout) row).getChildAt(1)).isEmpty())
				return true;
		}
		return false;
	}

	/** The answers as a JSON array [{id, title, value}]; "-1" when a required field is empty, "-2" when none is answered. */
	public String collectAnswers(LinearLayout form, ArrayList<FormField> fields) {
		JSONArray answers = new JSONArray();
		boolean answered = false;
		try {
			for (FormField field : fields) {
				View input = form.findViewWithTag(field.getTag());
				String value = input == null ? "" : valueOf(input);
				if (field.isRequired() && value.isEmpty())
					return "-1";
				answered |= !value.isEmpty();
				answers.put(new JSONObject().put("id", field.getTag()).put("title", field.getLabel()).put("value", value));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return answered ? answers.toString() : "-2";
	}
}
