package com.storage;

import com.data.model.AppData;
import com.data.model.PushItem;
import com.global.PaptapApplication;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The pushes a business app received, kept on the device (files/bizdata/<bizId>_push.json), newest first. A row
 * is the push as the backend sends it (itemId, title, message, type, moduleId, levelNo, parentId, viewType) and
 * "read" once it was opened.
 */
public class PushStorage {

	private static File file(String bizId) {
		return AppData.dataFile(PaptapApplication.getAppContext(), bizId + "_push.json");
	}

	static JSONArray load(String bizId) {
		try {
			File file = file(bizId);
			return file.exists() ? new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONArray();
		} catch (IOException | JSONException e) {
			return new JSONArray();
		}
	}

	private static void store(String bizId, JSONArray rows) {
		try {
			Files.write(file(bizId).toPath(), rows.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The pushes received (newest first) replace the kept ones; a push already opened stays read. */
	public static void save(String bizId, JSONArray pushes) throws JSONException {
		JSONArray kept = load(bizId);
		for (int i = 0; i < pushes.length(); i++) {
			JSONObject push = pushes.getJSONObject(i);
			for (int k = 0; k < kept.length(); k++)
				if (kept.getJSONObject(k).optString("itemId").equals(push.optString("itemId")) && kept.getJSONObject(k).optBoolean("read"))
					push.put("read", true);
		}
		store(bizId, pushes);
	}

	/** At most limit pushes of the app, newest first. */
	public static ArrayList<PushItem> getPushList(String appId, int limit) {
		ArrayList<PushItem> items = new ArrayList<>();
		JSONArray rows = load(appId);
		Gson gson = new Gson();
		for (int i = 0; i < rows.length() && i < limit; i++)
			items.add(gson.fromJson(rows.optJSONObject(i).toString(), PushItem.class));
		return items;
	}

	/** Marks the current app's pushes of that id, or of that item they open, as read. */
	public static void markAsRead(String id) {
		String bizId = AppData.Session.biz.getBizId();
		JSONArray rows = load(bizId);
		try {
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				if (row.optString("itemId").equals(id) || row.optString("parentId").equals(id)) row.put("read", true);
			}
		} catch (JSONException e) {
			return;
		}
		store(bizId, rows);
	}

	/** The ids of the app's pushes: read ones when read is true, else the unread ones. */
	public static ArrayList<String> getIds(String bizId, boolean read) {
		ArrayList<String> ids = new ArrayList<>();
		JSONArray rows = load(bizId);
		for (int i = 0; i < rows.length(); i++)
			if (rows.optJSONObject(i).optBoolean("read") == read) ids.add(rows.optJSONObject(i).optString("itemId"));
		return ids;
	}
}
