// Stand-in for the PapTap backend, which cannot be had: /api/user_api.php, the business app's calls.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Tables (stubs/data/*.json): bizapps (each business's app with its modules: the business's one record, which app_admin.php
 * reads and writes too), elements (the content rows of the
 * modules: biz_id and the app's Element keys: id, moduleId, levelNo, parentId = the page a row opens (its own id; none: 0),
 * or for a page's element the page it is on, type
 * ("item", "category", "product": its category in category; or an element of a page: Paragraph, Image, ..., product_price,
 * color_attr, ...), name, viewType, childCount, image, price, jsonData {"1": its picture or file}, variants, ...), with the rows of
 * the items the owner keeps through app_admin.php (product_categories, products, classes: see elements), pushes (biz_id, phone "" = every
 * customer), scratchcards, customers (cust_id, biz_id, cust_phone1, ...), verifications (the SMS codes sent: biz_id,
 * phone, code), chats (biz_id, cust_id, type 0 customer / 1 business, message, time). The menu (module 0, or -1:
 * the app's home) lists the app's top modules.
 */
public class UserApi extends Api {
	private final SecureRandom random = new SecureRandom();
	private final LoyaltyApi loyalty;

	public UserApi(Store store) {
		super(store);
		loyalty = new LoyaltyApi(store);
	}

	@Override
	protected String answer(String action, Request r) {
		String bizId = r.get("bizid");
		JsonObject app = store.find("bizapps", "biz_id", bizId);
		switch (action) {
		case "getBizData": {
			JsonArray rows = new JsonArray();
			if (app != null) rows.add(shown(app));
			// each module with its page's rating
			for (JsonElement module : app == null ? new JsonArray() : rows.get(0).getAsJsonObject().getAsJsonArray("modules"))
				module.getAsJsonObject().addProperty("rating", ContentApi.rating(store, bizId, str(module.getAsJsonObject(), "moduleId")));
			return rows.toString();
		}
		case "checkBizUpdate":
			return app == null ? "0" : str(app, "has_update");
		case "downloadBizData": {
			JsonArray rows = menu(app);
			elements(bizId).forEach(rows::add);
			return rows.toString();
		}
		case "downloadMemberData": {
			JsonObject reply = new JsonObject();
			JsonObject customer = customer(bizId, r.get("phone"));
			reply.add("cust_data", customer == null ? new JsonObject() : custData(bizId, customer));
			return reply.toString();
		}
		case "getElements":
			// parent 0: the module's rows of that level; else the page of that id, whatever level is asked (a product's page)
			return r.get("mod_id").equals("0") || r.get("mod_id").equals("-1") ? menu(app).toString()
					: array(rows(bizId, r.get("mod_id")).filter(row -> onPage(row, r.get("level_no"), r.get("parent")))
					.map(row -> onServer(row, r)).collect(Collectors.toList())).toString();
		case "getShopProducts": {
			String text = r.get("search").trim().toLowerCase(Locale.ROOT);
			String parent = r.get("parent");
			List<JsonObject> products = rows(bizId, r.get("mod_id")).filter(row -> str(row, "type").equals("product"))
					.filter(row -> parent.equals("0") || parent.equals("-1") || str(row, "category").equals(parent))
					.filter(row -> str(row, "name").toLowerCase(Locale.ROOT).contains(text)).collect(Collectors.toList());
			if (products.isEmpty()) {
				JsonObject none = new JsonObject();
				none.addProperty("status", "error");
				products.add(none);
			}
			return array(products).toString();
		}
		case "getCategories":
			return array(elements(bizId).stream().filter(row -> str(row, "type").equals("category"))
					.collect(Collectors.toList())).toString();
		case "getPushData":
			return pushData(bizId, r.get("phone")).toString();
		case "getScratchCard": {
			JsonObject reply = new JsonObject();
			reply.add("data", store.find("scratchcards", "card_id", r.get("id")));
			return reply.toString();
		}
		case "sendVerificationCode":
			return sendCode(bizId, r);
		case "verifyCode":
			return verify(bizId, r).toString();
		case "sendChat": {
			JsonObject message = new JsonObject();
			message.addProperty("biz_id", bizId);
			message.addProperty("cust_id", r.get("cust_id"));
			message.addProperty("type", r.get("sender").equals("business") ? 1 : 0);
			message.addProperty("message", r.get("message"));
			message.addProperty("time", java.time.LocalDateTime.now(java.time.ZoneOffset.UTC).withNano(0).toString().replace('T', ' '));
			store.table("chats").add(message);
			return "1";
		}
		case "getLevel":
			return new BookingApi(store).level(bizId, r.client).toString();
		case "getChat":
			return chat(bizId, r.get("cust_id"), r.get("limit")).toString();
		case "getPointsShop":
		case "claimFromPointsShop":
		case "unclaimFromPointsShop":
			return loyalty.answer(action, r);
		case "saveCustomer":
			return str(saveCustomer(bizId, r.get("cust_phone1"), r), "cust_id");
		case "getReviews":
		case "getSingleReview":
		case "setReview":
		case "getOrders":
			return new ContentApi(store).answer(action, r);
		default:
			return null;
		}
	}

	private Stream<JsonObject> rows(String bizId, String modId) {
		return elements(bizId).stream().filter(row -> str(row, "moduleId").equals(modId));
	}

	/**
	 * The business's content rows: its elements, and the rows of the items its owner keeps (app_admin.php): the shop's
	 * categories and products (module 9), each product's page (its picture, name, price, the variants of elements,
	 * description and buy button), and each class a row of the classes (module 3) opening its page.
	 */
	private List<JsonObject> elements(String bizId) {
		List<JsonObject> rows = store.where("elements", "biz_id", bizId);
		rows.addAll(store.where("product_categories", "biz_id", bizId));
		for (JsonObject product : store.where("products", "biz_id", bizId)) {
			int page = product.get("itemId").getAsInt();
			JsonObject image = element(product, page, 1, "product_image"), name = element(product, page, 2, "product_name"),
					price = element(product, page, 3, "product_price"), description = element(product, page, 4, "product_description");
			image.add("jsonData", new JsonObject());
			image.getAsJsonObject("jsonData").addProperty("1", str(product, "image"));
			name.addProperty("title", str(product, "name"));
			for (String key : new String[]{"price", "currency"})
				price.addProperty(key, str(product, key));
			price.addProperty("originalPrice", str(product, "price"));
			description.addProperty("content", str(product, "description"));
			List<JsonObject> variants = rows.stream().filter(row -> row.has("rowId") && str(row, "parentId").equals(String.valueOf(page))
					&& str(row, "moduleId").equals("9")).collect(Collectors.toList());
			rows.removeAll(variants);
			rows.addAll(List.of(product, image, name, price));
			rows.addAll(variants);
			rows.addAll(List.of(description, element(product, page, 5, "shop_button")));
		}
		for (JsonObject course : store.where("classes", "biz_id", bizId)) {
			int id = course.get("id").getAsInt();
			JsonObject row = element(course, id, 0, "item"), paragraph = element(course, id, 1, "Paragraph");
			row.addProperty("id", id);
			row.addProperty("levelNo", 1);
			row.addProperty("itemId", id);
			row.addProperty("childCount", 1);
			row.addProperty("actionButtonFlag", 1);
			String[] keys = {"name", str(course, "name"), "viewType", "Info", "itemType", "class", "actionButtonLabel", "Book a place"};
			for (int i = 0; i < keys.length; i += 2)
				row.addProperty(keys[i], keys[i + 1]);
			paragraph.addProperty("title", str(course, "name"));
			paragraph.addProperty("description", str(course, "description"));
			rows.addAll(List.of(row, paragraph));
		}
		return rows;
	}

	/** The n-th element of the item's page (a class's in module 3, a product's in its own). */
	private static JsonObject element(JsonObject item, int page, int n, String type) {
		JsonObject row = new JsonObject();
		row.addProperty("biz_id", str(item, "biz_id"));
		row.addProperty("id", page * 10 + n);
		row.addProperty("moduleId", item.has("moduleId") ? item.get("moduleId").getAsInt() : 3);
		row.addProperty("levelNo", 2);
		row.addProperty("parentId", page);
		row.addProperty("type", type);
		return row;
	}

	/** The menu's rows (module 0, one level): a row per top-level module of the app, opening its first level. */
	private static JsonArray menu(JsonObject app) {
		JsonArray rows = new JsonArray();
		if (app == null) return rows;
		for (JsonElement item : shown(app).getAsJsonArray("modules")) {
			JsonObject module = item.getAsJsonObject();
			JsonObject row = new JsonObject();
			row.addProperty("biz_id", str(app, "biz_id"));
			row.addProperty("id", Integer.parseInt(str(module, "moduleId")));
			row.addProperty("moduleId", Integer.parseInt(str(module, "moduleId")));
			row.addProperty("levelNo", 0);
			row.addProperty("parentId", 0);
			row.addProperty("childCount", 1);
			row.addProperty("name", str(module, "name"));
			row.addProperty("viewType", str(module, "viewType"));
			row.addProperty("icon", str(module, "icon"));
			rows.add(row);
		}
		return rows;
	}

	/** The app as its customers see it: the modules its owner hid (app_admin.php, visible "0") left out. */
	private static JsonObject shown(JsonObject app) {
		JsonObject copy = app.deepCopy();
		copy.getAsJsonArray("modules").asList().removeIf(module -> str(module.getAsJsonObject(), "visible").equals("0"));
		return copy;
	}

	/** The customer's conversation: {messages: the last limit ones, oldest first, count: all, hash: changes with each message}. */
	private JsonObject chat(String bizId, String custId, String limit) {
		List<JsonObject> all = store.where("chats", "biz_id", bizId).stream().filter(row -> str(row, "cust_id").equals(custId)).collect(Collectors.toList());
		int from = Math.max(0, all.size() - (limit.isEmpty() ? all.size() : Integer.parseInt(limit)));
		JsonObject reply = new JsonObject();
		reply.add("messages", array(all.subList(from, all.size())));
		reply.addProperty("count", all.size());
		reply.addProperty("hash", Integer.toHexString(all.toString().hashCode()));
		return reply;
	}

	/** {push: "<{featured: [the app's pushes for everyone and for this phone, newest first]}>"}. */
	private JsonObject pushData(String bizId, String phone) {
		JsonArray featured = new JsonArray();
		store.where("pushes", "biz_id", bizId).stream()
				.filter(push -> str(push, "phone").isEmpty() || str(push, "phone").equals(phone))
				.sorted((a, b) -> str(b, "push_id").compareTo(str(a, "push_id")))
				.forEach(featured::add);
		JsonObject content = new JsonObject();
		content.add("featured", featured);
		JsonObject reply = new JsonObject();
		reply.addProperty("push", content.toString());
		return reply;
	}

	/**
	 * Sends a new 6-digit code to the phone by SMS (logged where a tester reads it): "1", or "0" for no phone, or for a
	 * phone the business has no customer of when it is given alone (new "1": a customer signing in, not up).
	 */
	private String sendCode(String bizId, Request r) {
		String phone = r.get("phone").trim();
		if (phone.isEmpty() || store.find("bizapps", "biz_id", bizId) == null || r.get("new").equals("1") && customer(bizId, phone) == null)
			return "0";
		String code = String.format("%06d", random.nextInt(1000000));
		store.table("verifications").removeIf(row -> str(row, "biz_id").equals(bizId) && str(row, "phone").equals(phone));
		JsonObject row = new JsonObject();
		row.addProperty("biz_id", bizId);
		row.addProperty("phone", phone);
		row.addProperty("name", r.get("name"));
		row.addProperty("code", code);
		store.table("verifications").add(row);
		String text = "Your verification code: " + code;
		store.send(phone, text);
		System.out.println("stand-in SMS to " + phone + ": " + text);
		return "1";
	}

	/**
	 * The code sent to the phone signs the customer in (a new customer is added with the name given when the code was
	 * sent): {code "1", phone, customer_server_id, cust_data (with its points)}; a wrong code gives {code "0"}.
	 */
	private JsonObject verify(String bizId, Request r) {
		JsonObject reply = new JsonObject();
		String phone = r.get("phone").trim();
		JsonObject sent = store.where("verifications", "biz_id", bizId).stream()
				.filter(row -> str(row, "phone").equals(phone)).findFirst().orElse(null);
		if (sent == null || !str(sent, "code").equals(r.get("code").trim())) {
			reply.addProperty("code", "0");
			return reply;
		}
		store.table("verifications").remove(sent);
		JsonObject customer = customer(bizId, phone);
		if (customer == null) {
			customer = saveCustomer(bizId, phone, null);
			customer.addProperty("cust_first_name", str(sent, "name"));
		}
		reply.addProperty("code", "1");
		reply.addProperty("phone", phone);
		reply.addProperty("customer_server_id", str(customer, "cust_id"));
		reply.add("cust_data", custData(bizId, customer));
		return reply;
	}

	/** The customer's data as the app keeps it, with the points the customer has at the business. */
	private JsonObject custData(String bizId, JsonObject customer) {
		JsonObject data = customer.deepCopy();
		data.add("points", LoyaltyApi.membership(store, bizId, str(customer, "cust_id")).get("points"));
		return data;
	}

	private JsonObject customer(String bizId, String phone) {
		return phone.isEmpty() ? null : store.where("customers", "biz_id", bizId).stream()
				.filter(row -> str(row, "cust_phone1").equals(phone)).findFirst().orElse(null);
	}

	/** The customer of the phone (or of customerID), added when new; the posted fields replace its own. */
	private JsonObject saveCustomer(String bizId, String phone, Request r) {
		JsonObject customer = r != null && !r.get("customerID").isEmpty() ? store.where("customers", "biz_id", bizId).stream()
				.filter(row -> str(row, "cust_id").equals(r.get("customerID"))).findFirst().orElse(null) : customer(bizId, phone);
		if (customer == null) {
			customer = new JsonObject();
			customer.addProperty("cust_id", String.valueOf(1000 + store.table("customers").size() + 1));
			customer.addProperty("biz_id", bizId);
			for (String key : new String[]{"cust_first_name", "cust_email", "cust_phone1", "cust_pic"})
				customer.addProperty(key, "");
			customer.addProperty("cust_phone1", phone);
			store.table("customers").add(customer);
		}
		if (r != null)
			for (String key : new String[]{"cust_first_name", "cust_email", "cust_phone1", "country"})
				if (!r.get(key).isEmpty()) customer.addProperty(key, r.get(key));
		return customer;
	}

	/** The row with its url and its file (data "1") on this server when the seed gives a path ("/pages/...", "/docs/..."). */
	private static JsonObject onServer(JsonObject row, Request r) {
		boolean file = row.has("jsonData") && str(row.getAsJsonObject("jsonData"), "1").startsWith("/");
		if (!str(row, "url").startsWith("/") && !file)
			return row;
		JsonObject copy = row.deepCopy();
		if (str(row, "url").startsWith("/"))
			copy.addProperty("url", r.baseUrl + str(row, "url"));
		if (file)
			copy.getAsJsonObject("jsonData").addProperty("1", r.baseUrl + str(row.getAsJsonObject("jsonData"), "1"));
		return copy;
	}
}
