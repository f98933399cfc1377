package com.selmedor;

import com.data.model.AppData;
import com.storage.PushStorage;

/**
 * The business app's counters: the pushes not read yet (the badge of the menu and the top bar) and the
 * new items of a screen (AppData.Session.badges, e.g. "chat").
 */
public class AppSettings {

	/** The current app's pushes not opened yet. */
	public static int getUnreadCount() {
		return PushStorage.getIds(AppData.Session.biz.getBizId(), false).size();
	}

	public static int getNotificationCount() {
		return getUnreadCount();
	}

	/** The screen's new items were seen. */
	public static void resetBadge(String name) {
		AppData.Session.badges.put(name, "0");
	}
}
