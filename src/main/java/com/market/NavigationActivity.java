/*
 * Base screen for the market's activities. It styles the shared tab bar and shows a spinning
 * loading overlay. Tab, menu, search and back taps launch Main, passing a layout name and the
 * serialized market data as extras. A slide-up menu panel sits over the root view; closing it
 * removes its rows one at a time with animations and only then acts on the chosen row. Installs
 * run on a background thread and report back through a Handler on the main thread, which hides the
 * overlay and shows a toast. Subclasses must set marketData before calling setContentView, and
 * currentLayout decides which taps are skipped because that screen is already showing.
 */
package com.market;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.data.model.AppData;
import com.data.model.MarketData;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.paptap.R;

import devTools.AnalyticsTracker;
import devTools.ApiClient;
import devTools.ImageLoader;
import devTools.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Abstract, so each concrete screen subclasses it and inherits the shared header handlers; the
 * public fields are shared state that subclasses and the handler read and write directly.
 */
public abstract class NavigationActivity extends FragmentActivity {

	/**
	 * Read as the picture's location when a camera result reaches handleImagePicked, so it must be
	 * set before that capture is started.
	 */
	public Uri cameraImageUri;
	/**
	 * errorMessage is written by the install thread and shown by the handler's error toast;
	 * posting the message after the write orders the write before the read.
	 */
	public String bizId, errorMessage;
	/**
	 * Name of the screen being shown. Each navigation handler compares against it to skip
	 * relaunching the same layout, so values must match those strings exactly.
	 */
	public String currentLayout = "";
	public Typeface fontRegular, fontBold;
	public String extraParam = "";
	public ProgressBar loadingBar;
	public LinearLayout loadingOverlay;
	public boolean menuOpen = false;
	/**
	 * Image view that the next picked image is loaded into; btn_imgBox_Click sets it and
	 * handleImagePicked reads it.
	 */
	public ImageView pendingImageView = null;
	public Bitmap pendingBitmap = null;

	public ProgressDialog progressDialog;
	/**
	 * Set to true when leaving for another screen: a module launch, an image pick or a back press.
	 */
	public boolean navigating = false;

	public MarketData marketData;
	public ImageLoader imageLoader;
	public AppData appSession;
	public boolean shouldRefresh = false;
	/**
	 * When true, onBackPressed swallows the back key.
	 */
	public boolean blockBack = false;
	public String pendingSearch = "", pendingCategory = "", pendingSubtitle = "";
	public String pendingTitle = null, pendingTarget = "";

	private RelativeLayout mainContainer;
	private ViewGroup menuPanel;
	private ListView menuList;
	private ArrayList<String> menuItems;
	private ArrayAdapter<String> menuAdapter;
	/**
	 * menuBottom is the main container's height in pixels, recorded after the first layout pass
	 * and zero until then. pendingRemoveIndex is the row the close removes next. selectedMenuIndex
	 * is the tapped row, or -1 when the menu closes without a choice.
	 */
	private int menuBottom = 0, pendingRemoveIndex = -1, selectedMenuIndex;
	/**
	 * menuAnimating is true from the moment the open animation starts until a close begins, so a
	 * second menu tap closes the menu instead of reopening it.
	 */
	private boolean menuAnimating = false, menuRemoving = false;
	/**
	 * Created during construction on the main thread, so its messages run on the main looper and
	 * may touch views.
	 */
	private final WeakActivityHandler handler = new WeakActivityHandler(this);

	/**
	 * Precondition: marketData must already be set, and the layout must contain the five tab
	 * labels, the loading overlay, container_main and root, or the lookups and color parsing below
	 * throw.
	 */
	@Override
	public void setContentView(final int layoutResID) {

		// The fullscreen flag is cleared unless the stored preference equals "1".
		if (!Utils.getPref("isAppetize", this).equals("1")) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// fontRegular and fontBold are assigned only here, so createOfflineView and other users of
		// these fields must run after this call.
		fontRegular = Typeface.createFromAsset(getAssets(), "fonts/avantgargotitctregular.ttf");
		fontBold = Typeface.createFromAsset(getAssets(), "fonts/avantgargotitctbold.ttf");

		super.setContentView(layoutResID);

		Typeface bebas = Typeface.createFromAsset(this.getAssets(), "fonts/avantgargotitctregular.ttf");
		// Each tab label gets its string, the theme color parsed from marketData and the regular
		// font; Color.parseColor throws on a malformed color string.
		TextView featured = (TextView) this.findViewById(R.id.textfeatured);
		featured.setText(this.getResources().getString(R.string.menu_label_124));
		featured.setTextColor(Color.parseColor(marketData.getThemeColor()));
		featured.setTypeface(bebas);

		TextView feed = (TextView) this.findViewById(R.id.textfeed);
		feed.setText(this.getResources().getString(R.string.menu_label_125));
		feed.setTextColor(Color.parseColor(marketData.getThemeColor()));
		feed.setTypeface(bebas);

		TextView nearme = (TextView) this.findViewById(R.id.textnear_me);
		nearme.setText(this.getResources().getString(R.string.menu_label_126));
		nearme.setTextColor(Color.parseColor(marketData.getThemeColor()));
		nearme.setTypeface(bebas);

		TextView coupons = (TextView) this.findViewById(R.id.textcoupons);
		coupons.setText(this.getResources().getString(R.string.menu_label_127));
		coupons.setTextColor(Color.parseColor(marketData.getThemeColor()));
		coupons.setTypeface(bebas);

		TextView menu = (TextView) this.findViewById(R.id.textmenu);
		menu.setText(this.getResources().getString(R.string.menu_label_128));
		menu.setTextColor(Color.parseColor(marketData.getThemeColor()));
		menu.setTypeface(bebas);

		// The overlay starts visible and stays so until hideLoading runs, for example from the
		// handler.
		showLoading();

		mainContainer = (RelativeLayout) findViewById(R.id.container_main);
		// The container's height is only known after layout, so a one-shot listener records it and
		// then removes itself; the menu panel uses it as its bottom edge.
		mainContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			public void onGlobalLayout() {
				menuBottom = mainContainer.getHeight();
				mainContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}

		});

		ViewGroup root = (ViewGroup) findViewById(R.id.root);
		// Inflated against root to get its layout params but not attached (false). It is then
		// added last so it sits above the other children, and it stays invisible until the menu
		// button opens it.
		menuPanel = (ViewGroup) this.getLayoutInflater().inflate(R.layout.market_pack_menu, root, false);
		menuPanel.setVisibility(View.INVISIBLE);
		menuList = (ListView) menuPanel.findViewById(R.id.pack_menu_list);
		menuPanel.findViewById(R.id.hidden_panel).setBackgroundColor(Color.WHITE);
		root.addView(menuPanel);
	}

	/**
	 * Assumes showLoading has already assigned loadingBar and loadingOverlay; otherwise this
	 * throws NullPointerException, which is why the handler wraps the call.
	 */
	public void hideLoading() {

		loadingBar.clearAnimation();

		loadingOverlay.setVisibility(View.GONE);
	}

	public void showLoading() {

		// The views are looked up on every call, so this is the place that fills loadingBar and
		// loadingOverlay.
		loadingOverlay = (LinearLayout) findViewById(R.id.loadingOverLayout);

		loadingBar = (ProgressBar) findViewById(R.id.mainProgressBarLoading);

		// Four full turns around the view's centre over 4000 ms gives one turn per second,
		// repeated until hideLoading clears the animation.
		Animation rotate = new RotateAnimation(0, 360 * 4, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
		rotate.setDuration(4000);
		rotate.setRepeatMode(Animation.INFINITE);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setFillEnabled(true);
		rotate.setFillAfter(true);

		loadingBar.startAnimation(rotate);

		loadingOverlay.setVisibility(View.VISIBLE);
	}

	/**
	 * Inflated with no parent, so the caller must add the returned view; it uses fontRegular,
	 * which is only set after setContentView.
	 */
	public View createOfflineView() {

		LayoutInflater mInflater = getLayoutInflater();
		View view = mInflater.inflate(R.layout.offline, null);

		TextView offline_message = (TextView) view.findViewById(R.id.offline_message);
		offline_message.setText(getResources().getString(R.string.no_internet));
		offline_message.setTypeface(fontRegular);

		TextView offline_reload = (TextView) view.findViewById(R.id.offline_reload);
		offline_reload.setText(getResources().getString(R.string.menu_label_129));
		offline_reload.setTypeface(fontRegular);

		return view;

	}

	/**
	 * Restarts Main on the current layout and finishes this screen, so the page is rebuilt from
	 * scratch.
	 */
	public void btn_reload_Click(View v) {// Reload

		Intent myIntent = new Intent(this, Main.class);
		Bundle bundlee = new Bundle();
		bundlee.putString("layout", currentLayout);
		bundlee.putSerializable("market_data", marketData);
		myIntent.putExtras(bundlee);
		startActivity(myIntent);
		finish();
	}

	public void screen_Click(View view) { // hide the keyboard when clicking
		// anywhere in the screen
		Utils.hideKeyboard(this.getSystemService(Context.INPUT_METHOD_SERVICE), view.getWindowToken());
	}

	/**
	 * Static, with a weak reference, so pending messages do not keep the activity alive. what 0
	 * means failure and 3 means a finished install, matching the codes btn_install_Click sends.
	 */
	private static class WeakActivityHandler extends Handler {

		private final WeakReference<NavigationActivity> activityRef;

		public WeakActivityHandler(final NavigationActivity activity) {
			activityRef = new WeakReference<NavigationActivity>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			NavigationActivity activity = activityRef.get();
			int ERROR = 0;
			int INSTALL = 3;

			// If the activity was already collected, the message is dropped.
			if (activity != null) {
				try {
					activity.hideLoading();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The overlay and any showing progress dialog are closed for every message, before
				// the work for that message code.
				if (activity.progressDialog != null) {
					if (activity.progressDialog.isShowing()) {
						activity.progressDialog.dismiss();
					}
				}

				if (msg.what == ERROR) {
					Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.errorMessage, "error");
				}
				if (msg.what == INSTALL) {
					AnalyticsTracker tracker = new AnalyticsTracker(activity);

					// Sends the tracker data and extra held in the static session to analytics.
					tracker.track(AppData.Session.tracker.getData(), AppData.Session.tracker.getExtra());

					Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.menu_label_44), "ok", 0, true);

					// After a successful install, the info page hides its install button and
					// relabels the preview button; both views must exist in the current layout.
					TextView installbutton = (TextView) activity.findViewById(R.id.bizinfoInstall);
					installbutton.setVisibility(View.GONE);
					TextView previewbutton = (TextView) activity.findViewById(R.id.bizinfoPreview);
					previewbutton.setText(activity.getResources().getString(R.string.menu_label_137));
				}

				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Measures the view with unspecified specs to get its natural width, then grows it from 0 to
	 * that width. The duration is the width in dp as milliseconds: 300 px at density 2.0 runs 150
	 * ms.
	 */
	public static void expandWidth(final View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int targtetWidth = v.getMeasuredWidth();

		v.getLayoutParams().width = 0;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(final float interpolatedTime, final Transformation t) {
				// The last frame switches to WRAP_CONTENT instead of a fixed pixel width, so the
				// view keeps sizing to its content afterwards.
				v.getLayoutParams().width = interpolatedTime == 1 ? RelativeLayout.LayoutParams.WRAP_CONTENT : (int) (targtetWidth * interpolatedTime);
				v.requestLayout();
			}

			// Returning true tells the animation framework that the view's bounds change on each
			// frame.
			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration((int) (targtetWidth / DisplayConfig.Metrics.density));
		v.startAnimation(a);
	}

	/**
	 * Uses the last measured height, so the view must already have been laid out. At
	 * interpolatedTime 0.25 a 200 px view is 200 - 50 = 150 px tall; the final frame hides it with
	 * GONE instead of setting the height to 0.
	 */
	public static void collapseHeight(final View v) {
		final int initialHeight = v.getMeasuredHeight();

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(final float interpolatedTime, final Transformation t) {
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
				} else {
					v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration((int) (initialHeight / DisplayConfig.Metrics.density));
		v.startAnimation(a);
	}

	/**
	 * Works like collapseHeight along the width; the duration is the width in dp as milliseconds.
	 */
	public static void collapseWidth(final View v) {
		final int targtetWidth = v.getMeasuredWidth();

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(final float interpolatedTime, final Transformation t) {
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
				} else {
					v.getLayoutParams().width = targtetWidth - (int) (targtetWidth * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration((int) (targtetWidth / DisplayConfig.Metrics.density));
		v.startAnimation(a);
	}

	/**
	 * The target class name is built from hard: "5" gives com.jaltaTix.Layout5. An unknown name is
	 * caught and logged, and navigating stays false. The "category.Category" session entry is
	 * cleared before any launch attempt.
	 */
	public void openModule(final String modID, final String market_id, final String module_name, final String viewType_id, final String hard) {

		AppData.Session.remove("category.Category");

		try {

			// These resets happen inside the try, so they stay applied even when the class lookup
			// below fails.
			AppData.Session.tracker.setData("");
			Utils.putPref("fromShortcut", "0", this);
			Bundle bundle = new Bundle();
			bundle.putString("biz_id", bizId);
			bundle.putString("biz_num_mod", market_id);
			bundle.putString("modID", modID);
			bundle.putString("biz_mod_mod_name", module_name);
			// Level, parent and fromMenu are fixed: the module always opens at level "1" with
			// parent "0".
			bundle.putString("ms_level_no", "1");
			bundle.putString("md_parent", "0");
			bundle.putString("ms_view_type", viewType_id);
			bundle.putString("fromMenu", "0");
			// the target activity class is resolved from the layout suffix
			Intent myIntent = new Intent(NavigationActivity.this, Class.forName(String.format("com.jaltaTix.Layout%s", hard)));
			myIntent.putExtras(bundle);
			// Request code 101 keeps module returns apart from the settings and search launches
			// (1) and the gallery pick (3).
			this.startActivityForResult(myIntent, 101);
			navigating = true;

		} catch (Exception e) {
			Log.w("error", e.getMessage());
		}

	}

	/**
	 * The info page's install button: the app is installed on this device (its rows in the local
	 * tables) and at the market, then the handler's INSTALL message shows it.
	 */
	public void btn_install_Click(final View view) {
		showLoading();
		// The install calls run off the main thread, and the results are posted to the handler
		// rather than touching views here.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					appSession.install(NavigationActivity.this, true);
					errorMessage = ApiClient.installApp(appSession.bizId, NavigationActivity.this);
					// Only the exact reply "ok" counts as success (what 3). Any other reply stays
					// in errorMessage and is shown by the error toast (what 0).
					handler.sendEmptyMessage(errorMessage.equals("ok") ? 3 : 0);
				} catch (Exception e) {
					// Any exception from either call replaces errorMessage with the generic
					// communication error.
					errorMessage = getResources().getString(R.string.comunication_error);
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	/**
	 * The tab buttons share one pattern. If that layout is already shown, nothing happens.
	 * Otherwise Main starts on it with NEW_TASK and CLEAR_TASK, which clear the back stack so the
	 * new screen is the only one, and this screen finishes.
	 */
	public void btn_featured_Click(final View view) {
		if (!currentLayout.equals("featured")) {
			Intent myIntent = new Intent(this, Main.class);
			Bundle bundlee = new Bundle();
			bundlee.putString("layout", "featured");
			bundlee.putSerializable("market_data", marketData);
			myIntent.putExtras(bundlee);

			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

			myIntent.setAction(Intent.ACTION_MAIN);

			startActivity(myIntent);
			finish();

		}
	}

	public void btn_coupons_Click(final View view) {
		if (!currentLayout.equals("cupons")) {
			Intent myIntent = new Intent(this, Main.class);
			Bundle bundlee = new Bundle();
			bundlee.putString("layout", "cupons");
			bundlee.putSerializable("market_data", marketData);
			myIntent.putExtras(bundlee);

			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

			myIntent.setAction(Intent.ACTION_MAIN);

			startActivity(myIntent);
			finish();

		}
	}

	/**
	 * Same tab pattern as btn_featured_Click, with layout "nearme".
	 */
	public void btn_near_me_Click(final View view) {
		if (!currentLayout.equals("nearme")) {
			Intent myIntent = new Intent(this, Main.class);
			Bundle bundlee = new Bundle();
			bundlee.putString("layout", "nearme");
			bundlee.putSerializable("market_data", marketData);
			myIntent.putExtras(bundlee);

			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

			myIntent.setAction(Intent.ACTION_MAIN);

			startActivity(myIntent);
			finish();

		}

	}

	/**
	 * Same tab pattern as btn_featured_Click, with layout "feed".
	 */
	public void btn_feed_Click(final View view) {
		if (!currentLayout.equals("feed")) {
			Intent myIntent = new Intent(this, Main.class);
			Bundle bundlee = new Bundle();
			bundlee.putString("layout", "feed");
			bundlee.putSerializable("market_data", marketData);
			myIntent.putExtras(bundlee);

			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

			myIntent.setAction(Intent.ACTION_MAIN);

			startActivity(myIntent);
			finish();

		}
	}

	/**
	 * Opens the menu, or closes it when menuAnimating is already true. selectedMenuIndex is reset
	 * to -1 on every tap, so closing by this button leads to no navigation.
	 */
	public void btn_menu_click(final View v) {
		menuOpen = true;
		selectedMenuIndex = -1;
		if (!menuAnimating) {
			// Places the panel by hand from 150 px below the top down to menuBottom, the container
			// height captured after layout, across the container's full width.
			menuPanel.layout(mainContainer.getLeft(), 150, mainContainer.getRight(), menuBottom);
			menuPanel.setVisibility(View.VISIBLE);

			ImageView closeImg = (ImageView) menuPanel.findViewById(R.id.closeMenu);
			Utils.tintImage(closeImg, Color.parseColor(marketData.getThemeColor()));

			Animation bottomUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
			bottomUp.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(final Animation a) {
					// Rows are built only when the slide-up ends, so they fade in after the panel
					// is in place; their order matters because navigateFromMenu switches on the
					// row index.
					menuItems = new ArrayList<String>() {
						{
							add(NavigationActivity.this.getResources().getString(R.string.menu_label_141));
							add(NavigationActivity.this.getResources().getString(R.string.menu_label_142));
							add(NavigationActivity.this.getResources().getString(R.string.menu_label_5));
						}
					};
					menuAdapter = new ArrayAdapter<String>(NavigationActivity.this, R.layout.pack_menu_item, android.R.id.text1, menuItems);

					AlphaInAnimationAdapter animAdapter = new AlphaInAnimationAdapter(menuAdapter);
					animAdapter.setAbsListView(menuList);
					if (animAdapter.getViewAnimator() != null) {
						// Each row's fade starts after an 80 ms initial delay.
						animAdapter.getViewAnimator().setInitialDelayMillis(80);
					}
					menuList.setAdapter(animAdapter);

					menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(final AdapterView<?> parent, final View v2, final int position, final long id) {
							// Stores the choice; navigation waits until dismissMenu has finished
							// animating the panel away.
							selectedMenuIndex = position;
							dismissMenu();
						}
					});
				}

				@Override
				public void onAnimationRepeat(final Animation a) {}

				@Override
				public void onAnimationStart(final Animation a) {}

			});
			menuPanel.startAnimation(bottomUp);
			menuAnimating = true;
		} else {
			dismissMenu();
		}
	}

	/**
	 * Acts on selectedMenuIndex after the menu has closed; -1, or any index other than 0 to 2,
	 * does nothing. Unlike the tab buttons, these launches keep this activity on the stack.
	 */
	private void navigateFromMenu() {
		Intent myIntent;
		Bundle bundlee;
		switch (selectedMenuIndex) {
		case 0:// Categories
			// Categories is skipped while a category, subcategory or bizlist screen is showing.
			if (!currentLayout.equals("category") && !currentLayout.equals("subcategory") && !currentLayout.equals("bizlist")) {
				myIntent = new Intent(NavigationActivity.this, Main.class);
				bundlee = new Bundle();
				bundlee.putString("layout", "category");
				bundlee.putSerializable("market_data", marketData);
				myIntent.putExtras(bundlee);
				startActivity(myIntent);
			}
			break;
		case 1:// My Favorites
			if (!currentLayout.equals("favorites")) {
				myIntent = new Intent(NavigationActivity.this, Main.class);
				bundlee = new Bundle();
				bundlee.putString("layout", "favorites");
				bundlee.putSerializable("market_data", marketData);
				myIntent.putExtras(bundlee);
				startActivity(myIntent);
			}
			break;
		case 2:// Settings
			if (!currentLayout.equals("settings")) {
				myIntent = new Intent(NavigationActivity.this, Main.class);
				bundlee = new Bundle();
				bundlee.putString("layout", "settings");
				bundlee.putSerializable("market_data", marketData);
				myIntent.putExtras(bundlee);
				// Settings is started for a result with request code 1, the same code the search
				// uses.
				startActivityForResult(myIntent, 1);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Begins the close by removing rows from the last one upward. If reading the adapter or
	 * starting the removal throws, menuAnimating is set back to true so the next menu tap tries to
	 * close again.
	 */
	private void dismissMenu() {
		menuAnimating = false;
		try {
			pendingRemoveIndex = menuList.getAdapter().getCount() - 1;
			removeMenuItemsAnimated();
		} catch (Exception e) {
			menuAnimating = true;
		}
	}

	/**
	 * Recursive: each call removes pendingRemoveIndex and then moves to the row above. A row with
	 * an on-screen child is animated out first; an index past the visible children is removed at
	 * once. With three rows, indices 2, 1 and 0 are removed in turn, and only after row 0 does the
	 * panel slide down, hide and call navigateFromMenu.
	 */
	private void removeMenuItemsAnimated() {
		Animation menuDown = AnimationUtils.loadAnimation(this, R.anim.menu_down);
		if (pendingRemoveIndex < menuList.getChildCount()) {
			menuList.getChildAt(pendingRemoveIndex).startAnimation(menuDown);
			menuDown.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(final Animation a) {
					// The item is removed from the backing list and the adapter notified, so the
					// visible children shift before the next index is looked up.
					menuItems.remove(pendingRemoveIndex);
					menuAdapter.notifyDataSetChanged();
					if (pendingRemoveIndex == 0) {
						Animation bottomDown = AnimationUtils.loadAnimation(NavigationActivity.this, R.anim.bottom_down);
						bottomDown.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationEnd(final Animation a) {
								menuAnimating = false;
								// Moves the panel below the container before hiding it.
								menuPanel.layout(mainContainer.getLeft(), mainContainer.getBottom(), mainContainer.getRight(), menuBottom);
								menuPanel.setVisibility(View.INVISIBLE);
								menuOpen = false;
								navigateFromMenu();
							}

							@Override
							public void onAnimationRepeat(final Animation a) {}

							@Override
							public void onAnimationStart(final Animation a) {}

						});
						menuPanel.startAnimation(bottomDown);
					} else {
						pendingRemoveIndex--;
						removeMenuItemsAnimated();
					}
				}

				@Override
				public void onAnimationRepeat(final Animation a) {}

				@Override
				public void onAnimationStart(final Animation a) {}
			});
		} else {
			menuItems.remove(pendingRemoveIndex);
			menuAdapter.notifyDataSetChanged();
			pendingRemoveIndex--;
			removeMenuItemsAnimated();
		}
	}

	public void hideMenuLayout() {
		LinearLayout menuLayout = (LinearLayout) findViewById(R.id.menuLayout);
		menuLayout.setVisibility(View.GONE);
	}

	public void hideLogoAndMenu() {
		FrameLayout logo = (FrameLayout) findViewById(R.id.img_logo);
		logo.setVisibility(View.GONE);
		LinearLayout menuLayout = (LinearLayout) findViewById(R.id.menuLayout);
		menuLayout.setVisibility(View.GONE);
	}

	/**
	 * Tints the back arrow with the theme color, so marketData must be set.
	 */
	public void showBackButton() {
		ImageView backButton = (ImageView) findViewById(R.id.imgButtonBack);
		backButton.setImageResource(R.drawable.back_orange);

		Utils.tintImage(backButton, Color.parseColor(marketData.getThemeColor()));
		backButton.setVisibility(View.VISIBLE);

	}

	public void hideSearchButton() {
		ImageView searchButton = (ImageView) findViewById(R.id.searchButton);
		searchButton.setVisibility(View.GONE);
	}

	/**
	 * Only finishes this screen; blockBack is not checked here, unlike in onBackPressed.
	 */
	public void btn_back_click(final View v) {
		finish();
	}

	/**
	 * Shows the search bar with the soft keyboard. Each call sets a new editor listener, replacing
	 * the previous one.
	 */
	public void btn_search_click(final View v) {

		final LinearLayout searchLayout = (LinearLayout) findViewById(R.id.searchLayout);
		searchLayout.setVisibility(View.VISIBLE);
		final EditText searchString = (EditText) findViewById(R.id.searchString);
		searchString.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(searchString, InputMethodManager.SHOW_IMPLICIT);
		searchString.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				// Only the keyboard's search action is handled; returning false leaves other
				// actions to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchString.getWindowToken(), 0);
					Bundle bundlee = new Bundle();
					Intent myIntent = new Intent(NavigationActivity.this, Main.class);
					// The text is sent as typed, even when empty, as search_string with layout
					// searchlist.
					bundlee.putString("search_string", searchString.getText().toString());
					bundlee.putString("layout", "searchlist");
					bundlee.putSerializable("market_data", marketData);
					myIntent.putExtras(bundlee);
					startActivityForResult(myIntent, 1);// Search option
					searchString.setText("");
					searchLayout.setVisibility(View.GONE);

					// When already on a search list, the old one is finished so results screens do
					// not pile up.
					if (currentLayout.equals("searchlist")) {
						finish();
					}
					return true;
				}
				return false;
			}
		});
	}

	public void btn_cancel_click(final View v) {
		// Close searchLayout and hide keyboard .
		EditText searchString = (EditText) findViewById(R.id.searchString);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchString.getWindowToken(), 0);
		searchString.setText("");
		LinearLayout searchLayout = (LinearLayout) findViewById(R.id.searchLayout);

		searchLayout.setVisibility(View.GONE);
	}

	public void btn_cancel_typing_click(final View v) {
		EditText searchString = (EditText) findViewById(R.id.searchString);
		searchString.setText("");

	}

	public void setAboutHeader(final String title) {
		TextView aboutTitle = (TextView) findViewById(R.id.textAboutUsHeader);
		aboutTitle.setText(title);
		aboutTitle.setTextColor(Color.parseColor(marketData.getThemeColor()));
	}

	/**
	 * Request codes for image results; handleImagePicked switches on these.
	 */
	private static final int REQUEST_IMAGE_CAPTURE = 4, REQUEST_GALLERY_IMAGE = 3;

	/**
	 * The tapped view must be an ImageView, since it is cast and kept as the target for the picked
	 * image.
	 */
	public void btn_imgBox_Click(final View view) {
		pendingImageView = (ImageView) view;
		navigating = true;
		Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
		pickIntent.setType("image/*");

		Intent chooserIntent = Intent.createChooser(pickIntent, "Select File");

		this.startActivityForResult(chooserIntent, REQUEST_GALLERY_IMAGE);
	}

	/**
	 * Expects the result of a gallery (3) or camera (4) request; other codes leave the URI null
	 * and do nothing. A cancelled gallery pick does nothing, while any camera result other than
	 * RESULT_OK shows a toast.
	 */
	public void handleImagePicked(final int requestCode, final int resultCode, final Intent imageReturnedIntent) {
		Uri targetUri = null;
		switch (requestCode) {
		case REQUEST_GALLERY_IMAGE:
			if (resultCode == RESULT_OK) {
				targetUri = imageReturnedIntent.getData();
			}
			break;

		case REQUEST_IMAGE_CAPTURE:
			if (resultCode == RESULT_OK) {
				targetUri = cameraImageUri;

			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, "Picture was not taken", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "Picture was not taken", Toast.LENGTH_SHORT).show();
			}
			break;
		}

		if (targetUri != null) {
			try {

				String imgPath = targetUri.getPath();
				String realPath;

				// Utils.getRealPath is tried first. If it returns null, the URI's own path is
				// used, and if that is null too, nothing is loaded.
				realPath = Utils.getRealPath(targetUri, this);

				if (realPath == null) {
					if (imgPath != null) {
						realPath = imgPath;
					} else {
						Log.e("Bitmap", "Unknown path");
						realPath = null;
					}

				}

				if (realPath != null) {

					imageLoader = new ImageLoader(this);
					// The path is stored as the view's tag before loading, so the tag records
					// which image the view holds.
					pendingImageView.setTag(realPath);
					// Loads into pendingImageView at 152 by 152 through a new ImageLoader, which
					// is also kept in the imageLoader field.
					imageLoader.loadImage(realPath, pendingImageView, false, true, 152, 152, 20);
				}
			} catch (Exception e) {
				// Failures are only logged; the view keeps its previous image.
				Log.e(e.getClass().getName(), e.getMessage(), e);
			}
		}

	}

	/**
	 * Passes the result on to the superclass and does nothing else here.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

	}

	/**
	 * navigating is set even when blockBack stops the back action.
	 */
	@Override
	public void onBackPressed() {

		this.navigating = true;
		if (!blockBack) {
			super.onBackPressed();
		}
	}

	/**
	 * A non-static inner class, so it needs an enclosing activity instance. Both startScroll
	 * overloads ignore any given duration and use scrollDuration: a call asking for 250 ms still
	 * runs for 750 ms.
	 */
	public class FixedDurationScroller extends Scroller {

		private int scrollDuration = 750; // default

		public FixedDurationScroller(final Context context) {
			super(context);
		}

		@Override
		public void startScroll(final int startX, final int startY, final int dx, final int dy, final int duration) {
			super.startScroll(startX, startY, dx, dy, scrollDuration);
		}

		@Override
		public void startScroll(final int startX, final int startY, final int dx, final int dy) {
			super.startScroll(startX, startY, dx, dy, scrollDuration);
		}

	}

}
