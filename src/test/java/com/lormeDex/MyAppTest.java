/*
 * Drives the owner's MyApp activity under Robolectric against the Standin rule's store: each test
 * opens the dashboard, acts on views found by id, and then checks either the screen or the rows
 * the store holds after the app's requests. open writes biz_status "1" into the business record
 * before building the activity, so the screens behind the trial check appear; the one test that
 * skips it lands on EndTrialFragment instead. The tests hold a row returned by find and wait for
 * its fields to change, so they rely on the store updating that same object. preview, texts and
 * open are static so OwnerFormsTest reuses them.
 */
package com.lormeDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.data.model.AppData;
import com.jaltaTix.Layout1;
import com.google.gson.JsonObject;
import com.paptap.R;
import com.paptap.testing.Standin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;


/**
 * The owner's app. The stand-in answers every account as its billing leaves it, no plan paid and the trial over, so
 * MyApp opens on EndTrial; the tests of the screens behind that check set the account active in the stand-in's store
 * first (open), by test code alone.
 */
@RunWith(RobolectricTestRunner.class)
public class MyAppTest {
	/**
	 * JUnit builds a new instance of this class for each test method, so each test gets its own
	 * Standin and its own edits to the record.
	 */
	@Rule public final Standin standin = new Standin();

	@Test
	public void dashboardLoadsTheAppAndShowsTheTrialBanner() throws Exception {
		// Written into the record before open builds the activity, so the value is already there
		// when the dashboard first reads the business; the banner must then show exactly this
		// string.
		standin.store().find("bizapps", "biz_id", "101").addProperty("biz_trial_days", "12");
		MyApp app = open(standin, "101");
		assertEquals("Corner Cafe", ((TextView) app.findViewById(R.id.toolbarLabel)).getText().toString());
		LinearLayout entries = (LinearLayout) app.findViewById(R.id.listContent);
		// Seventeen dashboard entries for the seeded business; the positions passed to
		// OwnerFormsTest.entry index this same list.
		assertEquals(17, entries.getChildCount());
		// Three seconds of main-looper time are run so delayed posts execute before the trial
		// banner's visibility is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.VISIBLE, app.findViewById(R.id.trialLeftWrapper).getVisibility());
		assertEquals("12", ((TextView) app.findViewById(R.id.backToAppDays)).getText().toString());
	}

	@Test
	public void searchFindsCustomersAndOpensTheirActions() throws Exception {
		MyApp app = open(standin, "101");
		// The floating button opens the customer search; the query field and search button are
		// used only after this click.
		app.findViewById(R.id.fab).performClick();
		((EditText) app.findViewById(R.id.customerQS)).setText("dan");
		app.findViewById(R.id.btn_search_customer).performClick();
		LinearLayout results = (LinearLayout) app.findViewById(R.id.searchContent);
		// Results come back through the store's request, so the test waits for the two matches of
		// "dan" instead of asserting at once.
		Standin.until(() -> results.getChildCount() == 2);
		assertEquals("Dana Levi", ((TextView) results.getChildAt(0).findViewById(R.id.txtName)).getText().toString());
		results.getChildAt(0).performClick();
		// The customer form is built after the row click and its fields are found by tag, so both
		// the container and the tagged field must exist before the cast below.
		Standin.until(() -> app.findViewById(R.id.formContainer) != null && app.findViewById(R.id.formContainer).findViewWithTag("cust_email") != null);
		EditText email = (EditText) app.findViewById(R.id.formContainer).findViewWithTag("cust_email");
		assertEquals("dana@mail.example", email.getText().toString());
		email.setText("dana.levi@mail.example");
		app.findViewById(R.id.btn_save_form).performClick();
		// Passes only once the save has reached the store, with customer 501's row holding the new
		// address.
		Standin.until(() -> str(standin.store().find("admin_customers", "cust_id", "501"), "cust_email").equals("dana.levi@mail.example"));
	}

	@Test
	public void menuShowsBillingAndHelpAndLogsOut() throws Exception {
		MyApp app = open(standin, "101");
		assertTrue(((Toolbar) app.findViewById(R.id.toolbar)).getMenu().findItem(R.id.billingSettings).isVisible());
		// The billing screen reuses the listContent id; its fragment tag plus two children there
		// mark that it has loaded.
		shadowOf(app).clickMenuItem(R.id.billingSettings);
		Standin.until(() -> app.getSupportFragmentManager().findFragmentByTag("BillingFragment") != null
				&& ((LinearLayout) app.findViewById(R.id.listContent)).getChildCount() == 2);
		shadowOf(app).clickMenuItem(R.id.generalHelp);
		// getNextStartedActivity removes the help intent from the queue; only the ending /help of
		// its data is checked.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString().endsWith("/help"));
		shadowOf(app).clickMenuItem(R.id.generalLogout);
		// Logging out is expected to end MyApp with result code 80 and finish it.
		assertEquals(80, shadowOf(app).getResultCode());
		assertTrue(app.isFinishing());
	}

	@Test
	public void thePreviewOpensTheAppWithTheOwnersModules() throws Exception {
		MyApp app = open(standin, "101");
		// Entry 6 is the modules list: row 2's visibility switch is turned off and row 1 is moved
		// up, which must leave Shop as module 0 in the stored record.
		OwnerFormsTest.entry(app, 6);
		LinearLayout modules = (LinearLayout) app.findViewById(R.id.listContent);
		((Switch) modules.getChildAt(2).findViewById(R.id.moduleVisible)).setChecked(false);
		modules.getChildAt(1).findViewById(R.id.moveUp).performClick();
		Standin.until(() -> OwnerFormsTest.module(standin.store().find("bizapps", "biz_id", "101"), 0).get("name").getAsString().equals("Shop"));
		// texts lists visible strings in layout order, so indexOf compares positions: Shop must
		// come before About us, and the hidden Gallery must not appear at all.
		View screen = preview(app, "Shop").getWindow().getDecorView();
		assertTrue(texts(screen).indexOf("Shop") < texts(screen).indexOf("About us"));
		assertFalse(texts(screen).contains("Gallery"));
	}

	@Test
	public void theThemeChosenInItsPopupIsTheAppsBackgrounds() throws Exception {
		MyApp app = open(standin, "101");
		// Entry 16 opens the theme popup; three themes load and the app's current one, Classic, is
		// preselected.
		OwnerFormsTest.entry(app, 16);
		LinearLayout themes = (LinearLayout) app.findViewById(R.id.popupData);
		Standin.until(() -> themes.getChildCount() == 3);
		assertEquals("Classic", ((TextView) themes.getChildAt(0).findViewById(R.id.txtName)).getText().toString());
		assertTrue(themes.getChildAt(0).isSelected()); // the app's theme
		themes.getChildAt(2).performClick();
		app.findViewById(R.id.btnOkPopUp).performClick();
		// Each check first runs 100 ms of looper time so posted work from the OK click can
		// execute, then asks whether the activity is finishing.
		Standin.until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return app.isFinishing();
		});
		assertEquals(MyApp.THEME_CHANGED, shadowOf(app).getResultCode());
		// A new MyApp and preview load the business again, so the static AppData.Session.theme is
		// read after the saved choice, expected to be the night template.
		preview(open(standin, "101"), "About us");
		assertEquals("night", AppData.Session.theme.getTemplateName()); // the backgrounds' folder, templates/night/
	}

	/**
	 * The owner's preview: the business's app as the owner's edits left it, once its menu shows the text (the preview mode
	 * ended then, as a customer would see the app).
	 */
	static Layout1 preview(MyApp app, String text) {
		// The previewApp menu item must switch the session to view type Menu in preview mode; both
		// are waited for before the started intent is read.
		shadowOf(app).clickMenuItem(R.id.previewApp);
		Standin.until(() -> "Menu".equals(app.session.getViewType()) && AppData.Session.isPreview());
		// getNextStartedActivity removes the intent from Robolectric's queue, so this is the only
		// read of it.
		Intent preview = shadowOf(app).getNextStartedActivity();
		assertEquals("com.jaltaTix.Layout1", preview.getComponent().getClassName());
		assertEquals("101", preview.getStringExtra("biz_id"));
		// The intent must target business 101 and modID "0" whatever MyApp was opened with.
		assertEquals("0", preview.getStringExtra("modID"));
		// The captured intent is replayed into a Layout1 activity that Robolectric builds and sets
		// up, as the owner's preview screen.
		Layout1 business = Robolectric.buildActivity(Layout1.class, preview).setup().get();
		Standin.until(() -> texts(business.getWindow().getDecorView()).contains(text));
		// AppData.Session is static and outlives this activity, so adminMode is cleared before the
		// caller continues with the preview.
		AppData.Session.adminMode = false;
		return business;
	}

	/** The texts the view shows, in their order. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		// A TextView counts only when it is itself VISIBLE and non-empty; EditText is a TextView
		// too, so typed values are collected, and a hidden parent does not stop its children being
		// walked.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		// Depth first, a parent's own text before its children's, so for a group A holding B and C
		// the result is A, B, C; a non-group view fails the instanceof test and ends the loop at
		// once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	@Test
	public void theStandinsAccountIsSentToEndTrialAndPlansAreNotPaid() throws Exception {
		// Built without open, so biz_status stays as seeded and the app is expected to route to
		// EndTrialFragment with the toolbar gone.
		MyApp app = Robolectric.buildActivity(MyApp.class, OwnerHost.intent(MyApp.class, "101")).setup().get();
		Standin.until(() -> app.getSupportFragmentManager().findFragmentByTag("EndTrialFragment") != null);
		assertEquals(View.GONE, app.findViewById(R.id.toolbar).getVisibility());
		app.findViewById(R.id.btnCloseLegend).performClick(); // the feature tour: the customer search stays hidden
		assertEquals(View.GONE, app.findViewById(R.id.fab).getVisibility());
		app.findViewById(R.id.btnChoosePlan).performClick();
		// Three plans load in listContent; row 1 is chosen to buy.
		Standin.until(() -> app.findViewById(R.id.listContent) != null && ((LinearLayout) app.findViewById(R.id.listContent)).getChildCount() == 3);
		((LinearLayout) app.findViewById(R.id.listContent)).getChildAt(1).performClick();
		// A purchases row shows the request reached the store; the declined toast, active flag "0"
		// and the still-visible plans show nothing was paid.
		Standin.until(() -> !standin.store().table("purchases").isEmpty());
		Standin.until(() -> app.getString(R.string.payment_declined).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", app.session.getActive());
		assertTrue(app.getSupportFragmentManager().findFragmentByTag("PlansFragment").isVisible());
	}

	/**
	 * The dashboard of the app, its feature tour (shown on the first opening) closed. Behind the trial check: the test sets the account
	 * active in the stand-in's store (no start, host or stand-in does).
	 */
	static MyApp open(Standin standin, String bizId) throws Exception {
		// Set before the activity is built, so the first account check already reads the account
		// as active and MyApp settles on ManageFragment.
		standin.store().find("bizapps", "biz_id", bizId).addProperty("biz_status", "1");
		MyApp app = Robolectric.buildActivity(MyApp.class, OwnerHost.intent(MyApp.class, bizId)).setup().get();
		Standin.until(() -> app.getSupportFragmentManager().findFragmentByTag("ManageFragment") != null);
		// The tour is closed only when it is visible, so open works on a first opening and on
		// later ones.
		if (app.findViewById(R.id.tourWrapper).getVisibility() == View.VISIBLE) app.findViewById(R.id.btnCloseLegend).performClick();
		return app;
	}

	/**
	 * Gson's get returns null for a missing key, so a row without it ends in NullPointerException
	 * rather than an empty string.
	 */
	static String str(JsonObject row, String key) {
		return row.get(key).getAsString();
	}
}
