/*
 * Books a meeting: the arguments fill the shared BookingItem, then a tap on the time text opens a
 * date picker, whose onDateSet opens a time picker, whose onTimeSet stores the start. The book
 * button sends request 608. Its reply gives the end time and raises the confirmation through
 * handleOrderResponse, with this fragment as its callback. onBookingRequested then sends the
 * booking with the customer's note, and its reply 611 reaches onBooked. pending, addToCalendar and
 * comment carry the confirmation's choices from onBookingRequested to onBooked.
 */
package com.jaltaTix;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.data.model.AppData;
import com.data.model.BookingDetails;
import com.data.model.BookingItem;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.paptap.R;
import com.selmedor.BookingApi;
import com.selmedor.EmptyViewFactory;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

import config.AnimationConfig;
import devTools.Utils;

/**
 * The time of a meeting (view type "Class_Set_Meeting", opened with emp_id, meet_id, emp_name, meet_name and emp_pic
 * by the appointment screen and the service cards): a day, then an hour, and the place asked for and booked as a
 * class date's is (608, the confirmation pop-up, 611). No file holds this screen; it is written plainly.
 */
public class SetMeetingFragment extends BizBaseFragment implements BookingApi.BookingListener, EmptyViewFactory.ResultCallback,
		DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

	/**
	 * The booking being built: filled from the arguments here, given its times by the pickers and
	 * the 608 reply, and sent by both booking requests.
	 */
	private final BookingItem meeting = new BookingItem();
	/**
	 * Starts at now, so the date picker opens on today and the time picker on the current hour;
	 * the pickers overwrite its fields in place.
	 */
	private final Calendar time = Calendar.getInstance();
	private TextView timeText;
	/**
	 * Kept from the confirmation so that onBooked, on the 611 reply, can save the booked meeting
	 * to the calendar with the note.
	 */
	private BookingDetails pending;
	private boolean addToCalendar;
	private String comment = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.set_meeting, container, false);
		activity = getActivity();
		this.inflater = inflater;
		readArguments();
		applyTheme(false);
		Bundle args = getArguments();
		meeting.setEmployeeId(args.getString("emp_id", ""));
		meeting.setMeetingId(args.getString("meet_id", ""));
		meeting.setEmployeeName(args.getString("emp_name", ""));
		meeting.setPicture(args.getString("emp_pic", ""));
		meeting.setName(args.getString("meet_name", ""));
		setHeaderText(meeting.getName().isEmpty() ? modName : meeting.getName());
		int textColor = Color.parseColor(AppData.Session.theme.getTextColor());
		TextView with = rootView.findViewById(R.id.meetingWith);
		// With an empty getWithName only the meeting name shows; otherwise a second line holds the
		// label and that name.
		with.setText(meeting.getWithName().isEmpty() ? meeting.getName()
				: String.format("%s\n%s %s", meeting.getName(), getString(R.string.menu_label_209), meeting.getWithName()).trim());
		with.setTextColor(textColor);
		timeText = rootView.findViewById(R.id.meetingTime);
		timeText.setTextColor(textColor);
		// The date picker leads on to the time picker (onDateSet), so one tap sets both the day
		// and the hour.
		timeText.setOnClickListener(v -> DatePickerDialog.newInstance(this, time.get(Calendar.YEAR), time.get(Calendar.MONTH),
				time.get(Calendar.DAY_OF_MONTH)).show(getFragmentManager(), "date"));
		TextView book = rootView.findViewById(R.id.meetingBook);
		book.setTextColor(Color.parseColor(AppData.Session.theme.getButtonTextColor()));
		book.setOnClickListener(v -> book());
		return rootView;
	}

	@Override
	public void onDateSet(DatePickerDialog dialog, int year, int month, int day) {
		// Only year, month and day change here; the hour and minutes wait for onTimeSet.
		time.set(year, month, day);
		// The picker opens on the current hour at minute 0, and its clock is 24-hour unless
		// dateFormat is "1".
		TimePickerDialog.newInstance(this, time.get(Calendar.HOUR_OF_DAY), 0, !AnimationConfig.dateFormat.equals("1"))
				.show(getFragmentManager(), "time");
	}

	/** The meeting starts then (epoch seconds), shown as the class dates are; the backend tells its end. */
	@Override
	public void onTimeSet(RadialPickerLayout view, int hour, int minute) {
		time.set(Calendar.HOUR_OF_DAY, hour);
		time.set(Calendar.MINUTE, minute);
		time.set(Calendar.SECOND, 0);
		// Milliseconds become whole epoch seconds, the remainder dropped: for example 90,500 ms
		// becomes 90.
		long start = time.getTimeInMillis() / 1000;
		meeting.setStartTime(String.valueOf(start));
		meeting.setFromTime(String.valueOf(start));
		timeText.setText(String.format("%s, %s", Utils.formatDate(start), Utils.formatTime(start)));
	}

	private void book() {
		// A from time of "0" counts as no time chosen yet, so nothing is sent.
		if (meeting.getFromTime().equals("0")) {
			Utils.showToast(activity, null, getString(R.string.choose_date), "error");
		} else if (!Utils.isOnline(activity)) {
			Utils.showToast(activity, null, getString(R.string.no_internet), "error");
		} else {
			((BizBaseActivity) getActivity()).showProgress("");
			// Only the request is sent here; the reply comes back to getJSON under 608.
			BookingApi.requestBooking(meeting, 608, this);
		}
	}

	@Override
	public void getJSON(int code, String reply) {
		// The reply can arrive after the fragment has left its activity; it is then dropped.
		if (getActivity() == null) return;
		((BizBaseActivity) getActivity()).dismissProgress();
		try {
			if (code == 608) {
				meeting.setEndTime(new JSONObject(reply).optString("end")); // the start and the service's duration
				// The details returned are kept as pending; onBookingRequested replaces them with
				// the ones the customer confirmed.
				pending = handleOrderResponse(new JSONObject(reply), meeting, this);
			}
			if (code == 611) onBooked(new JSONObject(reply));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** A request that failed (610): the communication error. */
	@Override
	public void onRequestFailed(int code, Object data) {
		if (getActivity() == null) return;
		((BizBaseActivity) getActivity()).dismissProgress();
		// The failure goes on to the base getJSON under code 0, with the data as its reply text.
		super.getJSON(0, String.valueOf(data));
	}

	@Override
	public void onBookingRequested(BookingDetails details, boolean addToCalendar, String note) {
		((BizBaseActivity) getActivity()).hidePopup();
		((BizBaseActivity) getActivity()).showProgress("");
		pending = details;
		this.addToCalendar = addToCalendar;
		comment = note;
		// The note travels with the booking; the reply comes back as 611 to onBooked.
		BookingApi.requestBookingWithComment(meeting, note, this);
	}

	private void onBooked(JSONObject reply) {
		if (reply.optString("code").equals("1")) {
			Toast.makeText(activity, getString(R.string.menu_label_225), Toast.LENGTH_LONG).show();
			// The calendar entry is written only when it was asked for and the permission is
			// granted; otherwise the booking stands without it.
			if (addToCalendar && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)
				BookingApi.saveToCalendar(activity.getContentResolver(), pending, comment);
		} else {
			// "already_exist" gets its own message; any other error shows the general failure.
			Utils.showToast(activity, null, getString(reply.optString("error").equals("already_exist") ? R.string.menu_label_453 : R.string.menu_label_221), "error");
		}
	}
}
