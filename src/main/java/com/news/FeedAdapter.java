/*
 * Binds news stories from a shared LinkedList to market_feed_item rows. getCount is the number of
 * ids given to addId, not the list's size, while getItem and getView read the list by position.
 * After n addId calls, the first n stories show. storyKey and color are hooks that let a subclass
 * pick the story field and the likes colour. A row whose story has no "image" hides its picture.
 */
package com.news;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.market.Main;
import com.paptap.R;

import devTools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * The news feed. A story is shown once its record id has been added, so Main's paging (which
 * appends to the same list) refreshes the grid through addId.
 */
public class FeedAdapter extends BaseAdapter {

	/**
	 * Must hold a string Color.parseColor accepts, such as "#3F51B5", before any row is bound, or
	 * getView throws.
	 */
	public String color;
	protected final Main main;
	protected final LinkedList<HashMap<String, String>> items;
	/**
	 * Only the count of these ids is read. It must not exceed the number of items, or items.get
	 * fails; with 20 items and 10 ids, 10 rows show.
	 */
	private final ArrayList<String> ids = new ArrayList<String>();

	public FeedAdapter(Main main, LinkedList<HashMap<String, String>> items) {
		this.main = main;
		this.items = items;
	}

	public void addId(String recordId) {
		ids.add(recordId);
		// Tells the list its count grew, so it asks for the new rows.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return ids.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : main.getLayoutInflater().inflate(R.layout.market_feed_item, parent, false);
		// LinkedList.get walks the list from one end, so binding far rows costs more.
		HashMap<String, String> item = items.get(position);
		setText(row, R.id.feedHeadline, item.get("headLine"));
		setText(row, R.id.feedStory, item.get(storyKey()));
		setText(row, R.id.feedBizName, item.get("bizShortName"));
		TextView likes = setText(row, R.id.feedLikes, item.get("tap_likes"));
		likes.setTextColor(Color.parseColor(color()));
		ImageView image = (ImageView) row.findViewById(R.id.feedImage);
		String picture = item.get("image");
		// Set on every bind, because a recycled row may have hidden or shown a picture for another
		// story.
		image.setVisibility(picture == null ? View.GONE : View.VISIBLE);
		if (picture != null) {
			String cachedImage = Utils.resolveUrl(String.format("%s/bizImages/%s", Utils.getPref("paptapUrl", main), picture), picture);
			image.setTag(cachedImage);
			main.imageLoader.loadImage(cachedImage, main, image, 160, 160);
		}
		return row;
	}

	protected String storyKey() {
		return "story";
	}

	protected String color() {
		return color;
	}

	private TextView setText(View row, int id, String value) {
		TextView text = (TextView) row.findViewById(id);
		// Null shows as empty; escaped quotes lose their backslash, so \"Hi\" shows as "Hi".
		text.setText(value == null ? "" : value.trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		text.setTypeface(main.fontRegular);
		return text;
	}
}
