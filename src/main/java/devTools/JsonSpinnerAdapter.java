/*
 * Both the closed spinner and its drop-down rows go through bind, each with its own platform
 * layout, so the two always show the same text and tag. Rows come straight from the array passed
 * in, read on every call.
 */
package devTools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Spinner rows from a JSON array of objects: each row shows the object's name field and carries
 * its id field as the row view's tag.
 */
public class JsonSpinnerAdapter extends BaseAdapter {

	private final Context context;
	private final JSONArray items;
	private final String idKey;
	private final String nameKey;

	public JsonSpinnerAdapter(Context context, JSONArray items, String idKey, String nameKey) {
		this.context = context;
		this.items = items;
		this.idKey = idKey;
		this.nameKey = nameKey;
	}

	@Override
	public int getCount() {
		// Every array entry gets a row, including ones that are not objects; bind shows those
		// empty.
		return items.length();
	}

	@Override
	public Object getItem(int position) {
		return items.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		// The row's id is just its position, not the JSON id, which travels in the view's tag
		// instead.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bind(position, convertView, parent, android.R.layout.simple_spinner_item);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bind(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
	}

	private View bind(int position, View convertView, ViewGroup parent, int layout) {
		TextView view = convertView instanceof TextView ? (TextView) convertView
				: (TextView) LayoutInflater.from(context).inflate(layout, parent, false);
		// A null entry, for a non-object element, leaves both text and tag as "" instead of
		// throwing.
		JSONObject item = items.optJSONObject(position);
		view.setText(item == null ? "" : item.optString(nameKey));
		view.setTag(item == null ? "" : item.optString(idKey));
		return view;
	}
}
