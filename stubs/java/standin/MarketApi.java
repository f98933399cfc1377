// Stand-in for the PapTap backend, which cannot be had: /api/app_market.php, the marketplace's calls.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Tables: categories, subcategories, businesses (with their modules), coupons, claims (coupon_id, code,
 * client, redeemed: epoch seconds, "" until redeemed), feed, reviews (biz_id, client, name, rating, text, date), installs, stats.
 */
public class MarketApi extends Api {
	/** Rows per page of the coupon and feed lists. */
	static final int PAGE = 5;

	public MarketApi(Store store) {
		super(store);
	}

	@Override
	protected String answer(String action, Request r) {
		String bizId = r.get("bizid");
		switch (action) {
		case "getFeatured":
			return featured(r.get("category")).toString();
		case "checkIp": {
			JsonObject biz = store.find("businesses", "ip", r.client);
			return biz == null ? "{}" : app(biz).toString();
		}
		case "bizInfo":
			return bizInfo(bizId, r).toString();
		case "setRating":
			return setRating(bizId, r).toString();
		case "getReviews": {
			JsonObject reply = new JsonObject();
			reply.add("reviews", array(reviews(bizId).stream().map(MarketApi::review).collect(Collectors.toList())));
			return reply.toString();
		}
		case "getRating":
			return average(bizId);
		case "getCategories":
			return array(store.table("categories")).toString();
		case "getSubCategories":
			return array(store.where("subcategories", "cat_id", r.get("cat_id"))).toString();
		case "getBusinesses":
			return apps(store.where("businesses", "sub_cat_id", r.get("sub_cat_id")).stream()).toString();
		case "searchBusinesses": {
			String keyword = r.get("keyword").trim().toLowerCase(Locale.ROOT);
			return orEnd(apps(store.table("businesses").stream().filter(biz -> !keyword.isEmpty()
					&& (str(biz, "biz_short_name") + " " + str(biz, "description")).toLowerCase(Locale.ROOT).contains(keyword))), "biz_id").toString();
		}
		case "getNearby":
			return orEnd(nearby(r), "biz_id").toString();
		case "getCoupons":
			return orEnd(coupons(bizId, r), "id").toString();
		case "getRedeemDate": {
			JsonObject claim = store.find("claims", "code", r.get("code"));
			return claim == null ? "" : str(claim, "redeemed");
		}
		case "submitOrder":
			return claim(bizId, r);
		case "getFeed":
			return orEnd(feed(bizId, r.get("last_id")), "recordID").toString();
		case "installApp":
			if (store.find("businesses", "biz_id", bizId) == null)
				return "App not found";
			if (mine("installs", bizId, r).isEmpty())
				store.table("installs").add(row(bizId, r));
			return "ok";
		case "uninstallApp":
		case "deleteFavorite":
			store.table("installs").removeAll(mine("installs", bizId, r));
			return "ok";
		case "stats": {
			JsonObject event = row(bizId, r);
			event.addProperty("event", r.get("event"));
			event.addProperty("page", r.get("page"));
			event.addProperty("time", String.valueOf(System.currentTimeMillis() / 1000));
			store.table("stats").add(event);
			return "ok";
		}
		default:
			return null;
		}
	}

	private JsonObject featured(String category) {
		List<JsonObject> bizs = store.table("businesses").stream()
				.filter(biz -> category.equals("0") || category.equals(str(biz, "cat_id"))).collect(Collectors.toList());
		JsonObject reply = new JsonObject();
		reply.addProperty("category", category);
		reply.add("cat", array(store.table("categories")));
		reply.add("editors_app", apps(bizs.stream().filter(biz -> str(biz, "editors").equals("1"))));
		reply.add("new_app", apps(bizs.stream().sorted(Comparator.comparing((JsonObject biz) -> number(str(biz, "biz_id"))).reversed())));
		reply.add("top_app", apps(bizs.stream().sorted(Comparator.comparing((JsonObject biz) -> number(average(str(biz, "biz_id")))).reversed())));
		return reply;
	}

	/** A business as the app lists it: its row less the modules, with cat_name, rating and biz_modules (a JSON string). */
	private JsonObject app(JsonObject biz) {
		JsonObject app = biz.deepCopy();
		app.remove("modules");
		JsonObject category = store.find("categories", "cat_id", str(biz, "cat_id"));
		app.addProperty("cat_name", category == null ? "" : str(category, "cat_name"));
		app.addProperty("rating", average(str(biz, "biz_id")));
		JsonArray modules = new JsonArray();
		for (var module : biz.getAsJsonArray("modules")) {
			JsonObject m = new JsonObject();
			m.addProperty("mod_name", str(module.getAsJsonObject(), "mod_name"));
			m.addProperty("mod_pic", str(module.getAsJsonObject(), "mod_pic"));
			modules.add(m);
		}
		app.addProperty("biz_modules", modules.toString());
		return app;
	}

	private JsonArray apps(Stream<JsonObject> bizs) {
		return array(bizs.map(this::app).collect(Collectors.toList()));
	}

	/** An empty list is answered as one row whose key is "error": the app's end-of-list mark. */
	private static JsonArray orEnd(JsonArray rows, String key) {
		if (rows.size() == 0) {
			JsonObject end = new JsonObject();
			end.addProperty(key, "error");
			rows.add(end);
		}
		return rows;
	}

	private JsonObject bizInfo(String bizId, Request r) {
		JsonObject biz = store.find("businesses", "biz_id", bizId);
		if (biz == null)
			return new JsonObject();
		JsonObject info = app(biz);
		info.addProperty("id", bizId);
		info.addProperty("name", str(biz, "biz_short_name"));
		info.addProperty("subtitle", str(biz, "subtitle"));
		info.addProperty("icon", r.baseUrl + "/icon/" + str(biz, "biz_icon"));
		info.addProperty("backdrop", r.baseUrl + "/bizImages/" + str(biz, "backdrop"));
		info.addProperty("preview_info", str(biz, "biz_layout"));
		info.addProperty("preview_extra", str(biz, "ms_view_type"));
		JsonArray modules = new JsonArray();
		for (var module : biz.getAsJsonArray("modules")) {
			JsonObject m = new JsonObject();
			m.addProperty("id", str(module.getAsJsonObject(), "mod_id"));
			m.addProperty("name", str(module.getAsJsonObject(), "mod_name"));
			m.addProperty("description", str(module.getAsJsonObject(), "description"));
			modules.add(m);
		}
		info.add("modules", modules);
		ratings(bizId, r).entrySet().forEach(e -> info.add(e.getKey(), e.getValue()));
		return info;
	}

	/** One review per user and app: a new rating replaces the user's last one. */
	private JsonObject setRating(String bizId, Request r) {
		if (store.find("businesses", "biz_id", bizId) == null)
			return new JsonObject();
		store.table("reviews").removeAll(mine("reviews", bizId, r));
		JsonObject review = row(bizId, r);
		review.addProperty("name", r.get("name"));
		review.addProperty("rating", r.get("rating"));
		review.addProperty("text", r.get("review"));
		review.addProperty("date", String.valueOf(System.currentTimeMillis() / 1000));
		store.table("reviews").add(review);
		return ratings(bizId, r);
	}

	/** reviews (the newest three), my_reviews, avarage (sic), rates (count per star) and review_count of an app. */
	private JsonObject ratings(String bizId, Request r) {
		List<JsonObject> reviews = reviews(bizId);
		JsonObject reply = new JsonObject();
		reply.add("reviews", array(reviews.stream().limit(3).map(MarketApi::review).collect(Collectors.toList())));
		reply.add("my_reviews", array(mine("reviews", bizId, r).stream().map(MarketApi::review).collect(Collectors.toList())));
		reply.addProperty("avarage", average(bizId));
		JsonArray rates = new JsonArray();
		for (int star = 1; star <= 5; star++) {
			final int s = star;
			JsonObject rate = new JsonObject();
			rate.addProperty("rate", String.valueOf(star));
			rate.addProperty("count", String.valueOf(reviews.stream().filter(review -> stars(review) == s).count()));
			rates.add(rate);
		}
		reply.add("rates", rates);
		reply.addProperty("review_count", String.valueOf(reviews.size()));
		return reply;
	}

	/** The app's reviews, newest first. */
	private List<JsonObject> reviews(String bizId) {
		List<JsonObject> reviews = store.where("reviews", "biz_id", bizId);
		reviews.sort(Comparator.comparing((JsonObject review) -> number(str(review, "date"))).reversed());
		return reviews;
	}

	private static JsonObject review(JsonObject row) {
		JsonObject review = new JsonObject();
		for (String key : new String[] {"rating", "name", "text", "date", "image"})
			review.addProperty(key, str(row, key));
		return review;
	}

	private static int stars(JsonObject review) {
		return Math.max(1, Math.min(5, Math.round(Float.parseFloat(str(review, "rating")))));
	}

	/** The mean of the app's stored ratings, two decimals at most; "0" when none. */
	private String average(String bizId) {
		double average = store.where("reviews", "biz_id", bizId).stream()
				.mapToDouble(review -> Double.parseDouble(str(review, "rating"))).average().orElse(0);
		return String.valueOf(Math.round(average * 100) / 100.0);
	}

	/** Businesses within radius (km or mile) of lat/lng, of the category (cat_id "0" = all), nearest first. */
	private JsonArray nearby(Request r) {
		double lat = Double.parseDouble(r.get("lat")), lng = Double.parseDouble(r.get("lng"));
		double radiusKm = Double.parseDouble(r.get("radius")) * (r.get("unit").equals("mile") ? 1.609344 : 1);
		String category = r.get("cat_id");
		return apps(store.table("businesses").stream()
				.filter(biz -> !str(biz, "lati").isEmpty() && (category.equals("0") || category.equals(str(biz, "cat_id"))))
				.filter(biz -> km(lat, lng, biz) <= radiusKm)
				.sorted(Comparator.comparing((JsonObject biz) -> km(lat, lng, biz))));
	}

	private static double km(double lat, double lng, JsonObject biz) {
		double lat2 = Math.toRadians(Double.parseDouble(str(biz, "lati"))), lat1 = Math.toRadians(lat);
		double dLat = lat2 - lat1, dLng = Math.toRadians(Double.parseDouble(str(biz, "long")) - lng);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	/**
	 * A page of coupons, newest first: of one business (bizid "" or "0" = all), or the one coupon parent_id,
	 * after last_id ("" or "0" = from the start). claimed counts the stored claims; redeemCode is the
	 * caller's own claim code, "" when the caller has not claimed it.
	 */
	private JsonArray coupons(String bizId, Request r) {
		String lastId = r.get("last_id"), parentId = r.get("parent_id");
		return array(page(store.table("coupons").stream()
				.filter(c -> ofBiz(bizId, c, "bizId"))
				.filter(c -> parentId.isEmpty() || parentId.equals(str(c, "id"))), "id", lastId)
				.map(c -> {
					JsonObject coupon = c.deepCopy();
					JsonObject biz = store.find("businesses", "biz_id", str(c, "bizId"));
					JsonObject app = biz == null ? new JsonObject() : app(biz);
					coupon.addProperty("bizIcon", str(app, "biz_icon"));
					coupon.addProperty("catName", str(app, "cat_name"));
					List<JsonObject> claims = store.where("claims", "coupon_id", str(c, "id"));
					coupon.addProperty("claimed", String.valueOf(claims.size()));
					coupon.addProperty("redeemCode", claims.stream().filter(claim -> r.client.equals(str(claim, "client")))
							.map(claim -> str(claim, "code")).findFirst().orElse(""));
					return coupon;
				}).collect(Collectors.toList()));
	}

	/**
	 * An order of free coupon items ({name, quantity, price, item_id, redeemCode}): a code not yet stored
	 * claims the business's coupon of that item_id, a stored code gives the claim back.
	 */
	private String claim(String bizId, Request r) {
		for (var element : JsonParser.parseString(r.get("items")).getAsJsonArray()) {
			// Main puts a json-simple object into an org.json array, which sends it as a string
			JsonObject item = (element.isJsonPrimitive() ? JsonParser.parseString(element.getAsString()) : element).getAsJsonObject();
			JsonObject coupon = store.where("coupons", "itemId", str(item, "item_id")).stream()
					.filter(c -> bizId.equals(str(c, "bizId"))).findFirst().orElse(null);
			if (coupon == null)
				return "Coupon not found";
			String code = str(item, "redeemCode");
			JsonObject claim = store.find("claims", "code", code);
			if (claim != null) {
				store.table("claims").remove(claim);
			} else {
				claim = new JsonObject();
				claim.addProperty("coupon_id", str(coupon, "id"));
				claim.addProperty("code", code);
				claim.addProperty("client", r.client);
				claim.addProperty("redeemed", "");
				store.table("claims").add(claim);
			}
		}
		return "ok";
	}

	/** A page of feed items (as coupons), of one business or all, with their business's icon and name. */
	private JsonArray feed(String bizId, String lastId) {
		return array(page(store.table("feed").stream()
				.filter(item -> ofBiz(bizId, item, "bizID")), "recordID", lastId)
				.map(f -> {
					JsonObject item = f.deepCopy();
					JsonObject biz = store.find("businesses", "biz_id", str(f, "bizID"));
					item.addProperty("bizIcon", biz == null ? "" : str(biz, "biz_icon"));
					item.addProperty("bizShortName", biz == null ? "" : str(biz, "biz_short_name"));
					item.addProperty("cat_id", biz == null ? "" : str(biz, "cat_id"));
					return item;
				}).collect(Collectors.toList()));
	}

	/** One page of rows, newest (highest id) first, after lastId ("" or "0" = from the start). */
	private static Stream<JsonObject> page(Stream<JsonObject> rows, String idKey, String lastId) {
		return rows.filter(row -> lastId.isEmpty() || lastId.equals("0") || number(str(row, idKey)) < number(lastId))
				.sorted(Comparator.comparing((JsonObject row) -> number(str(row, idKey))).reversed())
				.limit(PAGE);
	}

	/** Whether the row's business (field key) is bizId; bizId "" or "0" is any business. */
	private static boolean ofBiz(String bizId, JsonObject row, String key) {
		return bizId.isEmpty() || bizId.equals("0") || bizId.equals(str(row, key));
	}

	/** The caller's rows of a table for one business. */
	private List<JsonObject> mine(String table, String bizId, Request r) {
		return store.where(table, "biz_id", bizId).stream().filter(row -> r.client.equals(str(row, "client"))).collect(Collectors.toList());
	}

	private static JsonObject row(String bizId, Request r) {
		JsonObject row = new JsonObject();
		row.addProperty("biz_id", bizId);
		row.addProperty("client", r.client);
		return row;
	}

	private static double number(String value) {
		return Double.parseDouble(value);
	}
}
