// Stand-in for the PapTap backend, which cannot be had: the base of the stand-in's php file handlers.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Map;

/** One php file of the backend: answers its actions from the store. */
public abstract class Api {
	protected final Store store;

	protected Api(Store store) {
		this.store = store;
	}

	/** The reply body (JSON or plain text) for the action, or null when the action is unknown. */
	protected abstract String answer(String action, Request request) throws Exception;

	public static class Request {
		public final Map<String, String> params;
		/**
		 * The caller: the customer the business app names (header X-Customer-Id), else the caller's address, as the
		 * backend knows the marketplace's user and a guest (checkIp, my reviews, my claims).
		 */
		public final String client;
		public final String baseUrl;

		Request(Map<String, String> params, String client, String baseUrl) {
			this.params = params;
			this.client = client;
			this.baseUrl = baseUrl;
		}

		public String get(String key) {
			String value = params.get(key);
			return value == null ? "" : value;
		}
	}

	protected static String str(JsonObject row, String key) {
		JsonElement value = row.get(key);
		return value == null || value.isJsonNull() ? "" : value.getAsString();
	}

	/** A content row is on the page: parent 0, the module's rows of that level; else the page of that id (not the row that opens it). */
	protected static boolean onPage(JsonObject row, String level, String parent) {
		return parent.equals("0") ? str(row, "levelNo").equals(level) : str(row, "parentId").equals(parent) && !str(row, "id").equals(parent);
	}

	protected static JsonArray array(Collection<JsonObject> rows) {
		JsonArray array = new JsonArray();
		rows.forEach(array::add);
		return array;
	}
}
