// Stand-in for the PapTap backend, which cannot be had: /api/user_forms.php, a business's custom forms and their answers.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Tables: forms (form_id, biz_id, header, description, fields: [{id, type TEXT|PARAGRAPH|DATE|CHECKBOX|COMBO, title,
 * required, options: [{value, text}]}]) and form_answers (form_data_id, form_id, sender: the bizid the app sends, its
 * signed-in customer's id,
 * answers: [{id, value}]).
 */
public class FormsApi extends Api {

	public FormsApi(Store store) {
		super(store);
	}

	@Override
	protected String answer(String action, Request r) {
		JsonObject form = store.find("forms", "form_id", r.get("formid"));
		switch (action) {
		case "getCustomForm": {
			// stored answers (form_data_id other than "0") come back as the fields' values
			JsonObject reply = form.deepCopy();
			JsonObject answered = store.find("form_answers", "form_data_id", r.get("form_data_id"));
			if (answered != null)
				for (JsonElement field : reply.getAsJsonArray("fields"))
					for (JsonElement answer : answered.getAsJsonArray("answers"))
						if (str(answer.getAsJsonObject(), "id").equals(str(field.getAsJsonObject(), "id")))
							field.getAsJsonObject().addProperty("value", str(answer.getAsJsonObject(), "value"));
			return reply.toString();
		}
		case "saveCustomForm": {
			if (form == null) return "{\"code\":\"0\"}";
			JsonObject row = new JsonObject();
			row.addProperty("form_data_id", String.valueOf(store.table("form_answers").size() + 1));
			row.addProperty("form_id", r.get("formid"));
			row.addProperty("sender", r.get("bizid"));
			row.add("answers", (JsonArray) JsonParser.parseString(r.get("body")));
			store.table("form_answers").add(row);
			JsonObject reply = new JsonObject();
			reply.addProperty("code", "1");
			reply.addProperty("form_data_id", str(row, "form_data_id"));
			return reply.toString();
		}
		default:
			return null;
		}
	}
}
