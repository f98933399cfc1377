package devTools;

import android.os.AsyncTask;

import com.data.model.AppData;
import com.zooz.api.external.requests.AddPaymentMethod;
import com.zooz.api.internal.exceptions.ZoozException;
import com.zooz.common.client.ecomm.beans.responses.ZoozResponseObject;
import com.zooz.common.client.ecomm.beans.server.response.ZoozServerResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment provider's server commands, through the backend ({paptapUrl}/api/payment_api.php) for
 * the business's payment account and program in the session: execute() asks for the account's
 * programs, execute(json) sends the command the JSON names ({"command": "openPayment", ...}). The
 * callback gets the code and the reply, as JsonTask's does.
 */
public class JsonRequestTask extends JsonTask {

	public interface ZoozListener {
		void onZoozError(String message);

		void onZoozResponse(ZoozServerResponse<? extends ZoozResponseObject> response);
	}

	public JsonRequestTask(JsonCallback callback, int code) {
		super(code, callback, null);
	}

	@Override
	protected String doInBackground(String... command) {
		String body = command.length > 0 ? command[0] : null;
		String action = "getPrograms";
		try {
			if (body != null) action = new JSONObject(body).getString("command");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return super.doInBackground(String.format("%s/api/payment_api.php?action=%s&bizid=%s&account=%s&program=%s",
				Utils.getPref("paptapUrl"), action, AppData.Session.biz.getId(), AppData.Session.getZoozAccountId(),
				AppData.Session.getZoozProgramId()), null, body);
	}

	/** Adds the card to the payment with the provider's SDK; the listener gets its answer or its error's message. */
	public static class ZoozPaymentTask extends AsyncTask<AddPaymentMethod, Void, ZoozServerResponse<? extends ZoozResponseObject>> {
		private final ZoozListener listener;
		private String error;

		public ZoozPaymentTask(ZoozListener listener) {
			this.listener = listener;
		}

		@Override
		protected ZoozServerResponse<? extends ZoozResponseObject> doInBackground(AddPaymentMethod... request) {
			try {
				return request[0].execute();
			} catch (ZoozException e) {
				error = e.getMessage();
				return null;
			}
		}

		@Override
		protected void onPostExecute(ZoozServerResponse<? extends ZoozResponseObject> response) {
			if (error != null) {
				listener.onZoozError(error);
			} else {
				listener.onZoozResponse(response);
			}
		}
	}
}
