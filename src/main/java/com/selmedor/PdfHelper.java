package com.selmedor;

import android.net.Uri;

import devTools.Utils;

/**
 * The picked PDF file of a file: URI.
 */
public class PdfHelper {

	/** [0] the real path, [1] the extension, [2] the file name. */
	public static String[] getFileInfo(Uri uri) {
		String name = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment();
		return new String[]{uri.getPath(), Utils.getExtension(name), name};
	}
}
