/*
 * Stores favourite pages per business as one comma-joined setting. Each call reads it fresh, edits
 * it as a list and writes the whole list back. A page is matched by module and parent id only; the
 * level is stored but never compared.
 */
package com.helpers;

import android.text.TextUtils;

import devTools.Utils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The pages of a business app the customer marked with the heart, kept on the device (setting
 * "favorites_<bizId>": entries "module/parent/level" separated by ",").
 */
public class FavoritesHelper {

	private static ArrayList<String> load(String bizId) {
		String stored = Utils.getPref("favorites_" + bizId);
		// The empty check is needed because "".split(",") yields one empty entry rather than an
		// empty array.
		return stored.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(stored.split(",")));
	}

	private static int find(ArrayList<String> favorites, int modId, int parentId) {
		for (int i = 0; i < favorites.size(); i++)
			if (favorites.get(i).startsWith(modId + "/" + parentId + "/")) return i;
		return -1;
	}

	public static boolean isFavorite(String bizId, int modId, int parentId) {
		return find(load(bizId), modId, parentId) >= 0;
	}

	public static void addFavorite(String bizId, int modId, int parentId, int levelNo) {
		ArrayList<String> favorites = load(bizId);
		// A page that is already present is not added twice, but the unchanged list is still
		// written back.
		if (find(favorites, modId, parentId) < 0) favorites.add(modId + "/" + parentId + "/" + levelNo);
		Utils.putPref("favorites_" + bizId, TextUtils.join(",", favorites));
	}

	public static void removeFavorite(String bizId, int modId, int parentId) {
		ArrayList<String> favorites = load(bizId);
		int index = find(favorites, modId, parentId);
		if (index >= 0) favorites.remove(index);
		// Removing the last entry writes "", which load reads back as an empty list.
		Utils.putPref("favorites_" + bizId, TextUtils.join(",", favorites));
	}
}
