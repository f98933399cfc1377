// Stand-in for Google Play services Maps' LatLng (the registry serves play-services-maps only in its AndroidX releases).
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
