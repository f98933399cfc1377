// Stand-in for the PapTap backend, which cannot be had: /api/user_api.php's reviews of a page or item and the customer's orders.
package standin;

import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Tables: item_reviews (biz_id, cr_mod_id, cr_item_id, cr_item_type, cr_row_id: the reviewed page or item; client: the
 * reviewer, the caller (Request.client); name: the customer's, text, rating, date in epoch seconds, image) and orders
 * (biz_id, cust_id, and the order's keys as the app keeps them: orderId, orderType "order" or "request", title, orderDate,
 * dueDate, paymentStatus "1" paid, items, amounts, ...).
 */
public class ContentApi extends Api {

	public ContentApi(Store store) {
		super(store);
	}

	@Override
	protected String answer(String action, Request r) {
		switch (action) {
		case "getReviews":
			return array(reviews(r).stream().sorted(Comparator.comparing((JsonObject row) -> Long.parseLong(str(row, "date"))).reversed())
					.collect(Collectors.toList())).toString();
		case "getSingleReview": {
			JsonObject mine = mine(r);
			return mine == null ? "{\"rating\":\"0\",\"text\":\"\"}" : mine.toString();
		}
		case "setReview": {
			JsonObject review = mine(r);
			if (review == null) {
				review = new JsonObject();
				for (String key : new String[]{"bizid", "cr_mod_id", "cr_item_id", "cr_item_type", "cr_row_id"})
					review.addProperty(key, r.get(key));
				review.addProperty("client", r.client);
				JsonObject customer = store.where("customers", "biz_id", r.get("bizid")).stream().filter(row -> str(row, "cust_id").equals(r.client)).findFirst().orElse(null);
				review.addProperty("name", customer == null ? "" : str(customer, "cust_first_name"));
				review.addProperty("image", "");
				store.table("item_reviews").add(review);
			}
			review.addProperty("rating", r.get("cr_rating"));
			review.addProperty("text", r.get("cr_text"));
			review.addProperty("date", String.valueOf(System.currentTimeMillis() / 1000));
			JsonObject reply = new JsonObject();
			reply.addProperty("average", average(reviews(r)));
			return reply.toString();
		}
		case "getOrders":
			return array(store.where("orders", "bizid", r.get("bizid")).stream().filter(row -> str(row, "cust_id").equals(r.get("cust_id")))
					.sorted(Comparator.comparing((JsonObject row) -> str(row, "orderDate")).reversed()).collect(Collectors.toList())).toString();
		default:
			return null;
		}
	}

	/** The reviews' average rating ("4.0"). */
	static String average(List<JsonObject> reviews) {
		return String.format(Locale.ROOT, "%.1f", reviews.stream().mapToDouble(row -> Double.parseDouble(str(row, "rating"))).average().orElse(0));
	}

	/** A module's rating: the average of its page's reviews (of no item). */
	static String rating(Store store, String bizId, String modId) {
		return average(store.where("item_reviews", "bizid", bizId).stream().filter(row -> str(row, "cr_mod_id").equals(modId)
				&& str(row, "cr_item_id").equals("0") && str(row, "cr_row_id").equals("0")).collect(Collectors.toList()));
	}

	/** The reviews of the page or item the request names. */
	private List<JsonObject> reviews(Request r) {
		return store.where("item_reviews", "bizid", r.get("bizid")).stream()
				.filter(row -> str(row, "cr_mod_id").equals(r.get("cr_mod_id")) && str(row, "cr_item_id").equals(r.get("cr_item_id"))
						&& str(row, "cr_item_type").equals(r.get("cr_item_type")) && str(row, "cr_row_id").equals(r.get("cr_row_id")))
				.collect(Collectors.toList());
	}

	private JsonObject mine(Request r) {
		return reviews(r).stream().filter(row -> str(row, "client").equals(r.client)).findFirst().orElse(null);
	}
}
