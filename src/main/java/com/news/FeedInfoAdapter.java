package com.news;

import com.data.model.MarketData;
import com.market.Main;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * The one story of the feed_info screen below its parallax header: the feed row with the story
 * as Main hands it on (no picture: the header shows it).
 */
public class FeedInfoAdapter extends FeedAdapter {

	public MarketData marketData;

	public FeedInfoAdapter(Main main, LinkedList<HashMap<String, String>> items) {
		super(main, items);
		for (HashMap<String, String> item : items) {
			addId(item.get("recordID"));
		}
	}

	@Override
	protected String storyKey() {
		return "story_short";
	}

	@Override
	protected String color() {
		return marketData.getColor();
	}
}
