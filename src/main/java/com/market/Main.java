/*
 * Runs each market screen inside one activity class, one screen per instance, picked by the
 * "layout" extra: featured home, coupons, near-me map, feed, business details, settings, category
 * and business lists, search and favorites. onCreate inflates that screen's layout into a shared
 * template and calls its loader. Loaders fetch data on a worker thread, or through JsonTask for
 * the home screen, then send a numbered message whose handler runs the matching setup method on
 * the UI thread. Screens open one another by starting a new Main with another layout plus the
 * serialized MarketData, whose color tints the controls. A local database holds settings, saved
 * coupons and favorites.
 */
package com.market;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.amazon.geo.mapsv2.AmazonMap;
import com.amazon.geo.mapsv2.MapFragment;
import com.amazon.geo.mapsv2.model.LatLng;
import com.animation.list.adapter.wrapper.AnimationAdapterWrapper;
import com.data.model.AppData;
import com.data.model.AppData.Session;
import com.data.model.Coupon;
import com.data.model.MarketData;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;
import com.news.FeedAdapter;
import com.news.FeedInfoAdapter;
import com.news.ParallaxScollListView;
import com.paptap.R;
import com.sromku.simple.fb.SimpleFacebook;

import config.AnimationConfig;
import devTools.AnalyticsTracker;
import devTools.ApiClient;
import devTools.DatabaseHelper;
import devTools.ImageLoader;
import devTools.JsonSpinnerAdapter;
import devTools.JsonTask;
import devTools.JsonTask.JsonCallback;
import devTools.MapMarkerAdapter;
import devTools.Utils;
import devTools.myGridView;
import devTools.sGridView.StaggeredGridView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.objects.RoundedImageView;
import ui.objects.myHorizontalScrollView;
import ui.objects.myScrollView;

/**
 * Gets JsonTask replies through getJSON, told apart by the request code passed to each JsonTask (7
 * for featured data, 8 for the redirect check), and gets the Google map through onMapReady once
 * getMapAsync has finished.
 */
public class Main extends NavigationActivity implements OnMapReadyCallback, JsonCallback {
	/**
	 * Shared result list for the category, subcategory, business list, search, favorites and
	 * near-me category screens. Each loader replaces it on a worker thread and the setup method
	 * reads it only after the matching message arrives, so the two never run at once for one
	 * screen.
	 */
	ArrayList<HashMap<String, String>> categoryItems = new ArrayList<HashMap<String, String>>();
	/**
	 * Businesses returned by the nearby query. When nothing is found, its first entry carries
	 * biz_id "error", which placeNearbyMarkers checks before placing markers and again before
	 * showing the empty-result toast.
	 */
	ArrayList<HashMap<String, String>> nearbyItems = new ArrayList<HashMap<String, String>>();
	/**
	 * Maps a map marker id to the position of its business in nearbyItems, stored as a string.
	 * Rebuilt on every placeNearbyMarkers call, so marker clicks only resolve markers from the
	 * latest result.
	 */
	private HashMap<String, String> markerIndexMap;
	/**
	 * Shared by the redirect dialog and the remove-favorite confirmation; message 3 dismisses
	 * whichever one it currently holds.
	 */
	private AlertDialog dialog;
	private RatingBar ratingBar;
	private DatabaseHelper databaseHelper = null;
	private ViewGroup inclusionContainer;

	String emptyText = "";
	String languagePrefix = "eng";
	/**
	 * Started by featuredPagerSetup to auto-advance the featured pager; cancelled when a category
	 * page is tapped and in onDestroy.
	 */
	private Timer slideTimer = null;
	/**
	 * Page index the auto-slide moves to next; the timer post-increments it, and instantiateItem
	 * also overwrites it with the position of the page it just built.
	 */
	private int featuredPage = 0;
	// Grids
	myScrollView mainScroll;
	FeaturedGridAdapter editorsAdapter, newestAdapter, topAdapter;
	private String sortOrder = "0";
	private String cursorId = "0";
	// Cupons
	private String lastCouponId = "0";
	private AlertDialog couponDialog;
	/**
	 * Position in coupons of the coupon open in the detail dialog; message 15 reads it to save or
	 * delete that coupon after the order call returns.
	 */
	private int selectedCouponIndex;

	/**
	 * Redeem code shown in the dialog, sent with the order and written into tbl_coupons by message
	 * 15. Empty until the dialog finds a stored copy or the redeem button creates one.
	 */
	String redeemCode;
	// In app module selection
	private int selectedModuleIndex = -1;
	private String bizSearchHint = "";
	// Near Me
	private String nearbyKeyword = "", nearbyFilter = "";
	/**
	 * Only one map family is used, chosen by Utils.useAmazonMap(): the Amazon fragment and map are
	 * set in setupCategoryTabs, the Google map in onMapReady. placeNearbyMarkers checks which
	 * reference is non-null to decide where markers go.
	 */
	private MapFragment amazonMapFragment;
	private AmazonMap amazonMap;
	private GoogleMap googleMap;


	// Settings
	private String stateId = "0";
	/**
	 * Distance unit code written to USR_DISTANCE_TYPE: "0" for kilometres, "1" for miles, set by
	 * selectKmUnit and selectMilesUnit.
	 */
	private String distanceTypeCode = "";
	private TextView distanceText;
	private Button kmButton, milesButton;
	// Category
	private String categoryId = "", categoryTitle = "";
	private String subCategoryId = "", subCategoryTitle = "";
	private String searchKeyword = "";
	// Feed
	private Bundle feedBundle;
	private ParallaxScollListView feedListView;
	private ImageView bizIconView;
	private FeedAdapter feedAdapter;
	private FavoritesAdapter favoritesAdapter;
	private ProgressBar loadMoreBar;
	/**
	 * Value of first visible plus visible count at which the last end-of-list fetch fired;
	 * onScroll reports the same position many times, and this keeps it to one request per
	 * position.
	 */
	private int lastScrollEnd; // fix double scroll flag
	private SimpleFacebook facebookClient;
	private String previousRecordId = "";
	// Featured
	JSONObject marketJson;
	/**
	 * Parsed checkIp reply; the redirect dialog appears only when it has a biz_id.
	 */
	JSONObject redirectJson;
	/**
	 * Settings spinner sources. Each starts with a placeholder entry of id "0" that the selection
	 * listeners drop once a real entry is chosen.
	 */
	JSONArray countryList;
	JSONArray languageList;
	JSONArray stateList;
	private Spinner countrySpinner;
	private Spinner stateSpinner;
	private Spinner languageSpinner;
	WebView descriptionView;

	/**
	 * Request codes that route gallery and camera results to handleImagePicked on the create_app_4
	 * layout.
	 */
	final static int GALLERY_REQUEST = 4;
	final static int CAMERA_REQUEST = 3;
	ViewPager featuredPager;
	final int viewMode = 1;
	PagerAdapter featuredPagerAdapter;

	public Main() {
	}

	/**
	 * Posts results from worker threads back to the UI thread. It holds the activity weakly so a
	 * queued message does not keep a finished activity in memory; when the activity is gone, the
	 * message is ignored.
	 */
	private static class MessageHandler extends Handler {
		private final WeakReference<Main> activity;

		public MessageHandler(Main activity) {
			this.activity = new WeakReference<Main>(activity);
		}

		/**
		 * Every message first closes any showing progress dialog, which the coupon redeem button
		 * opens before its worker thread starts. Each code then calls the setup or reaction its
		 * worker asked for; codes with no branch only close that dialog.
		 */
		@Override
		public void handleMessage(Message msg) {
			Main activity = this.activity.get();
			if (activity != null) {
				try {
					if (activity.progressDialog != null
							&& activity.progressDialog.isShowing())
						activity.progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Code 0 is the shared failure path: the worker has already written the text to
				// show into errorMessage before sending it.
				if (msg.what == 0) {
					activity.hideLoading();
					Utils.showToast(activity,
							(ViewGroup) activity
									.findViewById(R.id.custom_toast_layout_id),
							activity.errorMessage, "error");
				}
				if (msg.what == 3)
					activity.dialog.dismiss();
				if (msg.what == 8) {
					activity.setupCategoryList();
					activity.hideLoading();
				}
				if (msg.what == 9) {
					activity.setupSubCategoryList();
					activity.hideLoading();
				}
				if (msg.what == 10) {
					activity.setupBizList();
					activity.hideLoading();
				}
				// Favorite removed on the server: track the session, confirm with a toast, clear
				// the session flag and re-read favorites. reloadFavorites refills the same list
				// favoritesAdapter wraps, so notifying the adapter is enough to redraw.
				if (msg.what == 11) {
					activity.hideLoading();
					(new AnalyticsTracker(activity))
							.track(Session.current.getSessionId(),
									Session.current.getSessionKey());
					Utils.showToast(activity,
							(ViewGroup) activity
									.findViewById(R.id.custom_toast_layout_id),
							activity.getResources().getString(
									R.string.menu_label_45), "ok", 0, true);
					Session.setFlag(false);
					activity.reloadFavorites();
					activity.favoritesAdapter.notifyDataSetChanged();
				}
				// Settings saved: finish with result 6. A near-me screen that opened settings
				// restarts itself on that result in onActivityResult, so it picks up the new
				// radius and unit.
				if (msg.what == 12) {
					activity.setResult(6, null);
					activity.finish();
				}
				if (msg.what == 13) {
					activity.setupSearchList();
					activity.hideLoading();
				}
				// Coupons loaded. An "error" id in the first entry means the list is empty
				// (navigateFromMenu returns only that marker when nothing is stored), so a toast
				// is shown instead of the grid.
				if (msg.what == 14) {
					activity.updateCouponTabs();
					if (activity.coupons.get(0).getId().equals("error")) {
						activity.errorMessage = activity.getResources()
								.getString(R.string.menu_label_111);
						Utils.showToast(
								activity,
								(ViewGroup) activity
										.findViewById(R.id.custom_toast_layout_id),
								activity.errorMessage, "error");
					} else {
						activity.setupCouponList();
					}
					activity.hideLoading();
				}
				// Toggles the locally saved copy of the selected coupon after a successful order:
				// when no row has its redeem code it is inserted, otherwise deleted. A coupon
				// without a redeem code is looked up under "-1" so the query still has a value.
				if (msg.what == 15) {// save or remove the coupon
					String query, message;
					if (activity.databaseHelper
							.queryValue(
									String.format(
											"select count(redeem_code) from  tbl_coupons where redeem_code = '%s'",
											sqlText(activity.coupons
													.get(activity.selectedCouponIndex)
													.getRedeemCode() != null ? activity.coupons
													.get(activity.selectedCouponIndex)
													.getRedeemCode() : "-1")))
							.equals("0")) {// insert
						// The stored claimed count is one higher than the server value, counting
						// this claim: "12" becomes 13. A non-numeric value throws here.
						int claimed = Integer
								.parseInt(activity.coupons
										.get(activity.selectedCouponIndex)
										.getClaimed()) + 1;
						// Each text column un-escapes backslash quotes sent by the server and then
						// doubles single quotes for the SQL literal, e.g. 50\'s deal becomes 50's
						// deal and then 50''s deal. price, vat and item_id come from sqlLiteral,
						// already quoted or NULL, so their %s has no quotes around it.
						query = String
								.format("INSERT INTO tbl_coupons (cou_id,cou_biz_id,cou_type,cou_laimed,cou_header,cou_image,cou_description,cou_timeLeft,cou_hours,cou_disclaimer,cou_fulldescription,cou_terms,cou_enddate,cou_bizIcon,cou_cat_name,price,vat,item_id,redeem_code) VALUES ( '%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s',%s,%s,%s,'%s')",
										activity.coupons
												.get(activity.selectedCouponIndex)
												.getId().trim()
												.replaceAll("\\\\'", "'")
												.replaceAll("\\\\\"", "\"")
												.replaceAll("'", "''"),
										activity.coupons
												.get(activity.selectedCouponIndex)
												.getBizId().trim()
												.replaceAll("\\\\'", "'")
												.replaceAll("\\\\\"", "\"")
												.replaceAll("'", "''"),
										activity.coupons
												.get(activity.selectedCouponIndex)
												.getType().trim()
												.replaceAll("\\\\'", "'")
												.replaceAll("\\\\\"", "\"")
												.replaceAll("'", "''"),
										claimed,
										activity.coupons
												.get(activity.selectedCouponIndex)
												.getHeader().trim()
												.replaceAll("\\\\'", "'")
												.replaceAll("\\\\\"", "\"")
												.replaceAll("'", "''"),
										activity.coupons
												.get(activity.selectedCouponIndex)
												.getImage().trim()
												.replaceAll("\\\\'", "'")
												.replaceAll("\\\\\"", "\"")
												.replaceAll("'", "''"),
										activity.coupons
												.get(activity.selectedCouponIndex)
												.getDescription().trim()
												.replaceAll("\\\\'", "'")
												.replaceAll("\\\\\"", "\"")
												.replaceAll("'", "''"),
										activity.coupons
												.get(activity.selectedCouponIndex)
												.getTimeLeft().trim()
												.replaceAll("\\\\'", "'")
												.replaceAll("\\\\\"", "\"")
												.replaceAll("'", "''"),
										activity.coupons
												.get(activity.selectedCouponIndex)
												.getHours().trim()
												.replaceAll("\\\\'", "'")
												.replaceAll("\\\\\"", "\"")
												.replaceAll("'", "''"),
										activity.coupons
												.get(activity.selectedCouponIndex)
												.getDisclaimer().trim()
												.replaceAll("\\\\'", "'")
												.replaceAll("\\\\\"", "\"")
												.replaceAll("'", "''"),
										activity.coupons
												.get(activity.selectedCouponIndex)
												.getFullDescription().trim()
												.replaceAll("\\\\'", "'")
												.replaceAll("\\\\\"", "\"")
												.replaceAll("'", "''"),
										activity.coupons
												.get(activity.selectedCouponIndex)
												.getTerms().trim()
												.replaceAll("\\\\'", "'")
												.replaceAll("\\\\\"", "\"")
												.replaceAll("'", "''"),
										activity.coupons
												.get(activity.selectedCouponIndex)
												.getEndDate().trim()
												.replaceAll("\\\\'", "'")
												.replaceAll("\\\\\"", "\"")
												.replaceAll("'", "''"),
										activity.coupons
												.get(activity.selectedCouponIndex)
												.getBizIcon().trim()
												.replaceAll("\\\\'", "'")
												.replaceAll("\\\\\"", "\"")
												.replaceAll("'", "''"),
										activity.coupons
												.get(activity.selectedCouponIndex)
												.getCatName().trim()
												.replaceAll("\\\\'", "'")
												.replaceAll("\\\\\"", "\"")
												.replaceAll("'", "''"),
										sqlLiteral(activity.coupons
												.get(activity.selectedCouponIndex)
												.getPrice()),
										sqlLiteral(activity.coupons
												.get(activity.selectedCouponIndex)
												.getVat()),
										sqlLiteral(activity.coupons
												.get(activity.selectedCouponIndex)
												.getItemId()),
										sqlText(activity.redeemCode));
						message = activity.getResources().getString(
								R.string.menu_label_228);
					} else {
						// Already saved, so this press removes it. On the "my coupons" tab the
						// entry also leaves the shown list; on the all-coupons tab it stays.
						query = String.format(
								"delete from tbl_coupons where redeem_code = '%s'",
								sqlText(activity.coupons
										.get(activity.selectedCouponIndex)
										.getRedeemCode().trim()));
						if (activity.couponFilter == 1) { // remove from the
															// adapter
							activity.coupons.remove(activity.selectedCouponIndex);
							activity.couponAdapter.notifyDataSetChanged();
						}
						message = activity.getResources().getString(
								R.string.menu_label_198);
					}
					// Runs after either branch has chosen the insert or the delete statement and
					// its matching toast text.
					activity.databaseHelper.execute(query);
					activity.couponDialog.dismiss();
					Utils.showToast(
							activity,
							(ViewGroup) activity
									.findViewById(R.id.custom_toast_layout_id),
							message, "error", false);
				}
				// Near-me category list loaded: build the category tabs, which then request the
				// nearby businesses.
				if (msg.what == 16) {
					activity.setupCategoryTabs();
				}
				if (msg.what == 17) {
					activity.placeNearbyMarkers();
					activity.hideLoading();
				}
				if (msg.what == 18) {
					activity.setupFeedList();
					activity.hideLoading();
				}
				if (msg.what == 19) {
					activity.appendFeed();
				}
				// Code 21 appends the next coupon page, 19 the next feed page; 22 means the feed
				// had no further page, so only the progress bar is hidden.
				if (msg.what == 21) {
					activity.appendCoupons();
				}
				if (msg.what == 22) {
					activity.loadMoreBar
							.setVisibility(android.view.View.GONE);
				}
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * One handler per activity, created with it on the UI thread, so every message is handled
	 * there.
	 */
	private final MessageHandler messageHandler = new MessageHandler(this);

	/**
	 * Doubles single quotes so the value can sit inside '...' in a statement, e.g. it's becomes
	 * it''s. A null stays null, which String.format prints as the text null.
	 */
	private static String sqlText(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Turns a value into a full SQL literal: DatabaseUtils.sqlEscapeString wraps it in single
	 * quotes and doubles inner ones, e.g. 9.90 becomes '9.90'; null becomes an unquoted NULL.
	 */
	private static String sqlLiteral(String value) {
		return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(value);
	}

	/**
	 * Picks the screen from the "layout" extra, inflates it into the template's inclusion
	 * container, styles the shared header with the market color and starts that screen's loader.
	 * Screens other than favorites need a connection; offline they get the offline view and no
	 * loader.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Close the app if exit app was pressed
		if (this.getIntent().getBooleanExtra("EXIT", false)) {
			finish();
			return;
		}
		Bundle extras;
		String inclusionLayout;

		this.databaseHelper = new DatabaseHelper(this);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// init; the launcher is started with no extras: open the market's home
		if (getIntent().getExtras() == null)
			getIntent().putExtra("layout", "featured").putExtra("market_data", new MarketData());
		// putExtra above changes the activity's own intent, so the extras read here contain those
		// defaults when the activity was started with none.
		extras = getIntent().getExtras();
		inclusionLayout = extras.getString("layout");
		this.marketData = (MarketData)extras.getSerializable("market_data");
		setContentView(R.layout.market_template);

		this.imageLoader = new ImageLoader(this);
		this.currentLayout = inclusionLayout;
		// The Amazon map needs its own layout, "nearme_amazon". Only the local name gets the
		// suffix; currentLayout stays "nearme" for every later check.
		if (inclusionLayout.equals("nearme")) {
			if (Utils.useAmazonMap())
				inclusionLayout += "_amazon";
		}
		// Resolves the layout by name at runtime, so each "layout" value must match a layout
		// resource name.
		int lid = getResources().getIdentifier(inclusionLayout, "layout", getPackageName());
		// Inflate the right view according to settings
		this.inclusionContainer = (ViewGroup)findViewById(R.id.inclusionlayout);
		View layout;
		// Favorites read only the local database, so they are the one screen that still works
		// offline.
		if (Utils.isOnline(this) || this.currentLayout.equals("favorites"))
			layout = getLayoutInflater().inflate(lid, null);
		else
			layout = createOfflineView();
		
		this.inclusionContainer.addView(layout);
		layout.getLayoutParams().height = LayoutParams.MATCH_PARENT;
		layout.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		LinearLayout menuLayout = (LinearLayout)findViewById(R.id.menuLayout);
	
		LayoutParams param;
		// Adjust the height of the featured space to the menu
		param = menuLayout.getLayoutParams();
		// The featured space below is made 30 pixels taller than the menu bar so content starts
		// under it.
		int height = ((android.widget.RelativeLayout.LayoutParams) param).height + 30;

		LinearLayout reservedSpaceLay = (LinearLayout)findViewById(R.id.featuredSpace);
		if (reservedSpaceLay != null) {
			param = reservedSpaceLay.getLayoutParams();
			((android.widget.RelativeLayout.LayoutParams) param).height = height;
			reservedSpaceLay.setLayoutParams(param);
		}
		// Fix tab labels
		TextView cancelButton = (TextView)findViewById(R.id.cancelButton);
		cancelButton.setText(getResources().getString(R.string.menu_label_60));
		cancelButton.setTypeface(this.fontRegular);

		EditText searchField = (EditText)findViewById(R.id.searchString);
		searchField.setTypeface(this.fontRegular);
		
		// Exactly one branch matches currentLayout. The tab screens also switch their bottom tab
		// icon to its "on" drawable.
		if (Utils.isOnline(this) || this.currentLayout.equals("favorites")) {
			if (this.currentLayout.equals("featured")) {
				this.loadFeatured("0");
				ImageView tabIcon = (ImageView) findViewById(R.id.btnfeatured);
				tabIcon.setImageResource(R.drawable.featured_on);
				Utils.tintImage(tabIcon, Color.parseColor(marketData.getColor()));
				myScrollView myScroll = (myScrollView) findViewById(R.id.main_scroll);
				// While the user touches or scrolls the home screen menuOpen is true, and it turns
				// false when scrolling ends. The slide timer skips auto-advancing while it is
				// true, so the pager does not move under the user's finger.
				myScroll.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int action = event.getAction();
						switch (action) {
						case MotionEvent.ACTION_DOWN:
							menuOpen = true;
							break;
						case MotionEvent.ACTION_MOVE:
						case MotionEvent.ACTION_SCROLL:
							menuOpen = true;
							break;
						}
						return false;
					}
				});
				myScroll.setOnEndScrollListener(new myScrollView.OnEndScrollListener() {
							@Override
							public void onEndScroll() {
								menuOpen = false;
							}
						});
			}
			if (this.currentLayout.equals("cupons")) {
				this.loadCoupons();
				ImageView tabIcon = (ImageView) findViewById(R.id.btncoupons);
				tabIcon.setImageResource(R.drawable.coupons_on);
				Utils.tintImage(tabIcon, Color.parseColor(marketData.getColor()));
			}
			if (this.currentLayout.equals("nearme")) {
				this.loadNearMe();
				ImageView tabIcon = (ImageView) findViewById(R.id.btnnear_me);
				tabIcon.setImageResource(R.drawable.near_me_on);
				Utils.tintImage(tabIcon, Color.parseColor(marketData.getColor()));
			}
			if (this.currentLayout.equals("feed")) {
				this.loadFeed();
				ImageView tabIcon = (ImageView) findViewById(R.id.btnfeed);
				tabIcon.setImageResource(R.drawable.feed_on);
				Utils.tintImage(tabIcon, Color.parseColor(marketData.getColor()));
			}
			if (this.currentLayout.equals("bizinfo")) {
				// Slide-in animation for the business screen; onPause plays the reverse pair when
				// it closes.
				super.overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
				this.hideLoading();
				this.showBackButton();
				this.bindBizInfo(extras);
			}

			if (this.currentLayout.equals("create_app_categories")) {
				super.hideLogoAndMenu();
				super.hideSearchButton();
				this.hideLoading();
			}

			if (this.currentLayout.equals("settings")) {
				this.hideMenuLayout();
				this.setupSettings();
			}
			if (this.currentLayout.equals("category")) {
				this.loadCategories();
			}
			if (this.currentLayout.equals("subcategory")) {
				// Subcategory and business-list screens take their id and title from extras put
				// there by the screen that opened them.
				this.categoryId = extras.getString("Cat_id");
				this.categoryTitle = extras.getString("TEXT");
				this.loadSubCategory();
			}
			if (this.currentLayout.equals("bizlist")) {
				this.subCategoryId = extras.getString("SUB_CAT_ID");
				this.subCategoryTitle = extras.getString("TEXT");
				this.loadBizList();
			}
			if (this.currentLayout.equals("favorites")) {
				this.loadFavorites();
			}

			if (this.currentLayout.equals("searchlist")) {
				this.searchKeyword = extras.getString("search_string");
				this.loadSearch();
			}

			if (this.currentLayout.equals("feed_info")) {
				this.feedBundle = extras;
				this.showBackButton();
				this.setupFeedInfo();
			}
			// About us headline
			((TextView) findViewById(R.id.textAboutUsHeader)).setText(this.marketData.getHeaderText());
			((TextView) findViewById(R.id.textAboutUsHeader)).setTextColor(Color.parseColor(this.marketData.getColor()));
			((TextView) findViewById(R.id.backLabel)).setTextColor(Color.parseColor(this.marketData.getColor()));
			((TextView) findViewById(R.id.cancelTypingButton)).setTextColor(Color.parseColor(this.marketData.getColor()));
			((TextView) findViewById(R.id.cancelButton)).setTextColor(Color.parseColor(this.marketData.getColor()));
			Utils.tintImage(((ImageView) findViewById(R.id.searchButton)), Color.parseColor(this.marketData.getColor()));
			Utils.tintImage(((ImageView) findViewById(R.id.innerSearchIcon)), Color.parseColor(this.marketData.getColor()));
			GradientDrawable borderLayout = (GradientDrawable) findViewById(R.id.searchBoxLayout).getBackground();
			borderLayout.setStroke(3, Color.parseColor(this.marketData.getColor()));
			Utils.tintImage(((ImageView) findViewById(R.id.btnfeatured)), Color.parseColor(this.marketData.getColor()));
			Utils.tintImage(((ImageView) findViewById(R.id.btnfeed)), Color.parseColor(this.marketData.getColor()));
			Utils.tintImage(((ImageView) findViewById(R.id.btnnear_me)), Color.parseColor(this.marketData.getColor()));
			Utils.tintImage(((ImageView) findViewById(R.id.btncoupons)), Color.parseColor(this.marketData.getColor()));
			Utils.tintImage(((ImageView) findViewById(R.id.btnmenu)), Color.parseColor(this.marketData.getColor()));
		} else {
			this.hideLoading();
		}
	}

	/**
	 * Requests the featured data for a category, "0" being the home view. Request code 7 routes
	 * the reply to the featured branch of getJSON.
	 */
	private void loadFeatured(String category) {
		new JsonTask(7, this, this).execute(new String[] {
				String.format("%s/api/app_market.php?action=%s&category=%s",
						Utils.getPref("paptapUrl", this), "getFeatured",
						category), null });
	}

	/**
	 * Builds a looping pager: the category list is padded with its last entry in front and its
	 * first entry behind. Categories A,B,C become C,A,B,C,A; when the pager settles on index 0 it
	 * jumps to 3, and on index 4 it jumps to 1, so swiping never hits an end.
	 */
	private void featuredPagerSetup() {
		this.featuredPager = (ViewPager) findViewById(R.id.pager);
		JSONArray cats = new JSONArray();
		JSONArray params;
		try {
			params = this.marketJson.getJSONArray("cat");
			try {
				cats.put(params.getJSONObject(params.length() - 1));
				for (int i = 0; i < params.length(); i++) {
					try {
						cats.put(params.getJSONObject(i));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				cats.put(params.getJSONObject(0));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		this.featuredPagerAdapter = new CategoryPagerAdapter(this, cats, this.featuredPager);
		this.featuredPager.setAdapter(this.featuredPagerAdapter);
		// Starts the pager on padded index 3; with three categories that is C.
		this.featuredPager.setCurrentItem(3, true);

		LayoutParams l = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		// Pager height is 60% of the screen width: 1080 pixels wide gives 648.
		l.height = java.lang.Double.valueOf((double) width * 0.6).intValue();
		this.featuredPager.setLayoutParams(l);

		// Replaces ViewPager's private mScroller field through reflection with a
		// FixedDurationScroller. Any failure is only logged and the pager keeps its stock
		// scroller.
		try {
			Field mScroller = null;
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			NavigationActivity.FixedDurationScroller scroller = new NavigationActivity.FixedDurationScroller(
					this.featuredPager.getContext());
			mScroller.set(this.featuredPager, scroller);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// The handler belongs to the UI thread; the Timer runs on its own thread and only posts
		// Update, so setCurrentItem always runs on the UI thread. Every 5 seconds, after a
		// 5-second delay, the pager moves to featuredPage and the index grows by one.
		final Handler handler = new Handler();
		final Runnable Update = new Runnable() {
			public void run() {
				featuredPager.setCurrentItem(featuredPage++, true);
			}
		};
		this.slideTimer = new Timer(); // This will create a new Thread
		this.slideTimer.schedule(new TimerTask() { // task to be scheduled
					@Override
					public void run() {
						if (!menuOpen)
							handler.post(Update);
					}
				}, 5 * 1000, 5 * 1000);
	}

	/**
	 * Fills the editors' picks row from the "editors_app" array. A missing or empty array hides
	 * the section title and leaves the grid without an adapter. Clicks re-read the array from
	 * marketJson so the position maps to the same item the adapter showed.
	 */
	private void setupEditorsGrid() {
		JSONArray params = new JSONArray();
		this.mainScroll = (myScrollView) findViewById(R.id.main_scroll);

		TextView sectionTitle = (TextView) findViewById(R.id.featuredFavText);
		try {
			params = this.marketJson.getJSONArray("editors_app");
			if (params.length() == 0) {
				sectionTitle.setVisibility(android.widget.LinearLayout.GONE);
				return;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			sectionTitle.setVisibility(android.widget.LinearLayout.GONE);
			return;
		}
		sectionTitle.setText(getResources().getString(R.string.menu_label_130));
		sectionTitle.setTypeface(this.fontRegular);
		sectionTitle.setVisibility(android.widget.LinearLayout.VISIBLE);

		params = new JSONArray();
		try {
			params = this.marketJson.getJSONArray("editors_app");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.editorsAdapter = new FeaturedGridAdapter(this, params, "paptapfavitem");
		TwoWayGridView favGridSingleLine = (TwoWayGridView) findViewById(R.id.gridviewFav);
		favGridSingleLine.setAdapter(this.editorsAdapter);
		favGridSingleLine.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(TwoWayAdapterView parent, View view, int position, long id) {
				JSONArray params = new JSONArray();
				try {
					params = marketJson.getJSONArray("editors_app");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				openBizInfo(params, position);
			}
		});
	}

	/**
	 * Same pattern as the editors' row for the "new_app" array: an empty array hides the title,
	 * otherwise the grid gets an adapter and clicks open the business at that position.
	 */
	private void setupNewestGrid() {
		JSONArray params = new JSONArray();
		this.mainScroll = (myScrollView) findViewById(R.id.main_scroll);

		TextView sectionTitle = (TextView) findViewById(R.id.featuredNewestText);
		try {
			params = this.marketJson.getJSONArray("new_app");
			if (params.length() == 0) {
				sectionTitle.setVisibility(android.widget.LinearLayout.GONE);
				return;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		sectionTitle.setTypeface(this.fontRegular);
		sectionTitle.setText(getResources().getString(R.string.menu_label_131));
		sectionTitle.setVisibility(android.widget.LinearLayout.VISIBLE);

		params = new JSONArray();
		try {
			params = this.marketJson.getJSONArray("new_app");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.newestAdapter = new FeaturedGridAdapter(this, params, "paptapnewestitem");
		TwoWayGridView favGridSingleLine = (TwoWayGridView) findViewById(R.id.gridviewNewst);
		favGridSingleLine.setAdapter(this.newestAdapter);
		favGridSingleLine.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(TwoWayAdapterView parent, View view, int position, long id) {
				JSONArray params = new JSONArray();
				try {
					params = marketJson.getJSONArray("new_app");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				openBizInfo(params, position);
			}
		});
	}

	/**
	 * Same pattern for the "top_app" array; its items reuse the newest row's item layout.
	 */
	private void setupTopGrid() {
		JSONArray params = new JSONArray();
		this.mainScroll = (myScrollView) findViewById(R.id.main_scroll);

		TextView sectionTitle = (TextView) findViewById(R.id.featuredTopText);
		try {
			params = this.marketJson.getJSONArray("top_app");
			if (params.length() == 0) {
				sectionTitle.setVisibility(android.widget.LinearLayout.GONE);
				return;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		sectionTitle.setTypeface(this.fontRegular);
		sectionTitle.setText(getResources().getString(R.string.menu_label_132));
		sectionTitle.setVisibility(android.widget.LinearLayout.VISIBLE);

		params = new JSONArray();
		try {
			params = this.marketJson.getJSONArray("top_app");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.topAdapter = new FeaturedGridAdapter(this, params, "paptapnewestitem");
		TwoWayGridView favGridSingleLine = (TwoWayGridView) findViewById(R.id.gridviewTop);
		favGridSingleLine.setAdapter(this.topAdapter);
		favGridSingleLine.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(TwoWayAdapterView parent, View view, int position, long id) {
				JSONArray params = new JSONArray();
				try {
					params = marketJson.getJSONArray("top_app");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				openBizInfo(params, position);
			}
		});
	}

	/**
	 * Shown when the checkIp reply names a business. The positive button opens that business's
	 * first module; the negative one closes the dialog. Any missing key aborts the whole dialog
	 * through the outer catch.
	 */
	private void showRedirectDialog() {
		try {
			if (redirectJson.has("biz_id")) {
				bizId = redirectJson.getString("biz_id");
				// Create and show the dialog with our biz info
				View alertDialog = getLayoutInflater().inflate(R.layout.redirect_alert, null);
				// The buttons are created with null listeners and replaced after show(), because
				// AlertDialog.getButton returns the buttons only once the dialog is shown;
				// pressing them then no longer closes the dialog by itself, so each listener calls
				// dismiss.
				this.dialog = new AlertDialog.Builder(this)
						.setPositiveButton(getResources().getString(R.string.menu_label_205), null)
						.setNegativeButton(getResources().getString(R.string.menu_label_206), null)
						.create();

				this.dialog.setView(alertDialog,0,0,0,0);
				this.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				this.dialog.show();
				// Clearing these flags lets the dialog window take focus and the soft keyboard.
				this.dialog.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
						WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				this.dialog.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

				TextView txt = (TextView) alertDialog.findViewById(R.id.text);
				txt.setText(String.format(
						"%s %s",
						getResources().getString(R.string.menu_label_204),
						redirectJson.getString("biz_short_name")));

				RoundedImageView icon = (RoundedImageView) alertDialog.findViewById(R.id.RedirectIcon);
				String cachedImage = Utils.resolveUrl(String.format(
						"%s/icon/%s", Utils.getPref("paptapUrl", this),
						redirectJson.getString("biz_icon")), redirectJson
						.getString("biz_icon"));
				icon.setTag(cachedImage);
				this.imageLoader.loadImage(cachedImage, this, icon, 80, 80);

				this.dialog.getButton(DialogInterface.BUTTON_POSITIVE)
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								try {
									String startId, modNum, firstView, layoutID;
									startId = redirectJson
											.getString("biz_first_id");
									modNum = redirectJson
											.getString("biz_num_mod");
									firstView = redirectJson
											.getString("ms_view_type");
									layoutID = redirectJson
											.getString("biz_layout");
									// A business without a layout id is opened with layout "1",
									// "Menu" as first view and the session marked ready.
									if (layoutID == null) {
										Session.setReady(true);
										layoutID = "1";
										firstView = "Menu";
									}
									openModule(startId, modNum, "", firstView,
											layoutID);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
				this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Copies one business from a featured JSON array into extras and opens it in a new Main on the
	 * bizinfo layout. All keys are read inside one try, so a missing key stops the copy there and
	 * the later extras are left out.
	 */
	void openBizInfo(JSONArray p,int position){
		Intent detailIntent = new Intent(this, Main.class);
		Bundle extras = new Bundle();
		extras.putString("layout", "bizinfo");
		try {
		extras.putString("icon", p.getJSONObject(position).getString("biz_icon").trim());
		// The name is un-escaped the same way as elsewhere: backslash-quote pairs from the server
		// become plain quotes.
		extras.putString("bizname",
				p.getJSONObject(position).getString("biz_short_name").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		extras.putString("catname", p.getJSONObject(position).getString("cat_name").trim());
		extras.putString("description", p.getJSONObject(position).getString("description").trim());
		extras.putString("biz_modules", p.getJSONObject(position).getString("biz_modules").trim());
		extras.putString("biz_id", p.getJSONObject(position).getString("biz_id").trim());
		extras.putString("biz_first_id", p.getJSONObject(position).getString("biz_first_id").trim());
		extras.putString("biz_num_mod", p.getJSONObject(position).getString("biz_num_mod").trim());
		extras.putString("ms_view_type", p.getJSONObject(position).getString("ms_view_type").trim());
		extras.putString("biz_icon", p.getJSONObject(position).getString("biz_icon").trim());
		extras.putString("rating", p.getJSONObject(position).getString("rating").trim());
		extras.putString("biz_layout", p.getJSONObject(position).getString("biz_layout").trim());
		extras.putSerializable("market_data", marketData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		detailIntent.putExtras(extras);
		detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		detailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		detailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		detailIntent.setAction(Intent.ACTION_MAIN);
		startActivity(detailIntent);
	}

	/**
	 * Fills the business screen from the extras written by openBizInfo or the near-me info button:
	 * texts, rating, HTML description, icon and one row per in-app module. Rating, preview and
	 * module buttons all act on the same biz_id.
	 */
	private void bindBizInfo(Bundle businessInfo) {
		TextView txt;
		this.setAboutHeader(getResources().getString(R.string.menu_label_133));
		RoundedImageView rounded;
		txt = (TextView) findViewById(R.id.bizinfoAppName);
		txt.setText(businessInfo.getString("bizname"));
		txt.setTypeface(this.fontRegular);
		txt = (TextView) findViewById(R.id.bizinfoCategory);
		txt.setText(businessInfo.getString("catname"));
		txt.setTypeface(this.fontRegular);
		txt = (TextView) findViewById(R.id.bizinfoRatingLabel);
		txt.setText(getResources().getString(R.string.menu_label_138));
		txt.setTypeface(this.fontRegular);
		txt = (TextView) findViewById(R.id.bizinfoPreview);
		txt.setText(getResources().getString(R.string.menu_label_134));
		txt.setTypeface(this.fontRegular);
		txt = (TextView) findViewById(R.id.bizinfoInstall);
		txt.setText(getResources().getString(R.string.menu_label_135));
		txt.setTypeface(this.fontRegular);

		// Loading AppData for this business sets the session status read next; status "1" hides
		// the install button and renames preview. onActivityResult repeats this toggle after
		// returning from a module.
		this.appSession = new AppData(businessInfo.getString("biz_id"), this);
		if (Session.getStatus().equals("1")) {
			txt = (TextView) findViewById(R.id.bizinfoInstall);
			txt.setVisibility(View.GONE);
			txt = (TextView) findViewById(R.id.bizinfoPreview);
			txt.setText(getResources().getString(R.string.menu_label_137));
		}
		txt = (TextView) findViewById(R.id.bizinfoDescriptionLabel);
		txt.setText(getResources().getString(R.string.menu_label_120));
		txt.setTypeface(this.fontRegular);
		txt = (TextView) findViewById(R.id.bizinfoInappLabel);
		txt.setText(getResources().getString(R.string.menu_label_136));
		txt.setTypeface(this.fontRegular);

		this.ratingBar = (RatingBar) findViewById(R.id.bizinfoRating);
		// The rating from the extras is shown at once and then replaced by the server value
		// fetched on a worker thread when online; a failed fetch keeps the first value.
		this.ratingBar.setRating(Float.parseFloat(businessInfo
				.getString("rating")));
		if (Utils.isOnline(this)) {
			new Thread(new Runnable() {
				@SuppressLint("FloatMath")
				@Override
				public void run() {
					try {
						ratingBar.setRating(Float.parseFloat(ApiClient
								.fetchRating(businessInfo
										.getString("biz_id"), Main.this)));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}

		txt = (TextView) findViewById(R.id.bizinfoRatItbutton);
		txt.setText(getResources().getString(R.string.menu_label_139));
		txt.setTypeface(this.fontRegular);
		txt.setTextColor(Color.parseColor(this.marketData.getColor()));
		txt.setTag(businessInfo.getString("biz_id"));
		txt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String bizId = v.getTag().toString();
				String icon = businessInfo.getString("icon");
				RatingDialog r = new RatingDialog(Main.this);
				r.rate(bizId, icon, ratingBar);
			}
		});

		descriptionView = (WebView) findViewById(R.id.bizinfoDescription);
		// get rid of scroll bars
		descriptionView.setHorizontalScrollBarEnabled(false);
		descriptionView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		descriptionView.setScrollbarFadingEnabled(false);

		// Set webview options
		WebSettings wSettings = descriptionView.getSettings();
		wSettings.setLoadsImagesAutomatically(true);
		wSettings.setUseWideViewPort(false); // proper scaling
		wSettings.setSupportZoom(false); // no zooming
		wSettings.setBuiltInZoomControls(false); // no pinzoom
		wSettings.setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
		wSettings.setAppCacheEnabled(false);

		// The description is loaded as HTML with no base URL after the same quote un-escaping used
		// for texts.
		descriptionView.loadDataWithBaseURL(
				null,
				businessInfo.getString("description").replaceAll("\\\\'", "'")
						.replaceAll("\\\\\"", "\""), "text/html", "UTF-8", null);

		rounded = (RoundedImageView) findViewById(R.id.bizinfoIcon);
		String cachedImage = Utils.resolveUrl(String.format(
				"%s/icon/%s", Utils.getPref("paptapUrl", this),
				businessInfo.getString("icon")), businessInfo.getString("icon"));
		rounded.setTag(cachedImage);
		this.imageLoader.loadImage(cachedImage, this, rounded, 80, 80);

		// biz_modules holds a JSON array as a string; when it does not parse, moduleCount stays 0
		// and no module rows are added.
		JSONArray params = null;
		ViewGroup inappLayout = (ViewGroup) findViewById(R.id.bizinfoInappLayout);
		int moduleCount = 0;
		try {
			params = new JSONArray(businessInfo.getString("biz_modules"));
			moduleCount = params.length();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		TextView moduleCell;
		View row;
		for (int i = 0; i < moduleCount; ++i) {
			try {
				row = getLayoutInflater().inflate(
						R.layout.paptapbizinappitem, null);
				rounded = (RoundedImageView) row.findViewById(R.id.bizInfoModulesIcon);

				moduleCell = (TextView) row.findViewById(R.id.bizInfoModulesName);
				moduleCell.setTypeface(this.fontRegular);
				moduleCell.setText(params.getJSONObject(i).getString("mod_name"));
				// The "mname<i>" tag lets click handlers find a row's name view by index, both in
				// the tapped row and across the whole module layout.
				moduleCell.setTag(String.format("mname%s", i));

				String cachedImage_m = Utils
						.resolveUrl(String.format("%s/modimg/%s",
								Utils.getPref("paptapUrl", this),
								params.getJSONObject(i).getString("mod_pic")),
								params.getJSONObject(i).getString("mod_pic"));
				rounded.setTag(cachedImage_m);
				this.imageLoader.load(cachedImage_m, String.format(
						"%s%s", "graphics/modules/", params.getJSONObject(i)
								.getString("mod_pic")), this, rounded, 40, 40);

				row.setTag(i);
				// Works like an accordion: tapping a row whose name is visible collapses it;
				// otherwise the previously expanded name collapses and this one expands. With
				// module 2 open, tapping module 5 collapses mname2, expands mname5 and stores 5.
				row.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int modIndex = (Integer) v.getTag();
						TextView txt = (TextView) v.findViewWithTag(String.format("mname%s", modIndex));
						if (txt.getVisibility() == View.VISIBLE) {
							Main.collapseWidth(txt);
							selectedModuleIndex = -1;
						} else {
							if (selectedModuleIndex != modIndex
									&& selectedModuleIndex != -1) {
								Main.collapseWidth((TextView) inappLayout
										.findViewWithTag(String.format(
												"mname%s", selectedModuleIndex)));
							}
							Main.expandWidth(txt);
							selectedModuleIndex = modIndex;
						}
					}
				});
				inappLayout.addView(row);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		TextView btn = (TextView) findViewById(R.id.bizinfoPreview);
		// Opens the business's first module with the same missing-layout fallback as the redirect
		// dialog.
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				bizId = businessInfo.getString("biz_id");
				String startId, modNum, firstView, layoutID;
				startId = businessInfo.getString("biz_first_id");
				modNum = businessInfo.getString("biz_num_mod");
				firstView = businessInfo.getString("ms_view_type");
				layoutID = businessInfo.getString("biz_layout");
				if (layoutID == null) {
					Session.setReady(true);
					layoutID = "1";
					firstView = "Menu";
				}
				openModule(startId, modNum, "", firstView, layoutID);
			}
		});
	}

	// ////////////////////
	// ////coupons///////
	// //////////////////
	private CouponAdapter couponAdapter;
	/**
	 * Coupon grid; its end-of-scroll listener drives paging on the all-coupons tab.
	 */
	private myGridView couponGrid;
	/**
	 * Coupons on screen; a single entry with id "error" stands for an empty result.
	 */
	ArrayList<Coupon> coupons = new ArrayList<Coupon>();
	/**
	 * Next page of coupons, or the "error" marker when there is none, read by appendCoupons.
	 */
	ArrayList<Coupon> moreCoupons = new ArrayList<Coupon>();
	private int couponFilter = 0; // 0 all cupons;1 my cupons

	/**
	 * Resets the list and both paging markers, then loads the first page on a worker thread: from
	 * the server for the all-coupons tab, from tbl_coupons for "my coupons". lastRecordId becomes
	 * the id of the last coupon so the next page starts after it; an empty list throws on that
	 * lookup and is reported as a communication error.
	 */
	private void loadCoupons() {
		this.setAboutHeader(getResources().getString(R.string.menu_label_127));
		this.couponGrid = (myGridView) findViewById(R.id.listNews);
		this.coupons.clear();
		if (this.couponAdapter != null)
			this.couponAdapter.notifyDataSetChanged();
		this.lastCouponId = "0";
		this.lastRecordId = "0";
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (couponFilter == 0) {
						coupons = ApiClient.fetchCoupons("0", "", "", "", Main.this);
					} else {
						coupons = navigateFromMenu();
					}
					lastRecordId = coupons.get(coupons.size() - 1).getId();
					messageHandler.sendEmptyMessage(14);
				} catch (Exception e) {
					errorMessage = getResources().getString(R.string.comunication_error);
					messageHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	/**
	 * Binds the coupon grid and sets up two listeners: a tap opens a detail dialog with a redeem
	 * or save button, and reaching the end fetches the next page.
	 */
	private void setupCouponList() {
		this.imageLoader = new ImageLoader(this);
		this.couponAdapter = new CouponAdapter(this, this.coupons);
		this.couponAdapter.filter = this.couponFilter;
		this.couponGrid.setAdapter(this.couponAdapter);
		this.couponGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentterminal, View view,
					int position, long id) {

				selectedCouponIndex = position;
				LayoutInflater cuponLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View dialogView = cuponLayoutInflater.inflate(
						R.layout.cupon_full_market, null);
				TextView type = (TextView) dialogView.findViewById(R.id.cuponType);
				TextView claimed = (TextView) dialogView.findViewById(R.id.cuponClaimed);
				TextView header = (TextView) dialogView.findViewById(R.id.cuponHeader);
				TextView shortDesctiption = (TextView) dialogView.findViewById(R.id.cuponShortDescription);
				ImageView imageCupon = (ImageView) dialogView.findViewById(R.id.cuponImage);
				dialogView.findViewById(R.id.container_main);
				RelativeLayout mainTransparent = (RelativeLayout) dialogView.findViewById(R.id.main_transparent);
				TextView timeLeft = (TextView) dialogView.findViewById(R.id.timeLeft);
				TextView timeLeftLabel = (TextView) dialogView.findViewById(R.id.timeLabel);
				TextView hours = (TextView) dialogView.findViewById(R.id.hours);
				TextView hoursLabel = (TextView) dialogView.findViewById(R.id.hoursLabel);
				TextView disclaimer = (TextView) dialogView.findViewById(R.id.disclaimer);
				TextView disclaimerLabel = (TextView) dialogView.findViewById(R.id.disclaimerLabel);
				TextView full_description = (TextView) dialogView.findViewById(R.id.full_description);
				TextView full_descriptionLabel = (TextView) dialogView.findViewById(R.id.full_descriptionLabel);
				TextView terms = (TextView) dialogView.findViewById(R.id.terms);
				TextView termsLabel = (TextView) dialogView.findViewById(R.id.termsLabel);
				TextView code = (TextView) dialogView.findViewById(R.id.cuponCodeNumber);
				TextView codeLabel = (TextView) dialogView.findViewById(R.id.cuponCodeLabel);
				ImageView scissor = (ImageView) dialogView.findViewById(R.id.cuponCut);
				View seperetline = dialogView.findViewById(R.id.seperetLine);

				type.setText(String.format(
						"%s",
						coupons.get(selectedCouponIndex).getType().trim()
								));

				type.setTypeface(fontRegular);
				type.setTextColor(ContextCompat.getColor(Main.this,
						R.color.paptapGray));

				claimed.setText(String.format(
						"%s  %s ",
						coupons.get(selectedCouponIndex).getClaimed().trim()
								.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""),getResources().getString(R.string.menu_label_116)));
				claimed.setTypeface(fontRegular);
				claimed.setTextColor(ContextCompat.getColor(Main.this,
						R.color.paptapGray));

				header.setText(String.format(
						"%s",
						coupons.get(selectedCouponIndex).getHeader().trim()
								.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));
				header.setTypeface(fontRegular);
				header.setTextColor(ContextCompat.getColor(Main.this,
						R.color.paptapGray));

				shortDesctiption.setText(String.format(
						"%s",
						coupons.get(selectedCouponIndex).getDescription()
								.trim().replaceAll("\\\\'", "'")
								.replaceAll("\\\\\"", "\"")));
				shortDesctiption.setTypeface(fontRegular);
				shortDesctiption.setTextColor(ContextCompat.getColor(
						Main.this, R.color.paptapGray));

				codeLabel.setText(getResources().getString(R.string.menu_label_123));
				codeLabel.setTypeface(fontRegular);
				timeLeftLabel.setText(getResources().getString(R.string.menu_label_117));
				timeLeftLabel.setTypeface(fontRegular);
				hoursLabel.setText(getResources().getString(R.string.menu_label_118));
				hoursLabel.setTypeface(fontRegular);
				disclaimerLabel.setText(getResources().getString(R.string.menu_label_119));
				disclaimerLabel.setTypeface(fontRegular);
				full_descriptionLabel.setText(getResources().getString(R.string.menu_label_120));
				full_descriptionLabel.setTypeface(fontRegular);
				termsLabel.setText(getResources().getString(R.string.menu_label_121));
				termsLabel.setTypeface(fontRegular);

				// calculate and set time left
				String date = coupons.get(selectedCouponIndex).getEndDate().trim();
				// A coupon counts as saved when tbl_coupons has a row with its redeem code. A
				// count of "1" shows the code block and relabels the positive button.
				String checkRedeemQurey = String.format("select count(redeem_code) from  tbl_coupons where redeem_code = '%s'", sqlText(coupons.get(selectedCouponIndex).getRedeemCode() != null ? coupons.get(selectedCouponIndex).getRedeemCode() : "-1"));
				String redeemCouponCount = databaseHelper.queryValue(checkRedeemQurey);
				Date end = null;
				DateFormat formatter;
				formatter = new SimpleDateFormat("yyyy-MM-dd");
				try {
					end = formatter.parse(date);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				Calendar curTime = Calendar.getInstance();
				Calendar endTime = Calendar.getInstance();
				if (end != null)
					endTime.setTime(end);

				String timeLeftString = getResources().getString(R.string.menu_label_122);

				timeLeft.setTextColor(ContextCompat.getColor(
						Main.this, R.color.red));
				// Minutes left until the end date, using integer division. Worked example: 4620
				// minutes is at least 60, so 77 hours, at least 24, so "3 days"; 90 minutes gives
				// "1 hour". An unparsable date leaves endTime at now, diff is 0, and the red
				// expired label stays.
				long diff = Math.round((endTime.getTimeInMillis()
						- curTime.getTimeInMillis()) / 1000 / 60);
				if (diff > 0) {
					timeLeft.setTextColor(ContextCompat
							.getColor(Main.this, R.color.paptapGray));
					
					String unit = (diff > 1) ? "s" : "";
					timeLeftString = String.format("%s minute%s", diff, unit);

					if (diff >= 60) {
						diff = Math.round(diff / 60);
						unit = (diff > 1) ? "s" : "";
						timeLeftString = String.format("%s hour%s", diff, unit);
						if (diff >= 24) {
							diff = Math.round(diff / 24);
							unit = (diff > 1) ? "s" : "";
							timeLeftString = String.format("%s day%s", diff,
									unit);

						}

					}
				}
				timeLeft.setText(String.format("%s", timeLeftString));
				timeLeft.setTypeface(fontRegular);

				redeemCode = "";
				ViewGroup cuponCodeLayout = (ViewGroup) dialogView.findViewById(R.id.cuponCodeLayout);
				if (redeemCouponCount.equals("1")) {
					cuponCodeLayout.setVisibility(LinearLayout.VISIBLE);
					redeemCode = coupons.get(selectedCouponIndex)
							.getRedeemCode();
				} else {
					cuponCodeLayout.setVisibility(LinearLayout.GONE);
				}

				timeLeftLabel
						.setTextColor(ContextCompat.getColor(
								Main.this, R.color.paptapGray));

				code.setText(redeemCode);
				code.setTypeface(fontRegular);
				code.setTextColor(ContextCompat.getColor(
						Main.this, R.color.paptapGray));

				codeLabel.setTextColor(ContextCompat.getColor(
						Main.this, R.color.paptapGray));

				mainTransparent
						.setBackgroundResource(R.color.transparent70white);
				scissor.setImageDrawable(ContextCompat.getDrawable(
						Main.this, R.drawable.couponcut));
				seperetline.setBackgroundColor(ContextCompat
						.getColor(Main.this, R.color.black));

				// Empty optional fields hide both the value and its label instead of showing a
				// blank row.
				if (coupons.get(selectedCouponIndex).getHours().equals("")) {
					hours.setVisibility(LinearLayout.GONE);
					hoursLabel.setVisibility(LinearLayout.GONE);

				} else {
					hours.setText(String.format(
							"%s",
							coupons.get(selectedCouponIndex).getHours().trim()
									.replaceAll("\\\\'", "'")
									.replaceAll("\\\\\"", "\"")));
					hours.setTypeface(fontRegular);
					hours.setTextColor(ContextCompat.getColor(
							Main.this, R.color.paptapGray));

					hoursLabel.setTextColor(ContextCompat.getColor(
							Main.this, R.color.paptapGray));
				}

				if (coupons.get(selectedCouponIndex).getDisclaimer().equals("")) {
					disclaimer.setVisibility(LinearLayout.GONE);
					disclaimerLabel.setVisibility(LinearLayout.GONE);
				} else {
					disclaimer.setText(String
							.format("%s",
									coupons.get(selectedCouponIndex)
											.getDisclaimer().trim()
											.replaceAll("\\\\'", "'")
											.replaceAll("\\\\\"", "\"")));
					disclaimer.setTypeface(fontRegular);
					disclaimer.setTextColor(ContextCompat.getColor(
							Main.this, R.color.paptapGray));

					disclaimerLabel
							.setTextColor(ContextCompat.getColor(
									Main.this, R.color.paptapGray));
				}

				if (coupons.get(selectedCouponIndex).getFullDescription()
						.equals("")) {
					full_description.setVisibility(LinearLayout.GONE);
					full_descriptionLabel.setVisibility(LinearLayout.GONE);
				} else {
					full_description.setText(String.format(
							"%s",
							coupons.get(selectedCouponIndex)
									.getFullDescription().trim()
									.replaceAll("\\\\'", "'")
									.replaceAll("\\\\\"", "\"")));
					full_description.setTypeface(fontRegular);
					full_description.setTextColor(ContextCompat
							.getColor(Main.this, R.color.paptapGray));

					full_descriptionLabel
							.setTextColor(ContextCompat.getColor(
									Main.this, R.color.paptapGray));
				}

				if (coupons.get(selectedCouponIndex).getTerms().equals("")) {
					terms.setVisibility(LinearLayout.GONE);
					termsLabel.setVisibility(LinearLayout.GONE);
				} else {
					terms.setClickable(true);
					terms.setMovementMethod(LinkMovementMethod.getInstance());
					String TermsHtml = coupons.get(selectedCouponIndex)
							.getTerms().trim().replaceAll("\\\\'", "'")
							.replaceAll("\\\\\"", "\"");
					// Terms are shown as a clickable link whose text and target are both the terms
					// string.
					terms.setText(Html.fromHtml(String.format(
							"<a href=\"%s\">%s</a>", TermsHtml, TermsHtml)));

					terms.setTypeface(fontRegular);
					terms.setTextColor(ContextCompat.getColor(
							Main.this, R.color.paptapGray));

					termsLabel.setTextColor(ContextCompat.getColor(
							Main.this, R.color.paptapGray));
				}

				try {
					String image = coupons.get(selectedCouponIndex).getImage().trim();
					imageLoader.loadImage(
							Utils.resolveUrl(
									String.format("%s/bizImages/%s",
											Utils.getPref("paptapUrl", Main.this),
											image), image),
							Main.this, imageCupon, "bizImages", 320, 200);

				} catch (Exception e) {
					e.printStackTrace();
				}

				LinearLayout featuredFavLay = (LinearLayout) dialogView.findViewById(R.id.featuredFavMainLayout);
				featuredFavLay.setVisibility(android.widget.LinearLayout.VISIBLE);
				TextView featuredFavAppName = (TextView) dialogView.findViewById(R.id.featuredFavAppName);
				featuredFavAppName.setTypeface(fontRegular);
				featuredFavAppName.setText(coupons.get(selectedCouponIndex)
						.getDescription().trim().replaceAll("\\\\'", "'")
						.replaceAll("\\\\\"", "\""));
				featuredFavAppName.setTypeface(fontRegular);

				TextView featuredFavCategory = (TextView) dialogView.findViewById(R.id.featuredFavAppCategory);
				featuredFavCategory.setTypeface(fontRegular);
				featuredFavCategory.setText(coupons
						.get(selectedCouponIndex).getCatName().trim()
						.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
				featuredFavAppName.setTypeface(fontRegular);

				RoundedImageView icon = (RoundedImageView) dialogView
						.findViewById(R.id.featuredFavIcon);
				String cachedImage = Utils.resolveUrl(
						String.format(
								"%s/icon/%s",
								Utils.getPref("paptapUrl", Main.this),
								coupons.get(selectedCouponIndex).getBizIcon()
										.trim()),
						coupons.get(selectedCouponIndex).getBizIcon()
								.trim());
				icon.setTag(cachedImage);

				try {
					imageLoader.loadImage(cachedImage,
							Main.this, icon, 50, 50);

				} catch (Exception e) {

					e.printStackTrace();
				}

				// The positive button gets its listener after show(), as with the other dialogs;
				// its tag holds the coupon index.
				couponDialog = new AlertDialog.Builder(Main.this)
						.setPositiveButton(
								getResources().getString(
										R.string.menu_label_112), null)
						.setNegativeButton(
								getResources().getString(R.string.menu_label_9),
								null).create();
				couponDialog.setView(dialogView);
				couponDialog.show();
				Button btnOK = couponDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				btnOK.setTag(Main.this.selectedCouponIndex);
				if (redeemCouponCount.equals("1")) {
					btnOK.setText(getResources().getString(
							R.string.menu_label_113));
				}

				couponDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The index comes from the button tag, and the same tag text is passed to
						// submitOrder as its status argument.
						final int cuponNumber = Integer.parseInt(v.getTag().toString());
						if (!Utils.isOnline(Main.this)) {
							Utils.showToast(
									Main.this,
									(ViewGroup) findViewById(R.id.custom_toast_layout_id),
									getResources().getString(
											R.string.no_internet), "error");
						} else {
							final String status = v.getTag().toString();
							progressDialog = ProgressDialog.show(Main.this,
									"", getResources().getString(
									R.string.menu_label_26), true, false);
							// A coupon without a code gets its id followed by the last 8 digits of
							// the current epoch seconds: id 57 with 1234567890 seconds gives
							// 5734567890. An existing code is reused, so the same coupon keeps its
							// code.
							Long tsLong = System.currentTimeMillis() / 1000;
							if (coupons.get(cuponNumber).getRedeemCode() == null
									|| coupons.get(cuponNumber)
											.getRedeemCode().equals("")) {
								redeemCode = String.format("%s%s", coupons
										.get(cuponNumber).getId(), tsLong
										.toString().substring(
												tsLong.toString().length() - 8));
							} else {
								redeemCode = coupons.get(cuponNumber)
										.getRedeemCode();
							}

							String itemName = coupons
									.get(cuponNumber).getHeader().trim()
									.replaceAll("\\\\'", "'")
									.replaceAll("\\\\\"", "\"");
							// The order body is a one-item cart: the coupon header as name,
							// quantity 1, price 0, its item id and the redeem code, sent as a JSON
							// array string under "items".
							org.json.simple.JSONObject jsonObj = new org.json.simple.JSONObject();
							jsonObj.put("name", itemName);
							jsonObj.put("quantity", "1");
							jsonObj.put("price", "0");
							jsonObj.put("item_id",
									coupons
											.get(cuponNumber)
											.getItemId());
							jsonObj.put("redeemCode", redeemCode);
							JSONArray shoppingCartItems = new JSONArray();
							shoppingCartItems.put(jsonObj);
							final HashMap<String, String> requestParams = new HashMap<String, String>();
							requestParams.put("items",
									shoppingCartItems.toString());
							// The server replies "ok" on success; message 15 then toggles the
							// saved copy, any other reply is shown as the error. The coupon dialog
							// closes at once while the progress dialog stays until the message
							// arrives.
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										errorMessage = ApiClient
												.submitOrder(
														coupons.get(
																cuponNumber)
																.getBizId()
																.trim(),
														status, requestParams,
														"0",
														Session.getSessionKey(), redeemCode, Main.this);
									} catch (IOException e) {
										errorMessage = getResources()
												.getString(
														R.string.comunication_error);
									}
									if (errorMessage.equals("ok")) {
										messageHandler.sendEmptyMessage(15);
									} else {
										messageHandler.sendEmptyMessage(0);
									}
								}
							}).start();
							couponDialog.dismiss();
						}

					}
				});
			}
		});
		// Fetches the next page only when lastRecordId has moved since the last request. On "my
		// coupons" no request is made; the lone "error" marker makes appendCoupons just hide the
		// progress bar.
		this.couponGrid.setOnReachEndScrollListener(new myGridView.OnReachEndScrollListener() {
			@Override
			public void onReachEnd() {
				if (!lastCouponId.equals(lastRecordId)) {
					lastCouponId = lastRecordId;
					loadMoreBar = (ProgressBar) findViewById(R.id.load_more_progressBar);
					loadMoreBar.setVisibility(android.view.View.VISIBLE);
					new Thread(new Runnable() {
						@SuppressLint("FloatMath")
						@Override
						public void run() {
							try {
								if (couponFilter == 0) {
									moreCoupons = ApiClient.fetchCoupons("0", "", lastRecordId, "", Main.this);
								} else {
									Coupon emptyCoupon = new Coupon();
									emptyCoupon.setId("error");
									moreCoupons.clear(); // my coupons have no next page: the mark alone
									moreCoupons.add(emptyCoupon);
								}
								messageHandler.sendEmptyMessage(21);
							} catch (Exception e) {
								errorMessage = getResources().getString(R.string.comunication_error);
								messageHandler.sendEmptyMessage(0);
							}
						}
					}).start();
				}
			}
		});
	}

	/**
	 * Tab look follows couponFilter: filter 0 shows the right-hand selector with "all"
	 * highlighted, filter 1 the left-hand one with "mine" highlighted.
	 */
	private void updateCouponTabs() {
		ImageView couponsSelector = (ImageView) findViewById(R.id.cupons_selector);
		TextView myCouponsTab = (TextView) findViewById(R.id.my_cupons_menu);
		TextView allCouponsTab = (TextView) findViewById(R.id.all_cupons_menu);
		myCouponsTab.setText(getResources().getString(R.string.menu_label_114));
		myCouponsTab.setTypeface(fontRegular);
		allCouponsTab.setText(getResources().getString(R.string.menu_label_115));
		allCouponsTab.setTypeface(fontRegular);
		if (this.couponFilter == 0) {
			couponsSelector.setImageResource(R.drawable.pink_rightwork);
			Utils.tintImage(couponsSelector, Color.parseColor(this.marketData.getColor()));
			myCouponsTab.setTextColor(ContextCompat.getColor(this, R.color.paptapGray));
			allCouponsTab.setTextColor(ContextCompat.getColor(this, R.color.white));
		} else {
			couponsSelector.setImageResource(R.drawable.pink_leftwork);
			Utils.tintImage(couponsSelector, Color.parseColor(this.marketData.getColor()));
			myCouponsTab.setTextColor(ContextCompat.getColor(Main.this, R.color.white));
			allCouponsTab.setTextColor(ContextCompat.getColor(Main.this, R.color.paptapGray));
		}
	}

	/**
	 * An "error" first entry means no further page, so nothing is appended. Otherwise the page is
	 * appended and lastRecordId advances to its last id, which lets the end listener request the
	 * page after it.
	 */
	private void appendCoupons() {
		if (this.moreCoupons.get(0).getId().equals("error")) {
			this.loadMoreBar.setVisibility(android.view.View.GONE);
			this.couponAdapter.notifyDataSetChanged();
			return;
		}
		for (int i = 0; i < this.moreCoupons.size(); i++) {
			this.coupons.add(this.moreCoupons.get(i));
		}
		this.lastRecordId = this.moreCoupons.get(this.moreCoupons.size() - 1).getId();
		this.loadMoreBar.setVisibility(android.view.View.GONE);
		this.couponAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Switches to saved coupons. There is no online check, since navigateFromMenu reads only the
	 * local table.
	 */
	public void btn_myCupons_Click(View view) {
		this.showLoading();
		ImageView couponsSelector = (ImageView) findViewById(R.id.cupons_selector);
		TextView myCouponsTab = (TextView) findViewById(R.id.my_cupons_menu);
		TextView allCouponsTab = (TextView) findViewById(R.id.all_cupons_menu);
		couponsSelector.setImageResource(R.drawable.pink_leftwork);	
		Utils.tintImage(couponsSelector, Color.parseColor(this.marketData.getColor()));
		myCouponsTab.setTextColor(ContextCompat.getColor(this, R.color.white));
		allCouponsTab.setTextColor(ContextCompat.getColor(this, R.color.paptapGray));
		this.couponFilter = 1;
		this.loadCoupons();
	}

	/**
	 * Switches back to server coupons, which need a connection; offline only a toast is shown and
	 * the tab stays as it was.
	 */
	public void btn_allCupons_Click(View view) {
		this.showLoading();

		if (!Utils.isOnline(this)) {
			Utils.showToast(this, (ViewGroup)findViewById(R.id.custom_toast_layout_id),
							getResources().getString(R.string.no_internet),
							"error");
		} else {
			ImageView couponsSelector = (ImageView) findViewById(R.id.cupons_selector);
			TextView myCouponsTab = (TextView) findViewById(R.id.my_cupons_menu);
			TextView allCouponsTab = (TextView) findViewById(R.id.all_cupons_menu);
			couponsSelector.setImageResource(R.drawable.pink_rightwork);
			Utils.tintImage(couponsSelector, Color.parseColor(this.marketData.getColor()));
			myCouponsTab.setTextColor(ContextCompat.getColor(this, R.color.paptapGray));
			allCouponsTab.setTextColor(ContextCompat.getColor(this, R.color.white));
			this.couponFilter = 0;
			this.loadCoupons();
		}
	}
	
	/**
	 * Builds Coupon objects from every row of tbl_coupons, column by column. An empty table
	 * returns one coupon with id "error", the marker the coupon screen treats as empty.
	 */
	public ArrayList<Coupon> navigateFromMenu() {
		ArrayList<Coupon> coupons = new ArrayList<Coupon>();
		Cursor cursor = this.databaseHelper.query("SELECT * FROM tbl_coupons");
		if (cursor.getCount() == 0) {
			cursor.close();
			Coupon emptyCoupon = new Coupon();
			emptyCoupon.setId("error");
			coupons.add(emptyCoupon);
			return coupons;
		}
		cursor.moveToFirst();
		do {
			Coupon coupon = new Coupon();
			coupon.setId(cursor.getString(cursor.getColumnIndex("cou_id")));
			coupon.setBizId(cursor.getString(cursor.getColumnIndex("cou_biz_id")));
			coupon.setType(cursor.getString(cursor.getColumnIndex("cou_type")));
			coupon.setClaimed(cursor.getString(cursor.getColumnIndex("cou_laimed")));
			coupon.setHeader(cursor.getString(cursor.getColumnIndex("cou_header")));
			coupon.setImage(cursor.getString(cursor.getColumnIndex("cou_image")));
			coupon.setDescription(cursor.getString(cursor.getColumnIndex("cou_description")));
			coupon.setTimeLeft(cursor.getString(cursor.getColumnIndex("cou_timeLeft")));
			coupon.setHours(cursor.getString(cursor.getColumnIndex("cou_hours")));
			coupon.setDisclaimer(cursor.getString(cursor.getColumnIndex("cou_disclaimer")));
			coupon.setFullDescription(cursor.getString(cursor.getColumnIndex("cou_fulldescription")));
			coupon.setTerms(cursor.getString(cursor.getColumnIndex("cou_terms")));
			coupon.setEndDate(cursor.getString(cursor.getColumnIndex("cou_enddate")));
			coupon.setBizIcon(cursor.getString(cursor.getColumnIndex("cou_bizIcon")));
			coupon.setCatName(cursor.getString(cursor.getColumnIndex("cou_cat_name")));
			coupon.setPrice(cursor.getString(cursor.getColumnIndex("price")));
			coupon.setVat(cursor.getString(cursor.getColumnIndex("vat")));
			coupon.setItemId(cursor.getString(cursor.getColumnIndex("item_id")));
			coupon.setType(cursor.getString(cursor.getColumnIndex("cou_type")));
			coupon.setRedeemCode(cursor.getString(cursor.getColumnIndex("redeem_code")));
			coupons.add(coupon);
		} while (cursor.moveToNext());
		cursor.close();
		return coupons;
	}
	
	// ////////////////////
	// ////Feed///////
	// //////////////////
	LinkedList<HashMap<String, String>> feedItems = new LinkedList<HashMap<String, String>>();
	/**
	 * Next feed page read by appendFeed.
	 */
	LinkedList<HashMap<String, String>> moreFeedItems = new LinkedList<HashMap<String, String>>();
	/**
	 * Id of the last record shown, where the next page starts; used for coupon paging and feed
	 * paging, each on its own Main instance since one instance shows one screen.
	 */
	private String lastRecordId = "";

	/**
	 * Loads the first feed page on a worker thread, sets lastRecordId to its last recordID and
	 * sends message 18.
	 */
	private void loadFeed() {
		this.setAboutHeader(getResources().getString(R.string.menu_label_125));
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					feedItems = ApiClient.fetchFeed(
							"",lastRecordId, Main.this);
					lastRecordId = feedItems.get(feedItems.size() - 1).get("recordID");
					messageHandler.sendEmptyMessage(18);
				} catch (Exception e) {
					errorMessage = getResources().getString(R.string.comunication_error);
					messageHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	/**
	 * Binds the staggered feed grid. A tap saves the item's shown bitmap as "feedImage" in the
	 * "temp" cache and opens feed_info, whose header reads that bitmap back; an item whose image
	 * has not loaded yet ignores the tap.
	 */
	private void setupFeedList() {
		this.feedAdapter = new FeedAdapter(this, this.feedItems);
		this.feedAdapter.color = this.marketData.getColor();
		final StaggeredGridView gridView = (StaggeredGridView) findViewById(R.id.grid_view);
		gridView.setAdapter(feedAdapter);
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Log.i("setOnItemClickListener",
						feedItems.get(position).get("headLine"));

				ImageView imageView = (ImageView) view.findViewById(R.id.feedImage);
				if (imageView.getDrawable() == null)
					return;
				Bitmap feedBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
				imageLoader.save(feedBitmap, "temp", "feedImage");

				Intent detailIntent = new Intent(Main.this, Main.class);
				Bundle extras = new Bundle();
				extras.putString("layout", "feed_info");
				extras.putString("bizIcon",
						feedItems.get(position).get("bizIcon"));
				extras.putString("bizShortName",
						feedItems.get(position).get("bizShortName"));
				extras.putString("headLine",
						feedItems.get(position).get("headLine"));
				extras.putString("story_short", feedItems.get(position).get("story"));
				extras.putString("recordID",
						feedItems.get(position).get("recordID"));
				extras.putString("tap_likes",
						feedItems.get(position).get("tap_likes"));
				extras.putString("bizID", feedItems.get(position).get("bizID"));
				extras.putString("cat_id", feedItems.get(position).get("cat_id"));
				extras.putSerializable("market_data", marketData);
				detailIntent.putExtras(extras);
				detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				detailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				detailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				detailIntent.setAction(Intent.ACTION_MAIN);
				startActivity(detailIntent);
			}
		});

		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Log.i("onScrollStateChanged", String.valueOf(scrollState));
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				Log.i("onScroll", String.valueOf(firstVisibleItem));
				// Load more from server once the last item is shown, only once per end position
				int lastInScreen = firstVisibleItem + visibleItemCount;
				// Worked example: first visible 3 plus 7 visible is 10, equal to a total of 10, so
				// a fetch starts and lastScrollEnd becomes 10; later scroll events at 10 are
				// ignored until appended items raise the total.
				if ((lastInScreen == totalItemCount) && (lastScrollEnd != lastInScreen)) {
					Log.i("Last", "Last");
					lastScrollEnd = lastInScreen;
					// Second guard: skips the request when no new page has arrived since the last
					// one, because lastRecordId has not moved.
					if (!lastFeedRecordId.equals(lastRecordId)) {
						loadMoreBar = (ProgressBar) findViewById(R.id.load_more_progressBar);
						loadMoreBar.setVisibility(android.view.View.VISIBLE);
						lastFeedRecordId = lastRecordId;
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									moreFeedItems = ApiClient.fetchFeed("",
											lastRecordId, Main.this);
									if (moreFeedItems.size() > 0) {
										if (!moreFeedItems.get(0).get("recordID").equals("error")) {
											messageHandler.sendEmptyMessage(19);
										} else {
											messageHandler.sendEmptyMessage(22);
										}
									}
								} catch (Exception e) {
									errorMessage = getResources().getString(R.string.comunication_error);
									messageHandler.sendEmptyMessage(0);
								}
							}
						}).start();
					}
				}
			}
		});

		addFeedIds(feedItems);
	}

	/**
	 * Record id for which the last feed page was requested; compared with lastRecordId before each
	 * new request.
	 */
	private String lastFeedRecordId = "0";

	/**
	 * Appends the page to the shown list, registers its ids with the adapter and moves
	 * lastRecordId to the page's last record.
	 */
	private void appendFeed() {
		for (int i = 0; i < this.moreFeedItems.size(); i++) {
			this.feedItems.add(this.moreFeedItems.get(i));
			this.feedAdapter.addId(moreFeedItems.get(i).get("recordID"));
		}
		this.lastRecordId = this.moreFeedItems.get(this.moreFeedItems.size() - 1).get("recordID");
		this.loadMoreBar.setVisibility(android.view.View.GONE);
	}

	/**
	 * Registers the first page's ids with the adapter and sets the paging start to its last
	 * record.
	 */
	private void addFeedIds(LinkedList<HashMap<String, String>> items) {
		for (int i = 0; i < items.size(); i++) {
			this.feedAdapter.addId(items.get(i).get("recordID"));
		}
		this.lastRecordId = items.get(items.size() - 1).get("recordID");
	}

	/**
	 * Builds the feed detail screen from feedBundle: a parallax header showing the bitmap saved by
	 * the feed tap, the business icon and name, and a single-row FeedInfoAdapter. The list bounds
	 * are set later in onWindowFocusChanged.
	 */
	private void setupFeedInfo() {
		this.hideLoading();
		this.feedListView = (ParallaxScollListView) findViewById(R.id.layout_listview);
		View rootView = LayoutInflater.from(this).inflate(R.layout.feed_info_header, null);

		// Set Header image
		ImageView headerImage = (ImageView) rootView.findViewById(R.id.layout_header_image);
		try {
			headerImage
					.setImageBitmap(this.imageLoader.loadCached("feedImage", "temp", 160, 160));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Set Icon
		this.bizIconView = (ImageView) rootView.findViewById(R.id.bizinfoIcon);
		bizIconView.setTag(Utils.resolveUrl(String.format(
				"%s/icon/%s", Utils.getPref("paptapUrl", this),
				this.feedBundle.getString("bizIcon")), this.feedBundle.getString("bizIcon")));

		try {
			this.imageLoader.loadImage(Utils.resolveUrl(String.format(
					"%s/icon/%s", Utils.getPref("paptapUrl", this),
					this.feedBundle.getString("bizIcon")), this.feedBundle
					.getString("bizIcon")), this, this.bizIconView, 80, 80);
		} catch (Exception e) {
			if (e.getMessage() != null)
				Log.e("error", e.getMessage());
		}

		// Set Text
		TextView title = (TextView) rootView.findViewById(R.id.bizinfoAppName);
		title.setText(this.feedBundle.getString("bizShortName").replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		title.setTypeface(fontBold);
		
		LinearLayout layoutShade = (LinearLayout) rootView.findViewById(R.id.layoutShade);

		this.feedListView.setParallaxImageView(headerImage);
		this.feedListView.setHeaderViews(this.bizIconView, title, layoutShade);
		this.feedListView.addHeaderView(rootView);

		LinkedList<HashMap<String, String>> feedItems = new LinkedList<HashMap<String, String>>();
		HashMap<String, String> feedItem = new HashMap<String, String>();
		feedItem.put("headLine", this.feedBundle.getString("headLine"));
		feedItem.put("story_short", this.feedBundle.getString("story_short"));
		feedItem.put("recordID", this.feedBundle.getString("recordID"));
		feedItem.put("tap_likes", this.feedBundle.getString("tap_likes"));
		feedItem.put("bizID", this.feedBundle.getString("bizID"));
		feedItems.add(feedItem);
		FeedInfoAdapter infoAdapter = new FeedInfoAdapter(this, feedItems);
		infoAdapter.marketData = this.marketData;
		this.feedListView.setAdapter(infoAdapter);
	}

	// ////////////////////
	// ////Near Me///////
	// //////////////////

	private void loadNearMe() {
		// Needs both location permissions. Without them it asks with request code 1, and
		// onRequestPermissionsResult calls this method again when the first permission is granted.
		// With them it starts location tracking and loads the categories that message 16 turns
		// into tabs.
		this.setAboutHeader(getResources().getString(R.string.menu_label_126));
		if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this,
						"android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
			AnimationConfig.initLocation(this);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						categoryItems = ApiClient.fetchCategories(Main.this);
						messageHandler.sendEmptyMessage(16);
					} catch (Exception e) {
						errorMessage = getResources().getString(R.string.comunication_error);
						messageHandler.sendEmptyMessage(0);
					}
				}
			}).start();
		} else {
			// Ask for the location permissions
			ActivityCompat.requestPermissions(
					this,
					new String[] {
							android.Manifest.permission.ACCESS_FINE_LOCATION,
							android.Manifest.permission.ACCESS_COARSE_LOCATION },
					1);
		}
	}

	/**
	 * Builds the near-me tab strip: an "All" entry plus one entry per category. Any tap clears the
	 * map markers, hides the info bar and reloads the businesses for that category id, "0" meaning
	 * all. The map itself is obtained inside the category loop, so it is set up only when at least
	 * one category exists.
	 */
	private void setupCategoryTabs() {
		ViewGroup categoryLayout = (ViewGroup) findViewById(R.id.categoryLayout);
		// All categories
		TextView txt = (TextView) findViewById(R.id.textAll);
		txt.setTypeface(this.fontRegular);
		txt.setText(getResources().getString(R.string.menu_label_140));
		Utils.tintImage(
				(ImageView) findViewById(R.id.btnAll),
				Color.parseColor(this.marketData.getColor()));
		LinearLayout layAll = (LinearLayout) findViewById(R.id.LinearLayout03);
		layAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView btnAll = (ImageView) findViewById(R.id.btnAll);
				// The "All" button shows the unmarked icon when "All" is picked and the marked
				// icon when a category is picked.
				btnAll.setImageResource(R.drawable.nearme_unmark);
				Utils.tintImage(
						(ImageView) findViewById(R.id.btnAll),
						Color.parseColor(marketData.getColor()));
				if (Utils.useAmazonMap()) amazonMap.clear();
				else googleMap.clear();
				showLoading();
				findViewById(R.id.bizinfoScroll).setVisibility(View.GONE);
				loadNearbyBusinesses("0");
			}
		});

		View categoryRow;
		TextView categoryName;
		ImageView categoryImage;
		for (int i = 0; i < this.categoryItems.size(); ++i) {
			try {
				categoryRow = getLayoutInflater().inflate(R.layout.nearme_category_item, null);
				categoryName = (TextView) categoryRow.findViewById(R.id.textCategory);
				categoryName.setTypeface(this.fontRegular);
				categoryName.setText(this.categoryItems.get(i).get("cat_name"));

				categoryImage = (ImageView) categoryRow.findViewById(R.id.btnCategory);
				String imageName = String.format("near_me_tab_%s.png", this.categoryItems.get(i).get("cat_id"));
				final String image_display_ivar = String.format("%s/graphics/category_market/%s", Utils.getPref("paptapUrl", this), imageName);
				categoryImage.setTag(image_display_ivar);
				try {
					this.imageLoader.load(image_display_ivar, String.format("%s%s", "graphics/category/", imageName), this,
							categoryImage, 50, 50);
					Utils.tintImage(categoryImage, Color.parseColor(this.marketData.getColor()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (Utils.useAmazonMap()) {
					// Initiate Map View
					this.amazonMapFragment = (MapFragment)
							getFragmentManager().findFragmentById(R.id.mapview);
					this.amazonMap = this.amazonMapFragment.getMap();

					this.amazonMap.setOnMapClickListener(new AmazonMap.OnMapClickListener() {
						@Override
						public void onMapClick(LatLng point) {
							((myHorizontalScrollView) findViewById(R.id.bizinfoScroll)).setVisibility(View.GONE);
						}
					});
				} else {
					// getMapAsync delivers the Google map to onMapReady; until then googleMap is
					// null and placeNearbyMarkers places no Google markers.
					SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview);
					mapFragment.getMapAsync(this);
				}

				categoryRow.setTag(this.categoryItems.get(i).get("cat_id"));
				categoryRow.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String catId = v.getTag().toString();
						ImageView btnAll = (ImageView) findViewById(R.id.btnAll);
						btnAll.setImageResource(R.drawable.nearme_mark);
						Utils.tintImage(
								(ImageView) findViewById(R.id.btnAll),
								Color.parseColor(marketData.getColor()));
						// hide the business info bar
						((myHorizontalScrollView) findViewById(R.id.bizinfoScroll)).setVisibility(View.GONE);
						if (Utils.useAmazonMap()) amazonMap.clear();
						else googleMap.clear();
						showLoading();
						loadNearbyBusinesses(catId);
					}
				});
				categoryLayout.addView(categoryRow);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The first load shows businesses of all categories.
		loadNearbyBusinesses("0");
	}

	/**
	 * Distance settings read by loadNearbyBusinesses: unit sent to the server and factor used to
	 * turn the radius into metres, 1.6 per mile and 1 per kilometre.
	 */
	private String distanceUnit = "km";
	private double distanceFactor = 1;
	private String distanceRadius = "0";

	/**
	 * Reads the saved radius and unit from tbl_settings, switches to miles when the type is "1",
	 * then asks the server for businesses of the category within that radius and sends message 17.
	 */
	private void loadNearbyBusinesses(final String category) {
		new Thread(new Runnable() {
			@SuppressLint("FloatMath")
			@Override
			public void run() {
				try {
					// Fetch the default search radius from DB
					Cursor cursor = databaseHelper.query("select * from tbl_settings");
					distanceRadius = cursor.getString(cursor.getColumnIndex("USR_DISTANCE"));
					if (cursor.getString(cursor.getColumnIndex("USR_DISTANCE_TYPE"))
							.equals("1")) {
						distanceUnit = "mile";
						distanceFactor = 1.6;
					}
					cursor.close();
					nearbyItems = ApiClient.fetchNearby(category, distanceRadius, distanceUnit, Main.this);
					messageHandler.sendEmptyMessage(17);
				} catch (Exception e) {
					errorMessage = getResources().getString(R.string.comunication_error);
					messageHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}
	
	/**
	 * Adds one marker per business, using the category icon tinted with the market color or the
	 * default marker when the icon is missing. Each marker id is mapped to its list position for
	 * the click handler. A business whose coordinates fail to parse is skipped through the catch.
	 */
	private void placeNearbyMarkers() {
		this.markerIndexMap = new HashMap<String, String>();
		if (!this.nearbyItems.get(0).get("biz_id").equals("error")) {
			for (int i = 0; i < this.nearbyItems.size(); ++i) {
				try {
					this.nearbyItems.get(i).get("biz_id");
					// load cat marker
					if (this.googleMap != null) {
						double lati, longi;
						lati = Double.parseDouble(this.nearbyItems.get(i).get("lati"));
						longi = Double.parseDouble(this.nearbyItems.get(i).get("long"));
		
						com.google.android.gms.maps.model.LatLng position = new com.google.android.gms.maps.model.LatLng(lati, longi);
	
						String path = String.format("graphics/category/near_me_%s.png", this.nearbyItems.get(i).get("cat_id"));
						Bitmap bitmap = imageLoader.loadBitmap(this, path);
						bitmap = Utils.tintBitmap(bitmap, Color.parseColor(this.marketData.getColor()));
						MarkerOptions marker;
	
						if (bitmap != null)
							marker = new MarkerOptions()
									.position(position)
									.title(this.nearbyItems.get(i).get("biz_short_name"))
									.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap))
									.snippet(this.nearbyItems.get(i).get("cat_name")
											+ "\n"
											+ this.nearbyItems.get(i).get("biz_address"));
						else
							marker = new MarkerOptions()
									.position(position)
									.title(this.nearbyItems.get(i).get("biz_short_name"))
									.snippet(this.nearbyItems.get(i).get("cat_name")
											+ "\n"
											+ this.nearbyItems.get(i).get("biz_address"));
						// Attaching the onClick listener to the marker
						this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
							@Override
							public boolean onMarkerClick(Marker marker) {
								// Returning false also lets the map run its own default marker
								// handling after the info bar is shown.
								showNearbyDetail(Integer.parseInt(markerIndexMap.get(marker.getId())));
								return false;
							}
						});
						String markerID = this.googleMap.addMarker(marker).getId();
						this.markerIndexMap.put(markerID, String.valueOf(i));
					}// google
					if (this.amazonMapFragment != null) {
						double lati, longi;
						lati = Double.parseDouble(this.nearbyItems.get(i).get("lati"));
						longi = Double.parseDouble(this.nearbyItems.get(i).get("long"));
	
						LatLng position = new LatLng(lati, longi);
	
						String path = String.format("graphics/category/near_me_%s.png", this.nearbyItems.get(i).get("cat_id"));
						Bitmap bitmap = imageLoader.loadBitmap(this, path);
						bitmap = Utils.tintBitmap(bitmap, Color.parseColor(this.marketData.getColor()));
	
						com.amazon.geo.mapsv2.model.MarkerOptions marker;
						if (bitmap != null)
							marker = new com.amazon.geo.mapsv2.model.MarkerOptions()
									.position(position)
									.title(this.nearbyItems.get(i).get("biz_short_name"))
									.icon(com.amazon.geo.mapsv2.model.BitmapDescriptorFactory
											.fromBitmap(bitmap))
									.snippet(this.nearbyItems.get(i).get("cat_name")
											+ "\n"
											+ this.nearbyItems.get(i).get("biz_address"));
						else
							marker = new com.amazon.geo.mapsv2.model.MarkerOptions()
									.position(position)
									.title(this.nearbyItems.get(i).get("biz_short_name"))
									.snippet(this.nearbyItems.get(i).get("cat_name")
											+ "\n"
											+ this.nearbyItems.get(i).get("biz_address"));
						// Attaching the onClick listener to the marker
						this.amazonMap.setOnMarkerClickListener(new AmazonMap.OnMarkerClickListener() {
							@Override
							public boolean onMarkerClick(com.amazon.geo.mapsv2.model.Marker marker) {
								showNearbyDetail(Integer.parseInt(markerIndexMap.get(marker.getId())));
								return false;
							}
						});
						String markerID = this.amazonMap.addMarker(marker).getId();
						this.markerIndexMap.put(markerID, String.valueOf(i));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (this.googleMap != null) {
			// Show my location
			if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(this,
							android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				this.googleMap.setMyLocationEnabled(true);
			}

			// Centralize the map to the current position
			com.google.android.gms.maps.model.LatLng latlon = new com.google.android.gms.maps.model.LatLng(
					AnimationConfig.latitude, AnimationConfig.longitude);
			// The camera centers on the current location at zoom 12 and the radius circle is drawn
			// in metres: 5 miles gives 5 * 1000 * 1.6 = 8000.
			float zoom = 12;
			com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latlon,
					zoom);
			this.googleMap.moveCamera(cameraUpdate);
			// Draw the radius
			Utils.drawRadius(this, this.googleMap, latlon, Integer.parseInt(this.distanceRadius)*1000*this.distanceFactor, Color.parseColor(this.marketData.getColor()));
		}

		if (this.amazonMapFragment != null) {
			this.amazonMap.setMyLocationEnabled(true);

			// Centralize the map to the current position
			LatLng latlon = new LatLng(AnimationConfig.latitude,
					AnimationConfig.longitude);
			float zoom = 12;
			com.amazon.geo.mapsv2.CameraUpdate cameraUpdate = com.amazon.geo.mapsv2.CameraUpdateFactory.newLatLngZoom(latlon,
					zoom);
			this.amazonMap.moveCamera(cameraUpdate);

			Utils.drawRadius(this, this.amazonMap, latlon, Integer.parseInt(this.distanceRadius)*1000*this.distanceFactor, Color.parseColor(this.marketData.getColor()));
			
			// Add the info window adapter
			MapMarkerAdapter adapter = new MapMarkerAdapter(getLayoutInflater(), this.nearbyItems, this.markerIndexMap, this);
			this.amazonMap.setInfoWindowAdapter(adapter);
		}
		
		// The empty-result toast comes after the map is centered, so the user still sees their
		// position and radius.
		if (this.nearbyItems.get(0).get("biz_id").equals("error")) {
			Utils.showToast(
					Main.this,
					(ViewGroup) findViewById(R.id.custom_toast_layout_id),
					getResources().getString(R.string.menu_label_192),
					"error");
		}
	}

	/**
	 * Shows the info bar for one business: icon, name, category, straight-line distance and action
	 * buttons. The buttons carry the index in their tags so each click reads the business it
	 * belonged to.
	 */
	private void showNearbyDetail(final int index) {
		myHorizontalScrollView scroll = (myHorizontalScrollView)findViewById(R.id.bizinfoScroll);
		scroll.setVisibility(View.VISIBLE);
		scroll.scrollTo(0, 0);
		ImageView iconImage = (ImageView)findViewById(R.id.imgGridInflater);
		String cachedImage = Utils.resolveUrl(String.format(
				"%s/icon/%s", Utils.getPref("paptapUrl", this),
				nearbyItems.get(index).get("biz_icon")), nearbyItems
				.get(index).get("biz_icon"));
		iconImage.setTag(cachedImage);
		try {
			imageLoader.loadImage(cachedImage, this, iconImage, 50, 50);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// set the name
		TextView txt = (TextView) findViewById(R.id.griditemtext);
		TextView sub = (TextView) findViewById(R.id.griditemsubtext);
		TextView distText = (TextView) findViewById(R.id.griditemDistance);
		TextView infoButton = (TextView) findViewById(R.id.infoBut);
		TextView goButton = (TextView) findViewById(R.id.goBut);
		TextView emailButton = (TextView) findViewById(R.id.emailBut);
		TextView callButton = (TextView) findViewById(R.id.callBut);
		TextView smsButton = (TextView) findViewById(R.id.smsBut);
		
		txt.setText(nearbyItems.get(index).get("biz_short_name")
				.trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		txt.setTypeface(this.fontRegular);
		sub.setText(nearbyItems.get(index).get("cat_name").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		sub.setTypeface(this.fontRegular);
		
		float[] results = new float[1];
		Location.distanceBetween(AnimationConfig.latitude,
				AnimationConfig.longitude,
				Double.parseDouble(nearbyItems.get(index).get("lati")),
				Double.parseDouble(nearbyItems.get(index).get("long")), results);
		if (results.length > 0) {
			// Location.distanceBetween writes metres into results[0]; the value is rounded, so
			// 1234.6 is shown as 1235m.
			distText.setText(String.format(
					"%sm",
					(Integer) Math.round(results[0])));
		}
		distText.setTypeface(this.fontRegular);
		infoButton.setText(getResources().getString(R.string.menu_label_182).replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		infoButton.setTypeface(this.fontRegular);
		infoButton.setTextColor(Color.parseColor(this.marketData.getColor()));
		((GradientDrawable)infoButton.getBackground()).setStroke(2, Color.parseColor(this.marketData.getColor()));

		goButton.setText(getResources().getString(R.string.menu_label_183).replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		goButton.setTypeface(this.fontRegular);
		goButton.setTextColor(Color.parseColor(this.marketData.getColor()));
		((GradientDrawable)goButton.getBackground()).setStroke(2, Color.parseColor(this.marketData.getColor()));

		emailButton.setText(getResources().getString(R.string.menu_label_37).replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		emailButton.setTypeface(this.fontRegular);
		emailButton.setTextColor(Color.parseColor(this.marketData.getColor()));
		((GradientDrawable)emailButton.getBackground()).setStroke(2, Color.parseColor(this.marketData.getColor()));

		callButton.setText(getResources().getString(R.string.menu_label_184).replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		callButton.setTypeface(this.fontRegular);
		callButton.setTextColor(Color.parseColor(this.marketData.getColor()));
		((GradientDrawable)callButton.getBackground()).setStroke(2, Color.parseColor(this.marketData.getColor()));
		
		smsButton.setText(getResources().getString(R.string.menu_label_185).replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		smsButton.setTypeface(this.fontRegular);
		smsButton.setTextColor(Color.parseColor(this.marketData.getColor()));
		((GradientDrawable)smsButton.getBackground()).setStroke(2, Color.parseColor(this.marketData.getColor()));

		infoButton.setTag(index);
		infoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				Intent detailIntent = new Intent(Main.this, Main.class);
				Bundle extras = new Bundle();
				extras.putString("layout", "bizinfo");
				extras.putString("icon", nearbyItems
						.get(position).get("biz_icon").trim());
				extras.putString("bizname",
						nearbyItems.get(position)
								.get("biz_short_name").trim().
								replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
				extras.putString("catname",
						nearbyItems.get(position)
								.get("cat_name").trim());
				extras.putString("description",
						nearbyItems.get(position)
								.get("description").trim());
				extras.putString("biz_modules",
						nearbyItems.get(position)
								.get("biz_modules").trim());
				extras.putString("biz_id",
						nearbyItems.get(position)
								.get("biz_id").trim());
				extras.putString("biz_first_id",
						nearbyItems.get(position)
								.get("biz_first_id").trim());
				extras.putString("biz_num_mod",
						nearbyItems.get(position)
								.get("biz_num_mod").trim());
				extras.putString("ms_view_type",
						nearbyItems.get(position)
								.get("ms_view_type").trim());
				extras.putString("biz_icon",
						nearbyItems.get(position)
								.get("biz_icon").trim());
				extras.putString("rating",
						nearbyItems.get(position)
								.get("rating").trim());
				extras.putString("biz_layout",
						nearbyItems.get(position)
								.get("biz_layout").trim());
				extras.putSerializable("market_data", marketData);

				detailIntent.putExtras(extras);
				detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				detailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				detailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				detailIntent.setAction(Intent.ACTION_MAIN);
				startActivity(detailIntent);
			}
		});
		// the buttons of the business shown before go; those this one has come back below
		goButton.setVisibility(View.GONE);
		emailButton.setVisibility(View.GONE);
		callButton.setVisibility(View.GONE);
		smsButton.setVisibility(View.GONE);
		// Directions need both coordinates and open a geo:lat,long URI.
		if (!Utils.isBlank(nearbyItems.get(index).get("lati")) && !Utils.isBlank(nearbyItems.get(index).get("long"))) {
			goButton.setVisibility(View.VISIBLE);
			goButton.setTag(index);
			goButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					Intent intent = new Intent(
							android.content.Intent.ACTION_VIEW,
							Uri.parse(String.format("geo:%s,%s",
									nearbyItems.get(position)
											.get("lati").trim(),
									nearbyItems.get(position)
											.get("long").trim())));
					startActivity(intent);
				}
			});
		}
		if (!Utils.isBlank(nearbyItems.get(index).get("email"))) {
			emailButton.setVisibility(View.VISIBLE);
			emailButton.setTag(index);
			emailButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					try {
						// Opens a mail app addressed to the business; when no app handles the
						// intent, a toast is shown instead.
						Intent i = new Intent(android.content.Intent.ACTION_SEND);
						i.putExtra(android.content.Intent.EXTRA_EMAIL,
								new String[] { nearbyItems.get(position)
										.get("email") });
						i.setType("plain/text");
						i.putExtra(android.content.Intent.EXTRA_TEXT, "");
						startActivity(i);
					} catch (ActivityNotFoundException e) {
						Utils.showToast(
								Main.this,
								(ViewGroup) ((Activity) v.getContext())
										.findViewById(R.id.custom_toast_layout_id),
								v.getResources().getString(
										R.string.menu_label_30), "error");
					}
				}
			});
		}
		if (!Utils.isBlank(nearbyItems.get(index).get("call"))) {
			callButton.setVisibility(View.VISIBLE);
			callButton.setTag(index);
			callButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					try {
						// Call and SMS open tel: and sms: URIs with the stored number; missing
						// apps are reported the same way as for email.
						Intent callIntent = new Intent(
								Intent.ACTION_VIEW);
						callIntent.setData(Uri.parse(String.format("tel:%s",
								nearbyItems.get(position).get(
										"call"))));
						startActivity(callIntent);
						navigating = true;
					} catch (ActivityNotFoundException e) {
						Utils.showToast(
								Main.this,
								(ViewGroup) ((Activity) v.getContext())
										.findViewById(R.id.custom_toast_layout_id),
								v.getResources().getString(
										R.string.menu_label_39), "error");
					}
				}
			});
		}
		if (!Utils.isBlank(nearbyItems.get(index).get("sms"))) {
			smsButton.setVisibility(View.VISIBLE);
			smsButton.setTag(index);
			smsButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					try {
						Intent smsIntent = new Intent(Intent.ACTION_VIEW);
						smsIntent.setData(Uri.parse(String.format("sms:%s",
								nearbyItems.get(position).get("sms"))));
						startActivity(smsIntent);
						navigating = true;
					} catch (ActivityNotFoundException e) {
						Utils.showToast(
								Main.this,
								(ViewGroup) ((Activity) v.getContext())
										.findViewById(R.id.custom_toast_layout_id),
								v.getResources().getString(
										R.string.menu_label_29), "error");
					}
				}
			});
		}
	}

	// ////////////////////
	// ////Settings///////
	// //////////////////

	private void setupSettings() {
		// Loads the saved settings row, then builds three spinners (country, state, language),
		// each starting with a placeholder of id "0" and set to the saved value. The state section
		// is visible only for country "1", and stateId is read only then. The end button validates
		// and saves everything on a worker thread.
		this.setAboutHeader(getResources().getString(R.string.menu_label_5));
		this.showBackButton();
		this.hideLoading();
		Cursor cursor = this.databaseHelper.query("SELECT * FROM tbl_settings");
		String countryId = cursor.getString(cursor.getColumnIndex("USR_COUNTRY_ID"));
		String languageId = cursor.getString(cursor.getColumnIndex("USR_DEFAULT_LNG"));
		this.distanceTypeCode = cursor.getString(cursor.getColumnIndex("USR_DISTANCE_TYPE"));
		int distance = cursor.getInt(cursor.getColumnIndex("USR_DISTANCE"));
		if (countryId.equals("1")) {
			if (cursor.getString(cursor.getColumnIndex("USR_STATE_ID")) != null
					&& !cursor.getString(cursor.getColumnIndex("USR_STATE_ID")).equals(""))
				this.stateId = cursor.getString(cursor.getColumnIndex("USR_STATE_ID"));
		}
		cursor.close();
		// countries
		TextView txt = (TextView) findViewById(R.id.labelCountry);
		txt.setText(getResources().getString(R.string.menu_label_12));
		txt.setTypeface(this.fontBold);
		this.countrySpinner = (Spinner) findViewById(R.id.tbCountry);
		this.countryList = new JSONArray();
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("country_id", "0");
			jsonObj.put("country_name", getResources().getString(R.string.menu_label_107));
			this.countryList.put(jsonObj);
			// Countries come from the local Country table sorted by name; any failure only logs,
			// leaving the placeholder as the only entry.
			cursor = this.databaseHelper.query("SELECT country_id ,country_name FROM Country where country_id<>244 order by country_name");
			cursor.moveToFirst();
			do {
				jsonObj = new JSONObject();
				jsonObj.put("country_id", cursor.getString(cursor.getColumnIndex("country_id")));
				jsonObj.put("country_name", cursor.getString(cursor.getColumnIndex("country_name")));
				this.countryList.put(jsonObj);
			} while (cursor.moveToNext());
			cursor.close();
		} catch (Exception e) {
			Log.e("error", e.getMessage());
		}
		JsonSpinnerAdapter countryAdapater = new JsonSpinnerAdapter(this, this.countryList, "country_id", "country_name");
		this.countrySpinner.setAdapter(countryAdapater);
		this.countrySpinner.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Utils.hideKeyboard(getSystemService(Context.INPUT_METHOD_SERVICE), v.getWindowToken());
				return false;
			}
		});
		this.countrySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				Log.w("selected ID", view.getTag().toString());
				try {
					// Once a real entry is picked, the placeholder is removed and the adapter
					// rebuilt. Worked example: [placeholder, X, Y] with Y at position 2 becomes
					// [X, Y] and position 1 is reselected, still Y. The new selection calls this
					// listener again, but the placeholder is gone, so it does not repeat.
					if (!view.getTag().toString().equals("0")) {
						if (countryList.getJSONObject(0).getString("country_id").equals("0")) {
							countryList = Utils.removeAt(countryList, 0);
							int cPos = countrySpinner.getSelectedItemPosition() - 1;
							JsonSpinnerAdapter adapt = new JsonSpinnerAdapter(Main.this, countryList, "country_id", "country_name");
							countrySpinner.setAdapter(adapt);
							countrySpinner.setSelection(cPos);
						}
					}
					LinearLayout stateLayout = (LinearLayout) findViewById(R.id.layoutState);
					// Country "1" is the only one with a state list, so the state section follows
					// the selected country.
					if (view.getTag().toString().equals("1"))
						stateLayout.setVisibility(View.VISIBLE);
					else
						stateLayout.setVisibility(View.GONE);

				} catch (JSONException e) {
					Log.e("error", e.getMessage());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The saved country id is looked up in the list to preselect its position.
		int position = Utils.findIndex(countryList, countryId, "country_id");
		this.countrySpinner.setSelection(position);

		// states
		txt = (TextView) findViewById(R.id.labelState);
		txt.setText(getResources().getString(R.string.menu_label_13));
		txt.setTypeface(this.fontBold);
		this.stateSpinner = (Spinner) findViewById(R.id.tbState);
		this.stateList = new JSONArray();
		jsonObj = new JSONObject();
		try {
			jsonObj.put("state_id", "0");
			jsonObj.put("state_name", getResources().getString(R.string.menu_label_107));
			this.stateList.put(jsonObj);
			cursor = this.databaseHelper.query("SELECT state_id ,state_name FROM state order by state_name");
			cursor.moveToFirst();
			do {
				jsonObj = new JSONObject();
				jsonObj.put("state_id", cursor.getString(cursor.getColumnIndex("state_id")));
				jsonObj.put("state_name", cursor.getString(cursor.getColumnIndex("state_name")));
				this.stateList.put(jsonObj);
			} while (cursor.moveToNext());
			cursor.close();
		} catch (Exception e) {
			Log.e("error", e.getMessage());
		}
		JsonSpinnerAdapter stateAdapater = new JsonSpinnerAdapter(this, this.stateList, "state_id", "state_name");
		this.stateSpinner.setAdapter(stateAdapater);
		this.stateSpinner.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Utils.hideKeyboard(getSystemService(Context.INPUT_METHOD_SERVICE), v.getWindowToken());
				return false;
			}
		});
		this.stateSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				Log.w("selected ID", view.getTag().toString());
				try {
					if (!view.getTag().toString().equals("0")) {
						if (stateList.getJSONObject(0).getString("state_id").equals("0")) {
							stateList = Utils.removeAt(stateList, 0);
							int cPos = stateSpinner.getSelectedItemPosition() - 1;
							JsonSpinnerAdapter adapt = new JsonSpinnerAdapter(Main.this, stateList, "state_id", "state_name");
							stateSpinner.setAdapter(adapt);
							stateSpinner.setSelection(cPos);
						}
					}
				} catch (JSONException e) {
					Log.e("error", e.getMessage());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		position = Utils.findIndex(this.stateList, this.stateId, "state_id");
		this.stateSpinner.setSelection(position);

		// languages
		txt = (TextView) findViewById(R.id.labelLanguage);
		txt.setText(getResources().getString(R.string.menu_label_14));
		txt.setTypeface(this.fontBold);
		this.languageSpinner = (Spinner) findViewById(R.id.tbLanguage);
		this.languageList = new JSONArray();
		jsonObj = new JSONObject();
		try {
			jsonObj.put("LNG_ID", "0");
			jsonObj.put("LNG_NAME", getResources().getString(R.string.menu_label_107));
			this.languageList.put(jsonObj);
			cursor = this.databaseHelper.query("SELECT LNG_ID ,LNG_NAME FROM tbl_languges order by LNG_NAME");
			cursor.moveToFirst();
			do {
				jsonObj = new JSONObject();
				jsonObj.put("LNG_ID", cursor.getString(cursor.getColumnIndex("LNG_ID")));
				jsonObj.put("LNG_NAME", cursor.getString(cursor.getColumnIndex("LNG_NAME")));
				this.languageList.put(jsonObj);
			} while (cursor.moveToNext());
			cursor.close();
		} catch (Exception e) {
			Log.e("error", e.getMessage());
		}
		JsonSpinnerAdapter languageAdapater = new JsonSpinnerAdapter(this, this.languageList, "LNG_ID", "LNG_NAME");
		this.languageSpinner.setAdapter(languageAdapater);
		this.languageSpinner.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Utils.hideKeyboard(getSystemService(Context.INPUT_METHOD_SERVICE), v.getWindowToken());
				return false;
			}
		});
		this.languageSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				try {
					if (!view.getTag().toString().equals("0")) {
						if (languageList.getJSONObject(0).getString("LNG_ID").equals("0")) {
							languageList = Utils.removeAt(languageList, 0);
							int cPos = languageSpinner.getSelectedItemPosition() - 1;
							JsonSpinnerAdapter adapt = new JsonSpinnerAdapter(Main.this, languageList, "LNG_ID", "LNG_NAME");
							languageSpinner.setAdapter(adapt);
							languageSpinner.setSelection(cPos);
						}
					}
				} catch (JSONException e) {
					Log.e("error", e.getMessage());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		position = Utils.findIndex(this.languageList, languageId, "LNG_ID");
		this.languageSpinner.setSelection(position);
		
		// distance
		txt = (TextView) findViewById(R.id.labelDistanceType);
		txt.setText(getResources().getString(R.string.menu_label_178));
		txt.setTypeface(this.fontBold);
		this.kmButton = (Button) findViewById(R.id.btnKM);
		this.kmButton.setText(getResources().getString(R.string.menu_label_179));
		this.kmButton.setTypeface(this.fontBold);
		this.milesButton = (Button) findViewById(R.id.btnMiles);
		this.milesButton.setText(getResources().getString(R.string.menu_label_180));
		this.milesButton.setTypeface(this.fontBold);
		this.kmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectKmUnit();
			}
		});
		this.milesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMilesUnit();
			}
		});
		
		// Any stored unit other than "0" selects miles.
		if (this.distanceTypeCode.equals("0"))
			this.selectKmUnit();
		else
			this.selectMilesUnit();
		
		this.distanceText = (TextView) findViewById(R.id.distanceText);
		distanceText.setText(Integer.toString(distance));
		distanceText.setTypeface(this.fontRegular);
		distanceText.setTextColor(Color.parseColor(this.marketData.getColor()));
		
		// The seekbar ranges 0 to 100 and starts at the stored radius.
		final SeekBar distanceBar = (SeekBar) findViewById(R.id.distanceBar);
		distanceBar.setMax(100); // Maximum value
		distanceBar.setProgress(distance); // The stored distance
		distanceBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean user) {
						// the seekbar starts at 0, keep a minimum of 1
						if (progress < 1) {
							distanceBar.setProgress(1);
							progress = 1;
						}
						distanceText.setText(Integer.toString(progress));
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
		});
		
		TextView endStep = (TextView) findViewById(R.id.btn_endStep);
		endStep.setText(getResources().getString(R.string.menu_label_177).replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		endStep.setTypeface(this.fontRegular);
		GradientDrawable border = (GradientDrawable)endStep.getBackground();
		border.setStroke(2, Color.parseColor(this.marketData.getColor()));
		border = (GradientDrawable)findViewById(R.id.layoutDistanceSwitcherLayout).getBackground();
		border.setStroke(2, Color.parseColor(this.marketData.getColor()));
		// Validates in order: a country must be picked, a state when the country is "1", then a
		// language, each failure showing its own toast. Then a worker thread updates tbl_settings,
		// reloads the app settings, stores the country, state and language prefix as preferences
		// and sends message 12, which closes the screen.
		endStep.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (((JSONObject) countrySpinner.getSelectedItem()).getString("country_id").equals("0")) {
						Utils.showToast(
								Main.this,
								(ViewGroup) findViewById(R.id.custom_toast_layout_id),
								getResources()
										.getString(R.string.menu_label_101), "error");
						return;
					}
					if (((JSONObject) countrySpinner.getSelectedItem()).getString("country_id").equals("1")) {
						if (((JSONObject) stateSpinner.getSelectedItem()).getString("state_id").equals("0")) {
							Utils.showToast(
									Main.this,
									(ViewGroup) findViewById(R.id.custom_toast_layout_id),
									getResources()
											.getString(R.string.menu_label_18),
									"error");
							return;
						}
					}
					if (((JSONObject) languageSpinner.getSelectedItem()).getString("LNG_ID").equals("0")) {
						Utils.showToast(
								Main.this,
								(ViewGroup) findViewById(R.id.custom_toast_layout_id),
								getResources().getString(R.string.menu_label_176),
								"error");
						return;
					} else {
						showLoading();
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// The distance is saved from the seekbar position, which its
									// listener keeps at 1 or more.
									String update = String.format("update tbl_settings set USR_COUNTRY_ID='%s',USR_STATE_ID='%s',USR_DEFAULT_LNG='%s',USR_DISTANCE_TYPE='%s',USR_DISTANCE='%s'",
											((JSONObject) countrySpinner.getSelectedItem()).getString("country_id"),
											((JSONObject) stateSpinner.getSelectedItem()).getString("state_id"),
											((JSONObject) languageSpinner.getSelectedItem()).getString("LNG_ID"),
											distanceTypeCode,
											distanceBar.getProgress());
									databaseHelper.execute(update);
									AnimationConfig.reloadSettings(Main.this);
									Cursor cursor = databaseHelper.query(String.format("select LNG_PREFIX,LNG_DIRECT from tbl_languges where LNG_ID='%s'",((JSONObject) languageSpinner.getSelectedItem()).getString("LNG_ID")));
									languagePrefix = cursor.getString(cursor.getColumnIndex("LNG_PREFIX"));
									// save to preferences
									Utils.putPref("country", ((JSONObject) countrySpinner.getSelectedItem()).getString("country_id"), Main.this);
									Utils.putPref("state", ((JSONObject) stateSpinner.getSelectedItem()).getString("state_id"), Main.this);
									Utils.putPref("lang", languagePrefix, Main.this);

									messageHandler.sendEmptyMessage(12);
								} catch (Exception e) {
									errorMessage = getResources().getString(R.string.comunication_error);
									messageHandler.sendEmptyMessage(0);
								}
							}
						}).start();
					}
				} catch (JSONException e) {
					hideLoading();
					Log.e("error", e.getMessage());
				}
			}
		});
	}
	
	/**
	 * Highlights the kilometre button with the market color and sets code "0", which the save
	 * button writes to USR_DISTANCE_TYPE.
	 */
	private void selectKmUnit() {
		this.kmButton.setBackgroundColor(Color.parseColor(this.marketData.getColor()));
		this.kmButton.setTextColor(ContextCompat.getColor(this, R.color.white));
		this.milesButton.setBackgroundResource(R.color.white);
		this.milesButton.setTextColor(Color.parseColor(this.marketData.getColor()));
		this.distanceTypeCode = "0";
	}

	/**
	 * Mirror of selectKmUnit for miles, setting code "1".
	 */
	private void selectMilesUnit() {
		this.kmButton.setBackgroundResource(R.color.white);
		this.kmButton.setTextColor(Color.parseColor(this.marketData.getColor()));
		this.milesButton.setBackgroundColor(Color.parseColor(this.marketData.getColor()));
		this.milesButton.setTextColor(ContextCompat.getColor(this, R.color.white));
		this.distanceTypeCode = "1";
	}
	
	// ////////////////////
	// ////Categories///////
	// //////////////////
	private void loadCategories() {
		// Loads top-level categories on a worker thread into categoryItems; message 8 builds the
		// list.
		this.setAboutHeader(getResources().getString(R.string.menu_label_141));
		this.showBackButton();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					categoryItems = ApiClient.fetchCategories(Main.this);
					messageHandler.sendEmptyMessage(8);
				} catch (Exception e) {
					errorMessage = getResources().getString(R.string.comunication_error);
					messageHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	/**
	 * Wraps the adapter in AnimationAdapterWrapper so rows animate in, 80 ms each when the wrapper
	 * has an animator; the subcategory, business and search lists use the same setup.
	 */
	private void setupCategoryList() {
		ListView categoryList = (ListView) findViewById(R.id.category_list);
		CategoryListAdapter adapt = new CategoryListAdapter(this, this.categoryItems);
		adapt.marketData = this.marketData;
		AnimationAdapterWrapper listWrapper = new AnimationAdapterWrapper(adapt);
		listWrapper.setListView(categoryList);
		if (listWrapper.getAnimator() != null)
			listWrapper.getAnimator().setDuration(80);
		categoryList.setAdapter(listWrapper);
	}

	// ////////////////////
	// ////SubCategories///////
	// //////////////////
	private void loadSubCategory() {
		// Shows the category title and its background image, named c<categoryId>_back.png and
		// passed as a server URL plus a relative local path, then loads the subcategories; message
		// 9 builds the list.
		this.setAboutHeader(getResources().getString(R.string.menu_label_181));
		this.showBackButton();
		TextView txt = (TextView) findViewById(R.id.categoryName);
		txt.setText(categoryTitle);
		txt.setTypeface(this.fontRegular);
		ImageView headerImage = (ImageView) findViewById(R.id.categoryImage);
		String imgName = String.format("%s/graphics/category_market/c%s_back.png", Utils.getPref("paptapUrl", this), this.categoryId);
		final String image_display_ivar1 = imgName;
		headerImage.setTag(image_display_ivar1);
		try {
			this.imageLoader.load(image_display_ivar1,
					String.format("%sc%s_back.png", "graphics/category/",
							this.categoryId), this, headerImage, 320, 195);
		} catch (Exception e) {
			e.printStackTrace();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					categoryItems = ApiClient.fetchSubCategories(categoryId, Main.this);
					messageHandler.sendEmptyMessage(9);
				} catch (Exception e) {
					errorMessage = getResources().getString(R.string.comunication_error);
					messageHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	private void setupSubCategoryList() {
		ListView categoryList = (ListView) findViewById(R.id.category_list);
		SubCategoryAdapter adapt = new SubCategoryAdapter(this, this.categoryItems);
		adapt.marketData = this.marketData;
		AnimationAdapterWrapper listWrapper = new AnimationAdapterWrapper(adapt);
		listWrapper.setListView(categoryList);
		if (listWrapper.getAnimator() != null)
			listWrapper.getAnimator().setDuration(80);
		categoryList.setAdapter(listWrapper);
	}

	// ////////////////////
	// ////Biz List///////
	// //////////////////
	private void loadBizList() {
		// Loads the businesses of the subcategory from the extras into categoryItems; message 10
		// builds the list.
		this.setAboutHeader(this.subCategoryTitle);
		this.showBackButton();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					categoryItems = ApiClient.fetchBusinesses(subCategoryId, Main.this);
					messageHandler.sendEmptyMessage(10);
				} catch (Exception e) {
					errorMessage = getResources().getString(R.string.comunication_error);
					messageHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	private void setupBizList() {
		ListView categoryList = (ListView) findViewById(R.id.category_list);
		BizListAdapter adapt = new BizListAdapter(this, this.categoryItems);
		adapt.marketData = this.marketData;
		AnimationAdapterWrapper listWrapper = new AnimationAdapterWrapper(adapt);
		listWrapper.setListView(categoryList);
		if (listWrapper.getAnimator() != null)
			listWrapper.getAnimator().setDuration(80);
		categoryList.setAdapter(listWrapper);
	}

	// ////////////////////
	// ////Search///////
	// //////////////////
	private void loadSearch() {
		// Searches businesses by the keyword from the extras; message 13 builds the list.
		this.setAboutHeader(this.searchKeyword);
		this.showBackButton();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					categoryItems = ApiClient.searchBusinesses(searchKeyword, Main.this);
					messageHandler.sendEmptyMessage(13);
				} catch (Exception e) {
					errorMessage = getResources().getString(R.string.comunication_error);
					messageHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}
	
	/**
	 * A first entry with biz_id "error" means no matches, so the no-records text is shown instead
	 * of the list.
	 */
	private void setupSearchList() {
		if (this.categoryItems.get(0).get("biz_id").equals("error")) {
			TextView noRec = (TextView) findViewById(R.id.noRecords);
			noRec.setText(getResources().getString(R.string.menu_label_49));
			noRec.setTypeface(this.fontRegular);
			noRec.setVisibility(android.widget.LinearLayout.VISIBLE);
		} else {
			ListView categoryList = (ListView) findViewById(R.id.category_list);
			BizListAdapter adapt = new BizListAdapter(this, this.categoryItems);
			adapt.marketData = this.marketData;
			AnimationAdapterWrapper listWrapper = new AnimationAdapterWrapper(adapt);
			listWrapper.setListView(categoryList);
			if (listWrapper.getAnimator() != null)
				listWrapper.getAnimator().setDuration(80);
			categoryList.setAdapter(listWrapper);
		}
	}

	// ////////////////////
	// ////Favorites///////
	// //////////////////

	private void loadFavorites() {
		// Runs on the UI thread with no network call, which is why onCreate allows this screen
		// offline. categoryItems gets a fresh list that the adapter keeps; reloadFavorites refills
		// that same list later, so a notify is enough to redraw.
		this.setAboutHeader(getResources().getString(R.string.menu_label_142));
		this.showBackButton();
		this.categoryItems = new ArrayList<HashMap<String, String>>();
		this.reloadFavorites();
		ListView favoritesList = (ListView) findViewById(R.id.favorites_list);
		this.favoritesAdapter = new FavoritesAdapter(this, this.categoryItems);
		this.favoritesAdapter.marketData = this.marketData;
		AnimationAdapterWrapper listWrapper = new AnimationAdapterWrapper(this.favoritesAdapter);
		listWrapper.setListView(favoritesList);
		if (listWrapper.getAnimator() != null)
			listWrapper.getAnimator().setDuration(80);
		favoritesList.setAdapter(listWrapper);
		this.hideLoading();
	}

	/**
	 * One entry per tbl_favorites row, filled from three lookups: the category name from the
	 * column for the saved language (preference "eng" reads cat_name_eng), the first module's name
	 * from tbl_biz_module and its level-1 view type from tbl_mod_struct. Without a struct row,
	 * first id "0" takes the business's main menu view type and anything else gets "".
	 */
	private void reloadFavorites() {
		this.categoryItems.clear();
		Cursor cursor;
		cursor = this.databaseHelper.query("SELECT * FROM tbl_favorites");
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("biz_id", cursor.getString(cursor.getColumnIndex("biz_id")));
				map.put("biz_short_name", cursor.getString(cursor.getColumnIndex("biz_short_name")));
				map.put("biz_icon", cursor.getString(cursor.getColumnIndex("biz_icon")));
				map.put("biz_first_id", cursor.getString(cursor.getColumnIndex("biz_first_id")));
				map.put("biz_num_mod", cursor.getString(cursor.getColumnIndex("biz_num_mod")));
				map.put("biz_layout", cursor.getString(cursor.getColumnIndex("biz_layout")));
				String cat_name = this.databaseHelper.queryValue(String.format("select cat_name_%s from tbl_category where cat_id=%s",
								Utils.getPref("lang", this),
								cursor.getString(cursor.getColumnIndex("biz_category_id"))));
				map.put("biz_category_name", cat_name);
				// get the module Name
				Cursor subCursor = this.databaseHelper
						.query(String.format(
								"SELECT * FROM tbl_biz_module where bm_biz_id=%s and bm_biz_mod_mod_id=%s",
								cursor.getString(cursor.getColumnIndex("biz_id")),
								cursor.getString(cursor.getColumnIndex("biz_first_id"))));

				if (subCursor.getCount() > 0) {
					subCursor.moveToFirst();
					map.put("biz_mod_mod_name", subCursor.getString(subCursor.getColumnIndex("bm_biz_mod_mod_name")));
				} else {
					map.put("biz_mod_mod_name", "");
				}
				subCursor.close();

				subCursor = this.databaseHelper
						.query(String.format(
								"SELECT * FROM tbl_mod_struct where ms_biz_id=%s and ms_mod_id=%s and ms_level_no=1",
								cursor.getString(cursor.getColumnIndex("biz_id")),
								cursor.getString(cursor.getColumnIndex("biz_first_id"))));

				if (subCursor.getCount() > 0) {
					subCursor.moveToFirst();
					map.put("ms_view_type", subCursor.getString(subCursor.getColumnIndex("ms_view_type")));
				} else if (cursor.getString(cursor.getColumnIndex("biz_first_id")).equals("0")) { // menu
					map.put("ms_view_type", cursor.getString(cursor.getColumnIndex("biz_mainmenu_view_type")));
				} else {
					map.put("ms_view_type", "");
				}
				subCursor.close();
				this.categoryItems.add(map);
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	/**
	 * The tapped view's tag holds the business id. After confirmation, a worker thread loads and
	 * stores that business's app data and then asks the server to delete the favorite. "ok" sends
	 * message 11, which reloads the list; any other reply or a JSON error message is shown as the
	 * error.
	 */
	public void btnRemove_click(View v) {
		if (!Utils.isOnline(this)) {
			Utils.showToast(
					this,
					(ViewGroup) this
							.findViewById(R.id.custom_toast_layout_id),
					this.getResources()
							.getString(R.string.no_internet), "error");
		} else {
			final String bizTag = v.getTag().toString();
			View ownActionLayout = this.getLayoutInflater().inflate(
					R.layout.custom_alert, null);
			this.dialog = new AlertDialog.Builder(this)
					.setPositiveButton(this.getResources()
							.getString(R.string.menu_label_40), null)
					.setNegativeButton(this.getResources()
							.getString(R.string.menu_label_41), null).create();

			this.dialog.setView(ownActionLayout, 0, 0, 0, 0);
			this.dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			this.dialog.show();
			this.dialog.getWindow()
					.clearFlags(
							WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
									| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			this.dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

			TextView txt = (TextView) ownActionLayout.findViewById(R.id.text);
			txt.setText(this.getResources().getString(
					R.string.menu_label_42));

			this.dialog
					.getButton(DialogInterface.BUTTON_POSITIVE)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							showLoading();
							dialog.dismiss();
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										String result = "";
										appSession = new AppData(bizTag, Main.this);
										appSession.store(bizTag, Main.this);
										appSession.fetch(Main.this);
										try {
											result = ApiClient.deleteFavorite(bizTag, Main.this);
										} catch (JSONException e) {
											result = e.getMessage();
										}
										if (result.equals("ok"))
											messageHandler.sendEmptyMessage(11);
										else {
											errorMessage = result;
											messageHandler.sendEmptyMessage(0);
										}
									} catch (Exception e) {
										// Any other failure also clears the session flag that
										// message 11 would have cleared.
										Session.setFlag(false);
										errorMessage = getResources().getString(R.string.comunication_error);
										messageHandler.sendEmptyMessage(0);
									}
								}
							}).start();
						}
					});

			this.dialog
					.getButton(DialogInterface.BUTTON_NEGATIVE)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
		}
	}

	// Confirm the exit of the activity
	@Override
	public void onBackPressed() {
		// Only the last screen of the task asks before closing the app; screens opened on top go
		// back normally.
		if (isTaskRoot()) {
			new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.menu_label_151))
					.setMessage(String.format("%s %s",getResources().getString(R.string.menu_label_387), getResources().getString(R.string.app_name)))
					.setTitle(getString(R.string.menu_label_151))
					.setNegativeButton(android.R.string.no, null)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// close app
									Main.super.onBackPressed();
								}
							}).create().show();
		} else {
			super.onBackPressed();
		}
	}

	// Performs the transition of module detail
	@Override
	public void onPause() {
		// Plays the reverse of the business screen's opening animation when it is left.
		super.onPause();
		if (this.currentLayout.equals("bizinfo"))
			super.overridePendingTransition(R.anim.activity_open_scale,
					R.anim.activity_close_translate);
		this.currentLayout.equals("create_app_3");
	}

	/**
	 * Returning to a business screen re-applies the install/preview toggle from the session status
	 * and tints both buttons. On the create_app screens, result 5 is passed up and the screen
	 * closes. A near-me screen receiving result 6 from settings finishes and restarts with its own
	 * intent.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (this.currentLayout.equals("bizinfo")) {
			TextView installText;
			TextView previewText;
			if (Session.getStatus().equals("0")) {
				installText = (TextView) findViewById(R.id.bizinfoInstall);
				if (installText != null)
					installText.setVisibility(View.VISIBLE);
				previewText = (TextView) findViewById(R.id.bizinfoPreview);
				if (previewText != null)
					previewText.setText(getResources().getString(R.string.menu_label_134));
			} else {
				installText = (TextView) findViewById(R.id.bizinfoInstall);
				if (installText != null)
					installText.setVisibility(View.GONE);
				previewText = (TextView) findViewById(R.id.bizinfoPreview);
				if (previewText != null)
					previewText.setText(getResources().getString(R.string.menu_label_137));
			}
			GradientDrawable border = (GradientDrawable)installText.getBackground();
			border.setStroke(3, Color.parseColor(this.marketData.getColor()));
			border = (GradientDrawable)previewText.getBackground();
			border.setStroke(3, Color.parseColor(this.marketData.getColor()));
		}
		
		if (this.currentLayout.equals("create_app_2")) {
			if (resultCode == 5) {
				this.setResult(5, null);
				finish();
			}
		}
		if (this.currentLayout.equals("create_app_3")) {
			this.facebookClient.onActivityResult(requestCode, resultCode, data);
			if (resultCode == 5) {
				this.setResult(5, null);
				finish();
			}
		}
		if (this.currentLayout.equals("create_app_4")) {
			switch (requestCode) {
			case GALLERY_REQUEST:
			case CAMERA_REQUEST: {
				this.handleImagePicked(requestCode, resultCode, data);
			}
				break;
			default:
				break;
			}
			if (resultCode == 5) {
				this.setResult(5, null);
				finish();
			}
		}
		if (this.currentLayout.equals("nearme")) {
			if (resultCode == 6) {
				final Intent i = getIntent();
				finish();
				startActivity(i);
			}
		}
	}

	/**
	 * Cancelling the slide timer stops posts to a pager that no longer exists.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.slideTimer != null)
			this.slideTimer.cancel();
		this.currentLayout.equals("create_app_3");
	}

	/**
	 * The create_app_3 layout gets its Facebook client here; onActivityResult forwards results to
	 * it for that layout.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (this.currentLayout.equals("create_app_3")) {
			this.facebookClient = SimpleFacebook.getInstance(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		this.currentLayout.equals("create_app_3");
	}

	// Set the bounds of the parallax list view
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The parallax list needs laid-out views, so its bounds are set once the window has focus.
		super.onWindowFocusChanged(hasFocus);
		if (this.currentLayout.equals("feed_info")) {
			if (hasFocus) {
				this.feedListView.setViewsBounds(2.0);
			}
		}
	}

	/**
	 * Only request 1, from loadNearMe, is handled, and only the first result is checked; a grant
	 * restarts loadNearMe and a denial just hides the loading indicator.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1: { // Location Request
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				AnimationConfig.initLocation(this);
				this.loadNearMe();
			} else {
				this.hideLoading();
			}
			return;
		}
		}
	}

	/**
	 * Stores the Google map for placeNearbyMarkers; tapping empty map hides the business info bar.
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		this.googleMap = map;
		this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(
					com.google.android.gms.maps.model.LatLng point) {
				((myHorizontalScrollView) findViewById(R.id.bizinfoScroll))
						.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Code 0 is a failed request. Code 8 is the checkIp reply and may show the redirect dialog.
	 * Code 7 is featured data: an unparsable reply shows an error, otherwise the grids are
	 * rebuilt. For the home category "0" the looping pager is built and checkIp is requested; for
	 * another category a back label is shown that reloads the home category.
	 */
	@Override
	public void getJSON(int server, String resp) {
		if (server == 0) {
			Utils.showToast(this, (ViewGroup) this.findViewById(R.id.custom_toast_layout_id),
							this.getResources().getString(R.string.comunication_error), "error");
		}
		if (server == 8) {
			try {
				this.redirectJson = new JSONObject(resp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			this.showRedirectDialog();
		}
		if (server == 7) {
			JSONObject tmpJson = null;
			String category = "0";
			try {
				tmpJson = new JSONObject(resp);
				category = tmpJson.getString("category");
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			if (tmpJson == null) {
				Utils.showToast(this, (ViewGroup) this.findViewById(R.id.custom_toast_layout_id),
								this.getResources().getString(R.string.comunication_error), "error");
				this.hideLoading();
				return;
			}
			this.marketJson = tmpJson;
			// Only the home reply builds the pager and starts a new slide timer; a category reply
			// keeps the pager that was tapped, whose timer the tap cancelled.
			if (category.equals("0")) {
				this.featuredPagerSetup();
			}
			if (this.editorsAdapter != null)
				this.editorsAdapter.notifyDataSetChanged();
			if (this.newestAdapter != null)
				this.newestAdapter.notifyDataSetChanged();
			if (this.topAdapter != null)
				this.topAdapter.notifyDataSetChanged();
			this.setupEditorsGrid();
			this.setupNewestGrid();
			this.setupTopGrid();
			this.hideLoading();
			final TextView backLabel = (TextView) findViewById(R.id.backLabel);
			if (category.equals("0")) {
				backLabel.setVisibility(View.GONE);
				// Now check the ip
				new JsonTask(8, this, this).execute(new String[] {
						String.format("%s/api/app_market.php?action=%s",
								Utils.getPref("paptapUrl", this),"checkIp"), null });
			} else {
				backLabel.setText(getResources().getString(R.string.menu_label_140));
				backLabel.setTypeface(fontRegular);
				backLabel.setVisibility(View.VISIBLE);
				backLabel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						backLabel.setVisibility(View.GONE);
						showLoading();
						loadFeatured("0");
					}
				});
				this.hideLoading();
			}
		}
	}

	/**
	 * Pager adapter for the padded category list built by featuredPagerSetup. Its page-change
	 * listener pauses the auto-slide while dragging and does the wrap-around jumps when the pager
	 * settles.
	 */
	public class CategoryPagerAdapter extends PagerAdapter {
		LayoutInflater inflater;
		ImageView categoryImageView;
		JSONArray categories = new JSONArray();
		Context context;

		public CategoryPagerAdapter(Context context, JSONArray categories, ViewPager pager) {
			this.context = context;
			this.categories = categories;
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				// The argument named position is the scroll state: 1 (dragging) pauses the
				// auto-slide; 0 (idle) resumes it and jumps without animation from the front pad
				// to the real last page (count - 2) and from the back pad to the real first page
				// (1).
				@Override
				public void onPageScrollStateChanged(int position) {
					if (position == 1) {
						menuOpen = true;
					}
					if (position == 0) {
						menuOpen = false;
						int pagesCount = CategoryPagerAdapter.this.getCount();
						int currentPge = pager.getCurrentItem();
						if (currentPge == 0)
							pager.setCurrentItem(pagesCount - 2, false);
						else if (currentPge == (pagesCount - 1))
							pager.setCurrentItem(1, false);
					}

				}
				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
				}
				@Override
				public void onPageSelected(int state) {
				}
			});
		}

		@Override
		public int getCount() {
			return this.categories.length();
		}

		/**
		 * Each page shows one category's name and background and is tagged with its cat_id.
		 * Tapping a page stops the auto-slide and reloads the featured data for that category.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View viewLayout = inflater.inflate(R.layout.featuread_category_item, container, false);
			TextView categoryNameTextView;
			categoryNameTextView = (TextView) viewLayout
					.findViewById(R.id.categoryName);
			try {
				viewLayout.setTag(this.categories.getJSONObject(position).getString("cat_id"));
				featuredPage = position;
				categoryNameTextView.setText(this.categories.getJSONObject(position).getString("cat_name"));
				categoryNameTextView.setTypeface(fontRegular);
				this.categoryImageView = (ImageView) viewLayout.findViewById(R.id.categoryImage);
				String catBackName = this.categories.getJSONObject(position).getString("cat_background");
				String categoryImagePath = String.format("%s/graphics/category_market/%s", Utils.getPref("paptapUrl", Main.this), catBackName);
				final String image_display_ivar = categoryImagePath;
				this.categoryImageView.setTag(image_display_ivar);
				try {
					imageLoader.load(image_display_ivar,
							String.format("%s%s", "graphics/category/",
									catBackName), Main.this, this.categoryImageView, 320, 195);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			container.addView(viewLayout);
			viewLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					slideTimer.cancel();
					showLoading();
					String categoryId = v.getTag().toString();
					loadFeatured(categoryId);
				}
			});
			return viewLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page view; the cast requires each page's root view to be a
			// RelativeLayout.
			container.removeView((RelativeLayout) object);
		}

		/**
		 * No pager state is saved, so the padded list and position are rebuilt from marketJson
		 * each time.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public void startUpdate(View arg0) {
		}

		/**
		 * instantiateItem returns the page view itself as its key, so identity comparison is
		 * enough.
		 */
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}
}
