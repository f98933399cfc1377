// Stand-in for Google Play services Maps' OnMapReadyCallback (the registry serves play-services-maps only in its AndroidX releases).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
