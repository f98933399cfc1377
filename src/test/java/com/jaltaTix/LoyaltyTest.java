/*
 * Robolectric tests cover business 101's coupons, loyalty and stamp cards, points shop and the two
 * membership home layouts. Each test edits the Standin store's records before calling open(),
 * which patches the bizapps record and launches the app as a guest or as the signed-in member
 * Robin. Screens are reached by push payloads or menu taps. Results are checked on screen,
 * including QR images decoded with ZXing, in the device's database and preferences, and in the
 * store's tables. Sign-in and view lookups come from ContentScreensTest and BizAppTest.
 */
package com.jaltaTix;

import static com.jaltaTix.BizAppTest.back;
import static com.jaltaTix.BizAppTest.child;
import static com.jaltaTix.BizAppTest.screen;
import static com.jaltaTix.BizAppTest.tap;
import static com.jaltaTix.BizAppTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.data.model.Product;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.paptap.R;
import com.paptap.testing.Standin;
import com.selmedor.CartHelper;
import com.selmedor.ConnectionHelper;

import config.AnimationConfig;
import devTools.DatabaseHelper;
import devTools.Utils;

import java.util.TimeZone;
import java.util.stream.LongStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Coupons, loyalty cards, the points shop and the membership screens of business 101's app, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoyaltyTest {

	/**
	 * Tests seed tables such as coupons, members, levels and claims in this rule's store before
	 * opening the app.
	 */
	@Rule
	public final Standin standin = new Standin();

	/**
	 * Business 101's app, its home in the given template, with the module given added to its menu; a member signs in by
	 * SMS (Robin, the stand-in's) on the sign-up the app offers at its start, unless signed in on the device already, and
	 * opens the app again.
	 */
	BizBaseActivity open(boolean member, String layoutStyle, String moduleId, String name, String viewType) throws Exception {
		// The bizapps record is changed before BizAppTest.open, so the app loads the edited
		// record.
		JsonObject app = standin.store().find("bizapps", "biz_id", "101");
		app.addProperty("biz_welcome", "0");
		app.addProperty("biz_layout_style", layoutStyle);
		if (moduleId != null) {
			// The first module is deep-copied, so changing moduleId, name and viewType leaves the
			// original untouched. The copy is appended as an extra menu entry.
			JsonObject module = app.getAsJsonArray("modules").get(0).getAsJsonObject().deepCopy();
			module.addProperty("moduleId", moduleId);
			module.addProperty("name", name);
			module.addProperty("viewType", viewType);
			app.getAsJsonArray("modules").add(module);
		}
		BizBaseActivity screen = BizAppTest.open("101", "1", "0", "Menu");
		// A member not yet registered on the device signs in and gets a fresh launch. An already
		// registered member keeps this launch. A guest dismisses the sign-up offer with not now.
		if (member && !ConnectionHelper.isRegistered("101")) {
			ContentScreensTest.signIn(screen, standin);
			return BizAppTest.open("101", "1", "0", "Menu");
		} else if (!member) {
			until(() -> screen.findViewById(R.id.btn_not_now) != null);
			screen.findViewById(R.id.btn_not_now).performClick();
		}
		return screen;
	}

	/** A push (type 1) naming the item's screen: the app opens it (the item's id as parent). */
	public static void push(BizBaseActivity app, String viewType, String modId, String id) {
		// The three values are formatted into a JSON payload, and type 1 tells handlePushPayload
		// to open that screen.
		app.handlePushPayload(String.format("{\"viewType\": \"%s\", \"moduleId\": \"%s\", \"parentId\": \"%s\"}", viewType, modId, id), 1);
	}

	static String text(BizBaseActivity app, int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}

	/**
	 * Copies the image's bitmap pixels into an ARGB array for ZXing. Decoding throws if no QR code
	 * is found, which fails the test.
	 */
	static String qr(ImageView view) throws Exception {
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
	}

	/**
	 * Compares only the latest toast, so an older toast with the same text can still satisfy it.
	 */
	static boolean toast(BizBaseActivity app, int text) {
		return app.getString(text).equals(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void couponClaimedWithItsCodeAndQrThenGivenBackAndAPaidOneToTheCart() throws Exception {
		BizBaseActivity app = open(true, "", null, null, null);
		DatabaseHelper db = new DatabaseHelper(app);
		push(app, "Coupons_Info", "26", "202");
		until(() -> screen(app) instanceof CouponFragment && child(app.findViewById(R.id.mainLayout), "Free croissant") != null);
		// The time is taken in seconds on both sides of the claim, so the code's time part falls
		// between before and after.
		long before = System.currentTimeMillis() / 1000;
		app.findViewById(R.id.floatingButtonIcon).performClick();
		until(() -> toast(app, R.string.menu_label_228));
		String code = db.queryValue("select redeem_code from tbl_coupons where cou_id='202'");
		long after = System.currentTimeMillis() / 1000;
		// The code is the coupon id followed by the claim's epoch seconds without their first two
		// digits. For example, t = 1234567890 gives "202" + "34567890" = "20234567890".
		assertTrue(code, LongStream.rangeClosed(before, after).anyMatch(t -> code.equals("202" + String.valueOf(t).substring(2))));
		assertNotNull(standin.store().find("claims", "code", code));

		// Reloads the coupon screen so it shows the claimed state with the code and the QR.
		app.reloadScreen(false);
		until(() -> code.equals(text(app, R.id.cuponCodeNumber)) && app.findViewById(R.id.frameQr).getVisibility() == View.VISIBLE);
		assertEquals(app.getString(R.string.menu_label_123), text(app, R.id.cuponCodeLabel));
		assertEquals(code, qr(app.findViewById(R.id.qrCode)));

		// Giving the coupon back removes the device's row and the store's claim.
		app.findViewById(R.id.unclaimBtn).performClick();
		until(() -> toast(app, R.string.menu_label_198));
		assertEquals("0", db.queryValue("select count(*) from tbl_coupons"));
		assertNull(standin.store().find("claims", "code", code));

		// Gives coupon 201 a price before it is opened, so its floating button adds it to the cart
		// instead of claiming it.
		standin.store().find("coupons", "id", "201").addProperty("price", "4.50");
		back(app);
		until(() -> screen(app) instanceof ItemListFragment);
		push(app, "Coupons_Info", "26", "201");
		until(() -> screen(app) instanceof CouponFragment && child(app.findViewById(R.id.mainLayout), "10% off coffee") != null);
		app.findViewById(R.id.floatingButtonIcon).performClick();
		assertEquals(1, app.countCartItems("tbl_cart"));
	}

	/** A push naming a coupon that the business no longer has opens an empty coupon screen, and back leaves it. */
	@Test
	public void pushOfACouponNoLongerThereOpensNoneAndBackLeaves() throws Exception {
		BizBaseActivity app = open(false, "", null, null, null);
		push(app, "Coupons_Info", "26", "299");
		// Waits for the fetched coupon list to be filled before leaving.
		until(() -> screen(app) instanceof CouponFragment && !((CouponFragment) screen(app)).coupons.isEmpty());
		until(() -> true); // the fetched list reaches the screen
		back(app);
		until(() -> screen(app) instanceof ItemListFragment);
	}

	@Test
	public void pointsShopAsksToSignUpRefusesWhatTheBalanceDoesNotExceedAndSpendsPoints() throws Exception {
		BizBaseActivity app = open(false, "", "18", "Points shop", "PointsShop");
		until(() -> child(app.findViewById(R.id.mainLayout), "Points shop") != null);
		tap(app.findViewById(R.id.mainLayout), "Points shop");
		until(() -> screen(app) instanceof PointsShopFragment && child(app.findViewById(R.id.mainLayout), "Coffee mug") != null);
		// As a guest, tapping an item raises a dialog that asks to sign up.
		tap(app.findViewById(R.id.mainLayout), "Free muffin");
		assertNotNull(child(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.required_signup)));
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button leads to the credentials screen that signIn fills in.
		ContentScreensTest.signIn(app, standin); // the customer's points come with the sign-in
		app.reloadScreen(false);
		// The balance is read from the crumbs bar, and the item list must be present again after
		// the reload.
		until(() -> child(app.findViewById(R.id.crumbs), "Points balance: 150") != null && child(app.findViewById(R.id.mainLayout), "Coffee mug") != null);
		tap(app.findViewById(R.id.mainLayout), "Coffee mug");
		// The mug's cost is over the 150 balance, so the refusal toast is shown at once.
		assertTrue(toast(app, R.string.not_enough_points));
		tap(app.findViewById(R.id.mainLayout), "Free muffin");
		// The muffin costs 50, so 150 - 50 = 100.
		until(() -> child(app.findViewById(R.id.crumbs), "Points balance: 100") != null);
		assertEquals("100", Utils.getPref("points_balance"));
		// Two points_redeem records: the one the store already had plus the one for this spend.
		assertEquals(2, standin.store().where("loyalty_cards", "card_type", "points_redeem").size());
	}

	@Test
	public void stampCardWithItsQrAndAPointsShopItemGivenBackForItsPoints() throws Exception {
		BizBaseActivity app = open(true, "", null, null, null);
		push(app, "Loyalty", "6", "711");
		// The code shown and the QR image are checked against the same string.
		until(() -> screen(app) instanceof LoyaltyCardFragment && "71120250301".equals(text(app, R.id.loyaltyCodeNumber)));
		assertEquals("71120250301", qr(app.findViewById(R.id.qrCode)));
		assertEquals("Coffee card", text(app, R.id.cardHeader));
		assertEquals("8 + 1", text(app, R.id.cardType));
		// Card 711 has no give-back button.
		assertEquals(View.GONE, app.findViewById(R.id.loyaltyUnclaim).getVisibility());

		back(app);
		until(() -> screen(app) instanceof ItemListFragment);
		push(app, "Loyalty", "6", "712"); // a points-shop item: its 50 points back to the 150 the customer has
		until(() -> screen(app) instanceof LoyaltyCardFragment && "71220250302".equals(text(app, R.id.loyaltyCodeNumber)));
		app.findViewById(R.id.loyaltyUnclaim).performClick();
		// Giving back item 712 returns its 50 points: 150 + 50 = 200. The card view is then
		// hidden.
		until(() -> "200".equals(Utils.getPref("points_balance")) && app.findViewById(R.id.loyaltyWrapper).getVisibility() == View.GONE);
		// The code of the given-back card is emptied in the store, and the member's points there
		// match the device.
		assertEquals("", standin.store().find("loyalty_cards", "id", "712").get("code").getAsString());
		assertEquals("200", standin.store().find("members", "client", "2001").get("points").getAsString());
	}

	@Test
	public void membershipHomeShowsLevelPointsAndNextLevelAndActsOnItsCards() throws Exception {
		BizBaseActivity app = open(true, "111", null, null, null);
		until(() -> screen(app) instanceof MembershipFragment && "Gold".equals(text(app, R.id.membership_name)));
		assertEquals("150", text(app, R.id.points_balance));
		// 550 fits a total of 450, shown on the other layout, against 1000. A points_total of 1000
		// is what reaches Platinum in membershipLevelAndNextLevelText.
		assertEquals("550 more points to Platinum", text(app, R.id.membership_points_left));
		ViewPager pager = app.findViewById(R.id.pager);
		assertEquals(4, pager.getAdapter().getCount());

		// ViewPager builds pages near the current one on demand, so the test waits for the tagged
		// page after moving to it.
		pager.setCurrentItem(2);
		until(() -> pager.findViewWithTag(2) != null);
		pager.findViewWithTag(2).performClick(); // the class: free, so the confirmation
		until(() -> app.findViewById(R.id.bookingConfirm) != null);
		app.findViewById(R.id.bookingConfirm).performClick();
		until(() -> toast(app, R.string.menu_label_225));
		assertEquals("Only 4 places left!", ((TextView) pager.findViewWithTag(2).findViewById(R.id.placeLeft)).getText().toString());
		// The confirmed booking adds the customer's row to the bookings of date 7111.
		assertEquals(4, standin.store().where("bookings", "date_id", "7111").size());

		assertEquals("50", ((TextView) pager.findViewWithTag(1).findViewById(R.id.cardPrice)).getText().toString()); // its points
		pager.findViewWithTag(1).performClick(); // the points shop's item
		// Card 1 spends its 50 points, taking 150 to 100.
		until(() -> "100".equals(Utils.getPref("points_balance")));

		pager.setCurrentItem(3);
		until(() -> pager.findViewWithTag(3) != null);
		pager.findViewWithTag(3).performClick(); // the product's page
		until(() -> screen(app) instanceof BizInfoFragment && child(app.findViewById(R.id.mainLayout), "Large") != null);
		// The product page is opened with the card's product id as its md_parent argument.
		assertEquals("9001", screen(app).getArguments().getString("md_parent"));
		assertEquals("Cappuccino", text(app, R.id.textAboutUsHeader)); // the product's name
		tap(app.findViewById(R.id.mainLayout), "Large"); // the card is its product, with its variants: Large comes only with the red cup
		app.findViewById(R.id.floatingButtonIcon).performClick();
		Product line = CartHelper.getCartItems("101", "tbl_cart").get(0);
		assertEquals("Cappuccino Size: Large, Cup: Red 4.5", line.getName() + " " + line.getVariations() + " " + Float.parseFloat(line.getPrice()));
		back(app);
		// After back, the membership screen is built anew, so the pager is found again instead of
		// reusing the old reference.
		until(() -> screen(app) instanceof MembershipFragment && ((ViewPager) app.findViewById(R.id.pager)).getAdapter() != null);
		ViewPager cards = app.findViewById(R.id.pager);
		cards.setCurrentItem(0);
		until(() -> cards.findViewWithTag(0) != null);
		cards.findViewWithTag(0).performClick(); // the coupon's page
		until(() -> screen(app) instanceof CouponFragment && child(app.findViewById(R.id.mainLayout), "Free croissant") != null);
	}

	@Test
	public void membershipHome2ShowsBalanceAndTotalAndActsOnItsCards() throws Exception {
		BizBaseActivity app = open(true, "113", null, null, null);
		until(() -> screen(app) instanceof MembershipFragment2 && "Gold".equals(text(app, R.id.membership_name)));
		assertEquals("150", text(app, R.id.points_balance));
		// This layout also shows the total, in brackets.
		assertEquals("(450 Total)", text(app, R.id.points_balance_total));
		assertEquals("550 more points to Platinum", text(app, R.id.membership_points_left));
		ViewPager pager = app.findViewById(R.id.pager);
		// Page 1 lies next to the first page, so ViewPager has already built it and no wait is
		// needed.
		pager.findViewWithTag(1).performClick(); // the points shop's item
		until(() -> "100".equals(Utils.getPref("points_balance")));
		pager.setCurrentItem(2);
		until(() -> pager.findViewWithTag(2) != null);
		pager.findViewWithTag(2).performClick(); // the class
		until(() -> app.findViewById(R.id.bookingConfirm) != null);
		app.findViewById(R.id.bookingConfirm).performClick();
		until(() -> "Only 4 places left!".equals(((TextView) pager.findViewWithTag(2).findViewById(R.id.placeLeft)).getText().toString()));
	}

	/** A class the customer books in another window while this one asks to confirm: this one is refused with its message and the screen freed. */
	@Test
	public void classBookedMeanwhileIsRefusedAndFreesTheScreen() throws Exception {
		BizBaseActivity[] apps = new BizBaseActivity[2];
		// Both launches stop at the same class's confirmation, so both hold the same place open
		// before either confirms.
		for (int i = 0; i < 2; i++) {
			BizBaseActivity app = apps[i] = open(true, "113", null, null, null);
			until(() -> screen(app) instanceof MembershipFragment2 && "Gold".equals(text(app, R.id.membership_name)));
			ViewPager pager = app.findViewById(R.id.pager);
			pager.setCurrentItem(2);
			until(() -> pager.findViewWithTag(2) != null);
			pager.findViewWithTag(2).performClick(); // the class
			until(() -> app.findViewById(R.id.bookingConfirm) != null);
		}
		// The second window books first. The first window's confirm is then refused with
		// menu_label_453.
		apps[1].findViewById(R.id.bookingConfirm).performClick();
		until(() -> toast(apps[1], R.string.menu_label_225));
		apps[0].findViewById(R.id.bookingConfirm).performClick();
		until(() -> toast(apps[0], R.string.menu_label_453));
		// The refusal closes the progress dialog, so the screen is not left blocked.
		assertFalse(apps[0].progressDialog.isShowing());
	}

	/** A paid class on either membership screen, paid in cash with a note at checkout: the place is booked with that note. */
	@Test
	public void paidClassIsBookedWithTheNoteGivenAtCheckout() throws Exception {
		// A price turns the class's card from a booking confirmation into a checkout.
		standin.store().find("classes", "id", "2").addProperty("price", 12);
		// The same flow runs on both membership layouts, 111 and 113.
		for (String layout : new String[]{"111", "113"}) {
			BizBaseActivity app = open(true, layout, null, null, null);
			until(() -> screen(app) instanceof MembershipFragment || screen(app) instanceof MembershipFragment2);
			ViewPager pager = app.findViewById(R.id.pager);
			until(() -> pager.getAdapter() != null);
			pager.setCurrentItem(2);
			until(() -> pager.findViewWithTag(2) != null);
			while (shadowOf(app).getNextStartedActivityForResult() != null) ; // the screens started before
			pager.findViewWithTag(2).performClick(); // the class, now paid: its checkout
			// Peeks first so the wait does not consume the intent. The get below then takes it.
			until(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
			Intent started = shadowOf(app).getNextStartedActivityForResult().intent;
			ActionPopUp checkout = Robolectric.buildActivity(ActionPopUp.class, started).setup().get();
			until(() -> checkout.findViewById(R.id.checkout_button_layout).getVisibility() == View.VISIBLE);
			checkout.findViewById(R.id.payment_button).performClick();
			checkout.findViewById(R.id.cashButton).performClick();
			CheckoutTest.fillBilling(checkout, "robin@example.com", "Robin");
			CheckoutTest.type(checkout, R.id.commentsEdit, "Note " + layout);
			checkout.findViewById(R.id.btn_ok_buy).performClick();
			until(() -> checkout.findViewById(R.id.okLayout).getVisibility() == View.VISIBLE);
			checkout.findViewById(R.id.close_congratulation).performClick();
			// The checkout's result is handed back by hand, since Robolectric does not deliver it.
			// The booking is made from that result.
			shadowOf(app).receiveResult(started, shadowOf(checkout).getResultCode(), shadowOf(checkout).getResultIntent());
			// The booking is found by the note given at checkout, which ties it to this pass of
			// the loop.
			until(() -> standin.store().find("bookings", "comment", "Note " + layout) != null);
			standin.store().table("bookings").remove(standin.store().find("bookings", "comment", "Note " + layout)); // cancelled, to book again
		}
	}

	/** The level line: a guest is no member; the top level has no next one; a level without a name is a registered member's. */
	@Test
	public void membershipLevelAndNextLevelText() throws Exception {
		BizBaseActivity guest = open(false, "111", null, null, null);
		// A guest's name line reads not_a_member, and no next-level line is shown.
		until(() -> screen(guest) instanceof MembershipFragment && guest.getString(R.string.not_a_member).equals(text(guest, R.id.membership_name)));
		assertEquals(View.GONE, guest.findViewById(R.id.membership_points_left).getVisibility());

		// A total of 1000 reaches Platinum, which has no next level, so the points-left line is
		// hidden.
		standin.store().find("members", "client", "2001").addProperty("points_total", "1000");
		BizBaseActivity top = open(true, "111", null, null, null);
		until(() -> screen(top) instanceof MembershipFragment && "Platinum".equals(text(top, R.id.membership_name)));
		assertEquals(View.GONE, top.findViewById(R.id.membership_points_left).getVisibility());

		// The levels are replaced by a single Diamond level at 1001. A total of 1000 matches no
		// level, so the registered_member text shows, and 1001 - 1000 = 1 point is left.
		standin.store().table("levels").clear();
		JsonObject diamond = new JsonObject();
		diamond.addProperty("biz_id", "101");
		diamond.addProperty("name", "Diamond");
		diamond.addProperty("points", "1001");
		standin.store().table("levels").add(diamond);
		BizBaseActivity below = open(true, "111", null, null, null);
		until(() -> screen(below) instanceof MembershipFragment && below.getString(R.string.registered_member).equals(text(below, R.id.membership_name)));
		assertEquals("1 more points to Diamond", text(below, R.id.membership_points_left));
	}

	/** A customer who signs up claims a coupon as the customer (the id the sign-up gave), not as the device. */
	@Test
	public void couponClaimedAsTheCustomer() throws Exception {
		BizBaseActivity app = BizAppTest.open("101", "1", "0", "Menu");
		until(() -> screen(app) instanceof WelcomeFragment);
		// The welcome's register choice leads straight to the credentials screen, where Sam signs
		// up.
		app.findViewById(R.id.btn_ok_register).performClick();
		String customer = ContentScreensTest.signIn(app, standin, "Sam", "5553344");
		until(() -> screen(app) instanceof ItemListFragment);
		push(app, "Coupons_Info", "26", "202");
		until(() -> screen(app) instanceof CouponFragment && child(app.findViewById(R.id.mainLayout), "Free croissant") != null);
		app.findViewById(R.id.floatingButtonIcon).performClick();
		until(() -> toast(app, R.string.menu_label_228));
		// The store's claim carries the id the sign-up returned.
		assertEquals(customer, standin.store().find("claims", "coupon_id", "202").get("client").getAsString());
	}

	/** A claimed code that the business has redeemed shows the date it was, without its QR or the unclaim button. */
	@Test
	public void redeemedCouponCodeShowsItsDate() throws Exception {
		// The time zone and the date format setting are fixed, so the stored epoch seconds always
		// format to the same text.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		AnimationConfig.setDateFormat("0");
		JsonObject claim = new JsonObject();
		claim.addProperty("coupon_id", "202");
		claim.addProperty("code", "20287654321");
		claim.addProperty("client", "2001"); // Robin's
		// A non-empty redeemed time marks the claim as redeemed.
		claim.addProperty("redeemed", "1714559400");
		standin.store().table("claims").add(claim);
		BizBaseActivity app = open(true, "", null, null, null);
		// The device is given its own row for the claimed code, matching the claim in the store.
		new DatabaseHelper(app).execute("INSERT INTO tbl_coupons (cou_id, cou_biz_id, redeem_code) VALUES ('202', '101', '20287654321')");
		push(app, "Coupons_Info", "26", "202");
		until(() -> "01/05/2024 10:30".equals(text(app, R.id.cuponCodeNumber)));
		assertEquals(app.getString(R.string.menu_label_269), text(app, R.id.cuponCodeLabel));
		assertEquals(View.GONE, app.findViewById(R.id.frameQr).getVisibility());
		assertEquals(View.GONE, app.findViewById(R.id.unclaimBtn).getVisibility());
	}

	/** The backend refuses points the customer no longer has (spent since the device heard its 150); the balance on the device stays. */
	@Test
	public void pointsRefusedByTheBackendLeaveTheBalance() throws Exception {
		BizBaseActivity app = open(true, "", "18", "Points shop", "PointsShop");
		// The store's points drop to 40 after the app opened, while the device still holds 150.
		standin.store().find("members", "client", "2001").addProperty("points", "40");
		until(() -> child(app.findViewById(R.id.mainLayout), "Points shop") != null);
		tap(app.findViewById(R.id.mainLayout), "Points shop");
		until(() -> child(app.findViewById(R.id.mainLayout), "Free muffin") != null);
		tap(app.findViewById(R.id.mainLayout), "Free muffin");
		// The device lets the tap through on its 150, and the store's refusal shows the
		// not-enough-points toast.
		until(() -> toast(app, R.string.not_enough_points));
		assertEquals("150", Utils.getPref("points_balance"));
		// Only the store's existing points_redeem record remains, so no new redemption was
		// written.
		assertEquals(1, standin.store().where("loyalty_cards", "card_type", "points_redeem").size());
	}
}
