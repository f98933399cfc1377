// Stand-in for the photo editor screen (EditImageActivity of burhanrashid52's PhotoEditor sample, not served by the
// registry): no drawing tools; it takes the image (extra "locationUri", else the URL in "location"), scales it to
// "width" x "height" when both are given, writes it as a PNG to the cache folder and returns its Uri as "imageFilePath".
package com.global.burhanrashid52.imageeditor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class EditImageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent request = getIntent();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Intent result = edit(request);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setResult(result == null ? RESULT_CANCELED : RESULT_OK, result);
						finish();
					}
				});
			}
		}).start();
	}

	private Intent edit(Intent request) {
		Uri source = request.getParcelableExtra("locationUri");
		try (InputStream in = source != null ? getContentResolver().openInputStream(source) : new URL(request.getStringExtra("location")).openStream()) {
			Bitmap image = BitmapFactory.decodeStream(in);
			int width = request.getIntExtra("width", -1), height = request.getIntExtra("height", -1);
			if (width > 0 && height > 0) image = Bitmap.createScaledBitmap(image, width, height, true);
			File out = new File(getCacheDir(), "edited_" + System.currentTimeMillis() + ".png");
			try (OutputStream stream = new FileOutputStream(out)) {
				image.compress(Bitmap.CompressFormat.PNG, 100, stream);
			}
			return new Intent().putExtra("imageFilePath", Uri.fromFile(out));
		} catch (Exception e) {
			return null;
		}
	}
}
