/*
 * Builds each chat row from the message list it was given, reusing the recycled row the list
 * passes in when there is one. A row's alignment, its text and its bubble colour come from the
 * message's type and from the session theme's colours.
 */
package com.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.data.model.AppData;
import com.data.model.ChatMessage;
import com.paptap.R;

import java.util.ArrayList;

/**
 * The chat's rows: the customer's messages on the right, the business's on the left, each with its time; the
 * "earlier messages" row (type -99) first when there are more.
 */
public class ChatAdapter extends BaseAdapter {
	private final Activity activity;
	/**
	 * This is the caller's own list, not a copy, because getCount and getView read it directly. A
	 * message added by the caller shows once the adapter is notified of the change.
	 */
	private final ArrayList<ChatMessage> messages;

	public ChatAdapter(Activity activity, ArrayList<ChatMessage> messages, String token) {
		this.activity = activity;
		this.messages = messages;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.chat_row, parent, false);
		ChatMessage message = messages.get(position);
		TextView text = row.findViewById(R.id.chatMessage);
		TextView time = row.findViewById(R.id.chatTime);
		// Type 0 is the customer's own message and aligns to the end. Every other type, -99
		// included, aligns to the start.
		boolean mine = message.getType() == 0;
		((LinearLayout) row).setGravity(mine ? Gravity.END : Gravity.START);
		// Both branches set the text and the time, so a recycled row never keeps the previous
		// message's values.
		if (message.getType() == -99) {
			text.setText(activity.getString(R.string.menu_label_129));
			time.setText("");
		} else {
			text.setText(message.getMessage());
			time.setText(message.getTime());
		}
		String color = mine ? AppData.Session.theme.getMainColor() : AppData.Session.theme.getSecondaryColor();
		// An empty theme colour falls back to light grey rather than going to Color.parseColor.
		text.setBackgroundColor(color.isEmpty() ? Color.LTGRAY : Color.parseColor(color));
		return row;
	}
}
