// Stand-in for Android-Image-Cropper's CropImageView (not served by the registry): here only its guideline modes,
// which CropImage's builder takes; the crop itself is done by CropImageActivity.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

	public enum Guidelines {
		ON
	}
}
