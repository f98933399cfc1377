package com.selmedor;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The permissions list of the signed-in account: the names of the owner's screens and actions it
 * hides (MyApp saves it from the app's data; a listed name hides that menu item or button).
 */
public class ApiUtils {
	private static final ArrayList<String> hidden = new ArrayList<>();

	public static void saveData(JSONArray permissions) {
		hidden.clear();
		for (int i = 0; i < permissions.length(); i++)
			hidden.add(permissions.optString(i));
	}

	public static boolean hasPermission(String name) {
		return hidden.contains(name);
	}
}
