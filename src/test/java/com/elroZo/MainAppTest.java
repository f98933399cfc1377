/*
 * Robolectric tests that drive one app's marketplace page (MainApp) and the MarketSimple pages it
 * starts, with the Standin rule answering the app's calls and holding a store the tests query.
 * Each test gets its page through open, which waits until the reviews list has rows; it then
 * clicks real views and waits for asynchronous results with Standin.until before asserting.
 * Dialogs and toasts are read through Robolectric shadows. Started activities are taken from the
 * page's shadow and built by hand, and their results are fed back with receiveResult.
 */
package com.elroZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.design.widget.CollapsingToolbarLayout;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.data.model.AppData;
import com.data.model.MarketData;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.market.Main;
import com.market.MarketTest;
import com.paptap.R;
import com.paptap.testing.Standin;
import com.selmedor.AppParser;

import devTools.ApiClient;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The app's page in the marketplace (MainApp) and the pages it opens (MarketSimple), against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainAppTest {
	/**
	 * JUnit creates a new instance of the class for each test, and so a new Standin rule.
	 */
	@Rule public final Standin standin = new Standin();

	/**
	 * Opens the page as the host does: the app from the stand-in's bizInfo, the market's look. The
	 * window is not shown: laid out, the page lays itself out again after every layout (its app bar
	 * listener calls requestLayout), and idling the looper would never end.
	 */
	private MainApp open(String appId) throws Exception {
		// The page receives the bizInfo response for that id, parsed by AppParser, as its app
		// data, and an empty MarketData for its look.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainApp.class)
				.putExtra("app_data", AppParser.parse(new JSONObject(ApiClient.call(null, "bizInfo", "bizid", appId))))
				.putExtra("market_data", new MarketData());
		// The lifecycle steps are called one by one instead of setup, because setup would also
		// make the window visible.
		MainApp page = Robolectric.buildActivity(MainApp.class, intent).create().start().postCreate(null).resume().get();
		// Reviews arrive after resume; waiting for the first row means each test starts with the
		// page's data in place.
		Standin.until(() -> ((ViewGroup) page.findViewById(R.id.reviewsWrapper)).getChildCount() > 0);
		return page;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String dialogText() {
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text)).getText().toString();
	}

	/** The chart's bars: how many rated 1..5 stars. */
	private static String starCounts(MainApp page) {
		// Concatenates the Y values of entries 0 to 4 of the first data set, so counts 0, 0, 1, 2
		// and 1 give "00121"; a count above 9 would take two characters.
		StringBuilder counts = new StringBuilder();
		for (int i = 0; i < 5; i++)
			counts.append((int) ((HorizontalBarChart) page.findViewById(R.id.ratingChart)).getData().getDataSets().get(0).getEntryForIndex(i).getY());
		return counts.toString();
	}

	private static MarketSimple open(Intent intent) {
		// These pages are built with setup and so are made visible, unlike MainApp in open.
		return Robolectric.buildActivity(MarketSimple.class, intent).setup().get();
	}

	@Test
	public void showsTheAppWithItsModulesRatingsAndReviews() throws Exception {
		MainApp page = open("101");
		assertEquals("Corner Cafe", ((CollapsingToolbarLayout) page.findViewById(R.id.collapsing_toolbar)).getTitle().toString());
		assertEquals(3, ((ViewGroup) page.findViewById(R.id.bizinfoInappLayout)).getChildCount());
		assertEquals("4.0", text(page, R.id.avarageRating));
		// The average agrees with these counts: one 3, two 4s and one 5 give (3+8+5)/4 = 4.0.
		assertEquals("00121", starCounts(page));
		assertEquals(3, ((ViewGroup) page.findViewById(R.id.reviewsWrapper)).getChildCount());
		assertEquals(View.VISIBLE, page.findViewById(R.id.buttonMoreReviews).getVisibility());
	}

	@Test
	public void installsAndRemovesTheApp() throws Exception {
		MainApp page = open("101");
		page.findViewById(R.id.installBtn).performClick();
		// The label switching to menu_label_202 marks the install as done; only then are the store
		// and the session checked.
		Standin.until(() -> text(page, R.id.installBtn).equals(page.getString(R.string.menu_label_202)));
		assertEquals(1, standin.store().where("installs", "biz_id", "101").size());
		// A new AppData reloads the app, and its session status is "1" while installed.
		new AppData("101", page);
		assertEquals("1", AppData.Session.getStatus());

		// A second click on the installed app asks for confirmation, and the row is removed only
		// after the positive button.
		page.findViewById(R.id.installBtn).performClick();
		assertEquals(page.getString(R.string.menu_label_42), dialogText());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Standin.until(() -> text(page, R.id.installBtn).equals(page.getString(R.string.menu_label_135)));
		assertEquals(0, standin.store().where("installs", "biz_id", "101").size());
		new AppData("101", page);
		assertEquals("0", AppData.Session.getStatus());
	}

	@Test
	public void ratesTheAppOnceItHasANameAndIsInstalled() throws Exception {
		MainApp page = open("101");
		nameThroughProfile(page, "Dana");
		// The name is now saved, but the app is not installed yet, so rating is refused with the
		// getorpreviewtorate dialog.
		assertEquals(page.getString(R.string.getorpreviewtorate), dialogText());

		page.findViewById(R.id.installBtn).performClick();
		Standin.until(() -> text(page, R.id.installBtn).equals(page.getString(R.string.menu_label_202)));
		page.findViewById(R.id.buttonRate).performClick();
		page.findViewById(R.id.btnMakePurchase).performClick();
		// Submitting with no stars chosen shows the select_rating toast.
		assertEquals(page.getString(R.string.select_rating), ShadowToast.getTextOfLatestToast());

		((RatingBar) page.findViewById(R.id.rateRating)).setRating(5);
		((EditText) page.findViewById(R.id.textBox)).setText("Great coffee");
		page.findViewById(R.id.btnMakePurchase).performClick();
		Standin.until(() -> text(page, R.id.myReview).equals("Great coffee"));
		// One more 5-star review moves the average from 4.0 to (3+8+10)/5 = 4.2 and the last count
		// from 1 to 2.
		assertEquals("4.2", text(page, R.id.avarageRating));
		assertEquals("00122", starCounts(page));
		// The stored review, found by its client field, carries the name saved in the profile.
		assertEquals("Dana", standin.store().where("reviews", "client", "127.0.0.1").get(0).get("name").getAsString());
	}

	@Test
	public void ratesAnAppInstalledFromTheMarketsInfoPage() throws Exception {
		Main home = MarketTest.home();
		// Installs the app from the market's info page, reached through cell 1 of the favourites
		// grid, then opens its MainApp page. The install made there must let this page offer the
		// rating card.
		MarketTest.cells(home, R.id.gridviewFav).getChildAt(1).performClick(); // Style Studio
		Main info = MarketTest.next(home);
		info.findViewById(R.id.bizinfoInstall).performClick();
		Standin.until(() -> info.findViewById(R.id.bizinfoInstall).getVisibility() == View.GONE);
		MainApp page = open("103");
		nameThroughProfile(page, "Noa");
		assertNotNull(page.findViewById(R.id.rateRating)); // the rating card, not "get or preview this app"
	}

	@Test
	public void listsAllReviews() throws Exception {
		MainApp page = open("101");
		page.findViewById(R.id.buttonMoreReviews).performClick();
		// The more button starts a MarketSimple activity, built here from the intent the page
		// started.
		MarketSimple reviews = open(shadowOf(page).getNextStartedActivity());
		ViewGroup list = (ViewGroup) reviews.findViewById(R.id.reviewsWrapper);
		// The full list holds four reviews, one more than the three on the app's page.
		Standin.until(() -> list.getChildCount() == 4);
		assertEquals(page.getString(R.string.allreviews), text(reviews, R.id.mainLabel));
		assertEquals("Alex", ((TextView) list.getChildAt(3).findViewById(R.id.reviewName)).getText().toString());
	}

	/** Rate with no name: the app asks for one and opens the profile, where the user saves it. */
	private void nameThroughProfile(MainApp page, String name) {
		// With no saved name, the rate button asks for one first; the positive button starts the
		// profile activity.
		page.findViewById(R.id.buttonRate).performClick();
		assertEquals(page.getString(R.string.registertorate), dialogText());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent toProfile = shadowOf(page).getNextStartedActivity();
		MarketSimple profile = open(toProfile);
		((EditText) profile.findViewById(R.id.textBox)).setText(name);
		profile.findViewById(R.id.btnSave).performClick();
		// Saving the profile finishes it with result code 11, which the test hands back to the
		// page with receiveResult because the two activities were built separately.
		assertEquals(11, shadowOf(profile).getResultCode());
		assertTrue(profile.isFinishing());
		shadowOf(page).receiveResult(toProfile, 11, null);
	}
}
