/*
 * SQLiteOpenHelper calls onCreate once, on the first open of a device's database: it runs each
 * CREATE statement in TABLES, then seeds the defaults and lookup rows, taking lookup ids from each
 * array's order. The query helpers reach the database through getReadableDatabase or
 * getWritableDatabase on every call; query and rawQuery hand an open cursor to the caller, while
 * queryValue closes its own.
 */
package devTools;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database: the tables and columns that the code's SQL and cursor reads use,
 * with the lookup lists (countries, states, languages, hours, time zones, text directions, app
 * store sub categories) and the one row of user settings filled in (its language's prefix also
 * goes to the settings store as "lang").
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	public static final String NAME = "paptap.db";

	/**
	 * Only onCreate runs these; with the version fixed at 1 and onUpgrade empty, a table or column
	 * added here reaches only devices that create the database anew, and an existing database
	 * keeps its old schema.
	 */
	private static final String[] TABLES = {
			"CREATE TABLE tbl_settings (USR_COUNTRY_ID TEXT, USR_STATE_ID TEXT, USR_DEFAULT_LNG TEXT, USR_DISTANCE_TYPE TEXT, USR_DISTANCE INTEGER)",
			"CREATE TABLE Country (country_id INTEGER PRIMARY KEY, country_name TEXT)",
			"CREATE TABLE state (state_id INTEGER PRIMARY KEY, state_name TEXT)",
			"CREATE TABLE tbl_languges (LNG_ID INTEGER PRIMARY KEY, LNG_NAME TEXT, LNG_PREFIX TEXT, LNG_DIRECT TEXT)",
			"CREATE TABLE tbl_category (cat_id INTEGER PRIMARY KEY, cat_name_eng TEXT)",
			"CREATE TABLE tbl_sub_categories (sub_sub_id INTEGER PRIMARY KEY, sub_name_eng TEXT)",
			"CREATE TABLE calendar_hours (hour_id TEXT, hour_name TEXT)",
			"CREATE TABLE tbl_time_zone (tz_id TEXT, tz_name TEXT)",
			"CREATE TABLE tbl_dir (d_id TEXT, d_name TEXT)",
			"CREATE TABLE tbl_favorites (biz_id TEXT, biz_short_name TEXT, biz_icon TEXT, biz_first_id TEXT, biz_num_mod TEXT, biz_layout TEXT, biz_category_id TEXT, biz_mainmenu_view_type TEXT)",
			"CREATE TABLE tbl_biz_module (bm_biz_id TEXT, bm_biz_mod_mod_id TEXT, bm_biz_mod_mod_name TEXT)",
			"CREATE TABLE tbl_mod_struct (ms_biz_id TEXT, ms_mod_id TEXT, ms_level_no TEXT, ms_view_type TEXT)",
			"CREATE TABLE tbl_Biz_Admin (ba_biz_id TEXT)",
			"CREATE TABLE tbl_coupons (cou_id TEXT, cou_biz_id TEXT, cou_type TEXT, cou_laimed TEXT, cou_header TEXT, cou_image TEXT, cou_description TEXT, "
					+ "cou_timeLeft TEXT, cou_hours TEXT, cou_disclaimer TEXT, cou_fulldescription TEXT, cou_terms TEXT, cou_enddate TEXT, cou_bizIcon TEXT, "
					+ "cou_cat_name TEXT, cou_long TEXT, cou_lati TEXT, cou_call TEXT, cou_sms TEXT, cou_email TEXT, cou_bizShortName TEXT, "
					+ "price TEXT, vat TEXT, item_id TEXT, redeem_code TEXT, redeem_date TEXT)",
			"CREATE TABLE tbl_cart (cart_id INTEGER PRIMARY KEY AUTOINCREMENT, cart_biz_id INTEGER, cart_order_id INTEGER DEFAULT 0, "
					+ "cart_item_id TEXT, cart_item_type TEXT, cart_record_id TEXT, cart_name TEXT, cart_image TEXT, cart_price TEXT, cart_original_price TEXT, "
					+ "cart_regular_price TEXT, cart_currency TEXT, cart_quantity INTEGER DEFAULT 1, cart_variations TEXT, cart_sku TEXT, cart_shipping TEXT, "
					+ "cart_redeem_code TEXT, cart_reward_id TEXT, cart_parent_cart_id TEXT)",
			"CREATE TABLE tbl_cart_booking (cart_id INTEGER PRIMARY KEY AUTOINCREMENT, cart_biz_id INTEGER, cart_order_id INTEGER DEFAULT 0, "
					+ "cart_item_id TEXT, cart_item_type TEXT, cart_record_id TEXT, cart_name TEXT, cart_image TEXT, cart_price TEXT, cart_original_price TEXT, "
					+ "cart_regular_price TEXT, cart_currency TEXT, cart_quantity INTEGER DEFAULT 1, cart_variations TEXT, cart_sku TEXT, cart_shipping TEXT, "
					+ "cart_redeem_code TEXT, cart_reward_id TEXT, cart_parent_cart_id TEXT)",
			"CREATE TABLE tbl_orders (ord_id INTEGER PRIMARY KEY AUTOINCREMENT, ord_biz_id TEXT, ord_order_id TEXT, ord_data TEXT)",
			"CREATE TABLE tbl_customers (cust_id INTEGER PRIMARY KEY AUTOINCREMENT, cust_biz_id TEXT, cust_first_name TEXT, cust_email TEXT, cust_phone1 TEXT, cust_pic TEXT)",
			"CREATE TABLE tbl_order_shipping (ord_sip_id INTEGER PRIMARY KEY AUTOINCREMENT, ord_sip_biz_id TEXT, ord_sip_name TEXT, ord_sip_address1 TEXT, "
					+ "ord_sip_address2 TEXT, ord_sip_city TEXT, ord_sip_state TEXT, ord_sip_zip TEXT, ord_sip_country TEXT, ord_sip_phone TEXT)",
	};

	/**
	 * Ids come from position (index + 1), so United States must stay first: its id 1 is the
	 * country id that AnimationConfig.reloadSettings turns into month-first dates, and inserting a
	 * name earlier shifts every later id.
	 */
	private static final String[] COUNTRIES = { "United States", "Australia", "Brazil", "Canada", "France", "Germany", "India", "Israel",
			"Italy", "Japan", "Mexico", "Spain", "United Kingdom" };

	/**
	 * Numbered the same way: Alabama 1, Alaska 2, and so on in array order.
	 */
	private static final String[] STATES = { "Alabama", "Alaska", "Arizona", "Arkansas", "California", "Colorado", "Connecticut", "Delaware",
			"Florida", "Georgia", "Hawaii", "Idaho", "Illinois", "Indiana", "Iowa", "Kansas", "Kentucky", "Louisiana", "Maine", "Maryland",
			"Massachusetts", "Michigan", "Minnesota", "Mississippi", "Missouri", "Montana", "Nebraska", "Nevada", "New Hampshire", "New Jersey",
			"New Mexico", "New York", "North Carolina", "North Dakota", "Ohio", "Oklahoma", "Oregon", "Pennsylvania", "Rhode Island",
			"South Carolina", "South Dakota", "Tennessee", "Texas", "Utah", "Vermont", "Virginia", "Washington", "West Virginia", "Wisconsin",
			"Wyoming" };

	private static final String[] SUB_CATEGORIES = { "Business", "Education", "Entertainment", "Food & Drink", "Health & Fitness",
			"Lifestyle", "Shopping", "Sports", "Travel" };

	/**
	 * Each pair is inserted as it is into (tz_id, tz_name); the id is the hour offset as text,
	 * fractional for half-hour zones such as "5.5".
	 */
	private static final String[][] TIME_ZONES = { { "-8", "Los Angeles" }, { "-5", "New York" }, { "0", "London" }, { "1", "Paris" },
			{ "2", "Jerusalem" }, { "3", "Moscow" }, { "5.5", "New Delhi" }, { "8", "Singapore" }, { "9", "Tokyo" }, { "10", "Sydney" } };

	private final Context context;

	public DatabaseHelper(Context context) {
		super(context, NAME, null, 1);
		// Kept only for onCreate, which writes the "lang" preference through it.
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String table : TABLES)
			db.execSQL(table);
		// Defaults: country and state '0', which match no Country or state row since those ids
		// start at 1, so reloadSettings picks day-first dates; language '1', the English row
		// inserted next; distance type '0' and distance 10.
		db.execSQL("INSERT INTO tbl_settings VALUES ('0', '0', '1', '0', 10)");
		db.execSQL("INSERT INTO tbl_languges VALUES (1, 'English', 'eng', 'ltr')");
		// The settings store holds the prefix of the settings row's language, as Main's settings save does.
		Utils.putPref("lang", "eng", context);
		db.execSQL("INSERT INTO tbl_dir VALUES ('ltr', 'Left to right'), ('rtl', 'Right to left')");
		for (int i = 0; i < COUNTRIES.length; i++)
			db.execSQL("INSERT INTO Country VALUES (?, ?)", new Object[] { i + 1, COUNTRIES[i] });
		for (int i = 0; i < STATES.length; i++)
			db.execSQL("INSERT INTO state VALUES (?, ?)", new Object[] { i + 1, STATES[i] });
		for (int i = 0; i < SUB_CATEGORIES.length; i++)
			db.execSQL("INSERT INTO tbl_sub_categories VALUES (?, ?)", new Object[] { i + 1, SUB_CATEGORIES[i] });
		for (String[] zone : TIME_ZONES)
			db.execSQL("INSERT INTO tbl_time_zone VALUES (?, ?)", zone);
		// an hour's id is the hour as the working hours keep it ("08:00"), which the hour forms select by
		for (int i = 0; i < 48; i++) {
			String hour = String.format("%02d:%02d", i / 2, i % 2 * 30);
			// The same text fills id and name, so the list shows the value it stores.
			db.execSQL("INSERT INTO calendar_hours VALUES (?, ?)", new Object[] { hour, hour });
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Runs a statement that returns no rows. */
	public void execute(String sql) {
		// getWritableDatabase is asked on each call; the helper keeps the opened database, so
		// later calls reuse it rather than reopen it.
		getWritableDatabase().execSQL(sql);
	}

	/** The rows of the query, on the first row already. */
	public Cursor query(String sql) {
		Cursor cursor = getReadableDatabase().rawQuery(sql, null);
		// The result of moveToFirst is ignored: on an empty result reading a column fails, so
		// callers check getCount first, as reloadSettings does, and each caller closes the cursor.
		cursor.moveToFirst();
		return cursor;
	}

	/** The rows of the query, before the first row. */
	public Cursor rawQuery(String sql) {
		// Callers step through with moveToNext and close the cursor themselves.
		return getReadableDatabase().rawQuery(sql, null);
	}

	/** The first column of the first row as text; "" when there is no row or it is null. */
	public String queryValue(String sql) {
		Cursor cursor = rawQuery(sql);
		// isNull runs only after moveToFirst succeeds, so an empty result never reads a column; a
		// SQL NULL becomes "" rather than null.
		String value = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : "";
		cursor.close();
		return value;
	}

	/** The number that a count query gives. */
	public int queryCount(String sql) {
		// longForQuery reads the first column of the first row; the cast to int wraps a value past
		// Integer.MAX_VALUE.
		return (int) DatabaseUtils.longForQuery(getReadableDatabase(), sql, null);
	}
}
