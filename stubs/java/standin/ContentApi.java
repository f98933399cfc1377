// Stand-in for the PapTap backend, which cannot be had: the business app's content calls of /api/user_api.php.
package standin;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Tables: content (the elements of the businesses' modules: biz_id, md_parent = the parent they are
 * listed under, and the app's Element keys: id, moduleId, levelNo, parentId = the parent their children
 * are listed under, childCount, name, viewType, icon, image, url, price, currency, ...), shop_categories
 * (biz_id, id, name). Paths starting with "/" in icon, image and url are on this server.
 */
public class ContentApi extends Api {

	public ContentApi(Store store) {
		super(store);
	}

	@Override
	protected String answer(String action, Request r) {
		switch (action) {
		case "getElements":
			return reply(module(r).filter(row -> r.get("level_no").isEmpty() || r.get("level_no").equals(str(row, "levelNo")))
					.filter(row -> r.get("parent").equals(str(row, "md_parent"))), r);
		case "getShopProducts": {
			String category = r.get("parent");
			String search = r.get("search").trim().toLowerCase(Locale.ROOT);
			List<JsonObject> products = module(r).filter(row -> category.equals("0") || category.equals("-1") || category.equals(str(row, "md_parent")))
					.filter(row -> str(row, "name").toLowerCase(Locale.ROOT).contains(search)).collect(Collectors.toList());
			if (products.isEmpty()) {
				JsonObject none = new JsonObject();
				none.addProperty("status", "error");
				products.add(none);
			}
			return reply(products.stream(), r);
		}
		case "getCategories":
			return array(store.where("shop_categories", "biz_id", r.get("bizid")).stream()
					.limit(Long.parseLong(r.get("limit"))).collect(Collectors.toList())).toString();
		default:
			return null;
		}
	}

	private Stream<JsonObject> module(Request r) {
		return store.where("content", "biz_id", r.get("bizid")).stream().filter(row -> r.get("mod_id").equals(str(row, "moduleId")));
	}

	private static String reply(Stream<JsonObject> rows, Request r) {
		return array(rows.map(row -> {
			JsonObject element = row.deepCopy();
			for (String key : new String[] {"icon", "image", "url"})
				if (str(row, key).startsWith("/"))
					element.addProperty(key, r.baseUrl + str(row, key));
			return element;
		}).collect(Collectors.toList())).toString();
	}
}
