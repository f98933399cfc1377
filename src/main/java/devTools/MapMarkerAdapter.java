package devTools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.amazon.geo.mapsv2.AmazonMap;
import com.amazon.geo.mapsv2.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The info window of a business's marker on the near-me map: its short name over its category
 * and address. The marker is found in the list through the map of marker ids to list indexes.
 */
public class MapMarkerAdapter implements AmazonMap.InfoWindowAdapter {

	private final LayoutInflater inflater;
	private final ArrayList<HashMap<String, String>> items;
	private final HashMap<String, String> markerIndex;

	public MapMarkerAdapter(LayoutInflater inflater, ArrayList<HashMap<String, String>> items,
			HashMap<String, String> markerIndex, Context context) {
		this.inflater = inflater;
		this.items = items;
		this.markerIndex = markerIndex;
	}

	/** null: the map's own frame, with getInfoContents inside. */
	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	@Override
	public View getInfoContents(Marker marker) {
		String index = markerIndex.get(marker.getId());
		if (index == null)
			return null;
		HashMap<String, String> item = items.get(Integer.parseInt(index));
		View view = inflater.inflate(android.R.layout.simple_list_item_2, null);
		((TextView) view.findViewById(android.R.id.text1)).setText(item.get("biz_short_name"));
		((TextView) view.findViewById(android.R.id.text2)).setText(String.format("%s\n%s", item.get("cat_name"), item.get("biz_address")));
		return view;
	}
}
