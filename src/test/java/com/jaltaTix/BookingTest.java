/*
 * Drives the studio's business app (110) under Robolectric. Each test first changes the Standin
 * rule's in-memory store, then opens the home through home with a layout style. It then taps
 * through menus, cards, dialogs and pickers, waiting with until for each fragment or view it
 * needs. Assertions read what the views show and what rows reached the store's bookings and chats
 * tables. The nested Calendar provider is registered only by bookAClassDate, where it catches the
 * event the app writes to the device calendar. Tests that compare formatted times or epoch values
 * first set the default time zone to UTC, so both sides agree.
 */
package com.jaltaTix;

import static com.jaltaTix.BizAppTest.child;
import static com.jaltaTix.BizAppTest.open;
import static com.jaltaTix.BizAppTest.screen;
import static com.jaltaTix.BizAppTest.tap;
import static com.jaltaTix.BizAppTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.data.model.ChatMessage;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.paptap.R;
import com.paptap.testing.Standin;
import com.selmedor.ConnectionHelper;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.util.TimeZone;

import config.AnimationConfig;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Booking in the business app (the studio, 110): its home cards, a class date, an appointment, the chat. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

	/**
	 * A new Standin per test: home edits its store before opening, and the booking and chat checks
	 * read the same store back.
	 */
	@Rule
	public final Standin standin = new Standin();

	/** The studio's home in the template of that layout style. */
	private BizBaseActivity home(String style) throws Exception {
		// The store's business row for 110 gets its layout style before open is called, so the app
		// opened next is built from that style.
		standin.store().find("bizapps", "biz_id", "110").addProperty("biz_layout_style", style);
		BizBaseActivity app = open("110", "1", "0", "Menu");
		// A credentials prompt may show on opening. It is dismissed with its not-now button, so
		// the menu under it can be tapped.
		if (app.credentialsShowing) app.findViewById(R.id.btn_not_now).performClick();
		return app;
	}

	@Test
	public void swipeCardsWithTheirBookOrBuyButton() throws Exception {
		BizBaseActivity app = home("116");
		// The adapter is part of the wait because getCount below would throw on a null adapter if
		// the pager had not been filled yet.
		until(() -> screen(app) instanceof CardPagerFragment && ((ViewPager) app.findViewById(R.id.pager)).getAdapter() != null);
		ViewPager pager = app.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount()); // the service and the product: no class card, which this template cannot open
		pager.setCurrentItem(1); // the yoga mat's buy button: its page
		app.findViewById(R.id.actionButton).performClick();
		// Waits for the price text "35.00 USD" as well as the fragment, so the arguments read next
		// belong to the product page.
		until(() -> screen(app) instanceof BizInfoFragment && child(app.findViewById(R.id.mainLayout), "35.00 USD") != null);
		assertEquals("951", screen(app).getArguments().getString("md_parent"));
		// After back, the pager is looked up again and the adapter check is repeated before its
		// current item is set.
		BizAppTest.back(app);
		until(() -> screen(app) instanceof CardPagerFragment && ((ViewPager) app.findViewById(R.id.pager)).getAdapter() != null);
		((ViewPager) app.findViewById(R.id.pager)).setCurrentItem(0); // the service's book button
		// The service card's button label is the string resource menu_label_152, not a literal, so
		// it follows the app's resources.
		assertEquals(app.getString(R.string.menu_label_152), ((TextView) app.findViewById(R.id.actionButtonText)).getText().toString());
		app.findViewById(R.id.actionButton).performClick();
		until(() -> screen(app) instanceof SetMeetingFragment);
		// The meeting screen receives its service id, staff name and service name as arguments, so
		// booking needs no further choice.
		Bundle meeting = screen(app).getArguments();
		assertEquals("1101", meeting.getString("meet_id"));
		assertEquals("Maya", meeting.getString("emp_name"));
		assertEquals("Haircut", meeting.getString("meet_name"));
	}

	@Test
	public void verticalCardsBuyButton() throws Exception {
		// Style 115 shows the same cards in a vertical pager. Its buy button opens the product
		// page with md_parent 951 and modID 9.
		BizBaseActivity app = home("115");
		until(() -> screen(app) instanceof VerticalCardPagerFragment && ((ViewPager) app.findViewById(R.id.pager)).getAdapter() != null);
		((ViewPager) app.findViewById(R.id.pager)).setCurrentItem(1); // the yoga mat
		app.findViewById(R.id.actionButton).performClick();
		until(() -> screen(app) instanceof BizInfoFragment);
		assertEquals("951", screen(app).getArguments().getString("md_parent"));
		assertEquals("9", screen(app).getArguments().getString("modID"));
	}

	@Test
	public void serviceCardsAndTheirButton() throws Exception {
		BizBaseActivity cards = home("114");
		until(() -> screen(cards) instanceof ServiceCardFragment && ((ViewPager) cards.findViewById(R.id.pager)).getAdapter() != null);
		// Style 114 shows two service cards, and its first button is labelled with its service's
		// name.
		assertEquals(2, ((ViewPager) cards.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals("Book a haircut", ((TextView) cards.findViewById(R.id.actionButtonText)).getText().toString());
		cards.findViewById(R.id.actionButton).performClick();
		until(() -> screen(cards) instanceof SetMeetingFragment);
		assertEquals("Maya", screen(cards).getArguments().getString("emp_name"));
		assertEquals("Haircut", screen(cards).getArguments().getString("meet_name"));
	}

	@Test
	public void eachClassOpensItsOwnPage() throws Exception {
		// A product page is opened first, then each class in turn. Each class page must show its
		// own header and description, not those of the page before it.
		BizBaseActivity app = home("115");
		until(() -> screen(app) instanceof VerticalCardPagerFragment && ((ViewPager) app.findViewById(R.id.pager)).getAdapter() != null);
		((ViewPager) app.findViewById(R.id.pager)).setCurrentItem(1); // a product's page first: the yoga mat's
		app.findViewById(R.id.actionButton).performClick();
		until(() -> screen(app) instanceof BizInfoFragment);
		for (String[] course : new String[][]{{"Pilates", "Core strength on the mat. Book your place on a date below."}, {"Morning yoga", "Slow flow for every level. Book your place on a date below."}}) {
			tap(app.findViewById(R.id.menuLayout), "Classes");
			// Waits for the list and the row with that name, because tap finds its target by text
			// and would otherwise miss it.
			until(() -> screen(app) instanceof ItemListFragment && child(app.findViewById(R.id.mainLayout), course[0]) != null);
			tap(app.findViewById(R.id.mainLayout), course[0]);
			until(() -> screen(app) instanceof BizInfoFragment && child(app.findViewById(R.id.mainLayout), course[1]) != null);
			assertEquals(course[0], ((TextView) app.findViewById(R.id.textAboutUsHeader)).getText().toString());
		}
	}

	/** The class's page from the classes list, then its book button. */
	private CardDetailFragment classDates(String name) throws Exception {
		// Opens the class from the classes list. It clicks the book button only once
		// saveMainLayout is visible, and returns the date screen once datesWrapper holds at least
		// one date row.
		BizBaseActivity app = home("116");
		tap(app.findViewById(R.id.menuLayout), "Classes");
		until(() -> screen(app) instanceof ItemListFragment && child(app.findViewById(R.id.mainLayout), name) != null);
		tap(app.findViewById(R.id.mainLayout), name);
		until(() -> screen(app) instanceof BizInfoFragment && app.findViewById(R.id.saveMainLayout).getVisibility() == View.VISIBLE);
		app.findViewById(R.id.btnSaveMainLayout).performClick();
		until(() -> screen(app) instanceof CardDetailFragment && ((ViewGroup) app.findViewById(R.id.datesWrapper)).getChildCount() > 0);
		return (CardDetailFragment) screen(app);
	}

	@Test
	public void bookAClassDate() throws Exception {
		// With UTC as the default zone, the row reads 07:00 and DTSTART equals the UTC epoch of 6
		// May 2030 07:00.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// With the calendar permissions granted, the app can write to the device calendar.
		// setupContentProvider registers the nested Calendar under CalendarContract's authority
		// and hands back the instance whose event the test reads.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		Calendar calendar = Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
		ViewGroup dates = classDates("Morning yoga").getView().findViewById(R.id.datesWrapper);
		// Row 0 is a date with free places and row 1 is one that is fully booked; the rows stay in
		// this order.
		View first = dates.getChildAt(0), full = dates.getChildAt(1);
		assertEquals("06/05/2030, 07:00-08:30", text(first, R.id.txtDateFrom));
		assertEquals("Maya", text(first, R.id.txtWithContent));
		// The "Only N places left!" line shows at 5 places left here. The Pilates test finds it
		// hidden with 10 left.
		assertEquals("Only 5 places left!", text(first, R.id.LastLeft)); // 6 places, 1 booked
		assertEquals(View.GONE, full.findViewById(R.id.btn_choose).getVisibility()); // 6 booked
		assertEquals("Fully booked", text(full, R.id.txtPlacesName));
		first.findViewById(R.id.btn_choose).performClick(); // free: the confirmation
		Activity app = (Activity) first.getContext();
		until(() -> app.findViewById(R.id.bookingConfirm) != null);
		((CheckBox) app.findViewById(R.id.bookingCalendar)).setChecked(true);
		app.findViewById(R.id.bookingConfirm).performClick();
		// One more booking takes the count from 5 to 4. The store then holds two bookings for date
		// 7101: the one already there and this one.
		until(() -> "Only 4 places left!".equals(text(first, R.id.LastLeft)));
		assertEquals(2, standin.store().where("bookings", "date_id", "7101").size());
		assertEquals("Morning yoga", calendar.event.getAsString(CalendarContract.Events.TITLE));
		// DTSTART is in milliseconds: the epoch seconds of 6 May 2030 07:00 UTC times 1000.
		assertEquals(java.time.LocalDateTime.of(2030, 5, 6, 7, 0).toEpochSecond(java.time.ZoneOffset.UTC) * 1000, (long) calendar.event.getAsLong(CalendarContract.Events.DTSTART));
		// A second tap on the date just booked is answered with the menu_label_453 toast.
		first.findViewById(R.id.btn_choose).performClick(); // again: already booked
		until(() -> app.getString(R.string.menu_label_453).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void paidClassNeedsAMerchantAndDateOrder() throws Exception {
		// bookAClassDate reads 6 May as 06/05/2030. With this setting, a date is written month
		// first, so 7 May reads 05/07/2030.
		AnimationConfig.setDateFormat("1"); // month first
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		View date = ((ViewGroup) classDates("Pilates").getView().findViewById(R.id.datesWrapper)).getChildAt(0);
		assertEquals("05/07/2030, 18:00-19:00", text(date, R.id.txtDateFrom));
		assertEquals("10 places left", text(date, R.id.txtPlacesName));
		assertEquals(View.GONE, date.findViewById(R.id.LastLeft).getVisibility()); // more than 5 left
		// A paid class shows a dialog with the menu_label_330 message. No booking row is written
		// for date 7103.
		date.findViewById(R.id.btn_choose).performClick();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.menu_label_330), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
		assertTrue(standin.store().where("bookings", "date_id", "7103").isEmpty());
	}

	/**
	 * Casts the found view to TextView, so the id must name a text view inside root.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The device's calendar: one calendar, the events added. */
	public static class Calendar extends ContentProvider {
		/**
		 * The values of the last insert: null until the app inserts an event, then replaced by
		 * each later insert.
		 */
		ContentValues event;

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(columns);
			// One row with the value 1 answers a calendars query, and any query once an event
			// exists; other queries get no rows. The row has one value, so it fits a projection of
			// exactly one column; MatrixCursor rejects a row of another length.
			if (uri.equals(CalendarContract.Calendars.CONTENT_URI) || event != null) cursor.addRow(new Object[]{1});
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Keeps the values for the test and returns the request URI unchanged.
			event = values;
			return uri;
		}

		/**
		 * onCreate returns true so the provider can be used. The other operations do nothing and
		 * return null or zero.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void bookAnAppointment() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		BizBaseActivity app = home("116");
		tap(app.findViewById(R.id.menuLayout), "Appointments");
		// The Coloring row is what the test waits for as a sign that the services list has loaded.
		until(() -> screen(app) instanceof AddAppointmentFragment && child(app.findViewById(R.id.serviceTypeMainLayout), "Coloring") != null);
		View staff = app.findViewById(R.id.scheduleWithMainLayout), services = app.findViewById(R.id.serviceTypeMainLayout);
		assertNotNull(child(staff, "Omer"));
		// Picking Haircut narrows the staff to those who give it: Omer goes and Maya stays.
		tap(services, "Haircut"); // only Maya gives haircuts
		until(() -> child(staff, "Omer") == null && child(staff, "Maya") != null);
		tap(staff, "Maya");
		// Picking Maya afterwards leaves both Coloring and Haircut listed.
		until(() -> child(services, "Coloring") != null && child(services, "Haircut") != null);
		
		app.findViewById(R.id.searchButton).performClick();
		until(() -> screen(app) instanceof SetMeetingFragment);
		assertEquals("Haircut\nWith Maya", ((TextView) app.findViewById(R.id.meetingWith)).getText().toString());
		// At 10:00 the 45-minute haircut would end at 10:45. It starts before the booked one ends
		// at 10:15, so the booking is refused with the menu_label_221 toast.
		meetingAt(app, 10, 0); // 45 minutes: the haircut booked from 9:30 to 10:15 is in the way
		app.findViewById(R.id.meetingBook).performClick();
		until(() -> app.getString(R.string.menu_label_221).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// 10:15 starts exactly as the booked haircut ends, so this time the booking goes through
		// to the confirmation.
		meetingAt(app, 10, 15);
		app.findViewById(R.id.meetingBook).performClick();
		until(() -> app.findViewById(R.id.bookingConfirm) != null);
		((EditText) app.findViewById(R.id.bookingNote)).setText("Short, please");
		app.findViewById(R.id.bookingConfirm).performClick();
		until(() -> app.getString(R.string.menu_label_225).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		JsonObject booking = standin.store().find("bookings", "comment", "Short, please");
		assertEquals("1101", booking.get("emp_id").getAsString());
		// These are epoch seconds, unlike the calendar's milliseconds. The end is start + 45 × 60
		// = start + 2700.
		long start = java.time.LocalDateTime.of(2030, 5, 9, 10, 15).toEpochSecond(java.time.ZoneOffset.UTC);
		assertEquals(start + " " + (start + 45 * 60), booking.get("start").getAsString() + " " + booking.get("end").getAsString());
		// The same slot booked again is answered with the menu_label_453 toast.
		app.findViewById(R.id.meetingBook).performClick(); // the same time again: already booked
		until(() -> app.getString(R.string.menu_label_453).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	/** A service picked offline (the staff is not filtered), then its chip closed: the staff stays. */
	@Test
	public void closeAServicePickedOffline() throws Exception {
		BizBaseActivity app = home("116");
		tap(app.findViewById(R.id.menuLayout), "Appointments");
		until(() -> screen(app) instanceof AddAppointmentFragment && child(app.findViewById(R.id.serviceTypeMainLayout), "Coloring") != null);
		// The network is removed after the services have loaded but before the tap. The Haircut
		// pick is therefore made offline and the staff list is not narrowed.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tap(app.findViewById(R.id.serviceTypeMainLayout), "Haircut");
		ViewGroup chip = app.findViewById(R.id.serviceTypeLocation);
		until(() -> chip.getChildCount() > 0);
		// changeView closes the service chip, and the wait lasts until its layout is gone. Omer,
		// never filtered out, is still listed.
		chip.findViewById(R.id.changeView).performClick();
		until(() -> app.findViewById(R.id.serviceTypeLinearLayout).getVisibility() == View.GONE);
		assertNotNull(child(app.findViewById(R.id.scheduleWithMainLayout), "Omer"));
	}

	/** The meeting's time picked: 9 May 2030 at that hour. */
	private static void meetingAt(BizBaseActivity app, int hour, int minute) {
		app.findViewById(R.id.meetingTime).performClick();
		// The time button opens the date dialog first, under the fragment tag "date", and the time
		// dialog only after its done button.
		until(() -> app.getSupportFragmentManager().findFragmentByTag("date") != null);
		DatePickerDialog date = (DatePickerDialog) app.getSupportFragmentManager().findFragmentByTag("date");
		// The month argument counts from zero, so 4 is May.
		date.onDayOfMonthSelected(2030, 4, 9);
		date.getView().findViewById(com.fourmob.datetimepicker.R.id.done).performClick();
		until(() -> app.getSupportFragmentManager().findFragmentByTag("time") != null);
		TimePickerDialog time = (TimePickerDialog) app.getSupportFragmentManager().findFragmentByTag("time");
		((RadialPickerLayout) time.getView().findViewById(com.fourmob.datetimepicker.R.id.time_picker)).setTime(hour, minute);
		time.getView().findViewById(com.fourmob.datetimepicker.R.id.done_button).performClick();
		// %02d pads each field: meetingAt(app, 10, 15) waits for "09/05/2030, 10:15", and a 9
		// o'clock hour would read "09".
		until(() -> String.format("09/05/2030, %02d:%02d", hour, minute).equals(((TextView) app.findViewById(R.id.meetingTime)).getText().toString()));
	}

	@Test
	public void chatsMenuButtonShowsItsBadge() throws Exception {
		BizBaseActivity app = home("116");
		// child finds the "Chat" label. Its parent is the menu button that holds the badge.
		View chat = (View) child(app.findViewById(R.id.menuLayout), "Chat").getParent();
		assertEquals(View.GONE, chat.findViewById(R.id.menuButtonBadge).getVisibility());
		// Calling onMessage directly is enough to make the badge visible, with no server work.
		app.onMessage(7, ""); // the word of new messages, as background work would send it (nothing in the program does)
		assertEquals(View.VISIBLE, chat.findViewById(R.id.menuButtonBadge).getVisibility());
	}

	/** A message sent shows in the conversation's list at once. */
	@Test
	public void aMessageSentShowsInTheListAtOnce() throws Exception {
		BizBaseActivity app = home("116");
		tap(app.findViewById(R.id.menuLayout), "Chat");
		// ConnectionHelper keeps its state from one test to the next, so the customer may already
		// be registered. Sign-in runs only when not.
		if (!ConnectionHelper.isRegistered("110")) { // the sign-up first
			until(() -> app.credentialsShowing);
			ContentScreensTest.signIn(app, standin);
			tap(app.findViewById(R.id.menuLayout), "Chat");
		}
		until(() -> screen(app) instanceof ChatFragment && ((ListView) app.findViewById(R.id.listBtnList)).getAdapter() != null);
		ListView list = app.findViewById(R.id.listBtnList);
		int before = list.getCount();
		((EditText) app.findViewById(R.id.textBox)).setText("Is there parking?");
		app.findViewById(R.id.bt_send).performClick();
		// The count is checked straight after the click with no wait, so the sent message must
		// join the list at once.
		assertEquals(before + 1, list.getCount());
	}

	@Test
	public void chatWithTheBusiness() throws Exception {
		// An empty phone number in the customer table makes the Chat tap show the sign-up instead
		// of the chat.
		ConnectionHelper.updateCustomer("110", "tbl_customers", "cust_phone1=''"); // signed out (the helper outlives a test)
		BizBaseActivity app = home("116");
		tap(app.findViewById(R.id.menuLayout), "Chat"); // not a member yet: the sign-up instead
		until(() -> app.credentialsShowing);
		assertFalse(screen(app) instanceof ChatFragment);
		String customer = ContentScreensTest.signIn(app, standin); // signed up
		// The store gets Hello 1 to Hello 21, with the same time on all of them.
		for (int i = 1; i <= 21; i++) // 21 messages: the last 20 and the earlier-messages row
			standin.store().table("chats").add(JsonParser.parseString("{\"biz_id\": \"110\", \"cust_id\": \"" + customer + "\", \"type\": 1, \"message\": \"Hello " + i + "\", \"time\": \"2030-05-01 09:00:00\"}").getAsJsonObject());
		tap(app.findViewById(R.id.menuLayout), "Chat");
		// The count of 21 is the earlier-messages row plus the last 20 messages. Hello 1 is left
		// out, which is why row 1 is Hello 2.
		until(() -> screen(app) instanceof ChatFragment && ((ListView) app.findViewById(R.id.listBtnList)).getCount() == 21);
		ListView list = app.findViewById(R.id.listBtnList);
		assertEquals(-99, ((ChatMessage) list.getAdapter().getItem(0)).getType());
		assertEquals("Hello 2", ((ChatMessage) list.getAdapter().getItem(1)).getMessage());
		((EditText) app.findViewById(R.id.textBox)).setText("Is there parking?");
		app.findViewById(R.id.bt_send).performClick();
		ChatMessage sent = (ChatMessage) list.getAdapter().getItem(21);
		// The sent message gets a local timestamp in the yyyy-MM-dd HH:mm:ss form.
		assertTrue(sent.getTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		until(() -> standin.store().where("chats", "message", "Is there parking?").size() == 1);
		// A reply written to the store after the send must show up in the open list, which until
		// polls for.
		standin.store().table("chats").add(JsonParser.parseString("{\"biz_id\": \"110\", \"cust_id\": \"" + customer + "\", \"type\": 1, \"message\": \"Yes, behind the studio\", \"time\": \"2030-05-01 09:05:00\"}").getAsJsonObject());
		until(() -> "Yes, behind the studio".equals(((ChatMessage) list.getAdapter().getItem(list.getCount() - 1)).getMessage()));
		
		// The reply comes last, with the sent message just before it.
		assertEquals("Is there parking?", ((ChatMessage) list.getAdapter().getItem(list.getCount() - 2)).getMessage());
	}
}
