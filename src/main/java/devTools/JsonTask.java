package devTools;

import android.content.Context;
import android.os.AsyncTask;

import com.selmedor.ConnectionHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The HTTP client: execute(url, bizId, body). Without a body the URL is fetched with GET, with one
 * the body is posted (as JSON when it starts with "{" or "[", else as a form). The request is made for
 * the business's customer signed up on this device, when there is one: its id goes with it (header
 * X-Customer-Id), as the backend knows its caller by it. The callback gets the code
 * given to the constructor and the reply body, or code 0 and the error text when the request
 * fails (no connection, or an HTTP error status).
 */
public class JsonTask extends AsyncTask<String, Void, String> {

	public interface JsonCallback {
		void getJSON(int code, String output);
	}

	private final int code;
	private final JsonCallback callback;
	private boolean failed;

	public JsonTask(int code, JsonCallback callback, Context context) {
		this.code = code;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(String... args) {
		try {
			return request(args[0], args.length > 2 ? args[2] : null, args.length > 1 && args[1] != null ? ConnectionHelper.getCustomerId(args[1]) : "");
		} catch (IOException | RuntimeException e) {
			failed = true;
			return String.valueOf(e.getMessage());
		}
	}

	/** The reply body of a GET of the URL, or of a POST of the body when there is one; made for the customer of that id unless it is "". */
	static String request(String url, String body, String customer) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		if (!customer.isEmpty()) connection.setRequestProperty("X-Customer-Id", customer);
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", body.trim().startsWith("{") || body.trim().startsWith("[")
					? "application/json; charset=utf-8" : "application/x-www-form-urlencoded; charset=utf-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
		}
		try (InputStream in = connection.getInputStream()) {
			return read(in);
		} finally {
			connection.disconnect();
		}
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			bytes.write(buffer, 0, n);
		return bytes.toString("UTF-8");
	}

	@Override
	protected void onPostExecute(String output) {
		callback.getJSON(failed ? 0 : code, output);
	}
}
