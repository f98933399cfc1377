/*
 * Drives the marketplace activity Main through its screens under Robolectric, starting either from
 * the launcher intent or from an intent whose "layout" extra picks the screen. Each test then
 * clicks views and reads back texts, dialogs, toasts, the local database or the Standin rule's
 * store. The helpers do the ordering: open waits for the loading overlay to go before returning,
 * and next opens whatever the previous screen started, so a test chains screens in the order a
 * user would. Animations, image loads and spinner callbacks run on the main looper, so several
 * steps move or drain its clock by hand before checking.
 */
package com.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.data.model.MarketData;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.paptap.R;
import com.paptap.testing.Standin;

import devTools.DatabaseHelper;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The marketplace's jobs from the start, through Main's real screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {

	static {
		// Android calls a spinner's listener after layout, with the selected row's view
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	/**
	 * JUnit builds a new test instance for each test method, so every test gets its own rule;
	 * tests that check what the app sent read it back through standin.store().
	 */
	@Rule
	public final Standin standin = new Standin();

	/**
	 * setup() runs create, start, postCreate, resume and makes the window visible; the poll then
	 * holds the caller until the loading overlay is GONE, so grids and lists are filled by the
	 * time a test reads them.
	 */
	public static Main open(Intent intent) {
		Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
		Standin.until(() -> main.findViewById(R.id.loadingOverLayout).getVisibility() == View.GONE);
		return main;
	}

	/** The launcher, com.market.Main as Android opens it: the market's home. */
	public static Main home() {
		// The package manager resolves the launcher entry of the com.paptap package, so this opens
		// whichever activity the manifest marks as the launcher, with no "layout" extra.
		return open(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.paptap"));
	}

	static Intent screen(String layout) {
		// The "layout" string picks the screen Main builds; the tests use "category", "favorites",
		// "searchlist", "feed", "cupons" and "settings", each with an empty MarketData.
		return new Intent(RuntimeEnvironment.getApplication(), Main.class).putExtra("layout", layout).putExtra("market_data", new MarketData());
	}

	/** The screen the activity started last, opened as Android would. */
	public static Main next(Activity from) {
		// getNextStartedActivity takes the intent off the shadow's queue, so a second call on the
		// same activity yields the screen started after it, not the same one again.
		return open(shadowOf(from).getNextStartedActivity());
	}

	/** Moves the clock on, as the menu's animations need; true. */
	static boolean animated() {
		// Runs the main-looper messages due in the next 50 ms, then returns true so it can lead an
		// && inside an until lambda and push the clock forward on every poll.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		return true;
	}

	static String text(View root, int id) {
		// The view found must be a TextView or the cast throws ClassCastException; an id absent
		// from root gives a NullPointerException.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static View row(ListView list, int position) {
		// Asks the adapter for a fresh row with no recycled view, so the list needn't be laid out;
		// clicking the returned row runs the click listener set on the row itself, not the
		// ListView's item listener.
		return list.getAdapter().getView(position, null, list);
	}

	public static ViewGroup cells(Activity activity, int gridId) {
		// The featured grids are containers whose first child holds the cells, so getChildCount on
		// the result is the number of apps shown.
		return (ViewGroup) ((ViewGroup) activity.findViewById(gridId)).getChildAt(0);
	}

	@Test
	public void featuredGridsAndPagerFromTheLauncher() {
		Main main = home();
		assertEquals(2, cells(main, R.id.gridviewFav).getChildCount());
		assertEquals("Page Turner Books", text(cells(main, R.id.gridviewNewst).getChildAt(0), R.id.featuredFavAppName));
		assertEquals(5, cells(main, R.id.gridviewTop).getChildCount());
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		assertEquals(5, pager.getAdapter().getCount());
		// Clicking the pager page tagged "2" filters the featured grids to that category; the back
		// label appears once the filtered data is shown, which is why the test waits for it before
		// counting.
		pager.findViewWithTag("2").performClick();
		Standin.until(() -> main.findViewById(R.id.backLabel).getVisibility() == View.VISIBLE);
		assertEquals(1, cells(main, R.id.gridviewFav).getChildCount());
		assertEquals("Style Studio", text(cells(main, R.id.gridviewFav).getChildAt(0), R.id.featuredFavAppName));
		cells(main, R.id.gridviewFav).getChildAt(0).performClick();
		Main info = next(main);
		assertEquals("Style Studio", text(info.getWindow().getDecorView(), R.id.bizinfoAppName));
	}

	@Test
	public void featuredGridsShowOnlyThePickedCategorysApps() {
		Main main = home();
		((ViewPager) main.findViewById(R.id.pager)).findViewWithTag("3").performClick(); // Shopping: no editors' choice
		Standin.until(() -> main.findViewById(R.id.backLabel).getVisibility() == View.VISIBLE);
		// With no editors' choice in the category, the grid holds no cells and its heading is
		// hidden too.
		assertEquals(0, cells(main, R.id.gridviewFav).getChildCount());
		assertEquals(View.GONE, main.findViewById(R.id.featuredFavText).getVisibility());
		assertEquals(1, cells(main, R.id.gridviewTop).getChildCount());
		assertEquals("Page Turner Books", text(cells(main, R.id.gridviewTop).getChildAt(0), R.id.featuredFavAppName));
	}

	@Test
	public void homeAndSearchResultsTitledWithTheAppsName() {
		Main main = home();
		// The header shows the app's own name both on the home and on the search results opened
		// from it.
		assertEquals(main.getString(R.string.app_name), text(main.getWindow().getDecorView(), R.id.textAboutUsHeader));
		main.findViewById(R.id.searchButton).performClick();
		EditText search = (EditText) main.findViewById(R.id.searchString);
		search.setText("gym");
		// Sends the search key's editor action to the field, which is what starts the results
		// screen that next picks up.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Main found = next(main);
		assertEquals(main.getString(R.string.app_name), text(found.getWindow().getDecorView(), R.id.textAboutUsHeader));
	}

	@Test
	public void tabIconsShowTheSelectedTabApart() {
		Main main = home();
		// getCreatedFromResId tells which drawable resource an icon came from; only the selected
		// tab, featured, shows its "_on" variant.
		assertEquals(R.drawable.featured_on, shadowOf(((ImageView) main.findViewById(R.id.btnfeatured)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.feed, shadowOf(((ImageView) main.findViewById(R.id.btnfeed)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.near_me, shadowOf(((ImageView) main.findViewById(R.id.btnnear_me)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.coupons, shadowOf(((ImageView) main.findViewById(R.id.btncoupons)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void categoriesSubcategoriesBusinesses() {
		Main categories = open(screen("category"));
		ListView list = (ListView) categories.findViewById(R.id.category_list);
		// Three categories at the top; row 0 opens its subcategory screen, whose header names the
		// category picked.
		assertEquals(3, list.getAdapter().getCount());
		row(list, 0).performClick();
		Main subcategories = next(categories);
		assertEquals("Food & Drink", text(subcategories.getWindow().getDecorView(), R.id.categoryName));
		list = (ListView) subcategories.findViewById(R.id.category_list);
		// The second subcategory row opens a screen listing that subcategory's single business.
		assertEquals("Restaurants", text(row(list, 1), R.id.listItemName));
		row(list, 1).performClick();
		Main businesses = next(subcategories);
		list = (ListView) businesses.findViewById(R.id.category_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Pasta House", text(row(list, 0), R.id.listItemName));
	}

	@Test
	public void searchFromTheHeaderAndTheEmptySearch() {
		Main favorites = open(screen("favorites"));
		favorites.findViewById(R.id.searchButton).performClick();
		EditText search = (EditText) favorites.findViewById(R.id.searchString);
		search.setText("pastries");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Main found = next(favorites);
		ListView list = (ListView) found.findViewById(R.id.category_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Corner Cafe", text(row(list, 0), R.id.listItemName));
		// Opening "searchlist" with a search_string runs the search at once; a term with no match
		// shows the noRecords text, menu_label_49.
		Main none = open(screen("searchlist").putExtra("search_string", "submarine"));
		assertEquals(View.VISIBLE, none.findViewById(R.id.noRecords).getVisibility());
		assertEquals(none.getString(R.string.menu_label_49), text(none.getWindow().getDecorView(), R.id.noRecords));
	}

	@Test
	public void bizInfoRateAndOpen() {
		Main found = open(screen("searchlist").putExtra("search_string", "pastries"));
		row((ListView) found.findViewById(R.id.category_list), 0).performClick();
		Main info = next(found);
		View page = info.getWindow().getDecorView();
		assertEquals("Corner Cafe", text(page, R.id.bizinfoAppName));
		// The info page holds three in-app entries for this business.
		assertEquals(3, ((ViewGroup) info.findViewById(R.id.bizinfoInappLayout)).getChildCount());
		RatingBar rating = (RatingBar) info.findViewById(R.id.bizinfoRating);
		assertEquals(4f, rating.getRating(), 0.01);
		info.findViewById(R.id.bizinfoRatItbutton).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((RatingBar) dialog.findViewById(R.id.ratingStars)).setRating(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The poll waits for the bar to drop below the old 4 stars, which shows the new average
		// came back from the server.
		Standin.until(() -> rating.getRating() < 4f);
		assertEquals(3.5f, rating.getRating(), 0.01); // (4 * 4.0 + 1) / 5 = 3.4, in half stars
		// The open button starts the business's own app, com.jaltaTix.Layout<biz_layout>
		info.findViewById(R.id.bizinfoPreview).performClick();
		// The open button uses startActivityForResult, so the intent is read from the for-result
		// queue; it names the business's layout class and carries its id and view type as extras.
		Intent app = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals("com.jaltaTix.Layout1", app.getComponent().getClassName());
		assertEquals("101", app.getStringExtra("biz_id"));
		assertEquals("Menu", app.getStringExtra("ms_view_type"));
	}

	/** "Rate it" with no star is refused with MainApp's message: nothing is sent, the user's earlier review stays. */
	@Test
	public void rateItWithNoStarIsRefused() {
		// The first top-rated business gets one valid review before the refused attempt.
		Main main = home();
		cells(main, R.id.gridviewTop).getChildAt(0).performClick();
		Main info = next(main);
		info.findViewById(R.id.bizinfoRatItbutton).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((RatingBar) dialog.findViewById(R.id.ratingStars)).setRating(2);
		((EditText) dialog.findViewById(R.id.ratingReview)).setText("Friendly staff");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Holds until the review reaches the store, so the later check sees the first review and
		// not an empty result.
		Standin.until(() -> standin.store().find("reviews", "text", "Friendly staff") != null);
		info.findViewById(R.id.bizinfoRatItbutton).performClick();
		AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) again.findViewById(R.id.ratingReview)).setText("Changed my mind");
		// The second dialog gets text but no star, so submitting it must be turned down.
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Polls until the latest toast is select_rating, the refusal message.
		Standin.until(() -> info.getString(R.string.select_rating).equals(ShadowToast.getTextOfLatestToast()));
		// The stored rating is still the 2 stars from the first review, so the refused attempt
		// sent nothing.
		assertEquals("2.0", standin.store().find("reviews", "text", "Friendly staff").get("rating").getAsString());
	}

	@Test
	public void newsFeedPagesByLastRecordAndOpensAStory() {
		Main feed = open(screen("feed"));
		View grid = feed.findViewById(R.id.grid_view);
		ViewGroup cells = (ViewGroup) ((ViewGroup) grid).getChildAt(0);
		assertEquals(5, cells.getChildCount());
		// Scrolling one page of cells down asks for the next page, which arrives as two more
		// cells: 5 becomes 7.
		grid.scrollTo(0, cells.getHeight());
		Standin.until(() -> cells.getChildCount() == 7);
		assertEquals("New autumn blend", text(cells.getChildAt(6), R.id.feedHeadline));
		View first = cells.getChildAt(0);
		// Picasso hands its images over on a delayed message: the clock must move for it to arrive
		Standin.until(() -> {
			// Each poll moves the clock 50 ms so Picasso's delayed message can run and set the
			// image.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			return ((ImageView) first.findViewById(R.id.feedImage)).getDrawable() != null;
		});
		first.performClick();
		Main story = next(feed);
		View page = story.getWindow().getDecorView();
		// The story screen repeats the tapped cell's business name and headline.
		assertEquals(text(first, R.id.feedBizName), text(page, R.id.bizinfoAppName));
		assertEquals(text(first, R.id.feedHeadline), text(page, R.id.feedHeadline));
	}

	@Test
	public void nearbyMarkersAndABusinessBar() {
		// The device is placed by nearMe before the near-me screen opens, so the map is centered
		// on this point.
		Main nearby = nearMe(40.7128, -74.0060); // Corner Cafe's corner
		// Four category entries appear along the nearby screen's bar.
		assertEquals(4, ((ViewGroup) nearby.findViewById(R.id.categoryLayout)).getChildCount());
		// The map and its markers and listener are read by field name through reflection; renaming
		// those fields breaks these lookups.
		GoogleMap map = ReflectionHelpers.getField(nearby, "googleMap");
		List<Marker> markers = ReflectionHelpers.getField(map, "markers");
		assertEquals(3, markers.size()); // 101, 102, 103 within the 10 km of the settings
		GoogleMap.OnMarkerClickListener click = ReflectionHelpers.getField(map, "markerClickListener");
		// Calls the listener as a tap on the second marker would, which fills and shows the
		// business bar.
		click.onMarkerClick(markers.get(1));
		View bar = nearby.findViewById(R.id.bizinfoScroll);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("Pasta House", text(bar, R.id.griditemtext));
		// The pattern takes 2000 to 2999 metres as written: "2345m" passes, "987m" or "2.3km"
		// would not.
		assertTrue(text(bar, R.id.griditemDistance).matches("2\\d{3}m"));
		bar.findViewById(R.id.callBut).performClick();
		// The call button starts an activity whose data is a tel: URI built from the business's
		// phone number.
		assertEquals("tel:+12125550102", shadowOf(nearby).getNextStartedActivity().getDataString());
	}

	/** Near me from the home's tab, the location permission held and the device at the place given. */
	static Main nearMe(double latitude, double longitude) {
		// Both location permissions are granted before the screen opens, so the near-me screen can
		// read the location.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// The last known GPS fix is set before home opens, so the near-me screen finds it on its
		// first read.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		Main home = home();
		((View) home.findViewById(R.id.btnnear_me).getParent()).performClick();
		return next(home);
	}

	@Test
	public void nearbyBarShowsOnlyTheButtonsOfTheBusinessShown() {
		// All three markers sit close enough to this point to be shown.
		Main nearby = nearMe(40.7580, -73.9855); // Times Square: Style Studio, Pasta House, Corner Cafe
		GoogleMap map = ReflectionHelpers.getField(nearby, "googleMap");
		List<Marker> markers = ReflectionHelpers.getField(map, "markers");
		GoogleMap.OnMarkerClickListener click = ReflectionHelpers.getField(map, "markerClickListener");
		click.onMarkerClick(markers.get(2));
		View bar = nearby.findViewById(R.id.bizinfoScroll);
		assertEquals(View.VISIBLE, bar.findViewById(R.id.smsBut).getVisibility());
		// The same bar is refilled for the next marker, so each button's visibility must follow
		// the business now shown.
		click.onMarkerClick(markers.get(0));
		assertEquals("Style Studio", text(bar, R.id.griditemtext));
		assertEquals(View.GONE, bar.findViewById(R.id.smsBut).getVisibility()); // it has no SMS number
		assertEquals(View.VISIBLE, bar.findViewById(R.id.emailBut).getVisibility());
	}

	@Test
	public void marketCouponsPageClaimShowTheCodeAndGiveBack() {
		// The "cupons" screen's grid first shows 5 coupons.
		Main main = open(screen("cupons"));
		GridView grid = (GridView) main.findViewById(R.id.listNews);
		assertEquals(5, grid.getAdapter().getCount());
		// Selecting the last shown coupon asks for the next page, which adds 2: 5 becomes 7.
		grid.setSelection(4);
		Standin.until(() -> grid.getAdapter().getCount() == 7); // the next page: ids below the last one shown
		grid.performItemClick(null, 0, 0); // 207, 15% off any book
		// The epoch second is taken just before the claim is confirmed, to check the code's time
		// part below.
		long now = System.currentTimeMillis() / 1000;
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		DatabaseHelper db = new DatabaseHelper(main);
		Standin.until(() -> db.queryValue("select count(*) from tbl_coupons").equals("1"));
		String code = db.queryValue("select redeem_code from tbl_coupons where cou_id='207'");
		assertTrue(code.matches("207\\d{8}")); // the id and the last 8 digits of the claim's epoch second
		// The code's last 8 digits must be within 2 seconds of now modulo 10^8: if now ends in
		// 12345678, a code of 20712345679 passes with a difference of 1.
		assertTrue(Math.abs(Long.parseLong(code.substring(3)) - now % 100000000L) <= 2);
		// My coupons reloads the grid; the wait needs the overlay gone and exactly the one claimed
		// coupon.
		main.findViewById(R.id.my_cupons_menu).performClick();
		Standin.until(() -> main.findViewById(R.id.loadingOverLayout).getVisibility() == View.GONE && grid.getAdapter().getCount() == 1);
		grid.performItemClick(null, 0, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(code, text(dialog.getWindow().getDecorView(), R.id.cuponCodeNumber));
		// For a claimed coupon the dialog's positive button reads menu_label_113; pressing it
		// deletes the row, and both table and grid end empty.
		assertEquals(main.getString(R.string.menu_label_113), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Standin.until(() -> db.queryValue("select count(*) from tbl_coupons").equals("0"));
		assertEquals(0, grid.getAdapter().getCount());
	}

	@Test
	public void couponTimeLeftRule() {
		Main main = open(screen("cupons"));
		GridView grid = (GridView) main.findViewById(R.id.listNews);
		grid.performItemClick(null, 2, 2); // 205 ended on 2020-01-31
		// A coupon past its end shows menu_label_122 instead of a count of days.
		assertEquals(main.getString(R.string.menu_label_122), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.timeLeft));
		grid.performItemClick(null, 0, 0); // 207 ends on 2035-12-31
		String left = text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.timeLeft);
		// A coupon still running shows its remaining days as four digits, as "1234 days"; "999
		// days" would fail.
		assertTrue(left, left.matches("\\d{4} days"));
	}

	@Test
	public void settingsKeptInTheLocalTable() {
		Main main = open(screen("settings"));
		Spinner country = (Spinner) main.findViewById(R.id.tbCountry);
		// Spinner rows are JSON objects, so the row is found by its country_id rather than by
		// position.
		country.setSelection(indexOf(country, "country_id", "1"));
		// Draining the looper lets the country spinner's listener run, which shows the state
		// picker.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutState).getVisibility());
		Spinner state = (Spinner) main.findViewById(R.id.tbState);
		state.setSelection(2);
		Spinner language = (Spinner) main.findViewById(R.id.tbLanguage);
		language.setSelection(indexOf(language, "LNG_ID", "1"));
		// Miles is saved as distance type "1" below.
		main.findViewById(R.id.btnMiles).performClick();
		((android.widget.SeekBar) main.findViewById(R.id.distanceBar)).setProgress(25);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Saving finishes the activity; the wait on isFinishing makes sure the row was written
		// before it is read.
		main.findViewById(R.id.btn_endStep).performClick();
		Standin.until(main::isFinishing);
		Cursor settings = new DatabaseHelper(main).query("select * from tbl_settings");
		assertEquals("1", settings.getString(settings.getColumnIndex("USR_COUNTRY_ID")));
		assertEquals("1", settings.getString(settings.getColumnIndex("USR_DISTANCE_TYPE")));
		assertEquals(25, settings.getInt(settings.getColumnIndex("USR_DISTANCE")));
		// Language id 1 is kept as the "eng" preference rather than in tbl_settings.
		assertEquals("eng", devTools.Utils.getPref("lang", main));
	}

	@Test
	public void settingsRefuseWithoutCountryOrState() {
		Main main = open(screen("settings"));
		main.findViewById(R.id.btn_endStep).performClick(); // the seeded row has no country yet
		// Saving with no country is refused with menu_label_101; after a country is chosen, a
		// missing state is refused with menu_label_18, and the screen stays open both times.
		assertEquals(main.getString(R.string.menu_label_101), ShadowToast.getTextOfLatestToast());
		Spinner country = (Spinner) main.findViewById(R.id.tbCountry);
		country.setSelection(indexOf(country, "country_id", "1"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		main.findViewById(R.id.btn_endStep).performClick();
		assertEquals(main.getString(R.string.menu_label_18), ShadowToast.getTextOfLatestToast());
		assertTrue(!main.isFinishing());
	}

	/**
	 * Linear search over the spinner's JSON rows; optString gives "" for a missing key, so such a
	 * row never matches a non-empty id; every item must be a JSONObject or the cast throws.
	 */
	static int indexOf(Spinner spinner, String key, String id) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (id.equals(((org.json.JSONObject) spinner.getItemAtPosition(i)).optString(key))) {
				return i;
			}
		}
		// -1 when no row has that id.
		return -1;
	}

	@Test
	public void favouriteInstalledFromTheHomeListedWithItsCategory() {
		Main home = home();
		cells(home, R.id.gridviewNewst).getChildAt(0).performClick(); // Page Turner Books, in Shopping
		Main info = next(home);
		// Installing adds the business to favourites; the install button hides once that is done.
		info.findViewById(R.id.bizinfoInstall).performClick();
		Standin.until(() -> info.findViewById(R.id.bizinfoInstall).getVisibility() == View.GONE);
		((View) info.findViewById(R.id.btnmenu).getParent()).performClick();
		ListView menu = (ListView) info.findViewById(R.id.pack_menu_list);
		// The side menu animates in, so each poll moves the clock until its three rows are laid
		// out.
		Standin.until(() -> animated() && menu.getChildCount() == 3);
		menu.performItemClick(menu.getChildAt(1), 1, 1); // Favorites
		// peekNextStartedActivity leaves the intent queued, so next(info) can still take it.
		Standin.until(() -> animated() && shadowOf(info).peekNextStartedActivity() != null);
		Main favourites = next(info);
		View row = row((ListView) favourites.findViewById(R.id.favorites_list), 0);
		assertEquals("Page Turner Books", text(row, R.id.listItemName));
		// The favourites row shows the business's category as its subtitle.
		assertEquals("Shopping", text(row, R.id.listItemSubtitle));
	}

	@Test
	public void offlineViewAndReload() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see itself offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// Built without open, since the test checks the offline message instead of waiting on the
		// loading overlay.
		Main main = Robolectric.buildActivity(Main.class, screen("feed")).setup().get();
		assertEquals(main.getString(R.string.no_internet), text(main.getWindow().getDecorView(), R.id.offline_message));
		main.findViewById(R.id.offline_reload).performClick();
		// Reload restarts Main with the same "layout" extra and finishes the offline screen.
		Intent reload = shadowOf(main).getNextStartedActivity();
		assertEquals("feed", reload.getStringExtra("layout"));
		assertTrue(main.isFinishing());
	}

	@Test
	public void favouritesAddFromTheInfoPageListAndDelete() {
		Main found = open(screen("searchlist").putExtra("search_string", "pastries"));
		row((ListView) found.findViewById(R.id.category_list), 0).performClick();
		Main info = next(found);
		info.findViewById(R.id.bizinfoInstall).performClick();
		Standin.until(() -> info.findViewById(R.id.bizinfoInstall).getVisibility() == View.GONE);
		// After installing, the open button reads menu_label_137 and a menu_label_44 toast
		// confirms.
		assertEquals(info.getString(R.string.menu_label_137), text(info.getWindow().getDecorView(), R.id.bizinfoPreview));
		assertEquals(info.getString(R.string.menu_label_44), ShadowToast.getTextOfLatestToast());
		Main main = open(screen("favorites"));
		ListView list = (ListView) main.findViewById(R.id.favorites_list);
		assertEquals(1, list.getAdapter().getCount());
		View favourite = row(list, 0);
		assertEquals("Corner Cafe", text(favourite, R.id.listItemName));
		// Removing asks for confirmation; after it the list empties and tbl_favorites holds no
		// rows.
		favourite.findViewById(R.id.listItemRemove).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Standin.until(() -> list.getAdapter().getCount() == 0);
		assertEquals("0", new DatabaseHelper(main).queryValue("select count(*) from tbl_favorites"));
	}
}
