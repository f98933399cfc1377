// Stand-in for the PapTap backend, which cannot be had: /api/booking_api.php (classes and appointments) and the cards of
// the home templates (user_api.php getLevel).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Tables: employees (with be_services, the bmt_ids they give; none named: every service), services (the meeting
 * types) and classes, which the owner's app writes too (app_admin.php setItem), class_dates (date_id, class_id, start = the day, from, to: epoch seconds, be_id), bookings (biz_id, cust_id,
 * date_id or emp_id + meet_id + start and end (the start and the service's bmt_duration), comment, order_id, status), cards
 * (a business's home cards: md_* keys, a class card's md_row_id is its date_id). A place is refused when none is left
 * (no_place) or the customer has it already (already_exist); a meeting's time is one employee's, and a meeting overlapping
 * another is refused. A meeting's answer tells its end.
 */
public class BookingApi extends Api {

	public BookingApi(Store store) {
		super(store);
	}

	@Override
	protected String answer(String action, Request r) {
		String bizId = r.get("bizid");
		switch (action) {
		case "getEmployees": {
			JsonObject reply = new JsonObject();
			reply.add("employees", array(items(bizId, "employees").stream()
					.filter(e -> r.get("meet_id").isEmpty() || gives(e, r.get("meet_id"))).collect(Collectors.toList())));
			return reply.toString();
		}
		case "getMeetingTypes": {
			JsonObject employee = item(bizId, "employees", "be_id", r.get("emp_id"));
			JsonObject reply = new JsonObject();
			reply.add("meeting_types", array(items(bizId, "services").stream()
					.filter(s -> employee == null || gives(employee, str(s, "bmt_id"))).collect(Collectors.toList())));
			return reply.toString();
		}
		case "getClass": {
			JsonObject card = item(bizId, "classes", "id", r.get("class_id"));
			return card == null ? "{}" : card.toString();
		}
		case "getClassDates":
			return array(store.where("class_dates", "class_id", r.get("class_id")).stream().map(date -> {
				JsonObject row = date.deepCopy();
				JsonObject employee = item(bizId, "employees", "be_id", str(date, "be_id"));
				row.addProperty("be_name", employee == null ? "" : str(employee, "be_name"));
				row.addProperty("be_pic", employee == null ? "" : str(employee, "be_pic"));
				row.addProperty("booked", booked(str(date, "date_id")).size());
				return row;
			}).collect(Collectors.toList())).toString();
		case "checkBooking":
		case "book": {
			JsonObject reply = new JsonObject();
			String error = refusal(bizId, r);
			reply.addProperty("code", error == null ? "1" : "0");
			if (r.get("date_id").isEmpty()) reply.addProperty("end", String.valueOf(end(bizId, r)));
			if (error != null) reply.addProperty("error", error);
			else if (action.equals("book")) store.table("bookings").add(booking(bizId, r));
			return reply.toString();
		}
		default:
			return null;
		}
	}

	/**
	 * user_api.php getLevel: {rows: the business's cards (a class card with its date's times and places, a product card
	 * with its product's row and price, a card with an employee with their name), membership, extra_data}. Each home
	 * template gets the card types its screen acts on: the swipe cards (116) a product as "product_light" and the
	 * vertical cards (115) none of the classes.
	 */
	JsonObject level(String bizId, String client) {
		JsonObject app = store.find("bizapps", "biz_id", bizId);
		String style = app == null ? "" : str(app, "biz_layout_style");
		JsonArray rows = new JsonArray();
		JsonObject button = null;
		for (JsonObject card : store.where("cards", "biz_id", bizId)) {
			if (str(card, "md_type").equals("class") && (style.equals("116") || style.equals("115"))) continue;
			JsonObject row = card.deepCopy();
			if (str(card, "md_type").equals("product") && style.equals("116")) row.addProperty("md_type", "product_light");
			JsonObject product = str(card, "md_type").equals("product") ? item(bizId, "products", "id", str(card, "md_row_id")) : null;
			if (product != null) {
				product.entrySet().forEach(field -> row.add(field.getKey(), field.getValue()));
				row.addProperty("md_price", str(product, "price"));
			}
			JsonObject date = store.find("class_dates", "date_id", str(card, "md_row_id"));
			if (str(card, "md_type").equals("class") && date != null) {
				JsonObject course = item(bizId, "classes", "id", str(date, "class_id"));
				int used = booked(str(date, "date_id")).size();
				row.addProperty("md_class_id", str(date, "class_id"));
				row.addProperty("md_date", str(date, "start"));
				row.addProperty("md_start_time", str(date, "from"));
				row.addProperty("md_end_time", str(date, "to"));
				row.addProperty("md_price", str(course, "price"));
				row.addProperty("md_duration", str(course, "duration"));
				row.addProperty("md_max_places", str(course, "capacity"));
				row.addProperty("md_used", String.valueOf(used));
				row.addProperty("md_places_left", Integer.parseInt(str(course, "capacity")) - used);
			}
			JsonObject staff = item(bizId, "employees", "be_id", str(card, "md_employee_id"));
			if (staff != null) row.addProperty("md_employee_name", str(staff, "be_name"));
			if (button == null && str(card, "md_element").equals("48")) button = card;
			rows.add(row);
		}
		JsonObject reply = new JsonObject();
		reply.add("rows", rows);
		reply.add("membership", LoyaltyApi.membership(store, bizId, client));
		JsonObject extra = new JsonObject();
		JsonObject employee = button == null ? null : item(bizId, "employees", "be_id", str(button, "md_employee_id"));
		JsonObject service = button == null ? null : item(bizId, "services", "bmt_id", str(button, "md_row_id"));
		extra.addProperty("be_name", employee == null ? "" : str(employee, "be_name"));
		extra.addProperty("be_pic", employee == null ? "" : str(employee, "be_pic"));
		extra.addProperty("bmt_name", service == null ? "" : str(service, "bmt_name"));
		reply.add("extra_data", extra);
		return reply;
	}

	/** Why the place asked for cannot be had, or null. */
	private String refusal(String bizId, Request r) {
		String customer = customer(r);
		if (!r.get("date_id").isEmpty()) {
			JsonObject date = store.find("class_dates", "date_id", r.get("date_id"));
			List<JsonObject> booked = booked(r.get("date_id"));
			if (booked.stream().anyMatch(b -> str(b, "cust_id").equals(customer))) return "already_exist";
			JsonObject course = date == null ? null : item(bizId, "classes", "id", str(date, "class_id"));
			return course == null || booked.size() >= Integer.parseInt(str(course, "capacity")) ? "no_place" : null;
		}
		long start = Long.parseLong(r.get("start")), end = end(bizId, r);
		List<JsonObject> taken = store.where("bookings", "biz_id", bizId).stream().filter(b -> !str(b, "start").isEmpty()
				&& Long.parseLong(str(b, "start")) < end && start < Long.parseLong(str(b, "end"))
				&& (r.get("emp_id").isEmpty() || str(b, "emp_id").isEmpty() || str(b, "emp_id").equals(r.get("emp_id")))).collect(Collectors.toList());
		if (taken.stream().anyMatch(b -> str(b, "cust_id").equals(customer))) return "already_exist";
		return taken.isEmpty() ? null : "no_place";
	}

	private JsonObject booking(String bizId, Request r) {
		JsonObject booking = new JsonObject();
		booking.addProperty("biz_id", bizId);
		booking.addProperty("cust_id", customer(r));
		for (String key : new String[]{"date_id", "class_id", "emp_id", "meet_id", "start", "comment", "order_id", "status"})
			booking.addProperty(key, r.get(key));
		if (r.get("date_id").isEmpty()) booking.addProperty("end", String.valueOf(end(bizId, r)));
		return booking;
	}

	/** A meeting's end (epoch seconds): its start and its service's duration ("h:m:s"). */
	private long end(String bizId, Request r) {
		JsonObject service = item(bizId, "services", "bmt_id", r.get("meet_id"));
		String[] time = (service == null ? "0:0:0" : str(service, "bmt_duration")).split(":");
		return Long.parseLong(r.get("start")) + Long.parseLong(time[0]) * 3600 + Long.parseLong(time[1]) * 60 + Long.parseLong(time[2]);
	}

	/** The customer signed in, else the caller. */
	private static String customer(Request r) {
		return r.get("cust_id").isEmpty() ? r.client : r.get("cust_id");
	}

	private List<JsonObject> booked(String dateId) {
		return store.where("bookings", "date_id", dateId);
	}

	private List<JsonObject> items(String bizId, String kind) {
		return store.where(kind, "biz_id", bizId);
	}

	private JsonObject item(String bizId, String kind, String key, String id) {
		return items(bizId, kind).stream().filter(i -> str(i, key).equals(id)).findFirst().orElse(null);
	}

	/** Whether the employee gives the service: one of those it names, any when it names none. */
	private static boolean gives(JsonObject employee, String serviceId) {
		return !employee.has("be_services") || Arrays.asList(str(employee, "be_services").split(",")).contains(serviceId);
	}
}
