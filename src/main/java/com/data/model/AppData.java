package com.data.model;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import devTools.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The data of the business app that is open (or being installed), and its process-wide
 * {@link Session}.
 */
public class AppData {
	public String bizId;
	public Context context;

	public AppData(String bizId, Context context) {
		this.bizId = bizId;
		this.context = context;
	}

	/** Makes this app the session's current one, the app the marketplace acts on. */
	public void store(String bizId, Context context) {
		this.bizId = bizId;
		Session.current.setId(bizId);
	}

	/** Reads into the session whether this app is installed: a row of the local favourites. */
	public void fetch(Context context) {
		SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
		Session.status = DatabaseUtils.longForQuery(db, "select count(*) from tbl_favorites where biz_id = ?", new String[] { bizId }) > 0 ? "1" : "0";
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

	public static Membership parseMembership(JSONObject json) {
		return Membership.parse(json);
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
		public void setExtra(String extra) { this.extra = extra; }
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
					devTools.Utils.getPreference("paptapUrl", activity), bizId), bizId);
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
		public static boolean hasSession() { return isLoggedIn(); }
		/** Screens draw their second background for a signed-in customer. */
		public static boolean getThemeFlag() { return isLoggedIn(); }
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
		public static String getAccessKey() { return current.getSessionKey(); }

		public static String getBizNumMod() { return biz.getNumMod(); }
		public static String getLayoutNumber() { return biz.getLayout(); }
		public static String getMenuViewType() { return biz.getViewType(); }
		public static String getModName() { return biz.getModName(); }
		/** The module the app opens on. */
		public static String getHomeModule() { return biz.getModId(); }

		public static boolean hasCartItem() { return cartItems; }

		public static void setIcons(String[] icons) { Session.icons = icons; }
		public static String[] getIconNames() { return icons; }

		public static void setCurrentElement(Element element) { currentElement = element; }
		public static void setSelectedElement(Element element) { currentElement = element; }
		public static void selectProduct(Element element) { currentElement = element; }
		public static Element getBizInfo() { return currentElement; }

		/** A copy of the elements stored for these three values; empty when none are. */
		public static ArrayList<Element> getElements(String moduleId, String levelNo, String parentId) {
			ArrayList<Element> list = elements.get(String.format("%s/%s/%s", moduleId, levelNo, parentId));
			return list == null ? new ArrayList<Element>() : new ArrayList<>(list);
		}

		public static ArrayList<Element> getProducts(String moduleId, String itemId, String parentId) {
			return getElements(moduleId, itemId, parentId);
		}

		public static ArrayList<MenuModule> getModules() {
			return new ArrayList<MenuModule>(modules);
		}

		/** The module with this id, or null. */
		public static Module getModule(String moduleId) {
			for (Module module : modules) {
				if (module.getId().equals(moduleId)) return module;
			}
			return null;
		}

		/** The instance of a module that belongs to an external item (an employee, ...), or null. */
		public static Module getModuleByExternalId(String moduleId, Integer externalId) {
			for (Module module : modules) {
				if (module.getId().equals(moduleId) && externalId.equals(module.getExternalId())) return module;
			}
			return null;
		}

		public static ModuleInfo getModuleInfo(String moduleId) { return getModule(moduleId); }
		public static Module getSetting(String moduleId) { return getModule(moduleId); }
		public static String getCurrentModuleId() { return currentModuleId; }

		/** The name of the open module, "" when none is open. */
		public static String getHeaderTitle() {
			Module module = getModule(currentModuleId);
			return module == null ? "" : module.getName();
		}
	}
}
