package devTools;

import android.content.Context;
import android.util.Log;

/**
 * Reports usage events (installs and removals of an app, marketplace sessions). The analytics
 * service is not part of this project: the events go to the log only.
 */
public class AnalyticsTracker {

	private static final String TAG = "AnalyticsTracker";

	private final String source;

	public AnalyticsTracker(Context context) {
		this.source = context.getClass().getSimpleName();
	}

	public void track(String data, String extra) {
		Log.i(TAG, String.format("%s track %s %s", source, data, extra));
	}

	public void trackInstall(String appId, String icon) {
		Log.i(TAG, String.format("%s install %s %s", source, appId, icon));
	}

	public void trackUninstall(String appId, String icon) {
		Log.i(TAG, String.format("%s uninstall %s %s", source, appId, icon));
	}
}
