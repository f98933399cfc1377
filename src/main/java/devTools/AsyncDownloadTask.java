package devTools;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * execute(url, file) downloads the URL into the file, then calls the listener with the code given
 * to the constructor and the file's path, or null when the download failed.
 */
public class AsyncDownloadTask extends AsyncTask<String, Void, String> {

	public interface DownloadListener {
		void getJSON(int code, String filePath);
	}

	private final int code;
	private final DownloadListener listener;

	public AsyncDownloadTask(int code, DownloadListener listener, Context context) {
		this.code = code;
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... args) {
		File file = new File(args[1]);
		file.getParentFile().mkdirs();
		try (InputStream in = new URL(args[0]).openStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			return file.getAbsolutePath();
		} catch (IOException e) {
			file.delete();
			return null;
		}
	}

	@Override
	protected void onPostExecute(String path) {
		listener.getJSON(code, path);
	}
}
