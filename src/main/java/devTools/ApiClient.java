package devTools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.data.model.AppData;
import com.data.model.Coupon;
import com.data.model.Element;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selmedor.ConnectionHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import config.AnimationConfig;

/**
 * The backend calls that answer at once: each is a synchronous GET of
 * {paptapUrl}/api/app_market.php?action=...&... (values URL-encoded), so the callers run them on
 * their worker threads. A call naming a business (bizid) is made for its customer signed up on this device, as
 * JsonTask's are. A failed request (no connection, an HTTP error status) throws IOException.
 * Writes return the reply text: "ok", or the message to show.
 */
public class ApiClient {

	/** GET of an app_market.php action; params are name, value pairs (a null value is sent empty). */
	public static String call(Context context, String action, String... params) throws IOException {
		return request(context, "app_market.php", action, params);
	}

	/** GET of a user_api.php action: the business app's calls. */
	public static String user(Context context, String action, String... params) throws IOException {
		return request(context, "user_api.php", action, params);
	}

	private static String request(Context context, String file, String action, String... params) throws IOException {
		StringBuilder url = new StringBuilder(Utils.getPref("paptapUrl", context)).append("/api/").append(file).append("?action=").append(action);
		String customer = "";
		for (int i = 0; i < params.length; i += 2) {
			url.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
			if (params[i].equals("bizid") && params[i + 1] != null) customer = ConnectionHelper.getCustomerId(params[i + 1]);
		}
		return JsonTask.request(url.toString(), null, customer).trim();
	}

	private static ArrayList<HashMap<String, String>> rows(String json) throws JSONException {
		JSONArray array = new JSONArray(json);
		ArrayList<HashMap<String, String>> rows = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			HashMap<String, String> row = new HashMap<>();
			for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
				String key = keys.next();
				row.put(key, object.getString(key));
			}
			rows.add(row);
		}
		return rows;
	}

	/**
	 * A page of coupons, newest first: of one business (bizId "0" = all of the market), or the one
	 * coupon parentId, after lastId. An empty page is one coupon with id "error".
	 */
	public static ArrayList<Coupon> fetchCoupons(String bizId, String filter, String lastId, String parentId, Context context) throws IOException, JSONException {
		ArrayList<Coupon> coupons = new ArrayList<>();
		for (HashMap<String, String> row : rows(call(context, "getCoupons", "bizid", bizId, "filter", filter, "last_id", lastId, "parent_id", parentId))) {
			Coupon coupon = new Coupon();
			coupon.setId(row.get("id"));
			coupon.setBizId(row.get("bizId"));
			coupon.setType(row.get("type"));
			coupon.setClaimed(row.get("claimed"));
			coupon.setHeader(row.get("header"));
			coupon.setImage(row.get("image"));
			coupon.setDescription(row.get("description"));
			coupon.setTimeLeft(row.get("timeLeft"));
			coupon.setHours(row.get("hours"));
			coupon.setDisclaimer(row.get("disclaimer"));
			coupon.setFullDescription(row.get("fullDescription"));
			coupon.setTerms(row.get("terms"));
			coupon.setEndDate(row.get("endDate"));
			coupon.setBizIcon(row.get("bizIcon"));
			coupon.setCatName(row.get("catName"));
			coupon.setPrice(row.get("price"));
			coupon.setVat(row.get("vat"));
			coupon.setItemId(row.get("itemId"));
			coupon.setRedeemCode(row.get("redeemCode"));
			coupons.add(coupon);
		}
		return coupons;
	}

	/**
	 * A free coupon of the business claimed, or its claim given back when the code was sent before: the coupon's
	 * item as the one line of a submitOrder.
	 */
	public static String redeemCoupon(String bizId, String couponId, HashMap<String, String> item, String total, String accessKey, String redeemCode, Context context) throws IOException {
		HashMap<String, String> params = new HashMap<>();
		params.put("items", new JSONArray().put(new JSONObject(item)).toString());
		params.put("coupon_id", couponId);
		return submitOrder(bizId, "0", params, total, accessKey, redeemCode, context);
	}

	/** The date the business redeemed the code, "" while it is not redeemed. */
	public static String fetchRedeemDate(String redeemCode, Context context) throws IOException {
		return call(context, "getRedeemDate", "code", redeemCode);
	}

	/** An order of free coupon items (params: items, a JSON array string): claims each coupon, or gives back the claim of a code already sent. */
	public static String submitOrder(String bizId, String status, HashMap<String, String> params, String total, String accessKey, String redeemCode, Context context) throws IOException {
		ArrayList<String> query = new ArrayList<>();
		for (Map.Entry<String, String> param : params.entrySet()) {
			query.add(param.getKey());
			query.add(param.getValue());
		}
		for (String value : new String[] {"bizid", bizId, "status", status, "total", total, "access_key", accessKey, "redeemCode", redeemCode})
			query.add(value);
		return call(context, "submitOrder", query.toArray(new String[0]));
	}

	/** A page of feed items, newest first, after lastId; an empty page is one item with recordID "error". */
	public static LinkedList<HashMap<String, String>> fetchFeed(String bizId, String lastId, Context context) throws IOException, JSONException {
		return new LinkedList<>(rows(call(context, "getFeed", "bizid", bizId, "last_id", lastId)));
	}

	public static ArrayList<HashMap<String, String>> fetchCategories(Context context) throws IOException, JSONException {
		return rows(call(context, "getCategories"));
	}

	public static ArrayList<HashMap<String, String>> fetchSubCategories(String categoryId, Context context) throws IOException, JSONException {
		return rows(call(context, "getSubCategories", "cat_id", categoryId));
	}

	public static ArrayList<HashMap<String, String>> fetchBusinesses(String subCategoryId, Context context) throws IOException, JSONException {
		return rows(call(context, "getBusinesses", "sub_cat_id", subCategoryId));
	}

	/** Businesses whose name or description holds the keyword; none is one row with biz_id "error". */
	public static ArrayList<HashMap<String, String>> searchBusinesses(String keyword, Context context) throws IOException, JSONException {
		return rows(call(context, "searchBusinesses", "keyword", keyword));
	}

	/** Businesses of the category ("0" = all) within radius (unit "km" or "mile") of the device's location, nearest first; none is one row with biz_id "error". */
	public static ArrayList<HashMap<String, String>> fetchNearby(String category, String radius, String unit, Context context) throws IOException, JSONException {
		return rows(call(context, "getNearby", "cat_id", category, "radius", radius, "unit", unit,
				"lat", String.valueOf(AnimationConfig.latitude), "lng", String.valueOf(AnimationConfig.longitude)));
	}

	/** The average of the app's ratings. */
	public static String fetchRating(String bizId, Context context) throws IOException {
		return call(context, "getRating", "bizid", bizId);
	}

	public static String installApp(String appId, Context context) throws IOException, JSONException {
		return call(context, "installApp", "bizid", appId);
	}

	public static String uninstallApp(String appId, Context context) throws IOException, JSONException {
		return call(context, "uninstallApp", "bizid", appId);
	}

	/** Removes the app from the user's apps on the server and, on "ok", its rows in the local tables. */
	public static String deleteFavorite(String bizId, Context context) throws IOException, JSONException {
		String reply = call(context, "deleteFavorite", "bizid", bizId);
		if (reply.equals("ok")) {
			SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
			try {
				db.delete("tbl_favorites", "biz_id=?", new String[] {bizId});
				db.delete("tbl_biz_module", "bm_biz_id=?", new String[] {bizId});
				db.delete("tbl_mod_struct", "ms_biz_id=?", new String[] {bizId});
			} finally {
				db.close();
			}
		}
		return reply;
	}

	/**
	 * The elements of a module's level under a parent (filtered by category and sub-category, "0" = all),
	 * also kept in the session under modId/levelNo/parentId.
	 */
	public static ArrayList<Element> fetchElements(String bizId, String modId, String levelNo, String parentId, String catId, String subCatId, Context context) throws IOException {
		return keep(modId, levelNo, parentId, user(context, "getElements", "bizid", bizId, "mod_id", modId, "level_no", levelNo, "parent", parentId, "cat_id", catId, "sub_cat_id", subCatId));
	}

	/** The elements of one instance of a module (a web page module: its page's url). */
	public static ArrayList<Element> getElements(String bizId, String modId, String levelNo, String parentId, String instanceId, Context context) throws IOException {
		return keep(modId, levelNo, parentId, user(context, "getElements", "bizid", bizId, "mod_id", modId, "level_no", levelNo, "parent", parentId, "instance_id", instanceId));
	}

	/** The level's elements under parentId, kept in the session under modId/levelNo/key (BizInfo reads modId/"2"/"-1"). */
	public static void syncElements(String bizId, String modId, String levelNo, String key, String parentId, Context context) throws IOException {
		keep(modId, levelNo, key, user(context, "getElements", "bizid", bizId, "mod_id", modId, "level_no", levelNo, "parent", parentId));
	}

	/**
	 * The shop's products of a category (parentId; "0" or "-1" = all) whose name holds the search text,
	 * kept in the session under modId/itemId/parentId; none is one element with status "error".
	 */
	public static ArrayList<Element> getShopProducts(String bizId, String modId, String itemId, String parentId, String page, String levelNo, String search, Context context) throws IOException {
		return keep(modId, itemId, parentId, user(context, "getShopProducts", "bizid", bizId, "mod_id", modId, "item_id", itemId, "parent", parentId, "page", page, "level_no", levelNo, "search", search));
	}

	/** Elements by their field names; an element's data (jsonData: its picture or file under "1") is a JSON object. */
	private static ArrayList<Element> parse(String json) {
		ArrayList<Element> list = new Gson().fromJson(json, new TypeToken<ArrayList<Element>>() {}.getType());
		try {
			JSONArray rows = new JSONArray(json);
			for (int i = 0; i < rows.length(); i++)
				if (rows.getJSONObject(i).has("jsonData")) list.get(i).setJsonData(rows.getJSONObject(i).getJSONObject("jsonData"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	private static ArrayList<Element> keep(String modId, String second, String parentId, String json) {
		ArrayList<Element> list = parse(json);
		AppData.Session.elements.put(String.format("%s/%s/%s", modId, second, parentId), list);
		return list;
	}

	/**
	 * The business app's data: the rows of getBizData (one, the business with its modules), each value a String or,
	 * for a list (modules), its JSONArray.
	 */
	public static ArrayList<HashMap<String, Object>> fetchBizData(String bizId, Context context) throws IOException, JSONException {
		JSONArray array = new JSONArray(user(context, "getBizData", "bizid", bizId));
		ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			HashMap<String, Object> row = new HashMap<>();
			for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
				String key = keys.next();
				Object value = object.get(key);
				row.put(key, value instanceof JSONArray || value instanceof JSONObject ? value : object.getString(key));
			}
			rows.add(row);
		}
		if (rows.isEmpty()) throw new IOException("No app " + bizId);
		return rows;
	}

	/** "1" when the business's data changed and this device should download it again. */
	public static String checkBizUpdate(String bizId, String deviceId, Context context) throws IOException {
		return user(context, "checkBizUpdate", "bizid", bizId, "deviceid", deviceId);
	}

	/** All the business's content rows, kept on the device for offline use (loadOfflineCategories reads them). */
	public static void downloadBizData(String bizId, Context context) throws IOException {
		String rows = user(context, "downloadBizData", "bizid", bizId);
		Files.write(AppData.dataFile(context, bizId + "_elements.json").toPath(), rows.getBytes(StandardCharsets.UTF_8));
	}

	/** The signed-in customer's own data (sent by the phone that was verified) into the local customer table. */
	public static void downloadMemberData(String bizId, String deviceId, Context context) throws IOException, JSONException {
		JSONObject reply = new JSONObject(user(context, "downloadMemberData", "bizid", bizId, "deviceid", deviceId,
				"phone", Utils.getPref("validPhoneNumber", context)));
		JSONObject customer = reply.optJSONObject("cust_data");
		if (customer != null && customer.length() > 0) ConnectionHelper.saveCustomerData(customer);
	}

	/**
	 * Offline: the content rows kept by downloadBizData into the session, by module, level and parent, as fetchElements
	 * keeps them: a row that opens a page (its parentId its own id) is in its level's list (parent 0); the modules' rows
	 * (level 0) are also the home's list (0/1/0), as getElements answers the home.
	 */
	public static void loadOfflineCategories(String bizId, Context context) throws IOException, JSONException {
		File file = AppData.dataFile(context, bizId + "_elements.json");
		if (!file.exists()) return;
		HashMap<String, ArrayList<Element>> lists = new HashMap<>();
		for (Element element : parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))) {
			String key = String.format("%s/%s/%s", element.getModuleId(), element.getLevelNo(), element.getParentId() == element.getId() ? 0 : element.getParentId());
			lists.computeIfAbsent(key, list -> new ArrayList<>()).add(element);
			if (element.getLevelNo() == 0) lists.computeIfAbsent("0/1/0", list -> new ArrayList<>()).add(element);
		}
		AppData.Session.elements.putAll(lists);
	}

	/**
	 * The pushes of the business for this customer: {push: "<JSON text {featured: [...]}>"}; where names the customer,
	 * meta the last push kept and state the pushes read.
	 */
	public static JSONObject fetchPushData(String bizId, String type, String where, String meta, String state, String phone, Context context) throws IOException, JSONException {
		return new JSONObject(user(context, "getPushData", "bizid", bizId, "type", type, "where", where, "meta", meta, "state", state, "phone", phone));
	}

	/** The product categories of the shop (for the category drawer); always asked of the server. */
	public static ArrayList<Element> getCategories(String bizId, String modId, String levelNo, String parentId, boolean fromServer, Context context) throws IOException {
		return parse(user(context, "getCategories", "bizid", bizId, "mod_id", modId, "level_no", levelNo, "parent", parentId));
	}
}
