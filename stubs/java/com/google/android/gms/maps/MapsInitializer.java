// Stand-in for Google Play services Maps' MapsInitializer (the registry serves play-services-maps only in its AndroidX releases):
// there is nothing to set up, so it answers success (0, ConnectionResult.SUCCESS).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	public static int initialize(Context context) {
		return 0;
	}
}
