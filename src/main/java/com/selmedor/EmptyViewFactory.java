package com.selmedor;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.data.model.BookingDetails;
import com.paptap.R;

/**
 * Views a screen shows in place of its content (nothing here, no connection) and the booking confirmation the
 * business app shows in its pop-up (R.id.popupData).
 */
public class EmptyViewFactory {

	/** Gets the confirmed booking: whether to add it to the device's calendar and the customer's note. */
	public interface ResultCallback {
		void onBookingRequested(BookingDetails details, boolean addToCalendar, String note);
	}

	/** The text centred in the space of the content. */
	public static View createEmptyView(Context context, String text) {
		TextView view = new TextView(context);
		view.setText(text);
		view.setGravity(Gravity.CENTER);
		view.setPadding(32, 32, 32, 32);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		view.setLayoutParams(params);
		return view;
	}

	public static View createMessageView(Context context, String text) {
		return createEmptyView(context, text);
	}

	/** The booking's confirmation (a note, add to calendar) in the pop-up the screen opened. */
	public static void show(Activity activity, final BookingDetails details, final ResultCallback callback) {
		ViewGroup popup = activity.findViewById(R.id.popupData);
		final View confirm = LayoutInflater.from(activity).inflate(R.layout.booking_confirm, popup, false);
		confirm.findViewById(R.id.bookingConfirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				callback.onBookingRequested(details, ((CheckBox) confirm.findViewById(R.id.bookingCalendar)).isChecked(),
						((EditText) confirm.findViewById(R.id.bookingNote)).getText().toString().trim());
			}
		});
		popup.addView(confirm);
	}
}
