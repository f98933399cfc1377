// Stand-in for Amazon Maps API v2's MapFragment (the vendor SDK is not served by the registry): an empty fragment that holds its map;
// drawing the map is the vendor's and is not rebuilt.
package com.amazon.geo.mapsv2;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

	private final AmazonMap map = new AmazonMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	public AmazonMap getMap() {
		return map;
	}
}
