package com.data.model;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import devTools.DatabaseHelper;

import com.global.PaptapApplication;
import com.google.gson.Gson;
import com.selmedor.ConnectionHelper;

import config.AnimationConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import devTools.ApiClient;
import devTools.Utils;

/**
 * The data of the business app that is open (or being installed), and its process-wide
 * {@link Session}.
 */
public class AppData {
	public String bizId;
	public Context context;

	/** Sets the session's status: "1" when this app is installed (it has its tbl_favorites row). */
	public AppData(String bizId, Context context) {
		this.bizId = bizId;
		this.context = context;
		fetch(context);
	}

	/** The screen this app's data now works for. */
	public void setListener(Context listener) {
		context = listener;
	}

	public void install(Context context, boolean withModules) throws Exception {
		install(context, withModules, null);
	}

	/**
	 * Installs the app on this device: its record from the server (bizInfo) becomes its tbl_favorites
	 * row, which the marketplace's favourites list shows with its category's name (kept in
	 * tbl_category), and with modules also its modules (tbl_biz_module) and first screen
	 * (tbl_mod_struct). The progress runs to 100.
	 */
	public void install(Context context, boolean withModules, ProgressDialog progress) throws Exception {
		JSONObject app = new JSONObject(ApiClient.call(context, "bizInfo", "bizid", bizId));
		if (progress != null) progress.setProgress(50);
		remove(bizId, context);
		try (DatabaseHelper helper = new DatabaseHelper(context)) {
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues row = new ContentValues();
			for (String column : new String[]{"biz_id", "biz_short_name", "biz_icon", "biz_first_id", "biz_num_mod", "biz_layout"})
				row.put(column, app.getString(column));
			row.put("biz_category_id", app.getString("cat_id"));
			row.put("biz_mainmenu_view_type", app.getString("ms_view_type"));
			db.insert("tbl_favorites", null, row);
			ContentValues category = new ContentValues();
			category.put("cat_id", app.getString("cat_id"));
			category.put("cat_name_eng", app.getString("cat_name"));
			db.insertWithOnConflict("tbl_category", null, category, SQLiteDatabase.CONFLICT_REPLACE);
			if (withModules) {
				JSONArray modules = app.getJSONArray("modules");
				for (int i = 0; i < modules.length(); i++) {
					ContentValues module = new ContentValues();
					module.put("bm_biz_id", bizId);
					module.put("bm_biz_mod_mod_id", modules.getJSONObject(i).getString("id"));
					module.put("bm_biz_mod_mod_name", modules.getJSONObject(i).getString("name"));
					db.insert("tbl_biz_module", null, module);
				}
				ContentValues screen = new ContentValues();
				screen.put("ms_biz_id", bizId);
				screen.put("ms_mod_id", app.getString("biz_first_id"));
				screen.put("ms_level_no", "1");
				screen.put("ms_view_type", app.getString("ms_view_type"));
				db.insert("tbl_mod_struct", null, screen);
			}
		}
		Session.status = "1";
		if (progress != null) progress.setProgress(100);
	}

	/** Removes the app's rows from this device. */
	public void remove(String bizId, Context context) {
		try (DatabaseHelper helper = new DatabaseHelper(context)) {
			SQLiteDatabase db = helper.getWritableDatabase();
			db.delete("tbl_favorites", "biz_id=?", new String[]{bizId});
			db.delete("tbl_biz_module", "bm_biz_id=?", new String[]{bizId});
			db.delete("tbl_mod_struct", "ms_biz_id=?", new String[]{bizId});
		}
		Session.status = "0";
	}

	/** Makes this app the session's current one, the app the marketplace acts on. */
	public void store(String bizId, Context context) {
		this.bizId = bizId;
		Session.current.setId(bizId);
	}

	/** Reads into the session whether this app is installed: a row of the local favourites. */
	public void fetch(Context context) {
		try (DatabaseHelper helper = new DatabaseHelper(context)) {
			Session.status = DatabaseUtils.longForQuery(helper.getReadableDatabase(), "select count(*) from tbl_favorites where biz_id = ?", new String[] { bizId }) > 0 ? "1" : "0";
		}
		Session.loginState = ConnectionHelper.isRegistered(bizId) ? "1" : "0"; // known before the data (an offline start)
	}

	/** Loyalty cards as [{id, title, ...}] (see Loyalty.parse); a null array gives an empty list. */
	public static ArrayList<Loyalty> parseLoyaltyCards(JSONArray json) {
		ArrayList<Loyalty> cards = new ArrayList<>();
		for (int i = 0; json != null && i < json.length(); i++) {
			JSONObject card = json.optJSONObject(i);
			if (card != null) cards.add(Loyalty.parse(card));
		}
		return cards;
	}

	/**
	 * The customer's membership (getLevel's "membership"): kept on the device for offline use (getMembership) and
	 * its points kept as points_balance, the balance the points shop spends.
	 */
	public static Membership parseMembership(JSONObject json) {
		Utils.putPref("points_balance", String.valueOf(json.optInt("points")));
		try {
			Files.write(dataFile(PaptapApplication.getAppContext(), Session.biz.getBizId() + "_membership.json").toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return Membership.parse(json);
	}

	/** Offline: the membership the last parseMembership kept for the current business (an empty one when none). */
	public static Membership getMembership(Context context) {
		JSONObject json = readData(context, Session.biz.getBizId() + "_membership");
		return Membership.parse(json == null ? new JSONObject() : json);
	}

	/** The customer's card given back (a points-shop item unclaimed) leaves the session's cards. */
	public void removeCard(String cardId) {
		for (ArrayList<Loyalty> cards : Session.benefits.values())
			cards.removeIf(card -> card.getId().equals(cardId));
	}

	/** The session again from the business's data kept on the device. */
	public void refresh() {
		try {
			loadCached(bizId, context);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Points-shop items as [{id, name, description, price, points}]; a null array gives an empty list. */
	public static ArrayList<ReservationRequest> parsePointsShop(JSONArray json) {
		ArrayList<ReservationRequest> items = new ArrayList<>();
		for (int i = 0; json != null && i < json.length(); i++) {
			JSONObject item = json.optJSONObject(i);
			if (item != null) items.add(ReservationRequest.parse(item));
		}
		return items;
	}

	/** A file of the business apps' data kept on this device (files/bizdata/name). */
	public static File dataFile(Context context, String name) {
		File dir = new File(context.getFilesDir(), "bizdata");
		dir.mkdirs();
		return new File(dir, name);
	}

	/** The business as this device last synced it (getBizData), or null when it never did. */
	public static BusinessInfo loadBusiness(String bizId) {
		JSONObject row = readData(PaptapApplication.getAppContext(), bizId);
		return row == null ? null : parseBusiness(row);
	}

	private static JSONObject readData(Context context, String bizId) {
		try {
			File file = dataFile(context, bizId + ".json");
			return file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : null;
		} catch (IOException | JSONException e) {
			return null;
		}
	}

	/**
	 * The business app's data (fetchBizData: one row, the business with its modules) is kept on the device and put
	 * in the session; the first sync of a business on this device marks the first run.
	 */
	public void saveData(ArrayList<HashMap<String, Object>> rows, Context activity) throws IOException, JSONException {
		JSONObject row = new JSONObject(rows.get(0));
		File file = dataFile(activity, bizId + ".json");
		if (!file.exists()) Utils.putPref("firstRun", "1");
		Files.write(file.toPath(), row.toString().getBytes(StandardCharsets.UTF_8));
		apply(row, activity);
	}

	/** Offline: the data of the last sync into the session. */
	public void loadCached(String bizId, Context activity) throws JSONException {
		JSONObject row = readData(activity, bizId);
		if (row != null) apply(row, activity);
	}

	/** The business's data fetched again (an update, the first run); updateSession puts it in the session too. */
	public void refreshGuest(Context activity, boolean updateSession) throws IOException, JSONException {
		ArrayList<HashMap<String, Object>> rows = ApiClient.fetchBizData(bizId, activity);
		if (updateSession) saveData(rows, activity);
		else Files.write(dataFile(activity, bizId + ".json").toPath(), new JSONObject(rows.get(0)).toString().getBytes(StandardCharsets.UTF_8));
	}

	static BusinessInfo parseBusiness(JSONObject row) {
		BusinessInfo biz = new BusinessInfo();
		biz.setBizId(row.optString("biz_id"));
		biz.setShortName(row.optString("biz_short_name"));
		biz.setLogo(row.optString("biz_logo"));
		biz.setLayout(row.optString("biz_layout"));
		biz.setViewType(row.optString("biz_mainmenu_view_type"));
		biz.setModId(row.optString("biz_first_id", "0"));
		biz.setNumMod(row.optString("biz_num_mod"));
		biz.setModName(row.optString("biz_mod_mod_name"));
		biz.setTheme(row.optString("biz_theme"));
		biz.setLayoutStyle(row.optString("biz_layout_style"));
		biz.setThemeColor1(row.optString("biz_theme_color1"));
		biz.setThemeColor2(row.optString("biz_theme_color2"));
		biz.setThemeColor3(row.optString("biz_theme_color3"));
		biz.setThemeColor4(row.optString("biz_theme_color4"));
		biz.setThemeColor5(row.optString("biz_theme_color5"));
		biz.setMembershipDiscount(row.optString("biz_membership_discount", "0"));
		return biz;
	}

	/** The business, its theme, modules and settings into the session and the settings the screens read. */
	private void apply(JSONObject row, Context context) throws JSONException {
		BusinessInfo biz = parseBusiness(row);
		Session.setBizData(biz);
		Session.theme.setColor1(row.optString("biz_theme_color1"));
		Session.theme.setColor2(row.optString("biz_theme_color2"));
		Session.theme.setColor3(row.optString("biz_theme_color3"));
		Session.theme.setColor4(row.optString("biz_theme_color4"));
		Session.theme.setColor5(row.optString("biz_theme_color5"));
		Session.theme.setThemeName(row.optString("biz_theme"));
		Session.theme.setLayoutStyle(row.optString("biz_layout_style"));
		Session.theme.setLiveBackground(row.optString("biz_theme_live_background").equals("1"));
		JSONArray modules = row.optJSONArray("modules");
		Session.modules = modules == null ? new ArrayList<Module>() : new ArrayList<>(Arrays.asList(new Gson().fromJson(modules.toString(), Module[].class)));
		Session.merchant = row.optString("biz_merchant").equals("1");
		Session.cashEnabled = row.optString("biz_cash_enabled").equals("1");
		Session.locationTracking = row.optString("biz_location_tracking").equals("1");
		Session.currency = row.optString("biz_currency");
		Session.taxRate = row.optString("biz_tax_rate", "0");
		Session.zoozAccountId = row.optString("zooz_account_id");
		Session.zoozProgramId = row.optString("zooz_program_id");
		Session.zoozBizName = row.optString("zooz_biz_name");
		Session.menuStyle = row.optString("biz_menu_style");
		Session.offlineMode = row.optString("biz_offline_mode", "0");
		Session.loginState = ConnectionHelper.isRegistered(biz.getBizId()) ? "1" : "0";
		// the session's customer: the business's customer signed up on this device, or none (a guest)
		AnimationConfig.setCustomerId(ConnectionHelper.getCustomerId(biz.getBizId()));
		Session.user = Customer.parse(new JSONObject().put("cust_id", AnimationConfig.customerId));
		// the customer's points until the backend tells them (the customer's data, parseMembership, a points-shop order)
		if (Utils.getPref("points_balance").isEmpty()) Utils.putPref("points_balance", "0");
		if (!Session.badges.containsKey("chat")) Session.badges.put("chat", "0");

		Utils.putPref("biz_theme", row.optString("biz_theme"));
		Utils.putPref("biz_theme_live_background", row.optString("biz_theme_live_background"));
		Utils.putPref("biz_x", row.optString("biz_welcome"));
		Utils.putPref("apkUpdateType", row.optString("apk_update_type", "no_update_needed"));
		Utils.putPref("apkUpdateLocation", row.optString("apk_update_location"));
		Utils.putPref("apkUpdateUrl", row.optString("apk_update_url"));
		Utils.putPref("bizPrivacyUrl", row.optString("biz_privacy_url"));
		JSONObject partial = new JSONObject(row.toString());
		partial.remove("modules");
		partial.put("biz_logo", Utils.resolveUrl(String.format("%s/bizImages/%s", Utils.getPref("paptapUrl", context), row.optString("biz_logo")), row.optString("biz_logo")));
		Utils.putPref("biz_partial_data", partial.toString());
	}

	/** The colours and look of the open business app's theme. */
	public static class ThemeConfig {
		private String mainColor = "";
		private String secondaryColor = "";
		private String textColor = "";
		private String backgroundColor = "";
		private String accentColor = "";
		private String themeName = "";
		private String layoutStyle = "";
		private boolean liveBackground;

		/** The five theme colours, in the order of biz_theme_color1..5. */
		public void setColor1(String color) { mainColor = color; }
		public void setColor2(String color) { secondaryColor = color; }
		public void setColor3(String color) { textColor = color; }
		public void setColor4(String color) { backgroundColor = color; }
		public void setColor5(String color) { accentColor = color; }

		/** The five colours, or null while no theme is loaded. */
		public String[] getPalette() {
			return mainColor.isEmpty() ? null : new String[]{mainColor, secondaryColor, textColor, backgroundColor, accentColor};
		}

		public String getMainColor() { return mainColor; }
		public String getNavigationColor() { return mainColor; }
		public String getHeaderColor() { return mainColor; }
		public String getMenuColor() { return mainColor; }
		public String getSecondaryColor() { return secondaryColor; }
		public String getSecondBackgroundColor() { return secondaryColor; }
		public String getBoxBackgroundColor() { return secondaryColor; }
		public String getCardColor() { return secondaryColor; }
		public String getTextColor() { return textColor; }
		public String getTitleColor() { return textColor; }
		public String getBoxTextColor() { return textColor; }
		public String getIconColor() { return textColor; }
		public String getNavigationIconColor() { return textColor; }
		public String getSeparatorColor() { return textColor; }
		public String getBackgroundColor() { return backgroundColor; }
		public String getButtonTextColor() { return backgroundColor; }

		/** The background colour, or null while the theme has none. */
		public String getBackgroundValue() { return backgroundColor.isEmpty() ? null : backgroundColor; }

		public String getAccentColor() { return accentColor; }
		public String getButtonColor() { return accentColor; }
		public String getHighlightColor() { return accentColor; }

		/** The theme's name is also its template and its folder under themeUrl/templates. */
		public String getThemeName() { return themeName; }
		public String getTemplateName() { return themeName; }
		public String getTemplate() { return themeName; }
		public String getThemeFolder() { return themeName; }
		public void setThemeName(String themeName) { this.themeName = themeName; }

		public String getLayoutStyle() { return layoutStyle; }
		public void setLayoutStyle(String layoutStyle) { this.layoutStyle = layoutStyle; }

		/** Whether the theme has the live (GIF) background, which also makes the menu live. */
		public boolean hasGifBackground() { return liveBackground; }
		public boolean hasLiveMenu() { return liveBackground; }
		public void setLiveBackground(boolean liveBackground) { this.liveBackground = liveBackground; }
	}

	/** What the marketplace reports to the analytics tracker after an install. */
	public static class Tracker {
		private String data = "";
		private String extra = "";

		public String getData() { return data; }
		public void setData(String data) { this.data = data; }
		public String getExtra() { return extra; }
	}

	/**
	 * The one session of the process. The files read its values under several names: the current
	 * business is one object, read as biz, business, Business, currentBiz, bizInfo, bizSettings,
	 * current, appInfo and sessionInfo; the theme is one object, read as theme and ThemeConfig.
	 */
	public static class Session {
		public static BusinessInfo biz = new BusinessInfo();
		public static BusinessInfo business = biz, Business = biz, currentBiz = biz, bizInfo = biz, bizSettings = biz,
				current = biz, appInfo = biz, sessionInfo = biz;
		public static ThemeConfig theme = new ThemeConfig();
		public static ThemeConfig ThemeConfig = theme;
		public static Customer user = new Customer();
		public static Tracker tracker = new Tracker();

		/** New-item counts by screen ("chat", ...). */
		public static HashMap<String, String> badges = new HashMap<>();
		/** The customer's benefits by the record id of the product they apply to. */
		public static HashMap<String, ArrayList<Loyalty>> benefits = new HashMap<>();
		public static ArrayList<Coupon> coupons = new ArrayList<>();
		/** The modules of the business. */
		public static ArrayList<Module> modules = new ArrayList<>();
		/**
		 * The elements fetched for a screen, by "moduleId/levelOrCategoryOrItemId/parentId": whoever
		 * fetches a list stores it under the same three values its screen then reads it with.
		 */
		public static HashMap<String, ArrayList<Element>> elements = new HashMap<>();
		/** The element whose page is open (an item, a product, a class). */
		public static Element currentElement = new Element();
		public static String currentModuleId = "";
		public static String[] icons = new String[0];
		public static String category = "";

		/** "1" when the app in the session is installed. */
		public static String status = "0";
		/** "1" when the customer is signed in. */
		public static String loginState = "0";
		/** The owner is looking at the app (admin mode, preview). */
		public static boolean adminMode;
		/** The business takes payments (a merchant account is set up). */
		public static boolean merchant;
		public static boolean cashEnabled;
		public static boolean locationTracking;
		/** The cart holds something. */
		public static boolean cartItems;
		public static boolean active, flag, ready, installing;
		public static String currency = "";
		public static String taxRate = "0";
		public static String zoozAccountId = "", zoozProgramId = "", zoozBizName = "";
		public static String menuStyle = "", offlineMode = "0";
		public static String preSelectedEmployeeId = "-1", preSelectedMeetingTypeId = "-1";

		/** The app's state; setActive is the session's active flag. */
		public static class State {
			public static State instance = new State();
			private String value = "";

			public void setValue(String value) { this.value = value; }

			public static void setActive(boolean active) { Session.active = active; }
		}

		public static void setBizData(BusinessInfo data) {
			biz = business = Business = currentBiz = bizInfo = bizSettings = current = appInfo = sessionInfo = data;
		}

		public static void setActive(boolean active) { Session.active = active; }

		/**
		 * Opens the owner's preview of the business: admin mode, and the business's current view type
		 * and layout (getBizData) come back to the screen as request 74.
		 */
		public static void open(com.lormeDex.BaseActivity activity, String bizId) {
			adminMode = true;
			new devTools.JsonTask(74, activity, activity).execute(String.format("%s/api/app_admin.php?action=getBizData&bizid=%s",
					devTools.Utils.getPref("paptapUrl", activity), bizId), bizId);
		}
		public static void setFlag(boolean flag) { Session.flag = flag; }
		public static void setReady(boolean ready) { Session.ready = ready; }
		public static void setInstalling(boolean installing) { Session.installing = installing; }
		public static void setCategory(String category) { Session.category = category; }

		/** Clears the named session entry (the category is the only one). */
		public static void remove(String name) {
			if (name.equals(category)) category = "";
		}

		public static String getStatus() { return status; }
		public static String getLoginState() { return loginState; }
		public static boolean isLoggedIn() { return loginState.equals("1"); }
		public static boolean isAdminMode() { return adminMode; }
		public static boolean isPreview() { return adminMode; }
		public static boolean isMerchant() { return merchant; }
		public static boolean hasMerchant() { return merchant; }
		public static boolean isMerchantConfigured() { return merchant; }
		public static boolean isCashEnabled() { return cashEnabled; }
		public static boolean isLocationTracking() { return locationTracking; }
		public static String getCurrency() { return currency; }
		public static String getTaxRate() { return taxRate; }
		public static String getZoozAccountId() { return zoozAccountId; }
		public static String getZoozProgramId() { return zoozProgramId; }
		public static String getZoozBizName() { return zoozBizName; }
		public static String getMenuStyle() { return menuStyle; }
		public static String getOfflineMode() { return offlineMode; }
		public static String getPreSelectedEmployeeId() { return preSelectedEmployeeId; }
		public static String getPreSelectedMeetingTypeId() { return preSelectedMeetingTypeId; }
		public static String getSessionKey() { return current.getSessionKey(); }

		public static String getBizNumMod() { return biz.getNumMod(); }
		public static String getLayoutNumber() { return biz.getLayout(); }
		public static String getMenuViewType() { return biz.getViewType(); }
		public static String getModName() { return biz.getModName(); }
		/** The module the app opens on. */
		public static String getHomeModule() { return biz.getModId(); }

		public static boolean hasCartItem() { return cartItems; }

		public static void setIcons(String[] icons) { Session.icons = icons; }
		public static String[] getIconNames() { return icons; }

		/** The element (a product) a page shows; its variants become the current business's. */
		public static void setCurrentElement(Element element) {
			currentElement = element;
			business.setAttributes(element.getVariants());
		}
		public static Element getBizInfo() { return currentElement; }

		/** A copy of the elements stored for these three values; empty when none are. */
		public static ArrayList<Element> getElements(String moduleId, String levelNo, String parentId) {
			ArrayList<Element> list = elements.get(String.format("%s/%s/%s", moduleId, levelNo, parentId));
			return list == null ? new ArrayList<Element>() : new ArrayList<>(list);
		}

		/** The elements kept of one kind (a service card page's cards 46, its button 48). */
		public static ArrayList<Element> loadElements(String moduleId, String levelNo, String parentId, int kind) {
			ArrayList<Element> list = getElements(moduleId, levelNo, parentId);
			list.removeIf(element -> element.getKind() != kind);
			return list;
		}

		public static ArrayList<MenuModule> getModules() {
			return new ArrayList<MenuModule>(modules);
		}

		/** The module with this id, or null. */
		public static Module getModule(String moduleId) {
			for (Module module : modules) {
				if (module.getModuleId().equals(moduleId)) return module;
			}
			return null;
		}

		/** The instance of a module that belongs to an external item (an employee, ...), or null. */
		public static Module getModuleByExternalId(String moduleId, Integer externalId) {
			for (Module module : modules) {
				if (module.getModuleId().equals(moduleId) && externalId.equals(module.getExternalId())) return module;
			}
			return null;
		}

		public static String getCurrentModuleId() { return currentModuleId; }

		/** The name of the open module, "" when none is open. */
		public static String getHeaderTitle() {
			Module module = getModule(currentModuleId);
			return module == null ? "" : module.getName();
		}
	}
}
