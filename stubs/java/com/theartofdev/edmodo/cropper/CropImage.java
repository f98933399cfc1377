// Stand-in for Android-Image-Cropper's CropImage (not served by the registry): builds the crop request, starts
// CropImageActivity for result 203, and reads the cropped image's Uri from its result.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

public final class CropImage {

	public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

	private CropImage() {
	}

	public static ActivityBuilder activity(Uri uri) {
		return new ActivityBuilder(uri);
	}

	/**
	 * A null intent throws here, unlike the library, which returns null for it.
	 */
	public static ActivityResult getActivityResult(Intent data) {
		return new ActivityResult(data.getData());
	}

	public static final class ActivityBuilder {

		private final Intent intent = new Intent();

		ActivityBuilder(Uri uri) {
			intent.setData(uri);
		}

		/**
		 * The guideline mode is ignored in this stub, unlike the library, which passes it to the
		 * crop screen.
		 */
		public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
			return this;
		}

		public ActivityBuilder setAspectRatio(int x, int y) {
			intent.putExtra(CropImageActivity.ASPECT, new int[] {x, y});
			return this;
		}

		public ActivityBuilder setMinCropResultSize(int width, int height) {
			intent.putExtra(CropImageActivity.MIN_SIZE, new int[] {width, height});
			return this;
		}

		public ActivityBuilder setRequestedSize(int width, int height) {
			intent.putExtra(CropImageActivity.SIZE, new int[] {width, height});
			return this;
		}

		public ActivityBuilder setOutputCompressFormat(Bitmap.CompressFormat format) {
			intent.putExtra(CropImageActivity.FORMAT, format.name());
			return this;
		}

		public void start(Activity activity) {
			intent.setClass(activity, CropImageActivity.class);
			activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
		}
	}

	public static final class ActivityResult {

		private final Uri uri;

		ActivityResult(Uri uri) {
			this.uri = uri;
		}

		public Uri getUri() {
			return uri;
		}
	}
}
