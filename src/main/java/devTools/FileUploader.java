package devTools;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;

/**
 * Uploads files to the app's storage buckets: POST <paptapUrl>/api/app_admin.php?action=upload with
 * the bucket, the path in it and the file (Base64). Each upload runs on its own thread; the listener
 * hears 56 when an upload ends while others of this uploader still run, 1 when the last has ended
 * and 0 when one failed.
 */
public class FileUploader {

	public enum FileType {png, pdf}

	public interface UploadListener {
		void onServerResponse(int requestCode, JSONObject response);
	}

	private final Activity activity;
	private int pending = 0;

	public FileUploader(Activity activity) {
		this.activity = activity;
	}

	/** The bitmap as a PNG, or the file of the URI when there is no bitmap. */
	public synchronized void upload(final String bucket, final String path, final FileType type, final Uri uri, final Bitmap bitmap) {
		pending++;
		final String url = Utils.getPref("paptapUrl", activity);
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject reply = null;
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					if (bitmap != null) {
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
					} else {
						try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
							byte[] buffer = new byte[8192];
							for (int n; (n = in.read(buffer)) > 0; )
								bytes.write(buffer, 0, n);
						}
					}
					String body = String.format("bucket=%s&path=%s&type=%s&file=%s", URLEncoder.encode(bucket, "UTF-8"),
							URLEncoder.encode(path, "UTF-8"), type, URLEncoder.encode(Base64.encode(bytes.toByteArray()), "UTF-8"));
					reply = new JSONObject(JsonTask.request(url + "/api/app_admin.php?action=upload", body, ""));
				} catch (Exception e) {
					e.printStackTrace();
				}
				finish(reply);
			}
		}).start();
	}

	private synchronized void finish(final JSONObject reply) {
		pending--;
		final int code = reply == null ? 0 : pending > 0 ? 56 : 1;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((UploadListener) activity).onServerResponse(code, reply);
			}
		});
	}
}
