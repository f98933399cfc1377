/*
 * Checks the owner's edit forms end to end. Each test opens the dashboard with MyAppTest.open,
 * walks into a form with entry, fills tagged fields inside formContainer and saves. It then reads
 * back the business's record or other rows in the Standin store, the reopened form, or the
 * customer's app from ContentScreensTest.cafe or MyAppTest.preview. field finds a view by tag in
 * the current form, select and value work on FormOption spinners, pick answers the photo editor's
 * request with a generated PNG, and save waits for the saved message. Moving between forms relies
 * on back presses: one returns to the item list, two reach the dashboard.
 */
package com.lormeDex;

import static com.jaltaTix.BizAppTest.child;
import static com.jaltaTix.BizAppTest.screen;
import static com.jaltaTix.BizAppTest.tap;
import static com.jaltaTix.BizAppTest.until;
import static com.jaltaTix.BizContentTest.list;
import static com.jaltaTix.BizContentTest.row;
import static com.jaltaTix.BizContentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.data.model.DayHours;
import com.data.model.FormOption;
import com.google.gson.JsonArray;
import com.jaltaTix.BizContentTest;
import com.jaltaTix.ItemListFragment;
import com.jaltaTix.Layout1;
import com.google.gson.JsonObject;
import com.jaltaTix.AddAppointmentFragment;
import com.jaltaTix.BizBaseActivity;
import com.jaltaTix.BizContentTest;
import com.jaltaTix.ContentScreensTest;
import com.jaltaTix.CouponFragment;
import com.jaltaTix.ItemListFragment;
import com.jaltaTix.LoyaltyTest;
import com.jaltaTix.SetMeetingFragment;
import com.jaltaTix.ShopProductsFragment;
import com.paptap.R;
import com.paptap.testing.Standin;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import devTools.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.stream.Stream;

/** The owner's forms, from the dashboard (behind the trial check: MyAppTest.open), and what they save in the business's app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OwnerFormsTest {
	/**
	 * Business 101 is the record every test edits; record() and day() look its row up again on
	 * each call.
	 */
	@Rule public final Standin standin = new Standin();

	@Test
	public void contactDetailsAreCheckedSavedAndReadBack() throws Exception {
		MyApp app = MyAppTest.open(standin, "101");
		// Fetched before the save and watched after it, so the wait below sees the store's update
		// to this same object.
		JsonObject row = record();
		entry(app, 2);
		EditText email = (EditText) app.findViewById(R.id.formContainer).findViewWithTag("biz_e_mail");
		assertEquals("hello@cornercafe.example", email.getText().toString());
		// An address without @ is refused, and the wrong_email toast is checked right after the
		// click.
		email.setText("hello at cafe");
		app.findViewById(R.id.btn_save_form).performClick();
		assertEquals(app.getString(R.string.wrong_email), ShadowToast.getTextOfLatestToast());
		email.setText("team@cornercafe.example");
		((EditText) app.findViewById(R.id.formContainer).findViewWithTag("biz_website")).setText("https://cornercafe.example/menu?day=mon");
		app.findViewById(R.id.btn_save_form).performClick();
		Standin.until(() -> row.get("biz_email").getAsString().equals("team@cornercafe.example"));
		assertEquals("https://cornercafe.example/menu?day=mon", row.get("biz_website").getAsString());
		// OwnerHost.appData reads the business through the app's data model, so the new email must
		// show there as well as in the raw row.
		assertEquals("team@cornercafe.example", OwnerHost.appData("101").getEmail());
	}

	@Test
	public void settingsAndAddressReopenWithWhatTheySaved() throws Exception {
		MyApp app = MyAppTest.open(standin, "101");
		entry(app, 1);
		// The settings fields load after entry, so the time-zone spinner can still be null here.
		Standin.until(() -> field(app, "biz_time_zone") != null);
		// Seeded time zone is -5; select then moves the spinner to the option with value "2" and
		// asserts it took.
		assertEquals("-5", value(field(app, "biz_time_zone")));
		select(field(app, "biz_time_zone"), "2");
		select(field(app, "biz_dir"), "rtl");
		app.findViewById(R.id.btn_save_form).performClick();
		Standin.until(() -> record().get("biz_dir").getAsString().equals("rtl"));
		// Back returns to the dashboard, where entry 4 is the address form; its state spinner
		// biz_addr_state_id is stored as biz_state.
		app.onBackPressed();
		entry(app, 4);
		select(field(app, "biz_addr_state_id"), "5");
		app.findViewById(R.id.btn_save_form).performClick();
		Standin.until(() -> record().get("biz_state").getAsString().equals("5"));
		app.onBackPressed();
		// Reopening settings must show all three saved values, the state among them, read back
		// from this form.
		entry(app, 1);
		Standin.until(() -> field(app, "biz_time_zone") != null);
		assertEquals("2", value(field(app, "biz_time_zone")));
		assertEquals("rtl", value(field(app, "biz_dir")));
		assertEquals("5", value(field(app, "biz_addr_state_id")));
	}

	@Test
	public void theStoreListingsPicturesReopenAndSaveAgain() throws Exception {
		MyApp app = MyAppTest.open(standin, "101");
		entry(app, 0);
		Standin.until(() -> field(app, "biz_submit_desc") != null);
		// Saving with no pictures and empty texts is refused with the fill_required_fields toast.
		app.findViewById(R.id.btn_save_form).performClick();
		assertEquals(app.getString(R.string.fill_required_fields), ShadowToast.getTextOfLatestToast());
		pick(app, "biz_submit_icon");
		pick(app, "biz_submit_splash");
		((EditText) field(app, "biz_submit_desc")).setText("Coffee and pastries all day.");
		((EditText) field(app, "biz_submit_sprt_url")).setText("https://cornercafe.example/help");
		((EditText) field(app, "biz_submit_priv_url")).setText("https://cornercafe.example/privacy");
		app.findViewById(R.id.btn_save_form).performClick();
		// Saved pictures come back as http URLs; the splash lands in both app_launch_url and
		// biz_splash, and the icon differs from it because each pick writes its own file.
		Standin.until(() -> record().get("app_icon_url").getAsString().startsWith("http"));
		assertEquals(record().get("app_launch_url"), record().get("biz_splash"));
		assertNotEquals(record().get("app_icon_url"), record().get("app_launch_url"));
		app.onBackPressed();
		entry(app, 0);
		// Each pass runs 50 ms of looper time so the reopened form can set its images; the wait
		// ends when both ImageViews have drawables.
		Standin.until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return field(app, "biz_submit_icon") != null && ((ImageView) field(app, "biz_submit_icon")).getDrawable() != null
					&& ((ImageView) field(app, "biz_submit_splash")).getDrawable() != null;
		});
		assertEquals("Coffee and pastries all day.", ((TextView) field(app, "biz_submit_desc")).getText().toString());
		((EditText) field(app, "biz_submit_desc")).setText("Coffee, tea and pastries all day.");
		app.findViewById(R.id.btn_save_form).performClick();
		// The second save needs no new pick, since the pictures are already set; app_description
		// takes the edited text.
		Standin.until(() -> record().get("app_description").getAsString().equals("Coffee, tea and pastries all day."));
	}

	@Test
	public void theBrandsNameIsTheAppsNameAndTheToolbarsTitleAndItReopensAsSaved() throws Exception {
		MyApp app = MyAppTest.open(standin, "101");
		entry(app, 3);
		Standin.until(() -> { // the cafe's icon and logo; it has no welcome screen
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return Stream.of("biz_submit_icon", "biz_logo").allMatch(tag -> ((ImageView) field(app, tag)).getDrawable() != null);
		});
		// The seeded cafe has no splash picture, so that ImageView starts empty.
		assertNull(((ImageView) field(app, "biz_submit_splash")).getDrawable());
		((EditText) field(app, "biz_short_name")).setText("Corner Bakery");
		// The splash is picked while empty and the logo replaced; the icon keeps its current
		// picture.
		for (String picture : new String[]{"biz_logo", "biz_submit_splash"})
			pick(app, picture);
		save(app);
		assertEquals("Corner Bakery", record().get("biz_short_name").getAsString());
		assertTrue(record().get("biz_logo").getAsString().startsWith("http"));
		assertEquals(record().get("app_launch_url"), record().get("biz_splash"));
		// The dashboard toolbar shows the new short name right after the save, without reopening.
		assertEquals("Corner Bakery", ((TextView) app.findViewById(R.id.toolbarLabel)).getText().toString());
		ContentScreensTest.cafe(); // its welcome's logo is the one the backend kept
		// biz_partial_data is a JSON preference written as the customer's app loaded; its biz_logo
		// must equal the URL the store kept.
		assertEquals(record().get("biz_logo").getAsString(), new JSONObject(Utils.getPref("biz_partial_data")).getString("biz_logo"));
		app.onBackPressed(); // opened again in the same session: the brand shows the pictures saved
		entry(app, 3);
		Standin.until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// Now all three pictures must load, the splash included.
			return Stream.of("biz_submit_icon", "biz_logo", "biz_submit_splash").allMatch(tag -> ((ImageView) field(app, tag)).getDrawable() != null);
		});
		((EditText) field(app, "biz_short_name")).setText("Corner Bakehouse");
		save(app);
		assertEquals("Corner Bakehouse", record().get("biz_short_name").getAsString());
	}

	@Test
	public void workingHoursReopenAsSaved() throws Exception {
		MyApp app = MyAppTest.open(standin, "101");
		entry(app, 5);
		// day_N is day N's start spinner and day_N_1 its end spinner; the asserts read their shown
		// labels.
		assertEquals("08:00", label(field(app, "day_0")));
		assertEquals("18:00", label(field(app, "day_0_1")));
		SwitchCompat sunday = (SwitchCompat) field(app, "day_6_isActive_1");
		assertFalse(sunday.isChecked());
		// select matches the option's value, and the stored day_end_hour must end up equal to it.
		select(field(app, "day_0_1"), "20:00");
		sunday.setChecked(true);
		app.findViewById(R.id.btn_save_form).performClick();
		// work_hours holds one object per day, indexed 0 to 6 as in the form's tags.
		Standin.until(() -> day(0).get("day_end_hour").getAsString().equals("20:00"));
		// Through the data model: day 0 ends at 20:00, day 1 keeps the seeded 08:00-18:00, and day
		// 6 is now active.
		List<DayHours> hours = OwnerHost.appData("101").getWorkingHours();
		assertEquals("08:00", hours.get(0).getStart());
		assertEquals("20:00", hours.get(0).getEnd());
		assertEquals("08:00-18:00", hours.get(1).getStart() + "-" + hours.get(1).getEnd());
		assertTrue(hours.get(6).isActive());
	}

	@Test
	public void itemFormsEditAndAddItemsThatAreReadBack() throws Exception {
		MyApp app = MyAppTest.open(standin, "101");
		// Entry 8 lists employees: row 0 is the seeded Noa, and row 1 opens an empty form for a
		// new one.
		entry(app, 8);
		Standin.until(() -> ((LinearLayout) app.findViewById(R.id.listContent)).getChildCount() == 2);
		entry(app, 0);
		View form = app.findViewById(R.id.formContainer);
		assertEquals("Noa Barista", ((EditText) form.findViewWithTag("be_name")).getText().toString());
		assertEquals("09:00", label(form.findViewWithTag("day_0")));
		((EditText) form.findViewWithTag("be_mail")).setText("noa@");
		// A mail with nothing after @ is refused with the wrong_email toast.
		app.findViewById(R.id.btn_save_form).performClick();
		assertEquals(app.getString(R.string.wrong_email), ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewWithTag("be_mail")).setText("noa@cornercafe.example");
		((EditText) form.findViewWithTag("be_name")).setText("Noa Levi");
		app.findViewById(R.id.btn_save_form).performClick();
		// Employee be_id 1 is fetched once and watched until the name change reaches it.
		JsonObject noa = standin.store().find("employees", "be_id", "1");
		Standin.until(() -> noa.get("be_name").getAsString().equals("Noa Levi"));

		// Two backs leave the form and then the employee list, back to the dashboard.
		app.onBackPressed();
		app.onBackPressed();
		// Entry 12 lists product categories; row 2 opens a new one, saved here as Soups.
		entry(app, 12);
		Standin.until(() -> ((LinearLayout) app.findViewById(R.id.listContent)).getChildCount() == 3);
		entry(app, 2);
		((EditText) app.findViewById(R.id.formContainer).findViewWithTag("md_head")).setText("Soups");
		app.findViewById(R.id.btn_save_form).performClick();
		Standin.until(() -> standin.store().find("product_categories", "name", "Soups") != null);
		// The new category must get id 93 from the store.
		assertEquals(93, standin.store().find("product_categories", "name", "Soups").get("id").getAsInt());
		// Kinds 9 to 15 each open their list, then row 0, and must build at least one form field;
		// the message names the kind that fails. The two backs first leave the previous form and
		// list.
		for (int kind = 9; kind < 16; kind++) {
			app.onBackPressed();
			app.onBackPressed();
			entry(app, kind);
			Standin.until(() -> ((LinearLayout) app.findViewById(R.id.listContent)).getChildCount() > 0);
			entry(app, 0);
			assertTrue("form " + kind, ((LinearLayout) app.findViewById(R.id.formContainer)).getChildCount() > 0);
		}
	}

	@Test
	public void aNewServiceAndANewClassAreSavedOnce() throws Exception {
		MyApp app = MyAppTest.open(standin, "101");
		// Entry 9 lists services: two seeded ones, then row 2, a new-service form.
		entry(app, 9);
		Standin.until(() -> ((LinearLayout) app.findViewById(R.id.listContent)).getChildCount() == 3);
		entry(app, 2);
		((EditText) field(app, "bmt_name")).setText("Espresso course");
		app.findViewById(R.id.btn_save_form).performClick();
		// A name alone is refused; the duration is also required.
		assertEquals(app.getString(R.string.fill_required_fields), ShadowToast.getTextOfLatestToast());
		select(field(app, "bmt_duration"), "1");
		save(app);
		JsonObject course = standin.store().find("services", "bmt_name", "Espresso course");
		// The duration option with value "1" is stored as "1:0:0".
		assertEquals("1:0:0", course.get("bmt_duration").getAsString());
		((EditText) field(app, "bmt_name")).setText("Espresso course for two");
		// The form stays open after the save, so this second save must update the same row; three
		// services, the two seeded plus this one, prove no copy was added.
		app.findViewById(R.id.btn_save_form).performClick();
		Standin.until(() -> course.get("bmt_name").getAsString().equals("Espresso course for two"));
		assertEquals(3, standin.store().where("services", "biz_id", "101").size());

		app.onBackPressed();
		app.onBackPressed();
		entry(app, 11);
		Standin.until(() -> ((LinearLayout) app.findViewById(R.id.listContent)).getChildCount() == 3);
		entry(app, 2);
		((EditText) field(app, "class_name")).setText("Milk foam");
		((EditText) field(app, "class_desc")).setText("An hour with the steam wand.");
		((EditText) field(app, "class_cap")).setText("4");
		// the employee shown (Noa, the only one) and her services, which the form may ask for as it opens
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// The class form shows progressDialog while it loads its choices; the employee spinner is
		// read only after it closes.
		Standin.until(() -> !app.progressDialog.isShowing());
		// The employees spinner defaults to value "1", and service "2" is chosen.
		assertEquals("1", value(field(app, "employees")));
		select(field(app, "service"), "2");
		app.findViewById(R.id.btn_save_form).performClick();
		Standin.until(() -> standin.store().find("classes", "name", "Milk foam") != null);
		JsonObject foam = standin.store().find("classes", "name", "Milk foam");
		// employeeIds and serviceId keep the spinner values as strings.
		assertEquals("1", foam.get("employeeIds").getAsString());
		assertEquals("2", foam.get("serviceId").getAsString());

		app.onBackPressed();
		app.onBackPressed();
		entry(app, 8);
		Standin.until(() -> ((LinearLayout) app.findViewById(R.id.listContent)).getChildCount() == 2);
		entry(app, 1);
		((EditText) field(app, "be_name")).setText("Eli");
		((EditText) field(app, "be_mail")).setText("eli@cornercafe.example");
		save(app); // with no picture: the backend gives a default one
		// the customer: the cafe's app, with appointments and classes in its menu (setup in the stand-in's store)
		addModule("17", "Appointments", "Calendar");
		// Added only after the owner's saves, so cafe() below opens a menu that already has both
		// modules.
		addModule("3", "Classes", "List");
		BizBaseActivity cafe = ContentScreensTest.cafe();
		// Appointments must offer both the new employee Eli and the renamed service before
		// anything is tapped.
		tap(cafe.findViewById(R.id.menuLayout), "Appointments");
		until(() -> screen(cafe) instanceof AddAppointmentFragment && child(cafe.findViewById(R.id.scheduleWithMainLayout), "Eli") != null
				&& child(cafe.findViewById(R.id.serviceTypeMainLayout), "Espresso course for two") != null);
		tap(cafe.findViewById(R.id.serviceTypeMainLayout), "Espresso course for two");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Eli is awaited again after the service tap, and only then tapped.
		until(() -> child(cafe.findViewById(R.id.scheduleWithMainLayout), "Eli") != null);
		tap(cafe.findViewById(R.id.scheduleWithMainLayout), "Eli");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		cafe.findViewById(R.id.searchButton).performClick();
		until(() -> screen(cafe) instanceof SetMeetingFragment);
		// The meeting header joins the service and the employee on two lines.
		assertEquals("Espresso course for two\nWith Eli", ((TextView) cafe.findViewById(R.id.meetingWith)).getText().toString());
		tap(cafe.findViewById(R.id.menuLayout), "Classes");
		until(() -> screen(cafe) instanceof ItemListFragment && child(cafe.findViewById(R.id.mainLayout), "Milk foam") != null);
	}

	@Test
	public void aProductInANewCategoryIsInTheShopUnderItAtItsPrice() throws Exception {
		MyApp app = MyAppTest.open(standin, "101");
		entry(app, 12);
		Standin.until(() -> ((LinearLayout) app.findViewById(R.id.listContent)).getChildCount() == 3);
		entry(app, 2);
		((EditText) field(app, "md_head")).setText("Bagels");
		// Bagels becomes the shop's third category, after Drinks and Pastries.
		save(app);
		app.onBackPressed();
		app.onBackPressed();
		entry(app, 10); // the products, and an "add" in each category
		// Six rows once Bagels exists; row 5 opens the new product form that ends up under Bagels.
		Standin.until(() -> ((LinearLayout) app.findViewById(R.id.listContent)).getChildCount() == 6);
		entry(app, 5);
		((EditText) field(app, "md_head")).setText("Sesame bagel");
		pick(app, "md_icon");
		((EditText) field(app, "md_original_price")).setText("3.80");
		((EditText) field(app, "description")).setText("With cream cheese.");
		save(app);

		BizBaseActivity cafe = ContentScreensTest.cafe();
		BizContentTest.module(cafe, "Shop", ShopProductsFragment.class);
		ViewGroup categories = (ViewGroup) cafe.findViewById(R.id.categoryContainer);
		until(() -> categories.getChildCount() == 4); // all, Drinks, Pastries, Bagels
		// Child 3 is Bagels, after the all chip and the two seeded categories.
		categories.getChildAt(3).performClick();
		until(() -> screen(cafe) instanceof ShopProductsFragment && screen(cafe).getView() != null && child(screen(cafe).getView(), "Sesame bagel") != null);
		// Row 0 of the grid list under Bagels; its price shows as 3.80 followed by the currency.
		View bagel = row(list(screen(cafe), R.id.gridview, 1), 0);
		assertEquals("3.80 USD", text(bagel, R.id.productPrice));
	}

	@Test
	public void theSeededCouponAndANewOneAreSaved() throws Exception {
		MyApp app = MyAppTest.open(standin, "101");
		entry(app, 13);
		Standin.until(() -> ((LinearLayout) app.findViewById(R.id.listContent)).getChildCount() == 3);
		// Row 0 is the seeded coupon 201: not sold, buy value 10, valid from 01/01/2026.
		entry(app, 0);
		assertFalse(((SwitchCompat) field(app, "sell_coupon")).isChecked());
		assertEquals("10", ((TextView) app.findViewById(R.id.textBuy)).getText().toString());
		assertEquals("01/01/2026", ((TextView) field(app, "1_valid_field")).getText().toString());
		pick(app, "md_icon");
		((EditText) field(app, "md_head")).setText("15% off coffee");
		((EditText) app.findViewById(R.id.textBuy)).setText("15");
		app.findViewById(R.id.btn_save_form).performClick();
		JsonObject seeded = standin.store().find("coupons", "id", "201");
		Standin.until(() -> seeded.get("header").getAsString().equals("15% off coffee"));
		assertEquals("15", seeded.get("discountValue").getAsString());
		// The end date is left alone and keeps its seeded 2035-12-31.
		assertEquals("2035-12-31", seeded.get("endDate").getAsString());

		app.onBackPressed(); // the seeded free croissant: buy one, get one, and it saves unchanged
		Standin.until(() -> ((LinearLayout) app.findViewById(R.id.listContent)).getChildCount() == 3);
		entry(app, 1);
		// radio0 is the checked coupon type, with get value 1.
		assertTrue(((RadioButton) app.findViewById(R.id.radio0)).isChecked());
		assertEquals("1", ((TextView) app.findViewById(R.id.textGet)).getText().toString());
		assertEquals("01/01/2026", ((TextView) field(app, "1_valid_field")).getText().toString());
		// The seeded picture is shown before saving, so this save carries it and needs no pick.
		Standin.until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return ((ImageView) field(app, "md_icon")).getDrawable() != null;
		});
		save(app);

		app.onBackPressed();
		Standin.until(() -> ((LinearLayout) app.findViewById(R.id.listContent)).getChildCount() == 3);
		// Row 2 opens a new coupon, which starts not sold.
		entry(app, 2);
		assertFalse(((SwitchCompat) field(app, "sell_coupon")).isChecked());
		((EditText) field(app, "md_head")).setText("Second cup free");
		((EditText) field(app, "md_desc")).setText("Buy one, get one.");
		((EditText) app.findViewById(R.id.textBuy)).setText("1");
		((EditText) app.findViewById(R.id.textGet)).setText("1");
		pick(app, "md_icon");
		// Each date box opens the datepicker fragment; the loop waits for it to appear, and after
		// done waits for it to close before the next box.
		for (String box : new String[]{"1_valid_field", "2_valid_field"}) {
			field(app, box).performClick();
			Standin.until(() -> app.getSupportFragmentManager().findFragmentByTag("datepicker") != null);
			com.fourmob.datetimepicker.date.DatePickerDialog picker = (com.fourmob.datetimepicker.date.DatePickerDialog)
					app.getSupportFragmentManager().findFragmentByTag("datepicker");
			// The month is zero-based: 5 becomes June, stored below as 2026-06-01, and 7 becomes
			// August for the second box.
			picker.onDayOfMonthSelected(2026, box.startsWith("1") ? 5 : 7, 1);
			picker.getView().findViewById(com.fourmob.datetimepicker.R.id.done).performClick();
			Standin.until(() -> app.getSupportFragmentManager().findFragmentByTag("datepicker") == null);
		}
		app.findViewById(R.id.btn_save_form).performClick();
		Standin.until(() -> standin.store().find("coupons", "header", "Second cup free") != null);
		JsonObject added = standin.store().find("coupons", "header", "Second cup free");
		// This buy-one-get-one coupon is stored with couponType "2".
		assertEquals("2", added.get("couponType").getAsString());
		assertEquals("2026-06-01", added.get("validFrom").getAsString());
		// Its picked picture is uploaded as its own image, unlike the seeded coupon's.
		assertNotEquals(seeded.get("image"), added.get("image"));
		BizBaseActivity cafe = ContentScreensTest.cafe(); // a push naming it opens it in the app
		// The push carries "Coupons_Info", "26" and the new coupon's id; the customer's app must
		// open a CouponFragment showing it.
		LoyaltyTest.push(cafe, "Coupons_Info", "26", added.get("id").getAsString());
		until(() -> screen(cafe) instanceof CouponFragment && child(cafe.findViewById(R.id.mainLayout), "Second cup free") != null);
	}

	@Test
	public void aCouponSoldAtAPriceReopensSoldAtThatPrice() throws Exception {
		MyApp app = MyAppTest.open(standin, "101");
		entry(app, 13);
		Standin.until(() -> ((LinearLayout) app.findViewById(R.id.listContent)).getChildCount() == 3);
		entry(app, 0);
		// The price wrapper v_coupon_price stays GONE until sell_coupon is turned on.
		assertEquals(View.GONE, field(app, "v_coupon_price").getVisibility());
		field(app, "sell_coupon").performClick();
		// Half a second of looper time lets the switch reveal the price field.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, field(app, "coupon_price").getVisibility());
		((EditText) field(app, "coupon_price")).setText("6.80");
		pick(app, "md_icon");
		save(app);
		app.onBackPressed();
		Standin.until(() -> ((LinearLayout) app.findViewById(R.id.listContent)).getChildCount() == 3);
		entry(app, 0);
		// Reopened, the coupon must still be sold, the price row visible and the price 6.80.
		assertTrue(((SwitchCompat) field(app, "sell_coupon")).isChecked());
		assertEquals(View.VISIBLE, field(app, "v_coupon_price").getVisibility());
		assertEquals("6.80", ((EditText) field(app, "coupon_price")).getText().toString());
		BizBaseActivity cafe = ContentScreensTest.cafe(); // the business app's coupon has that price
		// Coupon 201 pushed to the customer's app; its button text starts with the price.
		LoyaltyTest.push(cafe, "Coupons_Info", "26", "201");
		until(() -> screen(cafe) instanceof CouponFragment && ((TextView) cafe.findViewById(R.id.btn_ok)).getText().toString().startsWith("6.80"));

		// Turned off and saved without reopening; the same coupon must then show the
		// menu_label_270 text.
		field(app, "sell_coupon").performClick(); // no longer sold: free in the business app
		save(app);
		cafe.onBackPressed();
		// Back from the coupon returns to the list, so the second push starts from there.
		until(() -> screen(cafe) instanceof ItemListFragment);
		LoyaltyTest.push(cafe, "Coupons_Info", "26", "201");
		until(() -> screen(cafe) instanceof CouponFragment && ((TextView) cafe.findViewById(R.id.btn_ok)).getText().toString().equals(cafe.getString(R.string.menu_label_270)));
	}

	@Test
	public void aClassSetByDurationReopensSetByDuration() throws Exception {
		MyApp app = MyAppTest.open(standin, "101");
		// Row 0, an existing class, is opened twice; each time dur_by_serv must still show the
		// menu_label_444 option checked after the previous pass saved a new name.
		for (String name : new String[]{"Latte art for two", "Latte art at home"}) {
			entry(app, 11);
			Standin.until(() -> ((LinearLayout) app.findViewById(R.id.listContent)).getChildCount() == 3);
			entry(app, 0);
			RadioGroup by = (RadioGroup) field(app, "dur_by_serv");
			assertEquals(app.getString(R.string.menu_label_444), ((RadioButton) by.findViewById(by.getCheckedRadioButtonId())).getText().toString());
			((EditText) field(app, "class_name")).setText(name);
			save(app);
			app.onBackPressed();
			app.onBackPressed();
		}
	}

	@Test
	public void aModulesDetailsRenameItInTheModulesTheSessionAndTheAppsMenu() throws Exception {
		MyApp app = MyAppTest.open(standin, "101");
		entry(app, 6);
		((LinearLayout) app.findViewById(R.id.listContent)).getChildAt(3).findViewById(R.id.moduleDetails).performClick();
		// Module row 3's details button opens its form; idling builds it, and the seeded mobile
		// name is Specials.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Specials", ((TextView) field(app, "mod_mobile_name")).getText().toString());
		((EditText) field(app, "mod_name")).setText("Weekly offers");
		((EditText) field(app, "mod_mobile_name")).setText("Offers");
		Standin.until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return ((ImageView) field(app, "mod_icon")).getDrawable() != null; // its icon as it is
		});
		save(app);
		app.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// Back on the modules list, row 3's label shows the new mod_name.
		assertEquals("Weekly offers", ((TextView) ((LinearLayout) app.findViewById(R.id.listContent)).getChildAt(3).findViewById(R.id.txtName)).getText().toString());
		// The session's modules JSON holds the new mod_mobile_name.
		assertEquals("Offers", app.session.getModules().getJSONObject(3).getString("mod_mobile_name"));
		// The preview waits for Offers, and no visible text may still read Specials.
		assertFalse(MyAppTest.texts(MyAppTest.preview(app, "Offers").getWindow().getDecorView()).contains("Specials"));
	}

	@Test
	public void aListsRowOpensItsFormAndItsPageOfVideosTheVideosForm() throws Exception {
		MyApp app = MyAppTest.open(standin, "101");
		entry(app, 6);
		((LinearLayout) app.findViewById(R.id.listContent)).getChildAt(4).findViewById(R.id.txtName).performClick(); // Videos
		// Level 1 of the Videos list with one row; clicking it opens that row's form.
		rows(app, 1, 1).getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) field(app, "md_head")).setText("Roasting day");
		save(app);
		app.onBackPressed();
		rows(app, 1, 1).getChildAt(0).findViewById(R.id.txtDescription).performClick(); // its page: the video
		rows(app, 2, 1).getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The row's page at level 2 holds one video, whose link is md_info.
		EditText link = (EditText) field(app, "md_info");
		assertEquals("https://www.youtube.com/watch?v=cornercafe01", link.getText().toString());
		link.setText("https://www.youtube.com/watch?v=roastday02");
		save(app);
		Layout1 business = MyAppTest.preview(app, "Videos");
		// In the preview, the Videos list's first row must carry the new name, and tapping it must
		// start a view of the new link.
		View row = BizContentTest.row(BizContentTest.list(BizContentTest.module(business, "Videos", ItemListFragment.class), R.id.listBtnList, 1), 0);
		assertEquals("Roasting day", ((TextView) row.findViewById(R.id.itemName)).getText().toString());
		row.performClick();
		// peekNextStartedActivity leaves the intent queued, so getNextStartedActivity can still
		// read it below.
		Standin.until(() -> shadowOf(business).peekNextStartedActivity() != null);
		assertEquals("https://www.youtube.com/watch?v=roastday02", shadowOf(business).getNextStartedActivity().getDataString());
	}

	/** The list module's rows of the level, once they are count. */
	static LinearLayout rows(MyApp app, int level, int count) {
		// The fragment is looked up by tag on every check, so the wait follows whichever
		// RowsFragment is showing; its level argument separates a list's rows (1) from a row's
		// page (2).
		Standin.until(() -> {
			Fragment rows = app.getSupportFragmentManager().findFragmentByTag("RowsFragment");
			return rows != null && rows.getView() != null && rows.getArguments().getInt("level") == level
					&& ((LinearLayout) rows.getView().findViewById(R.id.listContent)).getChildCount() == count;
		});
		return (LinearLayout) app.getSupportFragmentManager().findFragmentByTag("RowsFragment").getView().findViewById(R.id.listContent);
	}

	/** Saves the form and waits for the app's word that it is saved. */
	private static void save(MyApp app) {
		app.findViewById(R.id.btn_save_form).performClick();
		// The saved message is found by walking the visible texts, so it counts only while it is
		// displayed.
		Standin.until(() -> MyAppTest.texts(app.getWindow().getDecorView()).contains(app.getString(R.string.forms_saved)));
	}

	/** Opens the entry of the list shown at the position (the dashboard's, a kind's items). */
	static void entry(MyApp app, int position) {
		// Idling first lets a pending rebuild finish so position indexes the current children;
		// idling after runs the work the click posts.
		shadowOf(Looper.getMainLooper()).idle();
		((LinearLayout) app.findViewById(R.id.listContent)).getChildAt(position).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The record's modules array in menu order; a missing array or an out-of-range position
	 * throws.
	 */
	static JsonObject module(JsonObject app, int position) {
		JsonArray modules = app.getAsJsonArray("modules");
		return modules.get(position).getAsJsonObject();
	}

	/** Setup: the business's menu gets the module (its record in the stand-in's store). */
	private void addModule(String id, String name, String viewType) {
		// A deep copy of module 0 keeps all its other fields while leaving the original untouched;
		// only id, name and view type are overridden.
		JsonObject module = module(record(), 0).deepCopy();
		module.addProperty("moduleId", id);
		module.addProperty("name", name);
		module.addProperty("viewType", viewType);
		// Appended to the end of the record's modules array.
		record().getAsJsonArray("modules").add(module);
	}

	/** The business's record in the stand-in. */
	private JsonObject record() {
		// Not cached, so each caller gets the row as the store holds it at that moment.
		return standin.store().find("bizapps", "biz_id", "101");
	}

	private JsonObject day(int day) {
		return record().getAsJsonArray("work_hours").get(day).getAsJsonObject();
	}

	private static View field(MyApp app, String tag) {
		// Null while no form is shown, so waits can poll it before the form is built; the tag
		// search covers the whole form tree.
		return app.findViewById(R.id.formContainer) == null ? null : app.findViewById(R.id.formContainer).findViewWithTag(tag);
	}

	private static String value(View spinner) {
		// Form spinners hold FormOption items: value is what select matches and what the stored
		// fields are compared with, label the shown text.
		return ((FormOption) ((Spinner) spinner).getSelectedItem()).getValue();
	}

	private static String label(View spinner) {
		return ((FormOption) ((Spinner) spinner).getSelectedItem()).getLabel();
	}

	/** Chooses the spinner's option of that value, the screen drawn before and after. */
	private static void select(View spinner, String value) {
		Spinner choices = (Spinner) spinner;
		// Idling first lets the spinner's options load.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Every option is scanned and the last matching one is selected; with no match the
		// selection stays and the assert below fails.
		for (int i = 0; i < choices.getCount(); i++)
			if (((FormOption) choices.getItemAtPosition(i)).getValue().equals(value))
				choices.setSelection(i);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(value, value(spinner));
	}

	/** A picture for the image field: its edit button, and the photo editor's picture. */
	private static void pick(MyApp app, String tag) throws Exception {
		// The image field's wrapper is tagged v_ plus the field's tag; its editImage button starts
		// the editor activity.
		field(app, "v_" + tag).findViewById(R.id.editImage).performClick();
		File picture = new File(app.getCacheDir(), tag + ".png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// A blank 64×40 ARGB PNG at full quality, written under the tag's name, so pictures
			// picked for different fields are separate files.
			Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The queued editor intent is answered with RESULT_OK and the file's Uri as imageFilePath;
		// getNextStartedActivity also removes it from the queue.
		shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("imageFilePath", Uri.fromFile(picture)));
	}
}
