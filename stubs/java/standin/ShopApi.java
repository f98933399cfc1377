// Stand-in for the PapTap backend, which cannot be had: /api/shop_api.php (the cart's calls) and the shop's web pages.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Tables: shops (biz_id, membership_discount: a customer's, terms), benefits (biz_id, cust_id, recordID, redeem_code, data), shipping_methods
 * (biz_id, id, name, price, time, country: "0" = every country), shop_customers (biz_id, customerID, number, ...) and
 * orders (what sendOrder posted, with the order's id, date and states, and cust_id: user_api.php's getOrders lists them). The shop's web pages are {@link Page}s.
 */
public class ShopApi extends Api {

	public ShopApi(Store store) {
		super(store);
	}

	@Override
	protected String answer(String action, Request r) {
		String bizId = r.get("bizid");
		switch (action) {
		case "getData":
			return r.get("type").equals("benefits") ? benefits(bizId, r.get("customerID")).toString() : null;
		case "getShippingFees":
			return array(store.where("shipping_methods", "biz_id", bizId).stream()
					.filter(m -> str(m, "country").equals("0") || str(m, "country").equals(r.get("shipCountry")))
					.map(m -> {
						JsonObject method = new JsonObject();
						for (String key : new String[] {"id", "name", "price", "time"})
							method.addProperty(key, str(m, key));
						return method;
					}).collect(Collectors.toList())).toString();
		case "saveCustomer":
			return saveCustomer(bizId, r);
		case "sendOrder":
			return sendOrder(bizId, r);
		default:
			return null;
		}
	}

	/**
	 * The customer's benefits and the membership discount (percent): a customer of the business has the shop's, a guest
	 * (or a caller the business does not know) none; no benefits is one with recordID "0".
	 */
	private JsonObject benefits(String bizId, String customerId) {
		JsonObject shop = store.find("shops", "biz_id", bizId);
		boolean member = !customerId.isEmpty() && store.where("customers", "biz_id", bizId).stream().anyMatch(c -> str(c, "cust_id").equals(customerId));
		JsonObject reply = new JsonObject();
		reply.addProperty("membershipDiscount", shop == null || !member ? "0" : str(shop, "membership_discount"));
		JsonArray benefits = new JsonArray();
		for (JsonObject benefit : store.where("benefits", "biz_id", bizId))
			if (member && str(benefit, "cust_id").equals(customerId)) benefits.add(benefit);
		if (benefits.size() == 0) {
			JsonObject none = new JsonObject();
			none.addProperty("recordID", "0");
			benefits.add(none);
		}
		reply.add("benefits", benefits);
		return reply;
	}

	/** Keeps the customer's details; the answer is the customer's number with the shop (from 10001). */
	private String saveCustomer(String bizId, Request r) {
		JsonObject customer = null;
		for (JsonObject row : store.where("shop_customers", "biz_id", bizId))
			if (str(row, "customerID").equals(r.get("customerID")))
				customer = row;
		if (customer == null) {
			customer = new JsonObject();
			customer.addProperty("biz_id", bizId);
			customer.addProperty("customerID", r.get("customerID"));
			customer.addProperty("number", String.valueOf(10001 + store.table("shop_customers").size()));
			store.table("shop_customers").add(customer);
		}
		for (String key : new String[] {"cust_first_name", "cust_email", "cust_phone1", "country"})
			customer.addProperty(key, r.get(key));
		return str(customer, "number");
	}

	/** Keeps the order as posted, unpaid: the payment service stands in unpaid; a benefit used on an item is redeemed. The answer is the order's id (from 5001). */
	private String sendOrder(String bizId, Request r) {
		JsonObject order = new JsonObject();
		r.params.forEach((key, value) -> {
			if (!key.equals("action"))
				order.addProperty(key, value);
		});
		String orderId = String.valueOf(5001 + store.table("orders").size());
		order.addProperty("bizid", bizId);
		order.addProperty("cust_id", r.get("customerID"));
		order.addProperty("orderId", orderId);
		order.addProperty("orderType", "order");
		order.addProperty("title", "Order " + orderId);
		order.addProperty("orderDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()));
		order.addProperty("paymentStatus", "0");
		order.addProperty("shippingStatus", "0");
		store.table("orders").add(order);
		for (JsonElement item : JsonParser.parseString(r.get("items")).getAsJsonArray())
			store.table("benefits").removeAll(store.where("benefits", "recordID", str(item.getAsJsonObject(), "rewardId")));
		return orderId;
	}

	/** A web page of the shop: "terms" (MobileShopTerms.php, its terms of sale) or "verify_sale" (checkout/verify_sale.php, where PayPal sends the buyer back with the payment's status). */
	public static class Page extends Api {
		private final String page;

		public Page(Store store, String page) {
			super(store);
			this.page = page;
		}

		@Override
		protected String answer(String action, Request r) {
			if (page.equals("terms")) {
				JsonObject biz = store.find("businesses", "biz_id", r.get("bizid"));
				JsonObject shop = store.find("shops", "biz_id", r.get("bizid"));
				return String.format("<html><body><h2>Terms of sale: %s</h2><p>%s</p></body></html>",
						biz == null ? "" : str(biz, "biz_short_name"), shop == null ? "" : str(shop, "terms"));
			}
			return String.format("<html><body><p>%s</p></body></html>", r.get("status").equals("-1")
					? "The payment was declined." : "The payment is being confirmed.");
		}
	}
}
