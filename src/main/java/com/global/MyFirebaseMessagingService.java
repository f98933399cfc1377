package com.global;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.data.model.AppData;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The business app's push messages. Firebase, which delivers them on a device, is not served in a form that fits
 * this build, so whoever delivers a push hands it here the way Firebase hands a message to its service:
 * onMessageReceived with the message's data. A prize (data "type": scratch, point, scratch_empty, membership,
 * points_from_friend) goes to the open business app's screen, the registered Listener; any other push (data
 * push_type, extra_params, message, biz_id, biz_layout) is posted as a notification that opens the business app on it.
 */
public class MyFirebaseMessagingService {

	public interface Listener {
		void onPushReceived(JSONObject push);
	}

	private static Listener listener;

	public static void register(Listener screen) {
		listener = screen;
	}

	public static void unregister() {
		listener = null;
	}

	/** A message that arrived; values holding JSON objects are read as objects. */
	public static void onMessageReceived(Context context, Map<String, String> data) throws JSONException {
		JSONObject push = new JSONObject();
		for (Map.Entry<String, String> entry : data.entrySet())
			push.put(entry.getKey(), entry.getValue().startsWith("{") ? new JSONObject(entry.getValue()) : entry.getValue());
		if (push.has("type") && listener != null) listener.onPushReceived(push);
		else if (push.has("push_type")) notify(context, push);
	}

	private static void notify(Context context, JSONObject push) {
		String bizId = push.optString("biz_id", AppData.Session.biz.getBizId());
		String layout = push.optString("biz_layout", AppData.Session.getLayoutNumber());
		Intent intent;
		try {
			intent = new Intent(context, Class.forName("com.jaltaTix.Layout" + layout));
		} catch (ClassNotFoundException e) {
			return;
		}
		intent.putExtra("biz_id", bizId);
		intent.putExtra("ms_view_type", push.optString("ms_view_type", AppData.Session.getMenuViewType()));
		intent.putExtra("modID", "0");
		intent.putExtra("ms_level_no", "1");
		intent.putExtra("md_parent", "0");
		intent.putExtra("fromMenu", "0");
		intent.putExtra("frompush", "1");
		intent.putExtra("pushID", push.optString("push_id"));
		intent.putExtra("push_type", push.optString("push_type"));
		intent.putExtra("message", push.optString("message"));
		intent.putExtra("extra_params", push.optJSONObject("extra_params") == null ? "{}" : push.optJSONObject("extra_params").toString());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(context);
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel("pushes", "Messages", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, "pushes");
		}
		int id = push.optString("push_id").hashCode();
		builder.setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(push.optString("title", push.optString("message")))
				.setContentText(push.optString("message")).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		manager.notify(id, builder.build());
	}
}
