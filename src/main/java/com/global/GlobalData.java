package com.global;

import java.util.HashMap;

/**
 * Values the owner's app keeps for its signed-in account while it runs; logout clears them.
 */
public class GlobalData extends HashMap<String, Object> {
	public static final GlobalData instance = new GlobalData();
}
