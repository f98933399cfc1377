// Stand-in for the payment provider's server API (Zooz), reached through the PapTap backend: a billing service that is not rebuilt. It answers unpaid.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.UUID;

/**
 * /api/payment_api.php?action=<command>&account=..&program=..: getPrograms lists the account's payment programs
 * (table payment_programs), openPayment opens a payment (table payments) and gives its token; every payment asked
 * for is declined: a card sale and a commit answer a failure, and PayPal sends the buyer back to the app's return
 * page with status -1.
 */
public class PaymentApi extends Api {

	public PaymentApi(Store store) {
		super(store);
	}

	@Override
	protected String answer(String action, Request r) {
		switch (action) {
		case "getPrograms": {
			JsonObject reply = new JsonObject();
			JsonArray programs = new JsonArray();
			for (JsonObject program : store.where("payment_programs", "account", r.get("account")))
				programs.add(program);
			reply.add("programs", programs);
			return reply.toString();
		}
		case "openPayment": {
			JsonObject payment = new JsonObject();
			payment.addProperty("paymentToken", UUID.randomUUID().toString());
			payment.addProperty("account", r.get("account"));
			payment.addProperty("status", "open");
			payment.add("request", JsonParser.parseString(r.get("body")));
			store.table("payments").add(payment);
			JsonObject token = new JsonObject();
			token.addProperty("paymentToken", payment.get("paymentToken").getAsString());
			return reply("0", token).toString();
		}
		case "authorizePayment": {
			JsonObject command = JsonParser.parseString(r.get("body")).getAsJsonObject();
			decline(str(command, "paymentToken"));
			JsonObject redirect = new JsonObject();
			redirect.addProperty("redirectUrl", command.getAsJsonObject("paymentMethod").getAsJsonObject("paymentMethodDetails")
					.get("redirectUrl").getAsString() + "&status=-1");
			return reply("0", redirect).toString();
		}
		case "sale":
		case "commitPayment": {
			decline(str(JsonParser.parseString(r.get("body")).getAsJsonObject(), "paymentToken"));
			JsonObject error = new JsonObject();
			error.addProperty("errorDescription", "The payment was declined.");
			return reply("-1", error).toString();
		}
		default:
			return null;
		}
	}

	private void decline(String token) {
		for (JsonObject payment : store.where("payments", "paymentToken", token))
			payment.addProperty("status", "declined");
	}

	private static JsonObject reply(String status, JsonObject responseObject) {
		JsonObject reply = new JsonObject();
		reply.addProperty("responseStatus", status);
		reply.add("responseObject", responseObject);
		return reply;
	}
}
