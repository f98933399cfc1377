package com.global;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps itself so that code without a context of its own (settings, database,
 * resources) can reach the application context.
 */
public class PaptapApplication extends Application {

	private static PaptapApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static Context getAppContext() {
		return instance;
	}
}
