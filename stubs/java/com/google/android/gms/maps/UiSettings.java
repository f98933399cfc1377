// Stand-in for Google Play services Maps' UiSettings (the registry serves play-services-maps only in its AndroidX releases).
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean zoomControlsEnabled;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
