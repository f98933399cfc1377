/*
 * Robolectric tests of the business app shell, reached from the marketplace. open builds Main on
 * its bizinfo layout, clicks the preview button, checks that the started activity is named Layout
 * plus the layout number, and builds it. The static helpers, which BizContentTest also uses, do
 * four jobs: wait for the fragment in R.id.mainLayout, step the main looper in 100 ms slices while
 * polling a condition, find views by their exact text, and tap them. The tests cover the module
 * menu, the welcome screen, sign-in and sign-up by SMS code, the push inbox, the forced update
 * prompt and the routing of push payloads by type.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.data.model.MarketData;
import com.market.Main;
import com.paptap.R;
import com.paptap.testing.Standin;
import com.selmedor.ConnectionHelper;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The business app's shell, from the marketplace's business page, through its real screens and the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BizAppTest {

	@Rule
	public final Standin standin = new Standin();

	/** The marketplace's page of the business (its row of the stand-in's marketplace), then its open button. */
	static BizBaseActivity open(String bizId, String layout, String firstId, String viewType) throws Exception {
		// Only the business id, layout, first module id and view type change between tests; the
		// other extras are given fixed or empty values.
		Intent page = new Intent(RuntimeEnvironment.getApplication(), Main.class).putExtra("layout", "bizinfo")
				.putExtra("market_data", new MarketData()).putExtra("biz_id", bizId).putExtra("biz_first_id", firstId)
				.putExtra("biz_num_mod", "1").putExtra("ms_view_type", viewType).putExtra("biz_layout", layout)
				.putExtra("bizname", "").putExtra("catname", "").putExtra("description", "").putExtra("biz_modules", "[]")
				.putExtra("icon", "").putExtra("biz_icon", "").putExtra("rating", "0");
		// setup builds the market page through resume and makes it visible, so its preview button
		// can be clicked.
		Main market = Robolectric.buildActivity(Main.class, page).setup().get();
		market.findViewById(R.id.bizinfoPreview).performClick();
		Intent start = shadowOf(market).getNextStartedActivity();
		// The layout number picks the activity class: layout "2" must start com.jaltaTix.Layout2,
		// which Class.forName then loads by that name.
		assertEquals("com.jaltaTix.Layout" + layout, start.getComponent().getClassName());
		return started((Class<? extends BizBaseActivity>) Class.forName(start.getComponent().getClassName()), start);
	}

	static BizBaseActivity started(Class<? extends BizBaseActivity> screen, Intent intent) {
		BizBaseActivity app = Robolectric.buildActivity(screen, intent).setup().get();
		// Returns once the app has finished or has placed a fragment in R.id.mainLayout, so a
		// caller sees either the first screen or an app that is leaving.
		Standin.until(() -> app.isFinishing() || app.getSupportFragmentManager().findFragmentById(R.id.mainLayout) != null);
		return app;
	}

	/** Presses back once the app's data update is over: the app ignores back while it updates. */
	static void back(BizBaseActivity app) {
		// until steps the main looper while waiting, which lets the update's posted work complete
		// and clear isUpdating.
		until(() -> !app.isUpdating);
		app.onBackPressed();
	}

	public static Fragment screen(BizBaseActivity app) {
		return app.getSupportFragmentManager().findFragmentById(R.id.mainLayout);
	}

	/** Waits for the screens' pictures and threads, then for the condition. */
	public static void until(java.util.function.BooleanSupplier condition) {
		// Each poll first advances the main looper's clock by 100 ms, running delayed tasks and
		// work posted back from other threads, and then checks the condition; when to stop polling
		// is left to Standin.until.
		Standin.until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	public static View child(View root, String text) {
		// A depth-first search in child order for the first TextView whose whole text equals text,
		// buttons included; partial matches do not count, and null comes back if nothing matches.
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = child(((ViewGroup) root).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	/** The view holding that text, clickable: the text itself or the nearest clickable parent. */
	public static void tap(View root, String text) {
		// The assertion message is the text searched for, so a failure names the missing label.
		View view = child(root, text);
		assertNotNull(text, view);
		while (!view.hasOnClickListeners()) view = (View) view.getParent();
		view.performClick();
	}

	@Test
	public void openAppWithItsModulesMenuAndOpenAModule() throws Exception {
		// Business 102 in layout 2, first module 9 shown as a list: its first screen is an item
		// list.
		BizBaseActivity app = open("102", "2", "9", "List");
		assertTrue(app instanceof Layout2);
		until(() -> screen(app) instanceof ItemListFragment && child(app.findViewById(R.id.mainLayout), "Lasagne") != null);
		View menu = app.findViewById(R.id.menuLayout2);
		assertNotNull(child(menu, "Dishes"));
		tap(menu, "About us");
		until(() -> screen(app) instanceof BizInfoFragment && child(app.findViewById(R.id.mainLayout), "Fresh pasta made by hand every morning, since 2005.") != null);
		tap(menu, "Messages");
		until(() -> screen(app) instanceof PushListFragment);
		// The messages screen is added with the tag "Push", the tag pushTypeRouting also waits
		// for.
		assertEquals("Push", screen(app).getTag());
	}

	@Test
	public void firstLaunchWelcomeThenTheAppAndNotAgain() throws Exception {
		BizBaseActivity app = open("101", "1", "0", "Menu");
		until(() -> screen(app) instanceof WelcomeFragment);
		// welcomeNoText2 leaves the welcome screen for the home item list.
		app.findViewById(R.id.welcomeNoText2).performClick();
		until(() -> screen(app) instanceof ItemListFragment && child(app.findViewById(R.id.mainLayout), "Gallery") != null);
		// Opening the same app again skips the welcome screen, so the choice made on it is kept
		// for the next launch.
		BizBaseActivity again = open("101", "1", "0", "Menu");
		until(() -> screen(again) instanceof ItemListFragment);
	}

	@Test
	public void signInFromTheWelcomeThenTheApp() throws Exception {
		BizBaseActivity app = open("101", "1", "0", "Menu");
		until(() -> screen(app) instanceof WelcomeFragment);
		app.findViewById(R.id.welcomeAlreadyMember).performClick();
		// credentialsShowing is the activity's flag for the open sign-in form. The phone field is
		// a ViewGroup whose child 1 is the text entry.
		until(() -> app.credentialsShowing && app.findViewById(R.id.verifyButton) != null);
		((EditText) ((ViewGroup) app.findViewById(R.id.phone_edit_text)).getChildAt(1)).setText("5559876"); // a phone the cafe does not know
		app.findViewById(R.id.verifyButton).performClick();
		// An unknown phone gets the menu_label_441 toast, and the store's sent list stays empty,
		// so no SMS went out.
		until(() -> app.getString(R.string.menu_label_441).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(standin.store().sent().isEmpty());
		// Signs in through ContentScreensTest's helper, after which the app opens its home list.
		ContentScreensTest.signIn(app, standin); // "Done" at the end
		until(() -> screen(app) instanceof ItemListFragment && child(app.findViewById(R.id.mainLayout), "Gallery") != null);
	}

	@Test
	public void signUpByPhoneAndCode() throws Exception {
		BizBaseActivity app = open("103", "3", "0", "Menu");
		// Business 103 in layout 3 opens straight on the credentials form, with no welcome screen
		// waited for.
		until(() -> app.credentialsShowing && app.findViewById(R.id.verifyButton) != null);
		((EditText) app.findViewById(R.id.fullName)).setText("Dana");
		((EditText) ((ViewGroup) app.findViewById(R.id.phone_edit_text)).getChildAt(1)).setText("5551234");
		app.findViewById(R.id.verifyButton).performClick();
		// A condition that is already true still steps the looper once, so the click's work has
		// run before the assertion.
		until(() -> true);
		assertTrue("privacy box unticked: nothing sent", standin.store().sent().isEmpty());
		((android.widget.CheckBox) app.findViewById(R.id.agreeCheckBox)).setChecked(true);
		app.findViewById(R.id.verifyButton).performClick();
		// The first send waits until the code field shows and an SMS has been recorded.
		until(() -> app.findViewById(R.id.validationCode).getVisibility() == View.VISIBLE && !standin.store().sent().isEmpty());
		String sms = standin.store().sent().get(0);
		EditText code = app.findViewById(R.id.validationCode);
		// Takes the last six characters of the sent SMS as the real code and types a different
		// six-digit code: "111111" if the real one is "000000", else "000000". This attempt
		// therefore always fails.
		code.setText("000000".equals(sms.substring(sms.length() - 6)) ? "111111" : "000000");
		app.findViewById(R.id.verifyButton).performClick();
		// String.valueOf turns a missing toast text into "null", so the comparison is always made
		// on a string.
		until(() -> app.getString(R.string.menu_label_420).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// A wrong code leaves the customer unregistered for 103.
		assertFalse(ConnectionHelper.isRegistered("103"));
		// The real code is the text after the last ": " in the SMS.
		code.setText(sms.substring(sms.lastIndexOf(": ") + 2));
		app.findViewById(R.id.verifyButton).performClick();
		until(() -> app.findViewById(R.id.doneWrapper).getVisibility() == View.VISIBLE);
		// Only the right code stores the customer as registered, under the name typed in fullName.
		assertTrue(ConnectionHelper.isRegistered("103"));
		assertEquals("Dana", ConnectionHelper.getCustomerName("103", "tbl_customers"));
	}

	@Test
	public void pushInboxAndOpeningItsPushes() throws Exception {
		BizBaseActivity app = open("102", "2", "9", "List");
		// Waits for both the Messages menu button and the credentials form, then closes the form
		// with btn_not_now.
		until(() -> child(app.findViewById(R.id.menuLayout2), "Messages") != null && app.findViewById(R.id.btn_not_now) != null);
		app.findViewById(R.id.btn_not_now).performClick();
		tap(app.findViewById(R.id.menuLayout2), "Messages");
		until(() -> screen(app) instanceof PushListFragment && child(app.findViewById(R.id.mainLayout), "Happy hour from 5 to 7 pm") != null);
		// The greeting is searched for across the whole window, not only the main layout.
		assertNotNull(child(app.getWindow().getDecorView(), "Hello Guest"));
		// Three pushes are unread; after the pop-up push and the item-list push are opened, one is
		// left.
		assertEquals(3, com.selmedor.AppSettings.getUnreadCount());
		tap(app.findViewById(R.id.mainLayout), "Happy hour from 5 to 7 pm");
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(PopUp.class.getName(), popup.getComponent().getClassName());
		// The pop-up activity is built from the started intent and shows the push's title.
		PopUp shown = Robolectric.buildActivity(PopUp.class, popup).setup().get();
		assertEquals("Happy hour from 5 to 7 pm", ((TextView) shown.findViewById(R.id.popupTitle)).getText().toString());
		tap(app.findViewById(R.id.mainLayout), "New dishes on our menu");
		until(() -> screen(app) instanceof ItemListFragment && child(app.findViewById(R.id.mainLayout), "Tiramisu") != null);
		assertEquals(1, com.selmedor.AppSettings.getUnreadCount());
	}

	@Test
	public void forcedUpdatePromptLeavesTheAppOnNo() throws Exception {
		BizBaseActivity app = open("104", "4", "0", "Menu");
		// Takes the first shown support AlertDialog; get fails the test if app 104 showed none.
		android.support.v7.app.AlertDialog prompt = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
				.filter(dialog -> dialog instanceof android.support.v7.app.AlertDialog).findFirst().get();
		assertTrue(prompt.isShowing());
		assertNotNull(child(prompt.getWindow().getDecorView(), app.getString(R.string.update_availble_version)));
		// The negative button of the update prompt finishes the app.
		prompt.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		until(app::isFinishing);
	}

	@Test
	public void pushTypeRouting() throws Exception {
		BizBaseActivity app = open("102", "2", "9", "List");
		until(() -> app.findViewById(R.id.btn_not_now) != null);
		app.findViewById(R.id.btn_not_now).performClick();
		// The payload names module 29 with view type Push and carries 25 points with a reason
		// text, which the point case (type 8) shows.
		String push = "{\"push_id\":\"501\",\"title\":\"Happy hour\",\"message\":\"Two for one\",\"moduleId\":\"29\",\"viewType\":\"Push\","
				+ "\"received_points\":\"25\",\"points_reason_text\":\"For your visit\"}";
		app.handlePushPayload(push, 1); // 1 to 4: the screen the push names
		until(() -> "Push".equals(screen(app).getTag()));
		app.handlePushPayload(push, 5); // the pop-up
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(PopUp.class.getName(), popup.getComponent().getClassName());
		assertEquals("Two for one", popup.getStringExtra("message"));
		// Type 6 shows the activity's message field, set directly here, rather than a text from
		// the payload.
		app.message = "Closed today";
		app.handlePushPayload(push, 6); // the message as a toast, the push read
		assertEquals("Closed today", ShadowToast.getTextOfLatestToast());
		// After type 6, push 501 is no longer among the ids PushStorage.getIds returns for
		// business 102 with false.
		assertFalse(com.storage.PushStorage.getIds("102", false).contains("501"));
		app.handlePushPayload(push, 7); // the web page of the push's module
		until(() -> "WebBrowser".equals(screen(app).getTag()));
		app.handlePushPayload(push, 13); // 11 to 16: a tab of the customer's personal zone
		until(() -> screen(app) instanceof PersonalZoneFragment && "benefits".equals(screen(app).getArguments().getString("open_tab")));
		app.handlePushPayload(push, 8); // points over the screen
		// Type 8 shows the prizeBobileX overlay, with received_points as "+25" and
		// points_reason_text as its caption.
		View prize = app.findViewById(R.id.prizeBobileX);
		assertEquals(View.VISIBLE, prize.getVisibility());
		assertNotNull(child(prize, "+25"));
		assertNotNull(child(prize, "For your visit"));
		// a prize pushed while the app is open comes to the screen, any other push as a notification opening the app on it
		java.util.HashMap<String, String> data = new java.util.HashMap<>();
		data.put("type", "membership");
		data.put("data", "{\"text\":\"You are Gold now\"}");
		// A membership message delivered while the app is open puts its text into the same prize
		// overlay.
		com.global.MyFirebaseMessagingService.onMessageReceived(app, data);
		until(() -> child(prize, "You are Gold now") != null);
		data.clear();
		data.put("push_type", "5");
		data.put("biz_id", "102");
		data.put("biz_layout", "2");
		data.put("extra_params", push);
		com.global.MyFirebaseMessagingService.onMessageReceived(app, data);
		android.app.NotificationManager manager = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// The first posted notification's content intent is read through its shadow to get the
		// intent a tap would send.
		Intent tapped = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
		// biz_layout "2" routes the tap to Layout2, and push_type travels on as an extra.
		assertEquals(Layout2.class.getName(), tapped.getComponent().getClassName());
		assertEquals("5", tapped.getStringExtra("push_type"));
	}
}
