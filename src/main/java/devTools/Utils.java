package devTools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.geo.mapsv2.AmazonMap;
import com.global.PaptapApplication;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import config.AnimationConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Shared helpers. The settings (getPref, putPref) are read and written in the one settings store
 * SETTINGS, through the context given or, without one, the application's. A missing value reads as "".
 */
public class Utils {

	public static final String SETTINGS = "paptap_settings";

	private static final HashMap<String, Object> objects = new HashMap<>();

	// ---- settings ----

	private static SharedPreferences store(Context context) {
		return (context != null ? context : PaptapApplication.getAppContext()).getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
	}

	public static String getPref(String key, Context context) {
		return store(context).getString(key, "");
	}
	public static String getPref(String key) { return getPref(key, null); }

	public static void putPref(String key, Object value, Context context) {
		store(context).edit().putString(key, String.valueOf(value)).apply();
	}
	public static void putPref(String key, String value) { putPref(key, value, null); }

	/** Objects are kept for the life of the process. */
	public static Object getObject(String key) { return objects.get(key); }
	public static void setObject(String key, Object value) { objects.put(key, value); }

	// ---- text ----

	public static boolean isEmpty(String text) { return text == null || text.length() == 0; }
	public static boolean isBlank(String text) { return text == null || text.trim().length() == 0; }

	public static boolean isValidEmail(String text) { return text != null && Patterns.EMAIL_ADDRESS.matcher(text.trim()).matches(); }
	public static boolean isValidPhone(String text) { return text != null && Patterns.PHONE.matcher(text.trim()).matches(); }
	/** The number is the input type that the field checks: 16 URI. */
	public static boolean isValidFormat16(String text) { return text != null && Patterns.WEB_URL.matcher(text.trim()).matches(); }

	public static String join(List<String> parts, String separator) { return TextUtils.join(separator, parts); }

	/** Turns the server's backslash-escaped quotes back into plain ones; null gives "". */
	public static String sanitize(String text) {
		return text == null ? "" : text.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
	}

	public static String decodeHtml(String text) { return text == null ? "" : Html.fromHtml(text).toString(); }

	/** Doubles single quotes for an SQL literal. */
	public static String escapeQuotes(String text) { return text == null ? "" : text.replace("'", "''"); }

	public static String getExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot + 1);
	}

	/** The id of watch?v=ID, youtu.be/ID and embed/ID links. */
	public static String getYoutubeId(String url) {
		Uri uri = Uri.parse(url);
		if (uri.getQueryParameter("v") != null)
			return uri.getQueryParameter("v");
		return uri.getLastPathSegment();
	}

	/** A name that is already an absolute URL is used as it is; otherwise the URL built from it. */
	public static String resolveUrl(String url, String name) {
		return name != null && name.startsWith("http") ? name : url;
	}

	// ---- JSON and cursors ----

	public static JSONArray removeAt(JSONArray array, int index) {
		JSONArray result = new JSONArray();
		for (int i = 0; i < array.length(); i++)
			if (i != index)
				result.put(array.opt(i));
		return result;
	}

	/** The index of the first object whose key holds the value, or 0. */
	public static int findIndex(JSONArray array, String value, String key) {
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null && item.optString(key).equals(value))
				return i;
		}
		return 0;
	}

	/** The position of the first row whose first column holds the value, or 0. */
	public static int findCursorPosition(Cursor cursor, String value) {
		if (cursor != null && cursor.moveToFirst()) {
			do {
				if (value.equals(cursor.getString(0)))
					return cursor.getPosition();
			} while (cursor.moveToNext());
		}
		return 0;
	}

	/** The parameters plus every key of the object, as strings. */
	public static HashMap<String, String> mergeParams(HashMap<String, String> params, JSONObject extra) {
		HashMap<String, String> merged = new HashMap<>(params);
		Iterator<String> keys = extra.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			merged.put(key, extra.optString(key));
		}
		return merged;
	}

	/** The name of a country id of the Country table, or the id itself when it has none. */
	public static String getCountryName(String countryId, Context context) {
		Cursor cursor = new DatabaseHelper(context).getReadableDatabase()
				.rawQuery("SELECT country_name FROM Country WHERE country_id = ?", new String[] { countryId });
		String name = cursor.moveToFirst() ? cursor.getString(0) : countryId;
		cursor.close();
		return name;
	}

	public static String getTimeAgo(long time, long now) {
		return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS).toString();
	}

	// ---- dates: epoch values are in seconds; the day/month order follows AnimationConfig.dateFormat ----

	private static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.ENGLISH).format(date);
	}

	private static String datePattern() {
		return "1".equals(AnimationConfig.dateFormat) ? "MM/dd/yyyy" : "dd/MM/yyyy";
	}

	/** A "yyyy-MM-dd HH:mm:ss" text as a date, or null when it does not parse. */
	private static Date parse(String dateTime) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(dateTime, new ParsePosition(0));
	}

	/** "14/03/2024", or "03/14/2024" when the month comes first. */
	public static String formatDate(long seconds) { return format(new Date(seconds * 1000), datePattern()); }

	/** The date of a "yyyy-MM-dd HH:mm:ss" text; a text that does not parse is given back as it is. */
	public static String formatDate(String dateTime) {
		Date date = parse(dateTime);
		return date == null ? dateTime : format(date, datePattern());
	}

	/** "14:30". */
	public static String formatTime(long seconds) { return format(new Date(seconds * 1000), "HH:mm"); }

	/** The time of a "yyyy-MM-dd HH:mm:ss" text, or "" when it does not parse. */
	public static String formatTime(String dateTime) {
		Date date = parse(dateTime);
		return date == null ? "" : format(date, "HH:mm");
	}

	/** Date and time: "14/03/2024 14:30". */
	public static String formatTimestamp(long seconds) { return format(new Date(seconds * 1000), datePattern() + " HH:mm"); }

	// ---- colours (theme colours are "#RRGGBB" strings) ----

	public static int toColor(String color) { return Color.parseColor(formatColor(color)); }

	/** The colour with a leading "#". */
	public static String formatColor(String color) {
		color = color.trim();
		return color.startsWith("#") ? color : "#" + color;
	}

	/** "#RRGGBB" with the alpha given as two hex digits in front: ("#102030", "33") is 0x33102030. */
	public static int colorWithAlpha(String color, String alpha) {
		int rgb = toColor(color) & 0xFFFFFF;
		return (Integer.parseInt(alpha, 16) << 24) | rgb;
	}

	public static int applyAlpha(int color, float alpha) {
		return (Math.round(alpha * 255) << 24) | (color & 0xFFFFFF);
	}

	/** Each of red, green and blue times the factor: 0.85 darkens a little, 0.1 almost to black. */
	public static int shadeColor(int color, float factor) {
		return Color.argb(Color.alpha(color), Math.round(Color.red(color) * factor),
				Math.round(Color.green(color) * factor), Math.round(Color.blue(color) * factor));
	}

	public static int getFadedColor(String color) { return colorWithAlpha(color, "80"); }
	public static int getSecondaryColor(String color) { return colorWithAlpha(color, "99"); }
	public static int getStrokeColor(String color) { return colorWithAlpha(color, "33"); }

	private static double luminance(String color) {
		int c = toColor(color);
		return (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255;
	}

	/** Black on light backgrounds, white on dark ones. */
	public static String getContrastColor(String background) {
		return luminance(background) > 0.5 ? "#000000" : "#FFFFFF";
	}

	/** Of the two colours, the one that stands out more on the background. */
	public static String getReadableTextColor(String background, boolean unused, String first, String second) {
		double bg = luminance(background);
		return Math.abs(luminance(first) - bg) >= Math.abs(luminance(second) - bg) ? first : second;
	}

	// ---- maps ----

	/** The search radius around the position: a circle in the colour, filled with it at alpha 0x33. */
	public static void drawRadius(Context context, GoogleMap map, LatLng center, double meters, int color) {
		map.addCircle(new CircleOptions().center(center).radius(meters).strokeColor(color).strokeWidth(2).fillColor(applyAlpha(color, 0.2f)));
	}

	public static void drawRadius(Context context, AmazonMap map, com.amazon.geo.mapsv2.model.LatLng center, double meters, int color) {
		map.addCircle(new com.amazon.geo.mapsv2.model.CircleOptions().center(center).radius(meters).strokeColor(color).strokeWidth(2).fillColor(applyAlpha(color, 0.2f)));
	}

	// ---- views and images ----

	public static void tintImage(ImageView view, int color) { view.setColorFilter(color, PorterDuff.Mode.SRC_IN); }

	public static Bitmap tintBitmap(Bitmap source, int color) {
		Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		new Canvas(result).drawBitmap(source, 0, 0, paint);
		return result;
	}

	public static Bitmap resizeBitmap(Bitmap source, int width, int height) {
		return Bitmap.createScaledBitmap(source, width, height, true);
	}

	public static void setBackground(View view, Drawable drawable) { view.setBackground(drawable); }

	public static int dpToPx(int dp) { return Math.round(dp * Resources.getSystem().getDisplayMetrics().density); }

	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	/** The first argument is the InputMethodManager from getSystemService. */
	public static void hideKeyboard(Object inputManager, IBinder windowToken) {
		((InputMethodManager) inputManager).hideSoftInputFromWindow(windowToken, 0);
	}

	/**
	 * Animates the view's height from one value to another. At the end a height of 0 hides the
	 * view, and an expanded view goes back to wrapping its content.
	 */
	private static void animateTo(final View view, final int from, final int to, long duration, final boolean wrap, Animation.AnimationListener listener) {
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float time, Transformation t) {
				view.getLayoutParams().height = time == 1 && wrap ? ViewGroup.LayoutParams.WRAP_CONTENT : Math.round(from + (to - from) * time);
				if (time == 1 && to == 0)
					view.setVisibility(View.GONE);
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		animation.setDuration(duration);
		if (listener != null)
			animation.setAnimationListener(listener);
		view.getLayoutParams().height = from;
		view.setVisibility(View.VISIBLE);
		view.startAnimation(animation);
	}

	public static void expand(View view) { expand(view, null); }

	public static void expand(View view, Animation.AnimationListener listener) {
		view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		animateTo(view, 0, view.getMeasuredHeight(), 300, true, listener);
	}

	/** Shrinks the view to the height (0: to nothing, then it is hidden). */
	public static void collapseTo(View view, int height, Animation.AnimationListener listener) {
		animateTo(view, view.getHeight(), height, 300, false, listener);
	}

	public static void animateHeight(int from, int to, int duration, View view) { animateTo(view, from, to, duration, false, null); }

	// ---- messages ----

	/** A toast with the message. The type ("error", "ok") and the last arguments are not shown apart. */
	public static void showToast(Context context, View root, String message, String type) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
	public static void showToast(Context context, View root, String message, String type, boolean flag) { showToast(context, root, message, type); }
	public static void showToast(Context context, View root, String message, String type, int offset, boolean flag) { showToast(context, root, message, type); }

	public static void showSnackbar(View view, String message) {
		Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
	}

	public static void showSnackbar(View view, String message, int textColorRes, int backgroundColor) {
		Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
		snackbar.getView().setBackgroundColor(backgroundColor);
		((TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text)).setTextColor(ContextCompat.getColor(view.getContext(), textColorRes));
		snackbar.show();
	}

	/**
	 * A message with a button that closes it, and a second one when its label is not empty. The
	 * action names the dialog (e.g. "askForMerchant"); no caller gives it a further step.
	 */
	public static void showDialog(Context context, boolean cancelable, String message, String button, String secondButton, String action) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setCancelable(cancelable).setMessage(message).setPositiveButton(button, null);
		if (!isEmpty(secondButton))
			builder.setNegativeButton(secondButton, null);
		builder.show();
	}

	/** The screen class could not be loaded: the communication error is shown, and the screen closes if asked. */
	public static void showLoadError(Activity activity, boolean close) {
		Toast.makeText(activity, activity.getString(com.paptap.R.string.comunication_error), Toast.LENGTH_LONG).show();
		if (close)
			activity.finish();
	}

	public static void shareContent(Activity activity, String subject, String text, String title, String link) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text.contains(link) ? text : text + " " + link);
		activity.startActivity(Intent.createChooser(intent, title));
	}

	/** Opens the help page of the server (paptapUrl/help) in the browser. */
	public static void openHelp() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getPref("paptapUrl") + "/help"));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PaptapApplication.getAppContext().startActivity(intent);
	}

	/** Analytics events are only logged. */
	public static void logEvent(String event, String bizId, String category, String action) {
		Log.i("event", String.format("%s %s %s %s", event, bizId, category, action));
	}

	// ---- device ----

	public static boolean isOnline(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isPushEnabled() {
		return NotificationManagerCompat.from(PaptapApplication.getAppContext()).areNotificationsEnabled();
	}

	/** Amazon devices have Amazon maps instead of Google's. */
	public static boolean useAmazonMap() { return "Amazon".equalsIgnoreCase(Build.MANUFACTURER); }

	/** Before Android 6 permissions are granted at install, so there is nothing to check. */
	public static boolean skipLocationCheck() { return Build.VERSION.SDK_INT < Build.VERSION_CODES.M; }

	public static boolean isLiveBackgroundSupported() { return true; }

	public static String getDownloadDir() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
	}

	/** The file path behind a content URI, or null when it has none. */
	public static String getRealPath(Context context, Uri uri) {
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor == null)
			return null;
		String path = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return path;
	}
	public static String getRealPath(Uri uri, Context context) { return getRealPath(context, uri); }
}
