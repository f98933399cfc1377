/*
 * Drives the cafe app's cart and checkout, which run in ActionPopUp. Each test starts from
 * openApp's signed-in app, adds products with addToCart and opens the cart with openCart. It then
 * goes through shipping and payment with helpers that type into fields, pick spinner rows and
 * click buttons. Assertions compare the cart's text views with worked totals. They also read what
 * CartHelper keeps on the device and what the Standin store's orders, payments and shop_customers
 * tables received. idle advances the main looper where a step completes through posted work.
 */
package com.jaltaTix;

import static com.jaltaTix.BizAppTest.child;
import static com.jaltaTix.BizAppTest.screen;
import static com.jaltaTix.BizAppTest.tap;
import static com.jaltaTix.BizAppTest.until;
import static com.jaltaTix.ContentScreensTest.page;
import static com.jaltaTix.ContentScreensTest.swatch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.data.model.Order;
import com.google.gson.JsonObject;
import com.paptap.R;
import com.paptap.testing.Standin;
import com.selmedor.CartHelper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The cart and checkout of a business app (the cafe, 101, and its products), through ActionPopUp against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

	static {
		// Android calls a spinner's listener after layout, with the selected row's view
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	/**
	 * A new Standin per test. Its store is where orders, payments and customers are looked up
	 * afterwards.
	 */
	@Rule
	public final Standin standin = new Standin();

	/**
	 * Set again by openApp before each test, and used by every helper that taps the app.
	 */
	private BizBaseActivity app;

	/** The cafe's app opened from the marketplace, its customer (Robin, the stand-in's) signed in by SMS from the welcome. */
	@Before
	public void openApp() throws Exception {
		app = ContentScreensTest.signedIn(standin);
	}

	/** Each product added to the cart on its page in the shop (the cappuccino with the blue cup: one variant, its size filled in). */
	private void addToCart(String... names) {
		for (String name : names) {
			tap(app.findViewById(R.id.menuLayout), "Shop");
			until(() -> screen(app) instanceof ShopProductsFragment && child(page(app), name) != null);
			tap(page(app), name);
			until(() -> screen(app) instanceof BizInfoFragment && app.findViewById(R.id.priceText) != null);
			if (name.equals("Cappuccino")) swatch(app, "Blue").performClick();
			app.findViewById(R.id.floatingButtonIcon).performClick();
		}
	}

	/** The app's cart button: the cart, once the benefits are in. */
	private ActionPopUp openCart() {
		app.findViewById(R.id.layoutImgChart).performClick();
		// The cart button only starts an intent. The cart activity is built from that recorded
		// intent and set up here, so the test holds the instance.
		ActionPopUp cart = Robolectric.buildActivity(ActionPopUp.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// The checkout button shows once the benefits are in, so totals read before that point
		// could be incomplete.
		Standin.until(() -> cart.findViewById(R.id.checkout_button_layout).getVisibility() == View.VISIBLE);
		return cart;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * The same read as the View form, but through the cart activity's own findViewById.
	 */
	static String text(ActionPopUp cart, int id) {
		return ((TextView) cart.findViewById(id)).getText().toString();
	}

	static void type(ActionPopUp cart, int id, String text) {
		((EditText) cart.findViewById(id)).setText(text);
	}

	static void select(Spinner spinner, String value) {
		for (int i = 0; i < spinner.getCount(); i++) {
			// Spinner rows are maps, and a row is matched by its "_value" entry. If no row
			// matches, an AssertionError naming the value is thrown.
			if (value.equals(((Map<?, ?>) spinner.getItemAtPosition(i)).get("_value"))) {
				spinner.setSelection(i);
				return;
			}
		}
		throw new AssertionError(value);
	}

	static View line(ActionPopUp cart, int index) {
		// A cart line is a child of productsLayout, in the order the products were added.
		return ((ViewGroup) cart.findViewById(R.id.productsLayout)).getChildAt(index);
	}

	/** The order the customer placed with the stand-in, or null. */
	private JsonObject placed() {
		// Matches the billing email that the cash test types in. Stays null until an order reaches
		// the store.
		return standin.store().find("orders", "email", "dana@example.com");
	}

	/** The app keeps the placed order of this id. */
	static boolean kept(String orderId) {
		try {
			// A JSONException is rethrown as an AssertionError, so callers such as until's lambda
			// need not declare it.
			return !CartHelper.getOrders(orderId).isEmpty();
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	static void idle(long millis) {
		// Advances the paused main looper's clock by millis and runs the tasks that fall due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Checkout, the shipping address in the United States (New York), Express shipping. */
	private void shipToNewYork(ActionPopUp cart) {
		cart.findViewById(R.id.checkoutBtn).performClick();
		type(cart, R.id.address1ShippingEdit, "12 Park Avenue");
		type(cart, R.id.cityShippingEdit, "New York");
		type(cart, R.id.zipShippingEdit, "10016");
		// The country is chosen first. The wait for two shipping methods comes before the state,
		// because those choices depend on the country.
		select(cart.findViewById(R.id.spinnerCountry), "United States");
		Standin.until(() -> ((RadioGroup) cart.findViewById(R.id.radioGroupBox)).getChildCount() == 2);
		select(cart.findViewById(R.id.spinnerState), "New York");
		((RadioGroup) cart.findViewById(R.id.radioGroupBox)).check(1);
		// The short idle lets the totals take in the chosen method before anything reads them.
		idle(100);
	}

	/** On to payment by card, with the customer's details and the card's. */
	private void payByCard(ActionPopUp cart, String email, String name, String number, String expiry, String cvv) {
		// Order matters: payment section, card method, billing details, card fields, then
		// btn_ok_buy.
		cart.findViewById(R.id.payment_button).performClick();
		cart.findViewById(R.id.ccButton).performClick();
		fillBilling(cart, email, name);
		type(cart, R.id.creditEdit, number);
		type(cart, R.id.dateEdit, expiry);
		type(cart, R.id.cvvEdit, cvv);
		cart.findViewById(R.id.btn_ok_buy).performClick();
	}

	static void fillBilling(ActionPopUp cart, String email, String name) {
		type(cart, R.id.emailEdit, email);
		type(cart, R.id.nameEdit, name);
		((CheckBox) cart.findViewById(R.id.termsCheckBox)).setChecked(true);
	}

	@Test
	public void cartQuantitiesAndRemoval() {
		addToCart("Cappuccino", "Iced tea");
		ActionPopUp cart = openCart();
		assertEquals("Cappuccino", text(line(cart, 0), R.id.txtProductName));
		assertEquals("Iced tea", text(line(cart, 1), R.id.txtProductName));

		// Two taps up and one down take the line from 1 to 2. That gives 2 × 3.50 = 7.00, and 7.00
		// + 2.90 = 9.90 for the subtotal.
		line(cart, 0).findViewById(R.id.plusLayout).performClick();
		line(cart, 0).findViewById(R.id.plusLayout).performClick();
		line(cart, 0).findViewById(R.id.minusLayout).performClick();
		assertEquals("2", text(line(cart, 0), R.id.qtyLabel));
		assertEquals("7.00 USD", text(line(cart, 0), R.id.totalUnitPrice));
		assertEquals("9.90 USD", text(cart, R.id.subTotalValue));
		// CartHelper stores the quantity as the string "2".
		assertEquals("2", CartHelper.getCartItems("101", "tbl_cart").get(0).getQuantity());

		// Deleting the iced tea line leaves 7.00 and one stored cart item.
		line(cart, 1).findViewById(R.id.btnDelete).performClick();
		Standin.until(() -> ((ViewGroup) cart.findViewById(R.id.productsLayout)).getChildCount() == 1);
		assertEquals("7.00 USD", text(cart, R.id.subTotalValue));
		assertEquals(1, CartHelper.getCartItems("101", "tbl_cart").size());
	}

	@Test
	public void totalsWithDiscountAndTax() {
		addToCart("Cappuccino", "Iced tea");
		ActionPopUp cart = openCart();
		// 3.50 + 2.90, the member's 10% off, 8% tax on what is left
		assertEquals("6.40 USD", text(cart, R.id.subTotalValue));
		// 10% of 6.40 is 0.64, which leaves 5.76. 8% of 5.76 is 0.4608, rounded to 0.46, and 5.76
		// + 0.46 = 6.22.
		assertEquals("-0.64 USD", text(cart, R.id.membershipDiscountValue));
		assertEquals("+ 0.46 USD", text(cart, R.id.taxValue));
		assertEquals("6.22 USD", text(cart, R.id.totalValue));
	}

	@Test
	public void checkoutWithShipping() {
		addToCart("Cappuccino");
		ActionPopUp cart = openCart();
		shipToNewYork(cart);
		RadioGroup methods = cart.findViewById(R.id.radioGroupBox);
		assertEquals("Standard: 5.00 USD (72 hours)", ((TextView) methods.getChildAt(0)).getText().toString());
		assertEquals("Express: 15.00 USD (24 hours)", ((TextView) methods.getChildAt(1)).getText().toString());
		// Express: 8% tax on 3.50 - 0.35 + 15.00
		assertEquals("+ 15.00 USD", text(cart, R.id.shippingTopValue));
		assertEquals("+ 1.45 USD", text(cart, R.id.taxValue));
		// 3.15 + 15.00 = 18.15, whose 8% is 1.452, rounded to 1.45. 18.15 + 1.45 = 19.60.
		assertEquals("19.60 USD", text(cart, R.id.totalValue));
		cart.findViewById(R.id.payment_button).performClick();
		assertEquals(View.VISIBLE, cart.findViewById(R.id.paymentLayout).getVisibility());
	}

	@Test
	public void cashOrderSubmittedAndStored() throws Exception {
		addToCart("Cappuccino", "Almond croissant");
		ActionPopUp cart = openCart();
		line(cart, 0).findViewById(R.id.plusLayout).performClick(); // two cappuccinos: 9.20
		shipToNewYork(cart);
		cart.findViewById(R.id.payment_button).performClick();
		cart.findViewById(R.id.cashButton).performClick();
		fillBilling(cart, "dana@example.com", "Dana Reader");
		cart.findViewById(R.id.btn_ok_buy).performClick();
		// Waits for both the order in the store and the app's own copy of it.
		Standin.until(() -> placed() != null && kept(placed().get("orderId").getAsString()));
		String posted = placed().toString();
		// The posted JSON is the failure message. Amount 25.14: 9.20 − 0.92 = 8.28, plus 15.00
		// makes 23.28, and its 8% is 1.8624, rounded to 1.86.
		assertTrue(posted, posted.contains("\"paymentMethodType\":\"Cash\"") && posted.contains("Almond croissant") && posted.contains("\"subTotal\":\"9.20\"")
				&& posted.contains("\"amount\":\"25.14\"") && posted.contains("\"shipCity\":\"New York\""));
		Order kept = CartHelper.getOrders(placed().get("orderId").getAsString()).get(0);
		assertEquals("25.14", kept.getAmount());
		assertEquals(2, kept.getProducts().size());
		// Placing the order empties the stored cart.
		assertEquals(0, CartHelper.getCartItems("101", "tbl_cart").size());
		assertEquals(View.VISIBLE, cart.findViewById(R.id.okLayout).getVisibility());
	}

	@Test
	public void checksRefuseBadDetails() {
		addToCart("Cappuccino");
		ActionPopUp cart = openCart();
		shipToNewYork(cart);
		// Refused input here: an email without a dot after the @, the name "Dan", a number ending
		// in 2 instead of 1, the expiry 01/20 and the two-digit code 12.
		payByCard(cart, "dana@example", "Dan", "4111111111111112", "01/20", "12");
		assertEquals("Email - invalid address", text(cart, R.id.emailLabel));
		assertEquals("Full name - required", text(cart, R.id.nameLabel));
		assertEquals("Credit card - invalid card number", text(cart, R.id.creditLabel));
		// the expired month is cut short as it is typed, and then refused with the short security code
		assertEquals("01/2", text(cart, R.id.dateEdit));
		int refused = cart.getColor(R.color.purchaceOrange);
		assertEquals(refused, ((TextView) cart.findViewById(R.id.dateLabel)).getCurrentTextColor());
		assertEquals(refused, ((TextView) cart.findViewById(R.id.cvvLabel)).getCurrentTextColor());
		assertEquals("Please fill in the missing details", text(cart, R.id.btn_ok_buy));
		// After idling, neither a customer nor an order has reached the store, so the refused form
		// sent nothing.
		idle(500);
		assertTrue(standin.store().table("shop_customers").isEmpty() && placed() == null);
	}

	@Test
	public void cardPaymentDeclined() {
		addToCart("Iced tea");
		ActionPopUp cart = openCart();
		shipToNewYork(cart);
		payByCard(cart, "dana@example.com", "Dana Reader", "4111111111111111", "12/45", "123");
		Standin.until(() -> "The card payment was declined.".equals(ShadowToast.getTextOfLatestToast()));
		// the customer was saved and a payment opened with the provider, but no order was placed
		assertEquals("10001", standin.store().table("shop_customers").get(0).get("number").getAsString());
		assertEquals(1, standin.store().table("payments").size());
		assertEquals(null, placed());
		assertEquals(1, CartHelper.getCartItems("101", "tbl_cart").size());
		assertFalse(cart.progressDialog.isShowing());
	}

	@Test
	public void customersPageShowsTheSignUp() {
		Context context = RuntimeEnvironment.getApplication();
		// The Label and Layout extras alone make ActionPopUp show the customers page, with the
		// phone field for signing in.
		Intent signUp = new Intent(context, ActionPopUp.class).putExtra("Label", context.getString(R.string.menu_label_108))
				.putExtra("Layout", "customers");
		ActionPopUp page = Robolectric.buildActivity(ActionPopUp.class, signUp).setup().get();
		assertEquals("Sign in", text(page, R.id.textAboutUsHeader));
		assertEquals(View.VISIBLE, page.findViewById(R.id.phone_edit_text).getVisibility());
	}

	// ---- rules

	@Test
	public void bothTotalsCountShippingAndRoundTaxToTheCent() {
		addToCart("Cappuccino");
		ActionPopUp cart = openCart();
		shipToNewYork(cart);
		// a quantity changed after the shipping method: 8% of 7.00 - 0.70 + 15.00 = 1.704, then of 10.50 - 1.05 + 15.00 = 1.956
		line(cart, 0).findViewById(R.id.plusLayout).performClick();
		assertEquals("+ 1.70 USD", text(cart, R.id.taxValue));
		// 21.30 + 1.70 = 23.00. With the third cup: 24.45 + 1.96 = 26.41.
		assertEquals("23.00 USD", text(cart, R.id.totalValue));
		line(cart, 0).findViewById(R.id.plusLayout).performClick();
		assertEquals("+ 1.96 USD", text(cart, R.id.taxValue));
		assertEquals("26.41 USD", text(cart, R.id.totalValue));
	}

	@Test
	public void rewardsFreeItemAndPercentOff() {
		addToCart("Cappuccino", "Iced tea");
		ActionPopUp cart = openCart();
		// The plus tap takes the cappuccino line to 2 before the reward splits one cup off as
		// free.
		line(cart, 0).findViewById(R.id.plusLayout).performClick();
		chooseReward(cart, 0, "A free cappuccino");
		// two cappuccinos: one paid, one free on a line of its own (the newest line)
		assertEquals("1", text(line(cart, 0), R.id.qtyLabel));
		assertEquals("1  Free", text(line(cart, 2), R.id.rewardValueTextView));
		assertEquals("0.00 USD", text(line(cart, 2), R.id.newTotalUnitPrice));
		chooseReward(cart, 1, "20% off iced tea");
		assertEquals("20% discount", text(line(cart, 1), R.id.rewardValueTextView));
		// 2.90 × 0.8 = 2.32 for the iced tea line.
		assertEquals("2.32 USD", text(line(cart, 1), R.id.newTotalUnitPrice));
		// 3.50 + 0 + 2.32
		assertEquals("5.82 USD", text(cart, R.id.subTotalValue));
	}

	private void chooseReward(ActionPopUp cart, int lineIndex, String benefit) {
		// Opens the line's reward popup and clicks the choice whose text matches exactly. If none
		// matches, an AssertionError naming the benefit is thrown; the idle lets the cart redraw
		// after the click.
		line(cart, lineIndex).findViewById(R.id.btnReward).performClick();
		ViewGroup choices = cart.findViewById(R.id.popupData);
		for (int i = 0; i < choices.getChildCount(); i++) {
			if (((TextView) choices.getChildAt(i)).getText().toString().equals(benefit)) {
				choices.getChildAt(i).performClick();
				idle(500);
				return;
			}
		}
		throw new AssertionError(benefit);
	}

	@Test
	public void expiryTypedAsMonthSlashYear() {
		addToCart("Cappuccino");
		ActionPopUp cart = openCart();
		EditText expiry = cart.findViewById(R.id.dateEdit);
		// Traced input and output: "13" keeps "1", "2" becomes "02/", "02" keeps "0", and a full
		// "12/45" stays as typed.
		expiry.setText("13");
		assertEquals("1", expiry.getText().toString());
		expiry.setText("2");
		assertEquals("02/", expiry.getText().toString());
		expiry.setText("02");
		assertEquals("0", expiry.getText().toString());
		expiry.setText("12/45");
		assertEquals("12/45", expiry.getText().toString());
	}

	@Test
	public void cardExpiringThisMonthIsKept() {
		addToCart("Cappuccino");
		ActionPopUp cart = openCart();
		// This month's MM/yy comes from the device clock and default locale. Unlike the expired
		// 01/20, which is cut to 01/2, it is kept whole.
		String thisMonth = new SimpleDateFormat("MM/yy", Locale.getDefault()).format(new Date());
		type(cart, R.id.dateEdit, thisMonth);
		assertEquals(thisMonth, text(cart, R.id.dateEdit));
	}
}
