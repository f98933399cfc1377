/*
 * Robolectric tests of the business app's content screens. Each starts from the marketplace
 * through BizAppTest.open and waits with BizAppTest.until. The helpers tap a module in the menu
 * and wait for a new fragment of the expected type that has its view. They also lay out a
 * RecyclerView at a fixed 1080 by 1920 so its view holders exist before rows are read or clicked.
 * The tests check the menu highlight following the open module, the welcome screen, web pages, a
 * social post, the gallery and its slider, item lists, browsing and searching the shop, and an
 * offline start by a signed-up customer.
 */
package com.jaltaTix;

import static com.jaltaTix.BizAppTest.back;
import static com.jaltaTix.BizAppTest.open;
import static com.jaltaTix.BizAppTest.screen;
import static com.jaltaTix.BizAppTest.tap;
import static com.jaltaTix.BizAppTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.data.model.AppData;
import com.paptap.R;
import com.paptap.testing.Standin;

import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The business app's content screens, from the marketplace's business page (BizAppTest.open) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BizContentTest {

	@Rule
	public final Standin standin = new Standin();

	/** Corner Cafe's app (layout 1, the welcome screen first). */
	static BizBaseActivity cafe() throws Exception {
		// Business 101, layout 1, first module 0 in Menu view; callers start on its welcome
		// screen.
		BizBaseActivity app = open("101", "1", "0", "Menu");
		until(() -> screen(app) instanceof WelcomeFragment);
		return app;
	}

	/** Taps the module's button in the menu and waits for its screen. */
	public static <T extends Fragment> T module(BizBaseActivity app, String name, Class<T> type) {
		// The screen before the tap is remembered so that the wait needs a new fragment; a
		// fragment of the same type already shown would otherwise pass at once.
		Fragment before = screen(app);
		tap(app.findViewById(R.id.menuLayout), name);
		// A non-null view means the fragment has created its views, so callers can look them up.
		until(() -> screen(app) != before && type.isInstance(screen(app)) && screen(app).getView() != null);
		return type.cast(screen(app));
	}

	/** The screen's list once it holds count rows, laid out. */
	public static RecyclerView list(Fragment screen, int id, int count) {
		RecyclerView list = (RecyclerView) screen.getView().findViewById(id);
		// Waits until the adapter reports exactly count items.
		until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
		// Measuring and laying out at a fixed size binds view holders for the rows that fit, which
		// row depends on.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		return list;
	}

	public static View row(RecyclerView list, int position) {
		// Only rows bound by the last layout have a holder; any other position gives null here.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static int color(ViewGroup buttons, int index) {
		// The text colour of the name label on the menu button at index, as an ARGB int.
		return ((TextView) buttons.getChildAt(index).findViewById(R.id.menuButtonName)).getCurrentTextColor();
	}

	@Test
	public void buttonsMenuOfEachLayoutFollowsTheOpenModule() throws Exception {
		String[][] apps = {{"102", "2", "9", "List"}, {"103", "3", "0", "Menu"}, {"104", "4", "0", "Menu"}};
		int[] menus = {R.id.menuLayout2, R.id.menuLayout3, R.id.menuLayout4};
		Class<?>[] styles = {ButtonsMenu2Fragment.class, ButtonsMenu3Fragment.class, ButtonsMenu4Fragment.class};
		// For layouts 2, 3 and 4, the fragment in that layout's own menu container must be the
		// matching ButtonsMenu class, with one button per module in the session.
		for (int i = 0; i < apps.length; i++) {
			Fragment menu = open(apps[i][0], apps[i][1], apps[i][2], apps[i][3]).getSupportFragmentManager().findFragmentById(menus[i]);
			assertTrue(styles[i].isInstance(menu));
			assertEquals(AppData.Session.modules.size(), ((ViewGroup) menu.getView().findViewById(R.id.menuButtons)).getChildCount());
		}
		BizBaseActivity app = cafe();
		ViewGroup buttons = (ViewGroup) app.findViewById(R.id.menuButtons);
		assertEquals(0xFFFF7043, color(buttons, 0)); // the home module's button in the theme's highlight
		module(app, "Gallery", GalleryFragment.class);
		// Gallery is button 2: opening it moves the highlight there and turns button 0 white.
		assertEquals(0xFFFF7043, color(buttons, 2));
		assertEquals(0xFFFFFFFF, color(buttons, 0));
		back(app);
		// After back, the highlight returns to button 0, which is polled for.
		until(() -> color(buttons, 0) == 0xFFFF7043 && color(buttons, 2) == 0xFFFFFFFF);
	}

	@Test
	public void welcomeRegisterOrAlreadyAMember() throws Exception {
		BizBaseActivity app = cafe();
		View welcome = screen(app).getView();
		assertEquals("Corner Cafe", text(welcome, R.id.welcomeAppName));
		welcome.findViewById(R.id.welcomeAlreadyMember).performClick();
		assertEquals(View.GONE, app.findViewById(R.id.fullName).getVisibility()); // sign in: the phone alone
		// btn_not_now closes the sign-in form, so the welcome's register button can be pressed.
		app.findViewById(R.id.btn_not_now).performClick();
		welcome.findViewById(R.id.btn_ok_register).performClick();
		assertEquals(View.VISIBLE, app.findViewById(R.id.fullName).getVisibility()); // sign up: name and phone
	}

	@Test
	public void webPageAndPrivacyPolicy() throws Exception {
		BizBaseActivity app = cafe();
		screen(app).getView().findViewById(R.id.btnPrivacyPolicy).performClick();
		// The privacy button opens a BrowserFragment, and its URL is asserted only after a load
		// has been recorded.
		until(() -> screen(app) instanceof BrowserFragment && screen(app).getView() != null);
		WebView policy = (WebView) screen(app).getView().findViewById(R.id.webview);
		until(() -> shadowOf(policy).getLastLoadedUrl() != null);
		assertEquals("https://legal.example/privacy/1", shadowOf(policy).getLastLoadedUrl());
		// doneLayout closes the browser and brings back the welcome screen.
		app.findViewById(R.id.doneLayout).performClick();
		until(() -> screen(app) instanceof WelcomeFragment);
		WebView page = (WebView) module(app, "Events", BrowserFragment.class).getView().findViewById(R.id.webview);
		until(() -> shadowOf(page).getLastLoadedUrl() != null);
		// The Events module's address is the paptapUrl preference followed by the page path.
		assertEquals(devTools.Utils.getPref("paptapUrl", app) + "/pages/events.html", shadowOf(page).getLastLoadedUrl());
		assertEquals("text/html; charset=utf-8", new java.net.URL(shadowOf(page).getLastLoadedUrl()).openConnection().getContentType()); // what the page loads
	}

	@Test
	public void socialPost() throws Exception {
		BizBaseActivity app = cafe();
		HashMap<String, String> post = new HashMap<>();
		// Every other field the post screen reads is given an empty string.
		for (String key : new String[] {"caption", "description", "story", "created_time", "fromid", "status_type", "mediaUrlString", "videoSource"})
			post.put(key, "");
		post.put("message", "Fresh croissants at 7");
		post.put("name", "Corner Cafe");
		post.put("type", "link");
		post.put("link", "cornercafe.example/menu");
		post.put("network", "facebook");
		post.put("likesCount", "12");
		// no first-commit screen opens a post: opened as a social feed would, with its post
		Bundle bundle = new Bundle();
		bundle.putString("ms_view_type", "SocialPost");
		bundle.putString("modID", "4");
		bundle.putSerializable("post_data", post);
		// The bundle carries the keys a module screen receives: view type, module id and the post
		// itself.
		app.openScreenDefault(bundle);
		until(() -> screen(app) instanceof SocialPostFragment && screen(app).getView() != null);
		View page = screen(app).getView();
		assertEquals("Corner Cafe", text(page, R.id.postHeader));
		assertEquals("Fresh croissants at 7", text(page, R.id.postBigHeader));
		// A likesCount of "12" is shown as "12 Likes".
		assertEquals("12 Likes", text(page, R.id.fbLikes));
		page.findViewById(R.id.postLink).performClick();
		assertEquals("http://cornercafe.example/menu", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void galleryAndItsSlider() throws Exception {
		BizBaseActivity app = cafe();
		RecyclerView grid = list(module(app, "Gallery", GalleryFragment.class), R.id.gridview, 3); // not the picture without an image
		// Clicking row 1 starts Slider with the three image names.
		row(grid, 1).performClick();
		Intent slide = shadowOf(app).getNextStartedActivity();
		assertArrayEquals(new String[] {"gallery_window.png", "gallery_corner.png", "gallery_terrace.png"}, slide.getStringArrayExtra("galleryImages"));
		ViewPager pager = (ViewPager) Robolectric.buildActivity(Slider.class, slide).setup().get().findViewById(R.id.sliderPager);
		assertEquals(3, pager.getAdapter().getCount());
		// The slider opens on item 1, the picture that was clicked.
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void itemListOpensALevelAndAVideo() throws Exception {
		BizBaseActivity app = cafe();
		ItemListFragment specials = module(app, "Specials", ItemListFragment.class);
		row(list(specials, R.id.listBtnList, 3), 1).performClick();
		// A condition that is already true still steps the looper once, so any screen change the
		// click posted has had its chance.
		until(() -> true);
		assertSame("an item without children opens nothing", specials, screen(app));
		row(list(specials, R.id.listBtnList, 3), 0).performClick();
		// Row 0 has children: it opens a new ItemListFragment for its level, which shows two rows.
		until(() -> screen(app) != specials && screen(app) instanceof ItemListFragment && screen(app).getView() != null);
		assertEquals("Friday: fish and chips", text(row(list(screen(app), R.id.listBtnList, 2), 1), R.id.itemName));
		ItemListFragment videos = module(app, "Videos", ItemListFragment.class); // another module of the same view type
		tap(app.findViewById(R.id.menuLayout), "Videos"); // the one shown: not opened again
		until(() -> true);
		assertSame(videos, screen(app));
		row(list(videos, R.id.listBtnList, 1), 0).performClick();
		// The video row starts an activity for the video's URL, which is polled for because the
		// start is posted.
		until(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals("https://www.youtube.com/watch?v=cornercafe01", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void shopProductsBrowsedAndSearched() throws Exception {
		BizBaseActivity app = cafe();
		ShopProductsFragment shop = module(app, "Shop", ShopProductsFragment.class);
		// The shop starts with all three products, the second being the iced tea.
		assertEquals("Iced tea", text(row(list(shop, R.id.gridview, 3), 1), R.id.productName));
		ViewGroup categories = (ViewGroup) app.findViewById(R.id.categoryContainer);
		until(() -> categories.getChildCount() == 3); // all, Drinks, Pastries
		categories.getChildAt(1).performClick();
		// Choosing category 1 replaces the screen with a new ShopProductsFragment listing that
		// category's two products.
		until(() -> screen(app) != shop && screen(app) instanceof ShopProductsFragment && screen(app).getView() != null);
		Fragment drinks = screen(app);
		assertEquals("Cappuccino", text(row(list(drinks, R.id.gridview, 2), 0), R.id.productName));
		EditText search = (EditText) app.findViewById(R.id.editTextSearch);
		search.setText("croiss");
		// IME_ACTION_SEARCH runs the search as the keyboard's search key would; each search shows
		// a new fragment.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		until(() -> screen(app) != drinks && screen(app) instanceof ShopProductsFragment && screen(app).getView() != null);
		View croissant = row(list(screen(app), R.id.gridview, 1), 0);
		croissant.performClick();
		// Clicking the product puts its name into the session's biz info.
		assertEquals("Almond croissant", AppData.Session.getBizInfo().getName());
		Fragment found = screen(app);
		search.setText("pizza");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		until(() -> screen(app) != found && screen(app) instanceof ShopProductsFragment && screen(app).getView() != null);
		View nothing = screen(app).getView().findViewById(R.id.nothing_here);
		// A search with no match shows the nothing_here view.
		until(() -> nothing.getVisibility() == View.VISIBLE);
	}

	/** A customer who signed up starts the app again offline (the cafe's offline mode "1"): its home and lists are the ones it had online. */
	@Test
	public void offlineListsAreTheOnlineOnes() throws Exception {
		BizBaseActivity online = cafe(); // its first run keeps the app's rows on the device
		// firstRun set to "0" marks that the first run has finished keeping the rows.
		until(() -> "0".equals(devTools.Utils.getPref("firstRun")));
		screen(online).getView().findViewById(R.id.btn_ok_register).performClick();
		ContentScreensTest.signIn(online, standin, "Alex", "5557788");
		// With no active network, the restarted app sees itself offline.
		shadowOf((ConnectivityManager) online.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		com.data.model.AppData.Session.loginState = "0"; // as a new process starts, knowing nothing yet
		com.data.model.AppData.Session.elements.clear();
		// Starts Layout1 again with the first run's intent; started waits for its first fragment.
		BizBaseActivity app = BizAppTest.started(Layout1.class, online.getIntent());
		// The offline home lists nine rows, the first one "About us".
		assertEquals("About us", text(row(list(screen(app), R.id.listBtnList, 9), 0), R.id.itemName)); // the home: the modules as rows
		RecyclerView specials = list(module(app, "Specials", ItemListFragment.class), R.id.listBtnList, 3);
		// The module's own list also comes from the kept rows: three items, the first "Weekly
		// specials".
		assertEquals("Weekly specials", text(row(specials, 0), R.id.itemName));
	}
}
