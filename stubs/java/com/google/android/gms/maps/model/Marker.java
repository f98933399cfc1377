// Stand-in for Google Play services Maps' Marker (the registry serves play-services-maps only in its AndroidX releases):
// a marker the map keeps, with the options it was added with.
package com.google.android.gms.maps.model;

public final class Marker {

	private final String id;
	private LatLng position;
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

	public void setPosition(LatLng latLng) {
		position = latLng;
	}
}
