// Stand-in for Google Play services Maps' BitmapDescriptorFactory (the registry serves play-services-maps only in its AndroidX releases).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image);
	}
}
