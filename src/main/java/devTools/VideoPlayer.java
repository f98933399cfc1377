package devTools;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.data.model.Element;
import com.paptap.R;

import java.util.ArrayList;

/**
 * Plays a YouTube video in the YouTube app, or on its watch page in the browser when no app takes
 * vnd.youtube links. play(activity) plays the first video of the level that bizId, modId, levelNo and
 * parentId name.
 */
public class VideoPlayer {

	public String bizId;
	public String modId;
	public String levelNo;
	public String parentId;

	public void play(final Activity activity) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final ArrayList<Element> videos = ApiClient.fetchElements(bizId, modId, levelNo, parentId, "0", "0", activity);
					if (!videos.isEmpty())
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								play(activity, videos.get(0).getUrl());
							}
						});
				} catch (Exception e) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Utils.showToast(activity, null, activity.getString(R.string.comunication_error), "error");
						}
					});
				}
			}
		}).start();
	}

	public void play(Activity activity, String url) {
		String videoId = Utils.getYoutubeId(url.trim());
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
		if (activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty())
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId));
		activity.startActivity(intent);
	}
}
