package com.lormeDex;

import android.content.Intent;

import com.data.model.Business;
import com.selmedor.FormBuilder;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import devTools.Utils;

/**
 * Opens the owner's screens as their host (the owner's sign-in and app list, not in the code) does: the "app_data"
 * they read is the app of getBizData, read by FormBuilder.parseBusiness, with the signed-in account's values, and the
 * settings a sign-in keeps (ResellerID "0": the owner's own account, not a reseller's client). It sets nothing paid.
 */
public class OwnerHost {

	public static Business appData(String bizId) throws Exception {
		String url = String.format("%s/api/app_admin.php?action=getBizData&bizid=%s", Utils.getPref("paptapUrl", RuntimeEnvironment.getApplication()), bizId);
		JSONObject json;
		try (InputStream in = new URL(url).openStream()) {
			json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		Business business = new Business();
		business.setBizId(bizId);
		business.setShortName(json.getString("biz_short_name"));
		business.setOwner(true);
		business.setAccountId("7");
		business.setStoragePath("apps/" + bizId);
		business.setActivateFlag(1);
		FormBuilder.parseBusiness(business, json);
		return business;
	}

	public static Intent intent(Class<?> screen, String bizId) throws Exception {
		Utils.putPref("ResellerID", "0", RuntimeEnvironment.getApplication());
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("app_data", appData(bizId));
	}
}
