// Stand-in for Amazon Maps API v2's LatLng (the vendor SDK is not served by the registry).
package com.amazon.geo.mapsv2.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
