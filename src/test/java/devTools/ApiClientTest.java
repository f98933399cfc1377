package devTools;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.data.model.Coupon;
import com.paptap.testing.Standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import config.AnimationConfig;

/** The rules the marketplace's lists rest on, as ApiClient gets them from the stand-in's store. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
	@Rule
	public final Standin standin = new Standin();
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void couponsArePagedByTheLastRecordId() throws Exception {
		ArrayList<Coupon> page = ApiClient.fetchCoupons("0", "", "", "", context);
		assertEquals(Arrays.asList("207", "206", "205", "204", "203"), page.stream().map(Coupon::getId).collect(Collectors.toList()));
		page = ApiClient.fetchCoupons(null, "", page.get(page.size() - 1).getId(), "", context);
		assertEquals(Arrays.asList("202", "201"), page.stream().map(Coupon::getId).collect(Collectors.toList()));
		assertEquals("error", ApiClient.fetchCoupons(null, "", "201", "", context).get(0).getId());
	}

	@Test
	public void aClaimCountsUntilItsCodeIsSentAgain() throws Exception {
		org.json.simple.JSONObject item = new org.json.simple.JSONObject(); // as Main builds the order
		item.put("item_id", "5202");
		item.put("redeemCode", "20212345678");
		HashMap<String, String> order = new HashMap<>();
		order.put("items", new JSONArray().put(item).toString());
		assertEquals("ok", ApiClient.submitOrder("101", "0", order, "0", "", "20212345678", context));
		Coupon coupon = ApiClient.fetchCoupons("101", "", "", "", context).get(0);
		assertEquals("1", coupon.getClaimed());
		assertEquals("20212345678", coupon.getRedeemCode());
		assertEquals("ok", ApiClient.submitOrder("101", "0", order, "0", "", "20212345678", context));
		coupon = ApiClient.fetchCoupons("101", "", "", "", context).get(0);
		assertEquals("0", coupon.getClaimed());
		assertEquals("", coupon.getRedeemCode());
	}

	@Test
	public void theRatingIsTheAverageOfEachUsersLastRating() throws Exception {
		assertEquals("4.0", ApiClient.fetchRating("101", context));
		ApiClient.call(context, "setRating", "bizid", "101", "rating", "1.0", "name", "Me", "review", "");
		assertEquals("3.4", ApiClient.fetchRating("101", context));
		ApiClient.call(context, "setRating", "bizid", "101", "rating", "5.0", "name", "Me", "review", "");
		assertEquals("4.2", ApiClient.fetchRating("101", context));
	}

	@Test
	public void nearbyIsWithinTheRadiusInTheChosenUnit() throws Exception {
		AnimationConfig.latitude = 40.7128;
		AnimationConfig.longitude = -74.0060;
		assertEquals(Arrays.asList("101", "102"), ids(ApiClient.fetchNearby("0", "4", "km", context)));
		assertEquals(Arrays.asList("101", "102", "103"), ids(ApiClient.fetchNearby("0", "4", "mile", context)));
		assertEquals(Arrays.asList("103"), ids(ApiClient.fetchNearby("2", "4", "mile", context)));
		assertEquals(Arrays.asList("error"), ids(ApiClient.fetchNearby("3", "100", "km", context)));
	}

	private static List<String> ids(ArrayList<HashMap<String, String>> rows) {
		return rows.stream().map(row -> row.get("biz_id")).collect(Collectors.toList());
	}
}
