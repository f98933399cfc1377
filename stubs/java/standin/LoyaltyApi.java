// Stand-in for the PapTap backend, which cannot be had: /api/get_loyalty.php and user_api.php's points shop and membership.
package standin;

import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The customer is the caller (Request.client: the customer id the app sends). Tables (stubs/data/loyalty.json):
 * members (biz_id, client: the customer, points = the balance, points_total = all it ever earned), levels (biz_id, name, points =
 * the total that reaches the level), points_shop (biz_id, id, name, description, price, points = what it costs),
 * loyalty_programs (the business's stamp cards as its owner saves them through app_admin.php: loyalty_id, md_* keys),
 * loyalty_cards (the customers' own: biz_id, client, id, card_type "loyalty" (the customer's stamps on the programme of that
 * id: collected_count) or "points_redeem" (a points-shop item taken: title, description, the points it cost), code,
 * redeem_status "0" until the business redeems it ("2": given back, no code)).
 */
public class LoyaltyApi extends Api {

	public LoyaltyApi(Store store) {
		super(store);
	}

	@Override
	protected String answer(String action, Request r) {
		String bizId = r.get("bizid");
		switch (action) {
		case "": { // get_loyalty.php: the business's stamp card with the caller's stamps (none yet: 0), else the caller's card
			JsonObject program = store.where("loyalty_programs", "biz_id", bizId).stream().filter(p -> str(p, "loyalty_id").equals(r.get("cardId"))).findFirst().orElse(null);
			List<JsonObject> mine = cards(bizId, r).stream().filter(card -> str(card, "id").equals(r.get("cardId"))).collect(Collectors.toList());
			return array(program == null ? mine : List.of(card(program, mine.isEmpty() ? new JsonObject() : mine.get(0)))).toString();
		}
		case "getPointsShop":
			return array(store.where("points_shop", "biz_id", bizId)).toString();
		case "claimFromPointsShop":
			return claim(bizId, r).toString();
		case "unclaimFromPointsShop":
			return unclaim(bizId, r).toString();
		default:
			return null;
		}
	}

	/**
	 * The caller's membership of the business (getLevel's "membership"): {level_name (the highest level its total
	 * reaches), next_level_name, points, points_left (to the next level), points_total}.
	 */
	public static JsonObject membership(Store store, String bizId, String client) {
		JsonObject member = member(store, bizId, client);
		int total = Integer.parseInt(str(member, "points_total"));
		String level = "", next = "";
		int left = 0;
		List<JsonObject> levels = store.where("levels", "biz_id", bizId);
		levels.sort(Comparator.comparingInt(row -> Integer.parseInt(str(row, "points"))));
		for (JsonObject row : levels) {
			int points = Integer.parseInt(str(row, "points"));
			if (points <= total) {
				level = str(row, "name");
			} else if (next.isEmpty()) {
				next = str(row, "name");
				left = points - total;
			}
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("level_name", level);
		reply.addProperty("next_level_name", next);
		reply.addProperty("points", Integer.parseInt(str(member, "points")));
		reply.addProperty("points_left", left);
		reply.addProperty("points_total", total);
		return reply;
	}

	/** The caller's points at the business; a customer new to it has none. */
	private static JsonObject member(Store store, String bizId, String client) {
		JsonObject member = store.where("members", "biz_id", bizId).stream().filter(row -> str(row, "client").equals(client)).findFirst().orElse(null);
		if (member == null) {
			member = new JsonObject();
			member.addProperty("biz_id", bizId);
			member.addProperty("client", client);
			member.addProperty("points", "0");
			member.addProperty("points_total", "0");
			store.table("members").add(member);
		}
		return member;
	}

	private List<JsonObject> cards(String bizId, Request r) {
		return store.where("loyalty_cards", "biz_id", bizId).stream().filter(card -> str(card, "client").equals(r.client)).collect(Collectors.toList());
	}

	/** The programme as the customer's card: its text, stamps and reward, the dates from its first to its last day, and the customer's stamps and code. */
	private static JsonObject card(JsonObject program, JsonObject stamps) {
		JsonObject card = new JsonObject();
		String[] keys = {"id", "loyalty_id", "title", "md_head", "description", "md_desc", "disclaimer", "md_disclaimer", "image", "md_pic",
				"stamp_count", "md_stamp_number", "reward_type", "md_program_type", "reward_value", "md_reward_number"};
		for (int i = 0; i < keys.length; i += 2)
			card.addProperty(keys[i], str(program, keys[i + 1]));
		card.addProperty("card_type", "loyalty");
		card.addProperty("start_date", str(program, "md_date1").isEmpty() ? "" : str(program, "md_date1") + " 00:00:00");
		card.addProperty("end_date", str(program, "md_date2").isEmpty() ? "" : str(program, "md_date2") + " 23:59:59");
		card.addProperty("collected_count", stamps.has("collected_count") ? str(stamps, "collected_count") : "0");
		card.addProperty("code", str(stamps, "code"));
		card.addProperty("redeem_status", stamps.has("redeem_status") ? str(stamps, "redeem_status") : "0");
		return card;
	}

	/** An id that no card has, the business's or a customer's. */
	static String nextCardId(Store store) {
		return String.valueOf(1 + Math.max(store.table("loyalty_cards").stream().mapToInt(card -> Integer.parseInt(str(card, "id"))).max().orElse(700),
				store.table("loyalty_programs").stream().mapToInt(p -> Integer.parseInt(str(p, "loyalty_id"))).max().orElse(700)));
	}

	/**
	 * Spends the item's points: refused ({code "0", error "not_enough_points"}) unless the balance less the cost stays
	 * above 0; else the item becomes the caller's points_redeem card with a new code: {code "1", points_balance, card}.
	 */
	private JsonObject claim(String bizId, Request r) {
		JsonObject reply = new JsonObject();
		JsonObject item = store.where("points_shop", "biz_id", bizId).stream().filter(row -> str(row, "id").equals(r.get("id"))).findFirst().orElse(null);
		JsonObject member = member(store, bizId, r.client);
		int balance = Integer.parseInt(str(member, "points"));
		if (item == null || balance - Integer.parseInt(str(item, "points")) <= 0) {
			reply.addProperty("code", "0");
			reply.addProperty("error", item == null ? "not_found" : "not_enough_points");
			return reply;
		}
		balance -= Integer.parseInt(str(item, "points"));
		member.addProperty("points", String.valueOf(balance));
		String id = nextCardId(store);
		String seconds = String.valueOf(System.currentTimeMillis() / 1000);
		JsonObject card = new JsonObject();
		card.addProperty("biz_id", bizId);
		card.addProperty("client", r.client);
		card.addProperty("id", id);
		card.addProperty("title", str(item, "name"));
		card.addProperty("description", str(item, "description"));
		card.addProperty("card_type", "points_redeem");
		card.addProperty("code", id + seconds.substring(seconds.length() - 8));
		card.addProperty("redeem_status", "0");
		card.addProperty("points", str(item, "points"));
		store.table("loyalty_cards").add(card);
		reply.addProperty("code", "1");
		reply.addProperty("points_balance", String.valueOf(balance));
		reply.add("card", card);
		return reply;
	}

	/** Gives a points-shop item not yet redeemed back: its code goes (status "2"), its points come back: {code "1", points, points_balance}. */
	private JsonObject unclaim(String bizId, Request r) {
		JsonObject reply = new JsonObject();
		JsonObject card = cards(bizId, r).stream().filter(row -> str(row, "id").equals(r.get("id")) && str(row, "card_type").equals("points_redeem")
				&& str(row, "redeem_status").equals("0")).findFirst().orElse(null);
		if (card == null) {
			reply.addProperty("code", "0");
			reply.addProperty("error", "not_found");
			return reply;
		}
		card.addProperty("code", "");
		card.addProperty("redeem_status", "2");
		JsonObject member = member(store, bizId, r.client);
		int balance = Integer.parseInt(str(member, "points")) + Integer.parseInt(str(card, "points"));
		member.addProperty("points", String.valueOf(balance));
		reply.addProperty("code", "1");
		reply.addProperty("points", Integer.parseInt(str(card, "points")));
		reply.addProperty("points_balance", String.valueOf(balance));
		return reply;
	}
}
