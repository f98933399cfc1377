// Stand-in for Google Play services Maps' Circle (the registry serves play-services-maps only in its AndroidX releases): a circle the map keeps, with the options it was added with.
package com.google.android.gms.maps.model;

public final class Circle {

	private final LatLng center;
	private final double radius;

	public Circle(CircleOptions options) {
		center = options.center;
		radius = options.radius;
	}
}
