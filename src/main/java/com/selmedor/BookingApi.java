package com.selmedor;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.data.model.AppData;
import com.data.model.BookingDetails;
import com.data.model.BookingItem;
import com.data.model.CardData;
import com.data.model.Employee;
import com.data.model.MeetingType;
import com.data.model.Service;
import com.global.PaptapApplication;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.TimeZone;

import config.AnimationConfig;
import devTools.JsonTask;
import devTools.Utils;

/**
 * The bookings of a business's classes and appointments (booking_api.php): its employees and meeting types (each
 * filtered by the other), a class and its dates, a place asked for (608 free, 612 paid: {code "1"} or {error
 * "no_place" | "already_exist"}) and the booking made (611, the same reply). The customer is the one signed in
 * (AnimationConfig.customerId).
 */
public class BookingApi {

	/**
	 * Hears the replies (getJSON, by the code asked with) and the other events, under the name each screen gives them:
	 * 616 the class fetched (its JSON), 610 a request that failed (the error's text).
	 */
	public interface BookingListener extends JsonTask.JsonCallback {
		default void onBookingEvent(int code, Object data) { onRequestError(code, data); }
		default void onRequestError(int code, Object data) { onRequestFailed(code, data); }
		default void onRequestFailed(int code, Object data) { onHideKeyboard(code, data); }
		default void onHideKeyboard(int code, Object data) { }
	}

	private final BookingListener listener;

	public BookingApi(FragmentActivity activity, BookingListener listener) {
		this.listener = listener;
	}

	/** The class (CardData's keys) -> onBookingEvent(616, its JSON). */
	public void fetchClass(String classId, String bizId) {
		request("getClass", 616, listener, listener::onBookingEvent, "class_id", classId);
	}

	/** The business's employees ({employees: [be_id, be_name, be_pic]}) giving that meeting type ("" = all) -> 618. */
	public static void getEmployees(String meetingTypeId, BookingListener listener) {
		request("getEmployees", 618, listener, listener, "meet_id", meetingTypeId);
	}

	/** The meeting types ({meeting_types: [bmt_id, bmt_name]}) that employee gives ("" = all) -> 619. */
	public static void getMeetingTypes(String employeeId, BookingListener listener) {
		request("getMeetingTypes", 619, listener, listener, "emp_id", employeeId);
	}

	public static ArrayList<Employee> parseEmployees(JSONObject reply) {
		ArrayList<Employee> employees = new ArrayList<>();
		JSONArray rows = reply.optJSONArray("employees");
		for (int i = 0; rows != null && i < rows.length(); i++)
			employees.add(Employee.parse(rows.optJSONObject(i)));
		return employees;
	}

	public static ArrayList<MeetingType> parseMeetingTypes(JSONObject reply) {
		ArrayList<MeetingType> types = new ArrayList<>();
		JSONArray rows = reply.optJSONArray("meeting_types");
		for (int i = 0; rows != null && i < rows.length(); i++)
			types.add(MeetingType.parse(rows.optJSONObject(i)));
		return types;
	}

	/** A class (the keys of CardData), with the employees and services given (null: none). */
	public static CardData parseCard(JSONObject json, ArrayList<Employee> employees, ArrayList<Service> services) {
		CardData card = new Gson().fromJson(json.toString(), CardData.class);
		if (employees != null) card.getEmployees().addAll(employees);
		if (services != null) card.getServices().addAll(services);
		return card;
	}

	/** The class's dates ([{date_id, start, from, to (epoch seconds), be_name, be_pic, booked}]) -> 625. */
	public static void loadDates(String classId, BookingListener listener) {
		request("getClassDates", 625, listener, listener, "class_id", classId);
	}

	/** Each date as a bookable item of the class (its name, price and places); none when there is no list. */
	public static ArrayList<BookingItem> parseDates(JSONArray dates, CardData card) {
		ArrayList<BookingItem> items = new ArrayList<>();
		for (int i = 0; dates != null && i < dates.length(); i++) {
			JSONObject date = dates.optJSONObject(i);
			BookingItem item = new BookingItem();
			item.setId(date.optString("date_id"));
			item.setClassId(card.getId());
			item.setName(card.getName());
			item.setTitle(card.getName());
			item.setPrice(card.getPrice());
			item.setMaxPlaces(String.valueOf(card.getCapacity()));
			item.setStartTime(date.optString("start"));
			item.setFromTime(date.optString("from"));
			item.setToTime(date.optString("to"));
			item.setEndTime(date.optString("to"));
			item.setEmployeeName(date.optString("be_name"));
			item.setPicture(date.optString("be_pic"));
			item.setBookedCount(date.optInt("booked"));
			items.add(item);
		}
		return items;
	}

	public static BookingDetails createDetails(BookingItem item) {
		return new BookingDetails(item);
	}

	/** Asks for a place on the item (a class date, or a meeting's employee, type and time) -> code (608 / 612). */
	public static void requestBooking(BookingItem item, int code, BookingListener listener) {
		request("checkBooking", code, listener, listener, bookingParams(item, ""));
	}

	/** Books the place, with the customer's note (and the order that paid it) -> 611. */
	public static void requestBookingWithComment(BookingItem item, String comment, BookingListener listener) {
		request("book", 611, listener, listener, bookingParams(item, comment));
	}

	private static String[] bookingParams(BookingItem item, String comment) {
		return new String[]{"date_id", item.getId(), "class_id", item.getClassId(), "emp_id", item.getEmployeeId(),
				"meet_id", item.getMeetingId(), "start", item.getFromTime(), "comment", comment,
				"order_id", item.getOrderId(), "status", item.getStatus()};
	}

	/** GET booking_api.php?action=...&bizid=&cust_id=&params -> reply(code, body); a failed request is event 610 with its text. */
	private static void request(String action, int code, BookingListener listener, JsonTask.JsonCallback reply, String... params) {
		Uri.Builder url = Uri.parse(Utils.getPref("paptapUrl") + "/api/booking_api.php").buildUpon()
				.appendQueryParameter("action", action).appendQueryParameter("bizid", AppData.Session.biz.getBizId())
				.appendQueryParameter("cust_id", AnimationConfig.customerId);
		for (int i = 0; i < params.length; i += 2)
			url.appendQueryParameter(params[i], params[i + 1]);
		new JsonTask(code, (answer, output) -> {
			if (answer == 0) listener.onBookingEvent(610, output);
			else reply.getJSON(answer, output);
		}, PaptapApplication.getAppContext()).execute(url.build().toString(), AppData.Session.biz.getBizId());
	}

	/** The booked date in the device's calendar (when it may be written), once. */
	public static void addEvent(BookingItem item) {
		if (ContextCompat.checkSelfPermission(PaptapApplication.getAppContext(), android.Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)
			saveToCalendar(PaptapApplication.getAppContext().getContentResolver(), new BookingDetails(item), "");
	}

	/** The booking's date in the first calendar of the device, the note as its description; not twice. */
	public static void saveToCalendar(ContentResolver resolver, BookingDetails details, String comment) {
		if (details == null || details.getItem() == null) return;
		BookingItem item = details.getItem();
		long begin = Long.parseLong(item.getFromTime().equals("0") ? item.getStartTime() : item.getFromTime()) * 1000;
		long end = item.getEndTime().isEmpty() ? begin : Long.parseLong(item.getEndTime()) * 1000;
		String title = item.getTitle().isEmpty() ? item.getName() : item.getTitle();
		try (Cursor calendars = resolver.query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID}, null, null, null);
			 Cursor same = resolver.query(CalendarContract.Events.CONTENT_URI, new String[]{CalendarContract.Events._ID},
					 CalendarContract.Events.TITLE + "=? AND " + CalendarContract.Events.DTSTART + "=?", new String[]{title, String.valueOf(begin)}, null)) {
			if (calendars == null || !calendars.moveToFirst() || (same != null && same.getCount() > 0)) return;
			ContentValues event = new ContentValues();
			event.put(CalendarContract.Events.CALENDAR_ID, calendars.getLong(0));
			event.put(CalendarContract.Events.TITLE, title);
			event.put(CalendarContract.Events.DESCRIPTION, comment == null ? "" : comment);
			event.put(CalendarContract.Events.DTSTART, begin);
			event.put(CalendarContract.Events.DTEND, end);
			event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
			resolver.insert(CalendarContract.Events.CONTENT_URI, event);
		}
	}
}
