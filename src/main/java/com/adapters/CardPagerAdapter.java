package com.adapters;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.data.model.AppData;
import com.data.model.Element;
import com.paptap.R;

import devTools.ImageLoader;
import devTools.Utils;

import java.util.ArrayList;

/**
 * The cards of a home template's pager: a page per element in the card layout given (its views found by id: cardImage,
 * cardTitle, cardDescription, cardPrice, placeLeft, more). Each page is tagged with its position; a tap on it tells
 * the listener.
 */
public class CardPagerAdapter extends PagerAdapter {

	/** Hears the card tapped, under the name each screen gives it. */
	public interface PlaceListener {
		default void onItemClicked(Element item, int position) { onCardAction(item, position); }
		default void onCardAction(Element item, int position) { onItemSelected(item, position); }
		default void onItemSelected(Element item, int position) { }
	}

	/** The home template the cards are drawn for (116, 115; the service cards' page 114). */
	public int templateId, pageType;
	private final Activity activity;
	private final int layout;
	private final PlaceListener listener;
	private final ImageLoader imageLoader;
	private ArrayList<Element> items;

	public CardPagerAdapter(Activity activity, ArrayList<Element> items, int layout, PlaceListener listener) {
		this.activity = activity;
		this.items = items;
		this.layout = layout;
		this.listener = listener;
		this.imageLoader = new ImageLoader(activity);
	}

	public CardPagerAdapter(Activity activity, ArrayList<Element> items, PlaceListener listener) {
		this(activity, items, R.layout.main_layout_116, listener);
	}

	public void setItems(ArrayList<Element> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		final Element item = items.get(position);
		View card = activity.getLayoutInflater().inflate(layout, container, false);
		card.setTag(position);
		int textColor = Utils.toColor(AppData.Session.theme.getTextColor());
		setText(card, R.id.cardTitle, (item.getTitle().isEmpty() ? item.getName() : item.getTitle()).replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""), textColor);
		setText(card, R.id.cardDescription, item.getDescription().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""), textColor);
		setText(card, R.id.cardPrice, item.getPrice().isEmpty() || item.getPrice().equals("0") ? "" : item.getType().equals("pointshop") ? item.getPrice() // its points
				: String.format("%s %s", item.getPrice(), AppData.Session.getCurrency()), textColor);
		boolean book = item.getType().equals("class") || item.getType().equals("service");
		setText(card, R.id.more, activity.getString(book ? R.string.menu_label_152 : R.string.buy_now), Utils.toColor(AppData.Session.theme.getAccentColor()));
		if (item.getType().equals("class")) {
			// Places left as the booking screens show them: 5 or fewer warns, 0 or fewer is full (no book button).
			int left = item.getPlacesLeft();
			setText(card, R.id.placeLeft, left <= 0 ? activity.getString(R.string.menu_label_454) : left <= 5
					? activity.getString(R.string.menu_label_451).replace("#number#", String.valueOf(left))
					: String.format("%s %s", left, activity.getString(R.string.menu_label_450)), textColor);
			if (left <= 0 && card.findViewById(R.id.more) != null) card.findViewById(R.id.more).setVisibility(View.GONE);
		} else {
			setText(card, R.id.placeLeft, "", textColor);
		}
		ImageView image = (ImageView) card.findViewById(R.id.cardImage);
		if (image != null && !item.getImage().isEmpty())
			imageLoader.loadImage(item.getImage().startsWith("http") ? item.getImage()
					: String.format("%s/bizImages/%s", Utils.getPref("paptapUrl", activity), item.getImage()), activity, image, 300, 200);
		card.setOnClickListener(v -> listener.onItemClicked(item, position));
		container.addView(card);
		return card;
	}

	private static void setText(View card, int id, String text, int color) {
		TextView view = (TextView) card.findViewById(id);
		if (view == null) return;
		view.setText(text);
		view.setTextColor(color);
		view.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/** Cards are drawn again when the items change (setItems). */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
