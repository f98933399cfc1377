// Stand-in for Amazon Maps API v2's Circle (the vendor SDK is not served by the registry): a circle the map keeps, with the options it was added with.
package com.amazon.geo.mapsv2.model;

public final class Circle {

	private final LatLng center;
	private final double radius;

	public Circle(CircleOptions options) {
		center = options.center;
		radius = options.radius;
	}
}
