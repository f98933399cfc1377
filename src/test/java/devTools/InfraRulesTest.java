package devTools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import config.AnimationConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

/** The rules the screens rest on: one settings value, JsonTask's codes, the local database. */
@RunWith(RobolectricTestRunner.class)
public class InfraRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void everySettingsNameReadsTheOneValue() {
		Utils.setPreference("paptapUrl", "http://127.0.0.1:8080", context);
		assertEquals("http://127.0.0.1:8080", Utils.getPref("paptapUrl"));
		assertEquals("http://127.0.0.1:8080", Utils.getConfigValue("paptapUrl", context));
		assertEquals("http://127.0.0.1:8080", Utils.getContextPref("paptapUrl", context));
		Utils.putPref("paptapUrl", "http://127.0.0.1:9090");
		assertEquals("http://127.0.0.1:9090", Utils.getStoredValue("paptapUrl", context));
		assertEquals("", Utils.getSetting("never_set"));
	}

	private String[] reply;

	private void run(String... args) throws Exception {
		reply = null;
		new JsonTask(7, (code, output) -> reply = new String[] { String.valueOf(code), output }, context).execute(args);
		for (int i = 0; reply == null && i < 500; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void jsonTaskPassesTheReplyUnderItsCodeAndFailuresUnderZero() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api", exchange -> {
			byte[] body = (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
			exchange.sendResponseHeaders(exchange.getRequestURI().getQuery().contains("bad") ? 500 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/user_api.php?action=";
		try {
			run(url + "getLevel", "12");
			assertEquals("7|GET ", reply[0] + "|" + reply[1]);
			run(url + "setReview", null, "{\"cr_rating\":\"4\"}");
			assertEquals("7|POST {\"cr_rating\":\"4\"}", reply[0] + "|" + reply[1]);
			run(url + "bad", null);
			assertEquals("0", reply[0]);
		} finally {
			server.stop(0);
		}
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		run("http://127.0.0.1:" + closedPort + "/api/app_market.php?action=checkIp", null);
		assertEquals("0", reply[0]);
	}

	@Test
	public void couponClaimToggleAndSettingsRowRunOnTheSchema() {
		DatabaseHelper db = new DatabaseHelper(context);
		String count = "select count(redeem_code) from  tbl_coupons where redeem_code = 'R1'";
		assertEquals("0", db.queryValue(count));
		db.execute("INSERT INTO tbl_coupons (cou_id,cou_biz_id,cou_type,cou_laimed,cou_header,price,vat,item_id,redeem_code) VALUES ('5','12','1','3','Half price',0,0,7,'R1')");
		assertEquals("1", db.queryValue(count));
		assertEquals("", db.queryValue("select redeem_date from  tbl_coupons where redeem_code = 'R1'"));
		db.execute("delete from tbl_coupons where redeem_code = 'R1'");
		assertEquals("0", db.queryValue(count));

		Cursor settings = db.query("select * from tbl_settings");
		assertEquals("10", settings.getString(settings.getColumnIndex("USR_DISTANCE")));
		Cursor states = db.query("SELECT 0 AS _id,'' AS _value FROM state where state_id = 1  union SELECT state_id AS _id,state_name AS _value FROM state order by state_name");
		assertEquals("", states.getString(1));
		assertEquals("", db.queryValue(String.format("select cat_name_%s from tbl_category where cat_id=%s", Utils.getPref("lang", context), "3")));
	}

	@Test
	public void datesFollowTheOneDateOrder() {
		AnimationConfig.setDateFormat("1");
		assertEquals("03/14/2024 09:30", Utils.formatDate("2024-03-14 09:30:00") + " " + Utils.formatTime("2024-03-14 09:30:00"));
		AnimationConfig.setDateFormat("0");
		assertEquals("14/03/2024", Utils.formatDate("2024-03-14 00:00:00"));
	}
}
