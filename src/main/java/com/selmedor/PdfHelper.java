package com.selmedor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;

import devTools.Utils;

/**
 * The picked PDF file of a file: URI, and a downloaded file opened in the viewer the device has.
 */
public class PdfHelper {

	/** [0] the real path, [1] the extension, [2] the file name. */
	public static String[] getFileInfo(Uri uri) {
		String name = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment();
		return new String[]{uri.getPath(), Utils.getExtension(name), name};
	}

	/** Opens the file (a path of the download directory) of that type (e.g. "pdf") through the app's file provider. */
	public static void openFile(String path, String type, Activity activity) {
		Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(path));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/" + type);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(activity, "No app found to open this file.", Toast.LENGTH_LONG).show();
		}
	}
}
