// Stand-in for the PapTap backend (the PHP API and image host behind paptapUrl and themeUrl), which cannot be had.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * A small HTTP server on 127.0.0.1: /api/<file>.php?action=... goes to the handler registered for that
 * file, which answers from the {@link Store} (a web page <path>.php outside /api/ goes to the handler
 * registered as "<path>.php"; a reply starting with "<" is HTML); a web page (.html) is served from the data folder; any
 * other path is an image and gets the placeholder PNG (a placeholder SVG for .svg paths).
 */
public class StandinServer {
	private final HttpServer http;
	private final Map<String, Api> apis = new HashMap<>();
	private final byte[] placeholder;
	private final Path dataDir;
	public final Store store;

	public StandinServer(int port, Path dataDir) throws IOException {
		this.dataDir = dataDir;
		store = new Store(dataDir);
		placeholder = Files.readAllBytes(dataDir.resolve("placeholder.png"));
		// One line per php file of the backend.
		apis.put("app_market.php", new MarketApi(store));
		apis.put("app_admin.php", new AdminApi(store));
		apis.put("shop_api.php", new ShopApi(store));
		apis.put("payment_api.php", new PaymentApi(store));
		apis.put("MobileShopTerms.php", new ShopApi.Page(store, "terms"));
		apis.put("checkout/verify_sale.php", new ShopApi.Page(store, "verify_sale"));
		apis.put("user_api.php", new UserApi(store));
		apis.put("get_loyalty.php", new LoyaltyApi(store));
		apis.put("user_forms.php", new FormsApi(store));
		apis.put("booking_api.php", new BookingApi(store));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);
	}

	/** Starts a server on the port (0 = a free one) with the seed data of stubs/data (or -Dstandin.data). */
	public static StandinServer start(int port) throws IOException {
		StandinServer server = new StandinServer(port, Paths.get(System.getProperty("standin.data", "stubs/data")));
		server.http.start();
		return server;
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		String type = "image/png";
		int status = 200;
		if (path.endsWith(".php")) {
			Api api = apis.get(path.substring(path.startsWith("/api/") ? 5 : 1));
			Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
			String posted = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (posted.startsWith("{") || posted.startsWith("["))
				params.put("body", posted);
			else
				params.putAll(parse(posted));
			String reply, customer = exchange.getRequestHeaders().getFirst("X-Customer-Id");
			try {
				synchronized (store) {
					reply = api == null ? null : api.answer(params.getOrDefault("action", ""),
							new Api.Request(params, customer != null ? customer : exchange.getRemoteAddress().getAddress().getHostAddress(), baseUrl()));
				}
			} catch (Exception e) {
				e.printStackTrace();
				reply = null;
			}
			if (reply == null) {
				status = 404;
				reply = "unknown request " + exchange.getRequestURI();
			}
			type = reply.startsWith("{") || reply.startsWith("[") ? "application/json; charset=utf-8"
					: reply.startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
			body = reply.getBytes(StandardCharsets.UTF_8);
		} else if (path.endsWith(".html")) {
			Path page = dataDir.resolve(path.substring(1));
			type = "text/html; charset=utf-8";
			status = Files.isRegularFile(page) ? 200 : 404;
			body = status == 200 ? Files.readAllBytes(page) : "<html><body>No such page</body></html>".getBytes(StandardCharsets.UTF_8);
		} else if (path.endsWith(".svg")) {
			type = "image/svg+xml";
			body = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\"><circle cx=\"12\" cy=\"12\" r=\"10\"/></svg>".getBytes(StandardCharsets.UTF_8);
		} else {
			body = placeholder;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> params = new HashMap<>();
		if (query == null || query.isEmpty())
			return params;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			} catch (IllegalArgumentException | IOException e) {
				params.put(key, value); // the app sends some values unencoded
			}
		}
		return params;
	}

	/** Command line: port [data dir]. Prints the base URL and serves until the process ends. */
	public static void main(String[] args) throws IOException {
		if (args.length > 1)
			System.setProperty("standin.data", args[1]);
		StandinServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(server.baseUrl());
	}
}
