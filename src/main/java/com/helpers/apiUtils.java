package com.helpers;

import com.selmedor.ApiUtils;

/**
 * BaseActivity's name for the permissions list that MyApp saves in ApiUtils.
 */
public class apiUtils {

	public static boolean isHidden(String name) {
		return ApiUtils.hasPermission(name);
	}
}
