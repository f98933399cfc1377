// Stand-in for Android-Image-Cropper's CropImageActivity (not served by the registry; the app's manifest declares it,
// as with the real library): crops the picked image to the asked aspect ratio around its centre, scales it to the asked
// size (never under the smallest size asked), writes it to the cache folder and returns its file Uri.
package com.theartofdev.edmodo.cropper;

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

public class CropImageActivity extends Activity {

	static final String ASPECT = "aspect", MIN_SIZE = "minSize", SIZE = "size", FORMAT = "format";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent request = getIntent();
		try (InputStream in = getContentResolver().openInputStream(request.getData())) {
			Bitmap image = BitmapFactory.decodeStream(in);
			int[] aspect = request.getIntArrayExtra(ASPECT);
			int width = image.getWidth(), height = image.getHeight();
			if (aspect != null && aspect[0] > 0 && aspect[1] > 0) {
				width = Math.min(image.getWidth(), image.getHeight() * aspect[0] / aspect[1]);
				height = width * aspect[1] / aspect[0];
			}
			Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - width) / 2, (image.getHeight() - height) / 2, width, height);
			int[] size = request.getIntArrayExtra(SIZE), minSize = request.getIntArrayExtra(MIN_SIZE);
			if (size == null) size = new int[] {width, height};
			if (minSize != null) size = new int[] {Math.max(size[0], minSize[0]), Math.max(size[1], minSize[1])};
			cropped = Bitmap.createScaledBitmap(cropped, size[0], size[1], true);
			String format = request.getStringExtra(FORMAT);
			Bitmap.CompressFormat compressFormat = format == null ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.valueOf(format);
			File out = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + (compressFormat == Bitmap.CompressFormat.PNG ? ".png" : ".jpg"));
			try (OutputStream stream = new FileOutputStream(out)) {
				cropped.compress(compressFormat, 90, stream);
			}
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(out)));
		} catch (Exception e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
