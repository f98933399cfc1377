// Stand-in for Simple Facebook (sromku; not served by the registry; a sign-in service is not rebuilt): one client that
// signs nobody in, so the results it is handed are left alone.
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;

public final class SimpleFacebook {

	private static final SimpleFacebook INSTANCE = new SimpleFacebook();

	private SimpleFacebook() {
	}

	public static SimpleFacebook getInstance(Activity activity) {
		return INSTANCE;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
