// Stand-in for the PapTap backend, which cannot be had: /api/app_admin.php, the owner's app (and the billing service it charges through, which answers unpaid).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The business's one record is its row of bizapps (stubs/data/bizapp.json, what user_api.php serves its app from), with
 * the owner's keys (plan, trial, contact, address, hours, store listing, settings): getBizData answers it with its
 * modules under the owner's keys, and what the owner saves (the app's name, the modules shown or hidden, their order
 * and names, a module's details, the theme, biz_theme, chosen among admin_themes) is what the app reads. A module page's
 * elements are the page's rows of elements, which the Composer reads and writes under its own keys; a list module's rows
 * (getRows, setRow) are its rows of elements too. Tables (stubs/data/admin.json): admin_customers, admin_plans,
 * admin_invoices, loyalty_programs (the business's stamp cards, which get_loyalty.php serves), and a table per kind of the
 * app's items (employees, services, products, classes, product_categories, coupons, groups, structures), which the
 * business app reads too (OWNER_KEYS); what the app posts: uploads, logouts, purchases. Writes change the rows the reads answer.
 */
public class AdminApi extends Api {
	private static final String OK = "{\"code\":\"1\"}";

	public AdminApi(Store store) {
		super(store);
	}

	@Override
	protected String answer(String action, Request r) {
		String bizId = r.get("bizid");
		JsonObject app = store.find("bizapps", "biz_id", bizId);
		switch (action) {
		case "logout":
			store.table("logouts").add(row("username", r.get("username")));
			return OK;
		case "getBizData":
		case "getAppInfo":
		case "getSettings":
			return app == null ? "{}" : owner(app, r.baseUrl).toString();
		case "setAppInfo":
		case "setSettings":
		case "setContactInfo":
		case "setBrand":
		case "setAddress":
		case "setWorkingHours":
			if (app == null)
				return error("comunication_error");
			save(app, r, true);
			for (String[] keys : RECORD_KEYS)
				if (r.params.containsKey(keys[0])) {
					JsonElement value = app.remove(keys[0]);
					for (int i = 1; i < keys.length; i++) app.add(keys[i], value);
				}
			return OK;
		case "setModuleVisibility":
			for (JsonElement module : app.getAsJsonArray("modules"))
				if (str(module.getAsJsonObject(), "moduleId").equals(r.get("mod_id")))
					module.getAsJsonObject().addProperty("visible", r.get("visible"));
			return OK;
		case "setModulesOrder": {
			JsonArray order = new JsonArray();
			for (JsonElement sent : JsonParser.parseString(r.get("modules_array")).getAsJsonArray())
				for (JsonElement module : app.getAsJsonArray("modules"))
					if (str(module.getAsJsonObject(), "moduleId").equals(str(sent.getAsJsonObject(), "mod_id"))) {
						module.getAsJsonObject().addProperty("name", str(sent.getAsJsonObject(), "mod_mobile_name"));
						order.add(module);
					}
			app.add("modules", order);
			return OK;
		}
		case "setModuleDetails":
			for (JsonElement module : app.getAsJsonArray("modules"))
				if (str(module.getAsJsonObject(), "moduleId").equals(r.get("mod_id")))
					rename(module.getAsJsonObject(), r, MODULE_KEYS);
			return OK;
		case "getRows":
			return array(rows(bizId, r.get("mod_id"), r.get("level"), r.get("parent")).stream().map(e -> listRow(e, r.baseUrl)).collect(Collectors.toList())).toString();
		case "setRow": {
			JsonObject row = store.where("elements", "biz_id", bizId).stream().filter(e -> str(e, "moduleId").equals(r.get("md_mod_id"))
					&& str(e, "type").equals("item") && str(e, "id").equals(r.get("md_row_id"))).findFirst().orElse(null);
			if (row == null)
				return error("comunication_error");
			rename(row, r, ROW_KEYS);
			if (r.params.containsKey("md_icon")) row.add("icon", row.get("image"));
			return OK;
		}
		case "getThemes":
			return array(store.table("admin_themes")).toString();
		case "setTheme":
			app.addProperty("biz_theme", r.get("theme_id"));
			return OK;
		case "getStructures":
			return array(items(bizId, "structures", r.baseUrl)).toString();
		case "getHomeLayout": {
			JsonObject home = store.find("admin_home", "biz_id", bizId);
			return home == null ? "{}" : home.toString();
		}
		case "getEmployeeServices":
			return array(items(bizId, "services", r.baseUrl)).toString();
		case "searchCustomers":
			return searchCustomers(bizId, r.get("text"));
		case "getCustomer": {
			JsonObject customer = customer(bizId, r.get("cust_id"));
			return customer == null ? "{}" : customer.toString();
		}
		case "setCustomer": {
			JsonObject customer = customer(bizId, r.get("cust_number"));
			return customer == null ? error("customer_not_found") : save(customer, r, true);
		}
		case "getPlans":
			return array(store.table("admin_plans")).toString();
		case "getInvoices":
			return array(store.where("admin_invoices", "biz_id", bizId)).toString();
		case "purchasePlan":
			// the billing service charges the account's card: it answers unpaid
			JsonObject purchase = row("biz_id", bizId);
			purchase.addProperty("plan_id", r.get("plan_id"));
			store.table("purchases").add(purchase);
			return error("payment_declined");
		case "getElements": {
			JsonObject reply = new JsonObject();
			reply.addProperty("code", "1");
			reply.add("data", array(page(bizId, r.get("mod_id"), r.get("parent")).stream().map(AdminApi::composer).collect(Collectors.toList())));
			return reply.toString();
		}
		case "setElements":
			return setElements(bizId, r);
		case "upload": {
			JsonObject upload = row("bucket", r.get("bucket"));
			upload.addProperty("path", r.get("path"));
			upload.addProperty("type", r.get("type"));
			upload.addProperty("size", java.util.Base64.getMimeDecoder().decode(r.get("file")).length);
			store.table("uploads").add(upload);
			JsonObject reply = new JsonObject();
			reply.addProperty("code", "1");
			reply.addProperty("url", String.format("%s/%s/%s", r.baseUrl, r.get("bucket"), r.get("path")));
			return reply.toString();
		}
		case "getLoyalty": {
			JsonObject reply = new JsonObject();
			reply.add("programs", array(store.where("loyalty_programs", "biz_id", bizId)));
			reply.add("services", array(items(bizId, "services", r.baseUrl)));
			reply.add("products", array(items(bizId, "products", r.baseUrl)));
			return reply.toString();
		}
		case "getItems":
			return array(items(bizId, r.get("kind"), r.baseUrl)).toString();
		case "setItem":
			return setItem(bizId, r);
		case "setLoyaltyDetails":
			return setLoyaltyDetails(bizId, r);
		case "setLoyaltyStamps":
		case "setLoyaltyRewards": {
			JsonObject program = loyalty(bizId, r.get("loyalty_id"));
			return program == null ? error("loyalty_not_found") : save(program, r, false);
		}
		}
		return null;
	}

	/** Each kind of item: its form's keys and the item's keys they are kept under, the id first. */
	private static final Map<String, String[]> ITEM_KEYS = Map.of(
			"employees", new String[]{"employeeid", "be_id"},
			"services", new String[]{"serviceID", "bmt_id", "serviceName", "bmt_name", "serviceDescription", "bmt_desc",
					"on_mobile", "bmt_mobile_active", "color", "bmt_color"},
			"products", new String[]{"product_id", "id", "md_head", "name", "md_icon", "icon", "md_original_price", "originalPrice",
					"md_info1", "sku", "md_weight", "weight", "md_has_discount", "discount"},
			"classes", new String[]{"class_id", "id", "class_name", "name", "class_desc", "description", "class_cap", "capacity",
					"class_duration", "duration", "service", "serviceId", "employees", "employeeIds", "dur_by_serv", "durationByService"},
			"categories", new String[]{"category_id", "id", "md_head", "name"},
			"coupons", new String[]{"coupon_id", "couponId", "md_head", "title", "md_icon", "image", "md_desc", "shortDescription",
					"md_info", "description", "md_info1", "terms", "md_info2", "disclaimer", "md_info3", "usageLimit", "md_info4",
					"userLimit", "md_info5", "couponType", "md_int1", "discountKind", "md_int2", "buyAmount", "md_int3", "freeAmount",
					"md_price", "discountValue", "coupon_price", "price", "md_date1", "validFrom", "md_date2", "validTo", "item_id", "itemId"},
			"groups", new String[]{"groupid", "id", "cg_name", "name", "cg_description", "description"},
			"structures", new String[]{"biz_mod_struct", "struct", "biz_mod_mobile_name", "mobileName", "biz_logo", "logo",
					"default_employee", "defaultEmployee", "default_service", "defaultService"});

	/**
	 * What the forms post under another name than the record keeps it (the one value of both names): the app's name,
	 * copyright, icon, welcome screen and logo of the store listing and the brand, and the settings' and address's
	 * category, country, state, time zone and text direction.
	 */
	private static final String[][] RECORD_KEYS = {{"app_name", "biz_short_name", "app_name"}, {"copyright", "biz_copyright", "copyright"},
			{"icon", "app_icon_url", "biz_icon"}, {"app_icon_data", "app_icon_url", "biz_icon"}, {"splash", "app_launch_url", "biz_splash"},
			{"app_launch_data", "app_launch_url", "biz_splash"}, {"app_logo_data", "biz_logo"}, {"sub_category", "biz_sub_category_id"},
			{"country", "biz_country", "biz_addr_country_id"}, {"biz_country", "biz_country", "biz_addr_country_id"},
			{"state", "biz_state", "biz_addr_state_id"}, {"biz_state", "biz_state", "biz_addr_state_id"},
			{"time_zone", "biz_time_zone"}, {"text_dir", "biz_dir"}};

	/**
	 * The record as the owner's app reads it: its modules under the owner's keys (the name is also the mobile name; an icon
	 * of the app's drawings, modN.svg, is the address of its picture, /modimg/modN.png, as the module pictures), and
	 * the app's icon, logo and welcome screen that the record names are the addresses of their pictures in /bizImages.
	 */
	private static JsonObject owner(JsonObject app, String baseUrl) {
		JsonObject copy = app.deepCopy();
		for (String key : new String[]{"biz_icon", "biz_logo", "biz_splash"})
			address(copy, key, baseUrl);
		JsonArray modules = new JsonArray();
		for (JsonElement item : app.getAsJsonArray("modules")) {
			JsonObject module = item.getAsJsonObject();
			JsonObject owned = row("mod_id", str(module, "moduleId"));
			owned.addProperty("mod_name", module.has("pageName") ? str(module, "pageName") : str(module, "name"));
			owned.addProperty("mod_mobile_name", str(module, "name"));
			owned.addProperty("mod_icon", str(module, "icon").startsWith("http") ? str(module, "icon") : baseUrl + "/modimg/" + str(module, "icon").replace(".svg", ".png"));
			owned.addProperty("visible", module.has("visible") ? str(module, "visible") : "1");
			owned.addProperty("mod_view_type", str(module, "viewType"));
			modules.add(owned);
		}
		copy.add("modules", modules);
		return copy;
	}

	/**
	 * The items that the business app reads under other keys than the owner's: the owner's key and the item's, which
	 * the table keeps (a product's picture and price as its shop row's; a coupon's as the coupons' of app_market.php, whose
	 * item is the one claimed, the owner's sold item soldItemId).
	 */
	private static final Map<String, String[]> OWNER_KEYS = Map.of(
			"products", new String[]{"icon", "image", "originalPrice", "price"},
			"coupons", new String[]{"couponId", "id", "title", "header", "description", "fullDescription", "shortDescription", "description",
					"validTo", "endDate", "itemId", "soldItemId"});

	/** The table of the kind of items, and the key of the business in it. */
	private static String[] table(String kind) {
		return kind.equals("categories") ? new String[]{"product_categories", "biz_id"} : kind.equals("coupons") ? new String[]{"coupons", "bizId"} : new String[]{kind, "biz_id"};
	}

	/** A module's details (its page name, its name in the app, its icon) and a list's row (title, subtitle, card image, a video's link): form keys and record keys. */
	private static final String[][] MODULE_KEYS = {{"mod_name", "pageName"}, {"mod_mobile_name", "name"}, {"mod_icon", "icon"}},
			ROW_KEYS = {{"md_head", "name"}, {"md_desc", "description"}, {"md_icon", "image"}, {"md_info", "url"}};

	/** The posted fields of the form keys into the row under its keys (a picture kept as an upload). */
	private void rename(JsonObject row, Request r, String[][] keys) {
		Map<String, String> params = new java.util.HashMap<>();
		for (String[] key : keys)
			if (r.params.containsKey(key[0])) params.put(key[1], r.get(key[0]));
		save(row, new Request(params, r.client, r.baseUrl), true);
	}

	/** A list module's rows on a page, as user_api.php serves them: on the first level (parent 0) by level, else those of the page. */
	private List<JsonObject> rows(String bizId, String modId, String level, String parent) {
		return store.where("elements", "biz_id", bizId).stream().filter(e -> str(e, "moduleId").equals(modId) && str(e, "type").equals("item") && onPage(e, level, parent))
				.collect(Collectors.toList());
	}

	/**
	 * A row as the owner's forms read it (an Element): the app's name its title, its picture (or a gallery's icon; a name
	 * is one of bizImages) its card image and thumbnail, its link the info.
	 */
	private static JsonObject listRow(JsonObject e, String baseUrl) {
		String picture = e.has("image") ? str(e, "image") : str(e, "icon");
		JsonObject row = new JsonObject();
		for (String key : new String[]{"moduleId", "levelNo", "parentId", "childCount", "viewType"})
			if (e.has(key)) row.add(key, e.get(key));
		row.add("rowId", e.get("id"));
		row.addProperty("title", str(e, "name"));
		row.addProperty("description", str(e, "description"));
		row.addProperty("icon", picture);
		address(row, "icon", baseUrl);
		row.addProperty("info", str(e, "url"));
		row.addProperty("content", e.has("childCount") && e.get("childCount").getAsInt() > 0 ? "1" : "0");
		row.add("pictures", row("1", str(row, "icon")));
		return row;
	}

	/** The business's items of the kind, under the owner's keys, a picture that an item names as its address. */
	private List<JsonObject> items(String bizId, String kind, String baseUrl) {
		String[] keys = OWNER_KEYS.getOrDefault(kind, new String[0]);
		return store.where(table(kind)[0], table(kind)[1], bizId).stream().map(row -> {
			JsonObject item = row.deepCopy();
			for (int i = 0; i < keys.length; i += 2)
				if (row.has(keys[i + 1])) item.add(keys[i], row.get(keys[i + 1]));
			for (String key : new String[]{"image", "icon"})
				address(item, key, baseUrl);
			return item;
		}).collect(Collectors.toList());
	}

	/** A picture that the row names under the key becomes the address of its picture in /bizImages. */
	private static void address(JsonObject row, String key, String baseUrl) {
		if (!str(row, key).isEmpty() && !str(row, key).startsWith("http")) row.addProperty(key, baseUrl + "/bizImages/" + str(row, key));
	}

	/** The item's key in the table for the owner's key. */
	private static String stored(String kind, String key) {
		String[] keys = OWNER_KEYS.getOrDefault(kind, new String[0]);
		for (int i = 0; i < keys.length; i += 2)
			if (keys[i].equals(key)) return keys[i + 1];
		return key;
	}

	/**
	 * The item of the form's id (a new one, with an id no item of the table has, when there is none) takes the posted
	 * fields under its own keys; a value replaces a number or a yes/no ("1") as such. A new product is a row of the shop
	 * (module 9) in the category the request names, its page its own; a new coupon's item, claimed in the business app, is
	 * 5000 and its id. The reply's data is the item's id.
	 */
	private String setItem(String bizId, Request r) {
		String kind = r.get("kind"), idKey = stored(kind, ITEM_KEYS.get(kind)[1]);
		String[] keys = ITEM_KEYS.get(kind);
		String id = r.get(keys[0]);
		List<JsonObject> table = store.table(table(kind)[0]);
		JsonObject item = store.where(table(kind)[0], table(kind)[1], bizId).stream().filter(i -> str(i, idKey).equals(id)).findFirst().orElse(null);
		if (item == null) {
			item = row(table(kind)[1], bizId);
			int next = 1 + table.stream().mapToInt(i -> (int) Double.parseDouble(str(i, idKey).isEmpty() ? "0" : str(i, idKey))).max().orElse(0);
			item.addProperty(idKey, String.valueOf(next));
			if (kind.equals("products") || kind.equals("categories")) {
				boolean product = kind.equals("products");
				item.addProperty(idKey, next);
				item.addProperty("moduleId", 9);
				item.addProperty("levelNo", product ? 2 : 1);
				item.addProperty("parentId", product ? next : 0);
				item.addProperty("type", product ? "product" : "category");
				if (product) {
					item.addProperty("itemId", next);
					item.addProperty("category", r.get("category"));
					item.addProperty("viewType", "Info");
					item.addProperty("currency", str(store.find("bizapps", "biz_id", bizId), "biz_currency"));
				}
			} else if (kind.equals("coupons")) {
				item.addProperty("itemId", String.valueOf(5000 + next));
				for (String key : new String[]{"timeLeft", "hours", "disclaimer", "fullDescription", "terms", "endDate"})
					item.addProperty(key, "");
				item.addProperty("vat", "0");
			}
			table.add(item);
		}
		Map<String, String> params = new java.util.HashMap<>();
		for (Map.Entry<String, String> field : r.params.entrySet()) {
			String key = field.getKey();
			for (int i = 0; i < keys.length; i += 2)
				if (keys[i].equals(key)) key = keys[i + 1];
			key = stored(kind, key);
			if (!key.equals("kind") && !key.equals("category") && !key.equals(idKey)) params.put(key, field.getValue());
		}
		// "Set the duration by" posts the index of its choice: the first (0) is by service
		params.computeIfPresent("durationByService", (key, index) -> String.valueOf(index.equals("0")));
		// a coupon sold is an item of the shop (5000 and the coupon's id), one not sold has none and the price 0
		if ("1".equals(params.get("sell_coupon")) && params.getOrDefault("soldItemId", "").matches("0?"))
			params.put("soldItemId", String.valueOf(5000 + Integer.parseInt(str(item, idKey))));
		else if ("0".equals(params.get("sell_coupon")))
			params.putAll(Map.of("soldItemId", "0", "price", "0"));
		JsonObject before = item.deepCopy();
		save(item, new Request(params, r.client, r.baseUrl), true);
		if (kind.equals("employees") && str(item, "be_pic").isEmpty()) // one saved without a picture gets the default picture
			item.addProperty("be_pic", r.baseUrl + "/bizImages/default_employee.png");
		if (kind.equals("coupons")) // the business app's label of its type
			item.addProperty("type", Map.of("1", "Discount", "2", "1+1", "3", "Custom").getOrDefault(str(item, "couponType"), ""));
		for (String key : before.keySet()) {
			JsonElement old = before.get(key);
			if (!old.isJsonPrimitive() || !item.get(key).isJsonPrimitive() || item.get(key).getAsString().isEmpty()) continue;
			if (old.getAsJsonPrimitive().isBoolean())
				item.addProperty(key, item.get(key).getAsString().equals("1") || item.get(key).getAsString().equals("true"));
			else if (old.getAsJsonPrimitive().isNumber())
				item.addProperty(key, new java.math.BigDecimal(item.get(key).getAsString()));
		}
		JsonObject reply = row("code", "1");
		reply.addProperty("data", str(item, idKey));
		return reply.toString();
	}

	private static JsonObject row(String key, String value) {
		JsonObject row = new JsonObject();
		row.addProperty(key, value);
		return row;
	}

	private static String error(String message) {
		JsonObject reply = row("code", "0");
		reply.addProperty("message", message);
		return reply.toString();
	}

	/**
	 * The posted fields into the row. A work day (day_N, the JSON of {day_no, day_start_hour,
	 * day_end_hour, day_is_active}) replaces that day of the row's work_hours; a picture sent as
	 * Base64 is kept as an upload and the row gets its URL. The forms of the app's form builder encode
	 * each value once more before the body is encoded (encodedTwice): those are decoded again.
	 */
	private String save(JsonObject target, Request r, boolean encodedTwice) {
		for (Map.Entry<String, String> field : r.params.entrySet()) {
			String key = field.getKey();
			if (key.equals("action") || key.equals("bizid"))
				continue;
			if (encodedTwice)
				field.setValue(decode(field.getValue()));
			if (key.matches("day_[0-6]") && target.has("work_hours")) {
				JsonObject day = JsonParser.parseString(field.getValue()).getAsJsonObject();
				JsonArray hours = target.getAsJsonArray("work_hours");
				for (int i = 0; i < hours.size(); i++)
					if (str(hours.get(i).getAsJsonObject(), "day_no").equals(str(day, "day_no")))
						hours.set(i, day);
			} else if (field.getValue().startsWith("iVBORw0KGgo")) {
				// each picture its own file: the field's name and the upload's number
				String path = String.format("%s_%d.png", key, store.table("uploads").size() + 1);
				JsonObject upload = row("bucket", "bizImages");
				upload.addProperty("path", path);
				store.table("uploads").add(upload);
				target.addProperty(key, String.format("%s/bizImages/%s", r.baseUrl, path));
			} else {
				target.addProperty(key, field.getValue());
			}
		}
		return OK;
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return value;
		}
	}

	private String searchCustomers(String bizId, String text) {
		String wanted = text.trim().toLowerCase(Locale.ROOT);
		List<JsonObject> found = store.where("admin_customers", "cust_biz_id", bizId).stream()
				.filter(c -> !wanted.isEmpty() && (str(c, "cust_first_name") + " " + str(c, "cust_email") + " " + str(c, "cust_phone1"))
						.toLowerCase(Locale.ROOT).contains(wanted))
				.collect(Collectors.toList());
		if (found.isEmpty())
			return "0";
		JsonObject rows = new JsonObject();
		JsonArray list = new JsonArray();
		list.add(new JsonObject());
		list.get(0).getAsJsonObject().add("customer_data", array(found));
		rows.add("rows", list);
		return rows.toString();
	}

	private JsonObject customer(String bizId, String id) {
		return store.where("admin_customers", "cust_biz_id", bizId).stream()
				.filter(c -> str(c, "cust_id").equals(id)).findFirst().orElse(null);
	}

	private JsonObject loyalty(String bizId, String id) {
		return store.where("loyalty_programs", "biz_id", bizId).stream()
				.filter(p -> str(p, "loyalty_id").equals(id)).findFirst().orElse(null);
	}

	/** A new programme (loyalty_id "0") gets the next card id; the reply's data is the programme's id. */
	private String setLoyaltyDetails(String bizId, Request r) {
		JsonObject program = loyalty(bizId, r.get("loyalty_id"));
		if (program == null) {
			if (!r.get("loyalty_id").equals("0"))
				return error("loyalty_not_found");
			program = row("biz_id", bizId);
			program.addProperty("loyalty_id", LoyaltyApi.nextCardId(store));
			store.table("loyalty_programs").add(program);
		}
		String id = str(program, "loyalty_id");
		save(program, r, true);
		program.addProperty("loyalty_id", id);
		JsonObject reply = row("code", "1");
		reply.addProperty("data", id);
		return reply.toString();
	}

	/** The Composer's kinds of page elements (a module's other rows are its items, categories and products). */
	private static final List<String> PAGE_TYPES = List.of("Paragraph", "Image", "Image_Free", "PDF", "Web_Link", "Slider",
			"large_text", "Phone", "quote", "Audio", "Video", "Map");

	/** The page's elements, as user_api.php serves them to the business app. */
	private List<JsonObject> page(String bizId, String modId, String parent) {
		return store.where("elements", "biz_id", bizId).stream().filter(e -> str(e, "moduleId").equals(modId)
				&& str(e, "parentId").equals(parent) && PAGE_TYPES.contains(str(e, "type"))).collect(Collectors.toList());
	}

	/**
	 * An element of the page as the Composer reads it (BizSelector.parseElements): the element's title is its label
	 * (md_head, md_desc), its text or link md_info (a map's country, its address md_info1..5), its data md_pictures.
	 */
	private static JsonObject composer(JsonObject e) {
		JsonObject md = row("md_row_id", str(e, "id"));
		md.addProperty("md_element", str(e, "element"));
		md.addProperty("md_type", str(e, "type"));
		md.addProperty("md_head", str(e, "title"));
		md.addProperty("md_desc", str(e, "title"));
		md.addProperty("md_info", str(e, "type").equals("Map") ? str(e, "country") : str(e, "description").isEmpty() ? str(e, "content") : str(e, "description"));
		for (int i = 0; i < ADDRESS.length; i++)
			md.addProperty("md_info" + (i + 1), str(e, ADDRESS[i]));
		md.add("md_pictures", e.has("jsonData") ? e.get("jsonData") : new JsonObject());
		return md;
	}

	private static final String[] ADDRESS = {"state", "city", "street", "number", "postcode"};

	/**
	 * The page's elements become the ones the Composer sent, in their order, as the business app reads them (an
	 * element kept keeps its other keys): the label its title (a PDF's md_head), md_info its text and content (a map's
	 * content its address), md_pictures its data. A new element (md_row_id 0) gets an id no row has.
	 */
	private String setElements(String bizId, Request r) {
		JsonArray elements = JsonParser.parseString(r.get("elements")).getAsJsonArray();
		List<JsonObject> table = store.table("elements");
		int next = 1 + Math.max(table.stream().mapToInt(e -> e.has("id") ? e.get("id").getAsInt() : 0).max().orElse(0),
				elements.asList().stream().mapToInt(e -> e.getAsJsonObject().get("md_row_id").getAsInt()).max().orElse(0));
		List<JsonObject> before = page(bizId, r.get("mod_id"), r.get("parent"));
		table.removeAll(before);
		for (JsonElement element : elements) {
			JsonObject md = element.getAsJsonObject();
			JsonObject e = before.stream().filter(row -> str(row, "id").equals(str(md, "md_row_id"))).findFirst()
					.map(JsonObject::deepCopy).orElseGet(JsonObject::new);
			String type = str(md, "md_type");
			e.addProperty("biz_id", bizId);
			e.addProperty("id", str(md, "md_row_id").equals("0") ? next++ : md.get("md_row_id").getAsInt());
			e.addProperty("moduleId", Integer.parseInt(r.get("mod_id")));
			e.addProperty("levelNo", Integer.parseInt(r.get("level")));
			e.addProperty("parentId", Integer.parseInt(r.get("parent")));
			e.addProperty("element", md.get("md_element").getAsInt());
			e.addProperty("type", type);
			e.addProperty("title", str(md, type.equals("PDF") ? "md_head" : "md_desc"));
			e.addProperty("description", str(md, "md_info"));
			e.addProperty("content", type.equals("Map") ? String.format("%s %s, %s", str(md, "md_info4"), str(md, "md_info3"), str(md, "md_info2")) : str(md, "md_info"));
			if (type.equals("Map")) {
				e.addProperty("country", str(md, "md_info"));
				for (int i = 0; i < ADDRESS.length; i++)
					e.addProperty(ADDRESS[i], str(md, "md_info" + (i + 1)));
			}
			e.add("jsonData", md.get("md_pictures"));
			table.add(e);
		}
		return OK;
	}
}
