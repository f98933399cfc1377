// Stand-in for Amazon Maps API v2's Marker (the vendor SDK is not served by the registry): a marker the map keeps, with the options it was added with.
package com.amazon.geo.mapsv2.model;

public final class Marker {

	private final String id;
	private final LatLng position;
	private final String title;
	private final String snippet;

	public Marker(String id, MarkerOptions options) {
		this.id = id;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
	}

	public String getId() {
		return id;
	}
}
