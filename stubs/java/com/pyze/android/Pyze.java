// Stand-in for the Pyze analytics SDK (not served by the registry; analytics are not rebuilt): a no-op.
package com.pyze.android;

import android.app.Application;

public final class Pyze {

	private Pyze() {
	}

	public static void initialize(Application application) {
	}
}
