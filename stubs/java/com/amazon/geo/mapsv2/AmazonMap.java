// Stand-in for Amazon Maps API v2's AmazonMap (the vendor SDK is not served by the registry): keeps its markers, circles, camera and listeners;
// drawing the map is the vendor's and is not rebuilt.
package com.amazon.geo.mapsv2;

import android.view.View;
import com.amazon.geo.mapsv2.model.Circle;
import com.amazon.geo.mapsv2.model.CircleOptions;
import com.amazon.geo.mapsv2.model.LatLng;
import com.amazon.geo.mapsv2.model.Marker;
import com.amazon.geo.mapsv2.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

public final class AmazonMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<>();
	private final List<Circle> circles = new ArrayList<>();
	private int markerCount;
	private CameraUpdate camera;
	private boolean myLocationEnabled;
	private OnMapClickListener mapClickListener;
	private OnMarkerClickListener markerClickListener;
	private InfoWindowAdapter infoWindowAdapter;

	AmazonMap() {
	}

	/**
	 * The marker is only added to a list here, whereas the SDK draws it on the map.
	 */
	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + markerCount++, options);
		markers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options);
		circles.add(circle);
		return circle;
	}

	public void clear() {
		markers.clear();
		circles.clear();
	}

	public void moveCamera(CameraUpdate update) {
		camera = update;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	/**
	 * These listeners and the info window adapter are stored but never called here, whereas the
	 * SDK calls them on taps.
	 */
	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}
}
