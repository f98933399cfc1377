package com.selmedor;

import android.os.Bundle;
import android.text.TextUtils;

import com.data.model.AppData;
import com.data.model.Module;
import com.storage.PushStorage;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The business app's pushes: keeping those the sync fetched (PushStorage), and the screens a push opens. A push's
 * payload (extra_params) has the keys of a push row: push_id, title, message, moduleId, levelNo, parentId, viewType, url.
 */
public class PushHelper {

	/** The ids of the pushes read, for the backend. */
	public static String getPushState(String bizId) {
		return TextUtils.join(",", PushStorage.getIds(bizId, true));
	}

	/** The newest push kept ("0" = none). */
	public static String getPushMeta(String bizId) {
		ArrayList<String> ids = PushStorage.getIds(bizId, false);
		ids.addAll(PushStorage.getIds(bizId, true));
		int newest = 0;
		for (String id : ids) if (id.matches("\\d+")) newest = Math.max(newest, Integer.parseInt(id));
		return String.valueOf(newest);
	}

	/** The screen a push of types 1 to 4 names, as the inbox opens it: the push's module page (default "Info" of module 29). */
	public static Bundle buildPushBundle(JSONObject push, int pushType) {
		Bundle bundle = screen(push);
		bundle.putString("ms_view_type", push.optString("viewType").isEmpty() ? "Info" : push.optString("viewType"));
		bundle.putString("modID", push.optString("moduleId").isEmpty() ? "29" : push.optString("moduleId"));
		bundle.putString("ms_level_no", push.optString("levelNo").isEmpty() ? "1" : push.optString("levelNo"));
		bundle.putString("md_parent", push.optString("parentId").isEmpty() ? push.optString("push_id") : push.optString("parentId"));
		return bundle;
	}

	/** The pop-up's title and message. */
	public static Bundle buildPopupBundle(JSONObject push) {
		Bundle bundle = screen(push);
		bundle.putString("Layout", "push");
		bundle.putString("message", push.optString("message"));
		return bundle;
	}

	/** A link push: the web page of the push's module (its url is also passed). */
	public static Bundle buildLinkBundle(JSONObject push) {
		Bundle bundle = screen(push);
		bundle.putString("ms_view_type", "WebBrowser");
		bundle.putString("modID", push.optString("moduleId"));
		bundle.putString("ms_level_no", push.optString("levelNo").isEmpty() ? "1" : push.optString("levelNo"));
		bundle.putString("md_parent", push.optString("parentId").isEmpty() ? "0" : push.optString("parentId"));
		bundle.putString("url", push.optString("url"));
		bundle.putInt("instance_id", -1);
		return bundle;
	}

	/** The customer's personal zone (module 31) on one of its tabs (calendar, friends, benefits, orders, ...). */
	public static Bundle buildModuleBundle(JSONObject push, String tab) {
		Bundle bundle = screen(push);
		Module zone = AppData.Session.getModule("31");
		bundle.putString("modID", "31");
		bundle.putString("ms_view_type", zone == null || zone.getViewType().isEmpty() ? "PersonalZone" : zone.getViewType());
		bundle.putString("biz_mod_mod_name", zone == null ? push.optString("title") : zone.getName());
		bundle.putString("ms_level_no", "1");
		bundle.putString("md_parent", "0");
		bundle.putString("open_tab", tab);
		return bundle;
	}

	private static Bundle screen(JSONObject push) {
		Bundle bundle = new Bundle();
		bundle.putString("biz_id", AppData.Session.biz.getBizId());
		bundle.putString("biz_num_mod", AppData.Session.getBizNumMod());
		bundle.putString("biz_mod_mod_name", push.optString("title"));
		bundle.putString("fromMenu", "0");
		bundle.putString("frompush", "1");
		bundle.putString("pushID", push.optString("push_id"));
		return bundle;
	}
}
