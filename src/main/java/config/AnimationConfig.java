package config;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.global.PaptapApplication;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import devTools.DatabaseHelper;

/**
 * The app's settings. The other settings holders (config.AC,
 * com.jaltaTix.Globals.AnimationConfig, AppConfig.AnimationConfig, AnimationConfig.Settings,
 * com.elroZo.Config.AnimationConfig, com.market.DisplayConfig.Metrics)
 * extend it, so they read these same values.
 */
public class AnimationConfig {
	public static final int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
	public static final int SCREEN_WIDTH = screenWidth;
	public static final int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
	public static final float density = Resources.getSystem().getDisplayMetrics().density;

	/** The table of the business app's customers. */
	public static final String customerTable = "tbl_customers";

	/**
	 * The date order: "1" = month/day/year with the 12-hour clock (the user's country is the United
	 * States, country id "1"), else day/month/year with the 24-hour clock. One value under all these
	 * names; setDateFormat sets them all.
	 */
	public static String dateFormat = "0", DATE_FORMAT = "0", dateFormatCode = "0", dateFormatMode = "0",
			monthFirst = "0", americanDateFormat = "0", dateOrder = "0", timeFormat = "0";

	/** The signed-in customer's id (the default customer of the chat); setCustomerId sets both names. */
	public static String customerId = "", defaultCustId = "";

	public static String extraText = "";

	/** The device's last known position. */
	public static double latitude, longitude;

	public static void setDateFormat(String format) {
		dateFormat = DATE_FORMAT = dateFormatCode = dateFormatMode = format;
		monthFirst = americanDateFormat = dateOrder = timeFormat = format;
	}

	public static void setCustomerId(String id) {
		customerId = defaultCustId = id;
	}

	/** Reads the user's settings (tbl_settings) again: the date order follows the chosen country. */
	public static void reloadSettings(Context context) {
		DatabaseHelper database = new DatabaseHelper(context);
		Cursor cursor = database.query("select USR_COUNTRY_ID from tbl_settings");
		if (cursor.getCount() > 0) setDateFormat("1".equals(cursor.getString(0)) ? "1" : "0");
		cursor.close();
		database.close();
	}

	/** Takes the device's last known position (the caller holds the location permission). */
	public static void initLocation(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null) {
					latitude = location.getLatitude();
					longitude = location.getLongitude();
					return;
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	public static String getDeviceId() {
		return Settings.Secure.getString(PaptapApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * A request body as form fields: "key=value&key=value", in the object's key order, each key and
	 * value URL-encoded (UTF-8) when encode is true and as they are otherwise. Values that are
	 * objects or arrays are sent as their JSON text.
	 */
	public static String encodePayload(JSONObject params, boolean encode) {
		StringBuilder body = new StringBuilder();
		Iterator<String> keys = params.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			addField(body, key, String.valueOf(params.opt(key)), encode);
		}
		return body.toString();
	}


	/** The fields of the map as a form body, encoded as encodePayload does. */
	public static String buildRequest(Map<String, String> params) {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> field : params.entrySet()) {
			addField(body, field.getKey(), field.getValue(), true);
		}
		return body.toString();
	}

	/** The fields of the map plus "lang", and one more field when extraKey is not empty. */
	public static String buildRequest(Map<String, String> params, String lang, String extraKey, String extraValue) {
		StringBuilder body = new StringBuilder(buildRequest(params));
		addField(body, "lang", lang, true);
		if (!extraKey.isEmpty()) addField(body, extraKey, extraValue, true);
		return body.toString();
	}

	private static void addField(StringBuilder body, String key, String value, boolean encode) {
		if (body.length() > 0) body.append('&');
		body.append(encode ? encode(key) : key).append('=').append(encode ? encode(value) : value);
	}

	/** The text URL-encoded as UTF-8 (a form field or a query's value; null gives ""). */
	public static String encode(String text) {
		try {
			return URLEncoder.encode(text == null ? "" : text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
