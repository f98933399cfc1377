package devTools;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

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
		return ImageLoader.download(args[0], file) ? file.getAbsolutePath() : null;
	}

	@Override
	protected void onPostExecute(String path) {
		listener.getJSON(code, path);
	}
}
