// Stand-in for Google Play services Maps' GoogleMapOptions (the registry serves play-services-maps only in its AndroidX releases).
package com.google.android.gms.maps;

public final class GoogleMapOptions {

	private boolean zoomControlsEnabled;

	public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
		return this;
	}
}
