package com.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.data.model.FormOption;
import com.squareup.picasso.Picasso;

import devTools.Utils;

import java.util.ArrayList;

/**
 * The choices of a form's combo (FormBuilder): each row shows an option's text and the item is the
 * FormOption itself. The dropdown marks the selected row in bold (FormBuilder mirrors the spinner's
 * selection into selectedPosition). Built with showPictures (the employees combo), each row also shows
 * the option's picture (its extra), when it has one.
 */
public class CategorySpinnerAdapter extends BaseAdapter {

	public int selectedPosition;
	private final Activity activity;
	private final ArrayList<FormOption> options;
	private final boolean showPictures;

	public CategorySpinnerAdapter(Activity activity, ArrayList<FormOption> options, int selectedPosition) {
		this(activity, options, selectedPosition, false);
	}

	public CategorySpinnerAdapter(Activity activity, ArrayList<FormOption> options, int selectedPosition, boolean showPictures) {
		this.activity = activity;
		this.options = options == null ? new ArrayList<FormOption>() : options;
		this.selectedPosition = selectedPosition;
		this.showPictures = showPictures;
	}

	@Override
	public int getCount() {
		return options.size();
	}

	@Override
	public Object getItem(int position) {
		return options.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return row(position, false);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return row(position, true);
	}

	private View row(int position, boolean dropDown) {
		FormOption option = options.get(position);
		LinearLayout row = new LinearLayout(activity);
		row.setPadding(Utils.dpToPx(8), Utils.dpToPx(8), Utils.dpToPx(8), Utils.dpToPx(8));
		if (showPictures && !option.getAction().isEmpty()) {
			ImageView picture = new ImageView(activity);
			row.addView(picture, new LinearLayout.LayoutParams(Utils.dpToPx(24), Utils.dpToPx(24)));
			Picasso.with(activity).load(option.getAction()).into(picture);
		}
		TextView text = new TextView(activity);
		text.setText(option.getText());
		text.setPadding(Utils.dpToPx(4), 0, 0, 0);
		if (dropDown && position == selectedPosition) text.setTypeface(Typeface.DEFAULT_BOLD);
		row.addView(text);
		return row;
	}
}
