package com.jaltaTix;

import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.data.model.AppData;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.paptap.R;

import java.util.List;
import java.util.Locale;

/**
 * The map of an address (view type "Map", opened by a page's map element with its address once the location may be
 * read): the address, and the map with a marker where the geocoder finds it (0,0 when it finds nothing, as the forms'
 * map fields do) and the customer's own place. No file holds this screen; it is written plainly.
 */
public class MapFragment extends BizBaseFragment {

	private MapView mapView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.frame_map, container, false);
		activity = getActivity();
		this.inflater = inflater;
		readArguments();
		applyTheme(false);
		setHeaderText(modName);
		TextView addressText = rootView.findViewById(R.id.txtAddress);
		addressText.setText(address);
		addressText.setTextColor(Color.parseColor(AppData.Session.theme.getTextColor()));
		final MapView mapView = new MapView(activity, new GoogleMapOptions().zoomControlsEnabled(true));
		mapView.onCreate(savedInstanceState);
		this.mapView = mapView;
		((ViewGroup) rootView.findViewById(R.id.mapWrapper)).addView(mapView);
		mapView.getMapAsync(map -> {
			map.setMyLocationEnabled(true);
			double lat = 0.00, lng = 0.00;
			try {
				List<Address> found = new Geocoder(activity, Locale.getDefault()).getFromLocationName(address, 1);
				if (found.size() > 0) {
					lat = found.get(0).getLatitude();
					lng = found.get(0).getLongitude();
				}
			} catch (Exception ex) {
				if (ex.getMessage() != null)
					Log.e("error", ex.getMessage());
			}
			LatLng position = new LatLng(lat, lng);
			map.addMarker(new MarkerOptions().position(position).title(modName).snippet(address));
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 14.0F));
		});
		((BizBaseActivity) activity).dismissProgress();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mapView != null)
			mapView.onResume();
	}

	@Override
	public void onPause() {
		if (mapView != null)
			mapView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		if (mapView != null) {
			mapView.onDestroy();
			mapView = null;
		}
		super.onDestroyView();
	}
}
