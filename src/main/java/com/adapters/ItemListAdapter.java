package com.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.data.model.AppData;
import com.data.model.Element;
import com.paptap.R;

import devTools.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

/** A module level's items: name, and picture when any item of the list has one. */
public class ItemListAdapter extends RowAdapter<Element> {

	public interface ItemClickListener extends ClickListener<Element> {
	}

	public interface ItemLongClickListener extends LongClickListener<Element> {
	}

	/** Some item of the list has a picture: every row keeps room for one. */
	public boolean hasImages;
	public String modId;
	/** The module's settings. */
	public JSONObject settings;

	public ItemListAdapter(Activity activity, ArrayList<Element> items, int layout, ItemClickListener clickListener, ItemLongClickListener longClickListener) {
		super(activity, items, layout, clickListener, longClickListener);
	}

	@Override
	void bind(View row, Element item) {
		TextView name = (TextView) row.findViewById(R.id.itemName);
		name.setText(item.getName().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		name.setTextColor(Utils.toColor(AppData.Session.theme.getTextColor()));
		ImageView image = (ImageView) row.findViewById(R.id.itemImage);
		image.setVisibility(hasImages ? View.VISIBLE : View.GONE);
		imageLoader.loadImage(imageUrl(item.getImage()), activity, image, 300, 200);
	}
}
