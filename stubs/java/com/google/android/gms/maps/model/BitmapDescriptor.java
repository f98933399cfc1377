// Stand-in for Google Play services Maps' BitmapDescriptor (the registry serves play-services-maps only in its AndroidX releases).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
