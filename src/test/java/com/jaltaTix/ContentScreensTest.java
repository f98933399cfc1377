/*
 * Robolectric tests drive business 101's cafe app through its About us page, a shop product, the
 * contact form, orders and the personal zone. Each test checks what the screens show and what the
 * Standin rule's store holds afterwards. Tests start from cafe(), which declines the welcome and
 * leaves a guest, or from signedIn(), which signs Robin in first. The page, popup, row, swatch and
 * text helpers find views by id or by visible text under the current screen. signIn completes the
 * SMS sign-in by reading the code from the newest message the store sent, and LoyaltyTest reuses
 * it. Waits for screens and replies go through until.
 */
package com.jaltaTix;

import static com.jaltaTix.BizAppTest.child;
import static com.jaltaTix.BizAppTest.screen;
import static com.jaltaTix.BizAppTest.tap;
import static com.jaltaTix.BizAppTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.data.model.Product;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.paptap.R;
import com.paptap.testing.Standin;
import com.selmedor.CartHelper;

import devTools.Utils;

import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The business app's content screens (a page, a product, a form, an order), from the cafe's (101) menu, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest {

	/**
	 * The store behind this rule is seeded before the app opens and is read afterwards, through
	 * tables such as bizapps, item_reviews, form_answers and claims.
	 */
	@Rule
	public final Standin standin = new Standin();

	/**
	 * Runs before each test, so every test gets the same storage root and media info.
	 */
	@Before
	public void device() {
		// the device's storage: the downloads folder in it (the app's file provider shares that storage); the page's audio
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(Utils.getDownloadDir()).getParent());
		// ShadowMediaPlayer can only prepare a data source that has media info registered for it.
		// This registers a 30000 ms duration and no preparation delay, so the jingle in
		// contentPageWithItsElements starts playing once prepared.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://media.example/jingle.mp3"), new ShadowMediaPlayer.MediaInfo(30000, 0));
	}

	/** The cafe's app on its first launch, its welcome declined. */
	public static BizBaseActivity cafe() throws Exception {
		// Both openers wait for the welcome screen first. This one declines it, so the customer
		// stays a guest.
		BizBaseActivity app = BizAppTest.open("101", "1", "0", "Menu");
		until(() -> screen(app) instanceof WelcomeFragment);
		app.findViewById(R.id.welcomeNoText2).performClick();
		until(() -> screen(app) instanceof ItemListFragment);
		return app;
	}

	/** The cafe's app opened from the marketplace, its customer (Robin, the stand-in's) signed in by SMS from the welcome. */
	static BizBaseActivity signedIn(Standin standin) throws Exception {
		BizBaseActivity app = BizAppTest.open("101", "1", "0", "Menu");
		until(() -> screen(app) instanceof WelcomeFragment);
		// The already-member choice leads to the credentials screen that signIn waits for. The id
		// returned must be the seeded customer's 2001.
		app.findViewById(R.id.welcomeAlreadyMember).performClick();
		assertEquals("2001", signIn(app, standin));
		until(() -> screen(app) instanceof ItemListFragment);
		return app;
	}

	/**
	 * Helpers call this afresh on each lookup, so they always search whichever screen currently
	 * fills mainLayout.
	 */
	static View page(BizBaseActivity app) {
		return app.findViewById(R.id.mainLayout);
	}

	@Test
	public void contentPageWithItsElements() throws Exception {
		BizBaseActivity app = cafe();
		tap(app.findViewById(R.id.menuLayout), "About us");
		// The wait needs the heading text as well as the fragment type, so the elements checked
		// next have already been laid out.
		until(() -> screen(app) instanceof BizInfoFragment && child(page(app), "Who we are") != null);
		for (String text : new String[]{"A neighbourhood cafe since 1998.", "Our front window", "The best espresso in town.", "Open every day", "12 Main Street, Springfield"})
			assertNotNull(text, child(page(app), text));
		tap(page(app), "cornercafe.example");
		assertEquals("http://cornercafe.example", shadowOf(app).getNextStartedActivity().getDataString());
		// CALL_PHONE is not yet granted, so the first tap on the number only requests the
		// permission.
		tap(page(app), "5550100");
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
		// Clears the queue so the next started activity read below is the call, not something an
		// earlier tap queued.
		shadowOf(app).clearNextStartedActivities();
		// WRITE_EXTERNAL_STORAGE is granted here too, ahead of the PDF row further down.
		shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		tap(page(app), "5550100");
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:5550100", call.getAction() + " " + call.getDataString());
		// The video row is found by its title, then opened by tapping its thumbnail.
		row(app, "How we roast our coffee").findViewById(R.id.thumbImg).performClick();
		assertEquals("https://www.youtube.com/watch?v=cornercafe01", shadowOf(app).getNextStartedActivity().getDataString());
		tap(page(app), "Our menu");
		// The one-element array holds the intent because the lambda can only capture an
		// effectively final variable. Each poll consumes one queued intent, so the loop stops on
		// the first one started.
		Intent[] pdf = new Intent[1];
		until(() -> (pdf[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals("application/pdf", pdf[0].getType());
		View audio = row(app, "Our jingle");
		// The stop button becoming visible marks that playback has begun. The assertion after it
		// reads the activity's own mediaPlayer.
		audio.findViewById(R.id.buttonPlay).performClick();
		until(() -> audio.findViewById(R.id.buttonStopPlay).getVisibility() == View.VISIBLE);
		assertTrue(app.mediaPlayer.isPlaying());
	}

	@Test
	public void reviewsListedAndWrittenOnceSignedIn() throws Exception {
		BizBaseActivity app = cafe();
		tap(app.findViewById(R.id.menuLayout), "About us");
		until(() -> screen(app) instanceof BizInfoFragment && child(page(app), "All reviews") != null);
		assertEquals("4.0", text(page(app), R.id.reviewScore)); // (5 + 3) / 2
		tap(page(app), "All reviews");
		// Waits until the popup list holds both reviews, so the order check below sees the full
		// list rather than a partial one.
		until(() -> popup(app, R.id.listBtnList) != null && ((ViewGroup) popup(app, R.id.listBtnList)).getChildCount() == 2);
		assertNotNull(child(((ViewGroup) popup(app, R.id.listBtnList)).getChildAt(0), "Too busy at noon.")); // newest first
		// The list popup is closed first, so the rating popup opened next is the only one under
		// popupData.
		app.findViewById(R.id.btnClosePopUp).performClick();
		// Tapped as a guest, this opens the credentials screen rather than the rating popup. The
		// second tap after signIn opens the popup.
		tap(page(app), "Rate this ");
		signIn(app, standin); // writing a review needs the customer signed in
		tap(page(app), "Rate this ");
		until(() -> popup(app, R.id.rateRating) != null);
		// In this popup, btnMakePurchase is the send button.
		popup(app, R.id.btnMakePurchase).performClick();
		assertEquals(app.getString(R.string.select_rating), ShadowToast.getTextOfLatestToast()); // no star: not sent
		((RatingBar) popup(app, R.id.rateRating)).setRating(1);
		((EditText) popup(app, R.id.textBox)).setText("Too sweet for me");
		popup(app, R.id.btnMakePurchase).performClick();
		// Waits both for the recomputed score and for the popup to close, which together show that
		// the review was accepted.
		until(() -> text(page(app), R.id.reviewScore).equals("3.0") && popup(app, R.id.rateRating) == null); // (5 + 3 + 1) / 3
		assertEquals("Robin", standin.store().find("item_reviews", "text", "Too sweet for me").get("name").getAsString());
		tap(page(app), "Rate this "); // the customer's own review to change
		// On reopening, the popup is prefilled from the customer's stored review. The wait holds
		// until the text box carries it.
		until(() -> popup(app, R.id.textBox) != null && ((EditText) popup(app, R.id.textBox)).getText().toString().equals("Too sweet for me"));
		assertEquals(1f, ((RatingBar) popup(app, R.id.rateRating)).getRating(), 0);
	}

	/**
	 * Searches only under popupData, so a view with the same id on the page underneath is not
	 * matched.
	 */
	static View popup(BizBaseActivity app, int id) {
		return app.findViewById(R.id.popupData).findViewById(id);
	}

	@Test
	public void productVariantsPriceAndCart() throws Exception {
		BizBaseActivity app = product(cafe());
		View fab = app.findViewById(R.id.floatingButtonIcon);
		// The first tap comes before any size is picked.
		fab.performClick();
		assertEquals(app.getString(R.string.menu_label_393), ShadowToast.getTextOfLatestToast()); // several variants still match
		// Tapping a size value selects it. The price moves from the base 3.50 to 4.50.
		tap(page(app), "Large");
		assertEquals("4.50 USD", text(page(app), R.id.priceText)); // Large comes only with the red cup, for 1.00 more
		assertEquals(app.getString(R.string.menu_label_392), ShadowToast.getTextOfLatestToast());
		assertEquals(0.3f, swatch(app, "Blue").getAlpha(), 0); // no variant left with a blue cup: the red one is filled in
		tap(page(app), "Large"); // the pick taken back: the cup filled in stays
		assertEquals("3.50 USD", text(page(app), R.id.priceText));
		assertEquals(0.3f, swatch(app, "Blue").getAlpha(), 0);
		tap(page(app), "Large");
		fab.performClick(); // the cup not picked by hand
		// Reads business 101's tbl_cart. The test only looks at the first line.
		Product line = CartHelper.getCartItems("101", "tbl_cart").get(0);
		// The price string is parsed to a float, so the expected text is 4.5 whatever digits the
		// stored string carries.
		assertEquals("Cappuccino Size: Large, Cup: Red 4.5", line.getName() + " " + line.getVariations() + " " + Float.parseFloat(line.getPrice()));
	}

	@Test
	public void aGuestsCartHasNoMembersDiscountOrBenefits() throws Exception {
		BizBaseActivity app = product(cafe());
		tap(page(app), "Large");
		app.findViewById(R.id.floatingButtonIcon).performClick();
		// Opening the cart starts an activity, which Robolectric does not run. The test builds
		// ActionPopUp from that intent itself.
		app.findViewById(R.id.layoutImgChart).performClick();
		ActionPopUp cart = Robolectric.buildActivity(ActionPopUp.class, shadowOf(app).getNextStartedActivity()).setup().get();
		until(() -> cart.findViewById(R.id.checkout_button_layout).getVisibility() == View.VISIBLE);
		assertEquals("4.86 USD", CheckoutTest.text(cart, R.id.totalValue)); // 4.50 and 8% tax
		// btnReward stays hidden for a guest.
		assertEquals(View.GONE, cart.findViewById(R.id.btnReward).getVisibility());
	}

	@Test
	public void addToCartNeedsAMerchant() throws Exception {
		// Set before the app opens, so the app reads a business with no merchant when it loads.
		standin.store().find("bizapps", "biz_id", "101").addProperty("biz_merchant", "0");
		BizBaseActivity app = product(cafe());
		app.findViewById(R.id.floatingButtonIcon).performClick();
		// The dialog is searched through its whole window for the refusal text.
		assertNotNull(child(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.menu_label_330)));
		assertTrue(CartHelper.getCartItems("101", "tbl_cart").isEmpty());
	}

	@Test
	public void customFormFilledAndSent() throws Exception {
		BizBaseActivity app = signedIn(standin); // the form is sent as the customer's
		tap(app.findViewById(R.id.menuLayout), "Contact us");
		until(() -> screen(app) instanceof FormFragment && child(page(app), "Your name *") != null);
		View send = app.findViewById(R.id.btnSaveMainLayout);
		// The first send is made with every field empty.
		send.performClick();
		assertEquals(app.getString(R.string.answer_one_question), ShadowToast.getTextOfLatestToast());
		((EditText) page(app).findViewWithTag("1")).setText("Robin");
		send.performClick();
		assertEquals(app.getString(R.string.fill_required_fields), ShadowToast.getTextOfLatestToast()); // the message is required
		((EditText) page(app).findViewWithTag("2")).setText("Do you cater for 12?");
		// The date field opens a DatePickerDialog, added under the tag "datepicker".
		page(app).findViewWithTag("3").performClick();
		until(() -> app.getSupportFragmentManager().findFragmentByTag("datepicker") != null);
		DatePickerDialog picker = (DatePickerDialog) app.getSupportFragmentManager().findFragmentByTag("datepicker");
		// The month index is zero-based, so index 5 is stored as the sixth month in the answer
		// checked below.
		picker.onDayOfMonthSelected(2024, 5, 20);
		// The done label is resolved by name through getIdentifier and then tapped by its text.
		tap(picker.getView(), picker.getString(picker.getResources().getIdentifier("done_label", "string", app.getPackageName())));
		((CheckBox) child(page(app), "Catering")).setChecked(true);
		((Spinner) page(app).findViewWithTag("5")).setSelection(2);
		send.performClick();
		until(() -> app.getString(R.string.thank_you_filling_form).equals(ShadowToast.getTextOfLatestToast()));
		// The sender recorded is the signed-in customer's id, 2001.
		assertEquals("2001", standin.store().table("form_answers").get(0).get("sender").getAsString());
		java.util.List<String> values = new java.util.ArrayList<>();
		// Collects each answer's value in stored order, so the joined list below also checks that
		// order.
		standin.store().table("form_answers").get(0).getAsJsonArray("answers").forEach(answer -> values.add(answer.getAsJsonObject().get("value").getAsString()));
		assertEquals("[Robin, Do you cater for 12?, 2024-06-20, Catering, Evening]", values.toString());
	}

	/** A form its owner removed while it was filled in: the save is refused, and the customer is not thanked. */
	@Test
	public void formRemovedMeanwhileIsNotThanked() throws Exception {
		BizBaseActivity app = signedIn(standin);
		tap(app.findViewById(R.id.menuLayout), "Contact us");
		until(() -> screen(app) instanceof FormFragment && child(page(app), "Your name *") != null);
		((EditText) page(app).findViewWithTag("1")).setText("Robin");
		((EditText) page(app).findViewWithTag("2")).setText("Do you cater for 12?");
		// The form is removed from the store after the screen has loaded it, so only the save
		// finds it gone.
		standin.store().table("forms").clear();
		app.findViewById(R.id.btnSaveMainLayout).performClick();
		until(() -> app.getString(R.string.comunication_error).equals(ShadowToast.getTextOfLatestToast()));
		// No answer row was written for the refused save.
		assertTrue(standin.store().table("form_answers").isEmpty());
	}

	@Test
	public void paymentRequestPaidByExpressCheckoutDeclined() throws Exception {
		// Push 15 lists payment requests. The row is picked by its title.
		BizBaseActivity app = order(15, "Catering for 12");
		View order = page(app);
		assertEquals("Payment ID", text(order, R.id.txtIDLabel)); // a payment request
		// Climbs three parents from the name label to the row that holds that line's prices.
		View pastries = (View) child(order, "Pastry tray").getParent().getParent().getParent();
		assertEquals("15.00 USD 12.00 USD", text(pastries, R.id.totalUnitPrice) + " " + text(pastries, R.id.newPriceValue)); // the old price struck through
		assertNotNull(child(order, "48.00 USD")); // 4 coffee pots at 12.00
		// 12.00 for the pastry tray plus 48.00 for the coffee pots gives 60.00. 8% of that is
		// 4.80, and 60.00 + 4.80 = 64.80.
		assertEquals("60.00 USD 4.80 USD 64.80 USD", text(order, R.id.txtSubTotal) + " " + text(order, R.id.txtVat) + " " + text(order, R.id.txtAmount));
		app.findViewById(R.id.purchaseBtn).performClick();
		// A payment request opens the checkout with the extra express set to "1".
		Intent express = shadowOf(app).getNextStartedActivity();
		assertEquals("1", express.getStringExtra("express"));
		ActionPopUp checkout = Robolectric.buildActivity(ActionPopUp.class, express).setup().get();
		until(() -> checkout.findViewById(R.id.cashButton).getVisibility() == View.GONE); // an order is paid by card or PayPal
		// Chooses card payment and fills a card for the store to decline.
		checkout.findViewById(R.id.ccButton).performClick();
		((EditText) checkout.findViewById(R.id.nameEdit)).setText("Robin Miles");
		((EditText) checkout.findViewById(R.id.creditEdit)).setText("4111111111111111");
		((EditText) checkout.findViewById(R.id.dateEdit)).setText("12/45");
		((EditText) checkout.findViewById(R.id.cvvEdit)).setText("123");
		((CheckBox) checkout.findViewById(R.id.termsCheckBox)).setChecked(true);
		checkout.findViewById(R.id.btn_ok_buy).performClick();
		until(() -> "The card payment was declined.".equals(ShadowToast.getTextOfLatestToast()));
		// Backing out of the checkout leaves result code 626. Robolectric does not pass it on by
		// itself, so receiveResult hands it to the order screen.
		checkout.onBackPressed();
		assertEquals(626, shadowOf(checkout).getResultCode());
		shadowOf(app).receiveResult(express, 626, null);
		assertEquals(View.VISIBLE, app.findViewById(R.id.purchaseBtn).getVisibility()); // still to pay
		// The credentials screen was not opened by the declined payment.
		assertFalse(app.credentialsShowing);
	}

	@Test
	public void paidOrderWithItsShippingAndDiscount() throws Exception {
		BizBaseActivity app = order(14, "Order ID 7000"); // an order without a title: its id
		View order = page(app);
		assertEquals("Order ID", text(order, R.id.txtIDLabel));
		// The two texts are joined with no separator, so the comma and space come from one of the
		// two fields.
		assertEquals("United States, 12345", text(order, R.id.txtCountry) + text(order, R.id.txtzip));
		assertEquals("Size: Small, Cup: Red", text(order, R.id.txtVariations));
		assertEquals("-0.70 USD 6.86 USD", text(order, R.id.txtDiscountAmount) + " " + text(order, R.id.txtAmount));
		assertEquals(View.GONE, app.findViewById(R.id.cuponCodeLayout).getVisibility()); // paid: nothing to pay
	}

	@Test
	public void myZoneShowsTheCustomerOnceSignedUpFromIt() throws Exception {
		BizBaseActivity app = cafe();
		tap(app.findViewById(R.id.menuLayout), "My zone");
		// The greeting is searched in the window's whole view tree, not only under mainLayout.
		until(() -> screen(app) instanceof PersonalZoneFragment && child(app.getWindow().getDecorView(), "Hello Guest") != null);
		app.findViewById(R.id.zoneSignUp).performClick();
		// A new name and phone, so the credentials screen shows the name field and the privacy box
		// and signIn fills them.
		signIn(app, standin, "Kim", "5554242");
		until(() -> child(app.getWindow().getDecorView(), "Hello Kim") != null);
		// Once Kim is signed up, the guest section is hidden.
		assertEquals(View.GONE, app.findViewById(R.id.zoneGuest).getVisibility());
	}

	@Test
	public void myZonesBenefitsAreTheClaimedCouponsEachOpeningItsCoupon() throws Exception {
		BizBaseActivity app = signedIn(standin);
		// Each pair is a coupon id and its title. Each coupon is pushed, claimed with the floating
		// button, then left with back.
		for (String[] coupon : new String[][] {{"201", "10% off coffee"}, {"202", "Free croissant"}}) {
			LoyaltyTest.push(app, "Coupons_Info", "26", coupon[0]);
			until(() -> screen(app) instanceof CouponFragment && child(page(app), coupon[1]) != null);
			ShadowToast.reset(); // the first coupon's toast is not the second's
			app.findViewById(R.id.floatingButtonIcon).performClick(); // claimed
			until(() -> LoyaltyTest.toast(app, R.string.menu_label_228));
			BizAppTest.back(app);
			until(() -> screen(app) instanceof ItemListFragment);
		}
		// A payload of type 13 lands on the personal zone, where the claimed coupons are listed.
		app.handlePushPayload("{\"title\":\"Robin\"}", 13);
		until(() -> screen(app) instanceof PersonalZoneFragment && child(page(app), "Free croissant") != null);
		tap(page(app), "10% off coffee");
		// Reads the code that the device's tbl_coupons stored for coupon 201 when it was claimed.
		String code = new devTools.DatabaseHelper(app).queryValue("select redeem_code from tbl_coupons where cou_id='201'");
		// Opening the benefit must show that same code in the coupon screen's code field.
		until(() -> screen(app) instanceof CouponFragment && code.equals(text(app.findViewById(R.id.cuponCodeLayout), R.id.cuponCodeNumber)));
	}

	/** The shop's cappuccino page. */
	static BizBaseActivity product(BizBaseActivity app) {
		// Waits for the product list as well as its fragment type before tapping the cappuccino.
		tap(app.findViewById(R.id.menuLayout), "Shop");
		until(() -> screen(app) instanceof ShopProductsFragment && child(page(app), "Cappuccino") != null);
		tap(page(app), "Cappuccino");
		// 3.50 USD is the base price, with no variant picked yet.
		until(() -> screen(app) instanceof BizInfoFragment && child(page(app), "3.50 USD") != null);
		return app;
	}

	/** A colour value's swatch (what takes the tap). */
	static View swatch(BizBaseActivity app, String colour) {
		// The colour label's parent holds colorLayout, the view that takes the tap and whose alpha
		// shows whether the colour can still be picked.
		return ((View) child(page(app), colour).getParent()).findViewById(R.id.colorLayout);
	}

	/**
	 * Robin (2001, the stand-in's customer of the cafe) signed in, a push (14: the personal zone's orders, 15: its
	 * payment requests), then the order's row.
	 */
	private BizBaseActivity order(int push, String row) throws Exception {
		BizBaseActivity app = signedIn(standin);
		// The push type chooses which list of the personal zone opens, as the javadoc says.
		app.handlePushPayload("{\"title\":\"Robin\"}", push);
		until(() -> screen(app) instanceof PersonalZoneFragment && child(page(app), row) != null);
		tap(page(app), row);
		until(() -> screen(app) instanceof OrderDetailFragment);
		return app;
	}

	/**
	 * Casts to TextView, so an id for any other kind of view fails with ClassCastException.
	 */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Signs in (or up: the name and the privacy box too) on the credentials screen as the stand-in's customer of the cafe (Robin, 5550101). */
	static String signIn(BizBaseActivity app, Standin standin) {
		return signIn(app, standin, "Robin", "5550101");
	}

	/** Signs in or up on the credentials screen with that name and phone; the customer's id. */
	static String signIn(BizBaseActivity app, Standin standin, String name, String phone) {
		// Waits until the credentials screen is showing and its verify button exists.
		until(() -> app.credentialsShowing && app.findViewById(R.id.verifyButton) != null);
		// Records the sent-message count first, so get(sent) below reads this sign-in's SMS rather
		// than an earlier one.
		int sent = standin.store().sent().size();
		// The name field and the privacy box only show for a sign-up, so they are filled only when
		// shown.
		if (app.findViewById(R.id.fullName).isShown()) ((EditText) app.findViewById(R.id.fullName)).setText(name);
		((EditText) ((ViewGroup) app.findViewById(R.id.phone_edit_text)).getChildAt(1)).setText(phone);
		if (app.findViewById(R.id.agreeCheckBox).isShown()) ((CheckBox) app.findViewById(R.id.agreeCheckBox)).setChecked(true);
		app.findViewById(R.id.verifyButton).performClick();
		until(() -> standin.store().sent().size() > sent && app.findViewById(R.id.validationCode).getVisibility() == View.VISIBLE);
		String sms = standin.store().sent().get(sent);
		((EditText) app.findViewById(R.id.validationCode)).setText(sms.substring(sms.length() - 6));
		app.findViewById(R.id.verifyButton).performClick();
		until(() -> app.findViewById(R.id.doneWrapper).getVisibility() == View.VISIBLE);
		// Clicked once doneWrapper shows. The id is then read from AnimationConfig's static
		// customerId.
		app.findViewById(R.id.texResend).performClick();
		return config.AnimationConfig.customerId;
	}

	/**
	 * The title label's parent is the row that holds the row's buttons, such as thumbImg and
	 * buttonPlay.
	 */
	static View row(BizBaseActivity app, String title) {
		return (View) child(page(app), title).getParent();
	}
}
