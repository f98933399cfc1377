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

import java.util.ArrayList;

import com.data.model.BookingDetails;
import com.data.model.Loyalty;
import com.jaltaTix.BizBaseActivity;
import com.paptap.R;

/**
 * Views a screen shows in place of its content (nothing here, no connection) and the booking confirmation the
 * business app shows in its pop-up (R.id.popupData).
 */
public class EmptyViewFactory {

	/** Gets the confirmed booking: whether to add it to the device's calendar and the customer's note. */
	public interface ResultCallback {
		void onBookingRequested(BookingDetails details, boolean addToCalendar, String note);

		/**
		 * The confirmation is done with (the customer's session changed; manual, restart: by the customer), under the
		 * name each screen gives it.
		 */
		default void handleReturn(boolean restart) { toggleProgress(restart); }
		default void toggleProgress(boolean restart) { onSessionChange(restart); }
		default void onSessionChange(boolean manual) { }
	}

	/** Gets the benefit the customer chose for a cart line, or that none was. */
	public interface BenefitSelectListener {
		void onBenefitSelected(Loyalty benefit, int cartIndex);

		void onBenefitCancelled();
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

	/** The benefits not used yet in the business app's pop-up: a tap uses that one on the cart line; close chooses none. */
	public static void showBenefitsDialog(Activity activity, ArrayList<Loyalty> benefits, final BenefitSelectListener listener, final int cartIndex) {
		BizBaseActivity host = (BizBaseActivity) activity;
		host.dismissProgress();
		ViewGroup popup = activity.findViewById(R.id.popupData);
		popup.removeAllViews();
		for (final Loyalty benefit : benefits) {
			if (benefit.isUsed()) continue;
			popup.addView(createChoice(activity, benefit.getTitle(), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					listener.onBenefitSelected(benefit, cartIndex);
				}
			}));
		}
		popup.addView(createChoice(activity, activity.getString(R.string.menu_label_9), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onBenefitCancelled();
			}
		}));
		host.showPopup(activity.getString(R.string.rewards));
	}

	private static View createChoice(Context context, String text, View.OnClickListener listener) {
		TextView choice = new TextView(context);
		choice.setText(text);
		choice.setPadding(32, 24, 32, 24);
		choice.setOnClickListener(listener);
		return choice;
	}
}
